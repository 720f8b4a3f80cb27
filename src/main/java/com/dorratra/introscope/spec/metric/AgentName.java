package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;
import org.apache.commons.collections.ReferenceMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * The full name of an agent: four '|'-separated segments, domain|host|process|agent, e.g.
 * "SuperDomain|myhost|Java|MyAgent". This is the "process URL" that comes before the metric path in
 * a full metric name. Instances are canonical: one per name.
 */
public final class AgentName extends TrackedMetaData implements Externalizable
{
	private static final long serialVersionUID = 1L;

	public static final int kSegmentCount = 4;

	private static final char kSeparator = '|';

	/** Canonical instances by process URL; entries go when no one holds the name any more. */
	private static final ReferenceMap sNames = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);

	private StringParser fSegments;
	private String fProcessURL;

	/**
	 * Used for deserialization.
	 */
	public AgentName()
	{
	}

	private AgentName(StringParser segments)
	{
		fSegments = segments;
		// This string is the key in sNames and the only input to equals and hashCode.
		fProcessURL = segments.getEntireString();
	}

	/**
	 * Index in fullPath of the first separator after the agent name, that is after its first
	 * kSegmentCount - 1 '|'s; -1 when there is none. "D|H|P|A|Path:Attr" gives the index of the
	 * fourth '|' for "|", "D|H|P|A:Attr" the index of ':' for ":".
	 */
	public static int findIndexOfPivotSeparatorInFullPath(String fullPath, String separator)
	{
		int index = -1;
		// The first kSegmentCount - 1 = 3 '|'s end domain, host and process. For "D|H|P|A|X:Y" and
		// "|", the third '|' is at 5 and the result is 7.
		for (int i = 0; i < kSegmentCount - 1; i++)
		{
			index = fullPath.indexOf(kSeparator, index + 1);
			if (index == -1)
			{
				return -1;
			}
		}
		return fullPath.indexOf(separator, index + 1);
	}

	public static AgentName getAgentName(String processURL) throws BadlyFormedNameException
	{
		AgentName name;
		synchronized (sNames)
		{
			name = processURL == null ? null : (AgentName) sNames.get(processURL);
		}
		// Parsing runs outside the lock. canonical checks the map again, so racing threads still
		// end up with one instance.
		if (name != null)
		{
			return name;
		}
		StringParser segments = new StringParser(kSeparator, processURL);
		verify(segments, processURL);
		return canonical(new AgentName(segments));
	}

	/**
	 * The name made of kSegmentCount segments of the array, starting at startIndex; segmentCount
	 * must be kSegmentCount.
	 */
	public static AgentName getAgentName(String[] segments, int startIndex, int segmentCount) throws BadlyFormedNameException
	{
		StringParser parser = new StringParser(kSeparator, segments, startIndex, segmentCount);
		verify(parser, parser.getEntireString());
		return canonical(new AgentName(parser));
	}

	public static AgentName getAgentName(String domain, String host, String process, String agentName) throws BadlyFormedNameException
	{
		String[] segments = new String[] { domain, host, process, agentName };
		for (int i = 0; i < segments.length; i++)
		{
			// The array form joins segments with '|', so a '|' inside one would shift the
			// boundaries. A null segment shows as "null" in the message.
			if (segments[i] == null || segments[i].indexOf(kSeparator) != -1)
			{
				throw badName(domain + kSeparator + host + kSeparator + process + kSeparator + agentName);
			}
		}
		return getAgentName(segments, 0, segments.length);
	}

	private static void verify(StringParser segments, String processURL) throws BadlyFormedNameException
	{
		// Both "D|H|P" and "D|H|P|A|B" fail here.
		if (segments.getSegmentCount() != kSegmentCount)
		{
			throw badName(processURL);
		}
		for (int i = 0; i < kSegmentCount; i++)
		{
			// Rejects empty segments such as "D||P|A".
			if (segments.getSegment(i).length() == 0)
			{
				throw badName(processURL);
			}
		}
	}

	private static BadlyFormedNameException badName(String name)
	{
		return new BadlyFormedNameException("Invalid agent name: \"" + name + "\"",
				new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed", name, false));
	}

	private static AgentName canonical(AgentName name)
	{
		synchronized (sNames)
		{
			// Another thread may have stored this name since the unlocked lookup. The first stored
			// instance wins.
			AgentName existing = (AgentName) sNames.get(name.fProcessURL);
			if (existing != null)
			{
				return existing;
			}
			sNames.put(name.fProcessURL, name);
			return name;
		}
	}

	public String getDomain()
	{
		return fSegments.getSegment(0);
	}

	public String getHost()
	{
		return fSegments.getSegment(1);
	}

	public String getProcess()
	{
		return fSegments.getSegment(2);
	}

	public String getAgentName()
	{
		return fSegments.getSegment(3);
	}

	/**
	 * domain|host|process|agent
	 */
	public String getProcessURL()
	{
		return fProcessURL;
	}

	public int getProcessURLHashCode()
	{
		return fProcessURL.hashCode();
	}

	/**
	 * host|process|agent
	 */
	public String getProcessURLWithoutDomain()
	{
		return fSegments.getSubSegment(1);
	}

	public boolean equals(Object o)
	{
		// Equality depends only on the process URL. Canonical instances make this agree with ==.
		return o instanceof AgentName && ((AgentName) o).fProcessURL.equals(fProcessURL);
	}

	public int hashCode()
	{
		return getProcessURLHashCode();
	}

	public String toString()
	{
		return fProcessURL;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Only the URL is written; readExternal rebuilds the segments from it.
		out.writeObject(fProcessURL);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fProcessURL = (String) in.readObject();
		// No verification happens here; readResolve does it through getAgentName.
		fSegments = new StringParser(kSeparator, fProcessURL);
	}

	/**
	 * Returns the canonical instance.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		try
		{
			// A stream carrying a malformed URL fails with InvalidObjectException instead of
			// producing an unverified name.
			return getAgentName(fProcessURL);
		}
		catch (BadlyFormedNameException e)
		{
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
