package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import org.apache.commons.collections.ReferenceMap;

import java.io.ObjectStreamException;

/**
 * The resource part of a metric name: the '|'-separated path before the ':' and the attribute,
 * e.g. "Frontends|Apps|Shop" in "Frontends|Apps|Shop:Average Response Time (ms)". Instances are
 * canonical: one per path.
 */
public final class AgentMetricPrefix extends StringParser
{
	private static final long serialVersionUID = 1L;

	public static final char kPathSeparator = '|';

	/**
	 * (2 << 15) / 3 = 65536 / 3 = 21845 chars. writeUTF takes at most 65535 bytes and a char
	 * encodes to at most three, so any accepted resource (at most 21844 chars, 65532 bytes) can be
	 * written.
	 */
	private static final int kResourceLengthLimit = (2 << 15) / 3;

	/** Canonical instances by path; entries go when no one holds the prefix any more. */
	private static final ReferenceMap sPrefixes = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);

	/**
	 * Transient, so it is null after deserialization; getPathURL rebuilds it from the parsed
	 * segments.
	 */
	private transient String fPathURL;

	/**
	 * Used for deserialization.
	 */
	public AgentMetricPrefix()
	{
	}

	private AgentMetricPrefix(String path)
	{
		super(kPathSeparator, path);
		fPathURL = path;
	}

	public static AgentMetricPrefix getAgentMetricPrefix(String path)
	{
		// Null and "" map to the same canonical instance.
		if (path == null)
		{
			path = "";
		}
		// Lookup and insert happen under one lock, so two threads asking for the same new path get
		// the same instance.
		synchronized (sPrefixes)
		{
			AgentMetricPrefix prefix = (AgentMetricPrefix) sPrefixes.get(path);
			if (prefix == null)
			{
				prefix = new AgentMetricPrefix(path);
				sPrefixes.put(path, prefix);
			}
			return prefix;
		}
	}

	/**
	 * The prefix made of segmentCount segments of the array, starting at startIndex.
	 */
	public static AgentMetricPrefix getAgentMetricPrefix(String[] segments, int startIndex, int segmentCount)
	{
		StringBuffer path = new StringBuffer();
		// A segmentCount of 0 gives the empty path; {"A","B"}, 0, 2 gives "A|B". A range past the
		// array end throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < segmentCount; i++)
		{
			if (i > 0)
			{
				path.append(kPathSeparator);
			}
			path.append(segments[startIndex + i]);
		}
		return getAgentMetricPrefix(path.toString());
	}

	/**
	 * Rejects an empty resource, an empty segment ("A||B", a leading or trailing '|'), a segment
	 * ending in a space and a resource too long to be written.
	 */
	public static void verifyValidResource(String resource) throws BadlyFormedNameException
	{
		if (resource == null || resource.length() == 0)
		{
			throw new BadlyFormedNameException("Null or empty metric resource.", new SimpleLocalizableMessage("Metric_Name_Must_Be_Non_Empty_Error"));
		}
		// Any resource rejected here has at least 21845 chars, so substring(0, 1000) stays inside
		// it.
		if (resource.length() >= kResourceLengthLimit)
		{
			String shortName = resource.substring(0, 1000);
			throw new BadlyFormedNameException("Metric resource too long: \"" + shortName + "...\"",
					new FormattedLocalizableMessage("Metric_Name_Is_Too_Long", shortName, resource.length() + "", kResourceLengthLimit + ""));
		}
		int start = 0;
		// The test is <= so that the segment after a trailing '|' is still checked. For "A|",
		// start becomes 2, end is also 2, and the method throws.
		while (start <= resource.length())
		{
			int end = resource.indexOf(kPathSeparator, start);
			if (end == -1)
			{
				end = resource.length();
			}
			if (end == start)
			{
				throw new BadlyFormedNameException("Invalid metric resource: \"" + resource + "\"",
						new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed", resource, false));
			}
			// Here end > start, so end - 1 is the last char of the current segment.
			if (resource.charAt(end - 1) == ' ')
			{
				throw new BadlyFormedNameException("Invalid metric resource containing trailing spaces: \"" + resource + "\"",
						new FormattedLocalizableMessage("Metric_Name_Has_Trailing_Spaces", resource, false));
			}
			start = end + 1;
		}
	}

	/**
	 * The path as one string, segments joined by '|'.
	 */
	public String getPathURL()
	{
		// The field is read once. Racing threads may both build the string, and they store equal
		// values.
		String url = fPathURL;
		if (url == null)
		{
			url = getEntireString();
			fPathURL = url;
		}
		return url;
	}

	public String toString()
	{
		return getPathURL();
	}

	/**
	 * Returns the canonical instance.
	 */
	protected Object readResolve() throws ObjectStreamException
	{
		// The deserialized copy is replaced by the shared instance for the same path.
		return getAgentMetricPrefix(getPathURL());
	}
}
