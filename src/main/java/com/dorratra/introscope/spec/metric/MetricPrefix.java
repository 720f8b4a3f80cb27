/*
 * Represents a metric path as an agent name plus a path within that agent, and hands out one
 * shared instance per full path URL. Every factory method funnels through one of three
 * getFromCache variants. Each looks up a weakly held cache keyed only by the URL's hash code,
 * confirms a hit by comparing full URL strings, and otherwise calls addToCache to build and store
 * a new instance. readResolve swaps deserialized copies for the cached instance, and
 * createFullPath decides how process, path and suffix are joined with '|'.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.isengard.data.IIsengardReadResolve;
import org.apache.commons.collections.ReferenceMap;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.text.IStringLocalizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * The complete metric path, including the kRelativePathSeparator-separated path.
 * 
 */
public final class MetricPrefix implements Externalizable, IIsengardReadResolve {
	private static final long serialVersionUID = 7885505708569066810L;

	/**
	 * Canonical instances, keyed by the hash code of their full path URL.
	 */
	private static ReferenceMap sFullPathCache = new ReferenceMap(0, 2);

	/**
	 * Canonical instance lookup.
	 */
	private static MetricPrefix lookupFromCache(Integer hashCode) {
		// A null key is looked up as hash 0.
		if (hashCode == null) {
			hashCode = new Integer(0);
		}
		// synchronize the "get" part
		synchronized (sFullPathCache) {
			MetricPrefix prefix = (MetricPrefix) sFullPathCache.get(hashCode);
			return prefix;
		}
	}

	/**
	 * Computes a hash code from the process, the path and the optional suffix without building the URL string.
	 */
	private static int getHashCode(AgentName process, AgentMetricPrefix path, String suffix) {
		// Built from the parts' own hashes so the URL string is only assembled on a probable hit;
		// if this value differs from the String hash that addToCache stores under, the lookup
		// misses and addToCache rebuilds the entry.
		int hash = process.getProcessURLHashCode();
		hash = HashCodeUtils.appendHashCode(hash, "|");
		hash = HashCodeUtils.appendHashCode(hash, path.hashCode(), path.length());
		if (suffix != null) {
			hash = HashCodeUtils.appendHashCode(hash, suffix.hashCode(), suffix.length());
		}
		return hash;
	}

	/**
	 * In the case that we have a process and path available.
	 */
	private static MetricPrefix getFromCache(AgentName process, AgentMetricPrefix path, String suffix) throws BadlyFormedNameException {
		int hash = getHashCode(process, path, suffix);
		MetricPrefix result = lookupFromCache(new Integer(hash));
		// A hash hit is trusted only after comparing full URLs, since different paths can share a
		// hash code.
		if (result == null || !createFullPath(process, path, suffix).equals(result.getFullPathURL())) {
			// we didn't find it.
			result = addToCache(createFullPath(process, path, suffix));
		}
		return result;
	}

	/**
	 * In the case where the process is all we know about.
	 */
	private static MetricPrefix getFromCache(AgentName process) throws BadlyFormedNameException {
		int hash = process.getProcessURLHashCode();
		MetricPrefix result = lookupFromCache(new Integer(hash));
		if (result == null || !process.getProcessURL().equals(result.getFullPathURL())) {
			// we didn't find it.
			result = addToCache(process.getProcessURL());
		}
		return result;
	}

	/**
	 * In the case where the complete URL is the only thing we have.
	 */
	private static MetricPrefix getFromCache(String fullPathURL) throws BadlyFormedNameException {
		if (fullPathURL == null) {
			fullPathURL = "";
		}

		MetricPrefix result = lookupFromCache(new Integer(fullPathURL.hashCode()));
		if (result == null || !fullPathURL.equals(result.getFullPathURL())) {
			// didn't find it.
			result = addToCache(fullPathURL);
		}
		return result;
	}

	/**
	 * Add to the cache, unless an entry for the URL's hash code is already there.
	 */
	private static synchronized MetricPrefix addToCache(String fullPathURL) throws BadlyFormedNameException {
		// Null is treated as the empty path, as in getFromCache(String).
		if (fullPathURL == null) {
			fullPathURL = "";
		}
		Integer hashCode = new Integer(fullPathURL.hashCode());
		// Checked again under the class lock, so two threads that both missed end up with one
		// instance for the same URL.
		MetricPrefix result = lookupFromCache(hashCode);
		if (result == null || !fullPathURL.equals(result.getFullPathURL())) {
			result = new MetricPrefix(fullPathURL);
			synchronized (sFullPathCache) {
				sFullPathCache.put(hashCode, result);
			}
		}
		return result;
	}

	public static MetricPrefix getMetricPrefix(MetricPrefix fullPathToCopy) {
		// Returns the argument itself; no copy is made.
		return fullPathToCopy;
	}

	public static MetricPrefix[] getMetricPrefixes(AgentName process, AgentMetricPrefix[] paths) {
		MetricPrefix[] prefixes = new MetricPrefix[paths.length];
		for (int i = 0; i < prefixes.length; i++) {
			prefixes[i] = getMetricPrefix(process, paths[i]);
		}
		return prefixes;
	}

	public static MetricPrefix getMetricPrefix(AgentName process, AgentMetricPrefix path) {
		try {
			// An empty path means the prefix is just the agent, keyed by the process URL hash
			// alone.
			if (path.isEmpty()) {
				return getFromCache(process);
			} else {
				return getFromCache(process, path, null);
			}
		} catch (BadlyFormedNameException e) {
			// A badly formed name is reported as null rather than as an exception.
			return null;
		}

	}

	/**
	 * Appends a suffix to the given prefix.
	 * 
	 * @throws BadlyFormedNameException
	 */
	public static MetricPrefix getMetricPrefix(MetricPrefix prefixPath, String suffixString) throws BadlyFormedNameException {
		return getFromCache(prefixPath.getAgentName(), prefixPath.getAgentMetricPrefix(), suffixString);
	}

	public static MetricPrefix getMetricPrefix(String fullPathString) throws BadlyFormedNameException {
		return getFromCache(fullPathString);
	}

	/**
	 * The first four segments name the agent; the rest form the metric path.
	 */
	public static MetricPrefix getMetricPrefix(String[] segmentArray) throws BadlyFormedNameException {
		// Segments 0 to 3 name the agent and the rest form the path; with six segments, the path
		// gets segments 4 and 5.
		AgentName process = AgentName.getAgentName(segmentArray, 0, 4);
		AgentMetricPrefix path = AgentMetricPrefix.getAgentMetricPrefix(segmentArray, 4, segmentArray.length - 4);
		return getMetricPrefix(process, path);
	}

	/**
	 * Needed by Externalizable; readResolve then replaces the instance with the cached one.
	 */
	public MetricPrefix() {

	}

	private MetricPrefix(String fullPathString) throws BadlyFormedNameException {
		int index = AgentName.findIndexOfPivotSeparatorInFullPath(fullPathString, "|");
		String processName;
		String pathName;
		// With no pivot separator, the whole string is the agent and the path is empty.
		if (index == -1) {
			// no separator!
			processName = fullPathString;
			pathName = "";
		} else {
			processName = fullPathString.substring(0, index);
			pathName = fullPathString.substring(index + 1);
		}

		this.fProcess = AgentName.getAgentName(processName);
		this.fPath = AgentMetricPrefix.getAgentMetricPrefix(pathName);

	}

	public AgentName getAgentName() {
		return fProcess;
	}

	public AgentMetricPrefix getAgentMetricPrefix() {
		return fPath;
	}

	public String getFullPathURLWithoutDomain() {
		// An empty path returns the agent part with no trailing '|'.
		if (getAgentMetricPrefix().isEmpty()) {
			return getAgentName().getProcessURLWithoutDomain();
		}
		return new StringBuffer(String.valueOf(getAgentName().getProcessURLWithoutDomain())).append("|").append(getAgentMetricPrefix().getPathURL()).toString();
	}

	public String getFullPathURL() {
		return createFullPath(getAgentName(), getAgentMetricPrefix(), null);
	}

	/**
	 * For agent URL A, path P and suffix S the result is "A|P|S"; without a suffix it is "A|P",
	 * and with an empty path it is "A" or "A|S".
	 */
	private static String createFullPath(AgentName process, AgentMetricPrefix path, String suffixString) {
		if (path.isEmpty()) {
			return suffixString == null ? process.getProcessURL() : process.getProcessURL() + "|" + suffixString;
		}
        
        // read objects once to achieve good performance
        String processStr = process.getProcessURL();
        String pathStr = path.getPathURL();
        
		// Leaves room for two separators, enough for the path and the optional suffix.
		StringBuffer sb = new StringBuffer(processStr.length() + "|".length() * 2 + pathStr.length()
				+ (suffixString == null ? 0 : suffixString.length()));
		sb.append(processStr);
		sb.append("|");
		sb.append(pathStr);
		if (suffixString != null) {
			sb.append("|");
			sb.append(suffixString);
		}
		return sb.toString();
	}

	public String toString() {
		return getFullPathURL();
	}

	///////////////////////// Serialization //////////////////////////
	private AgentName fProcess;
	private AgentMetricPrefix fPath;

	/**
	 * Return the canonical instance.
	 */
	public Object readResolve() throws ObjectStreamException {
		// Returns null when the stored parts form a badly formed name.
		return getMetricPrefix(fProcess, fPath);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fProcess);
		out.writeObject(fPath);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fProcess = (AgentName) in.readObject();
		fPath = (AgentMetricPrefix) in.readObject();
	}
	
	/**
	 * Builds the simplified domain, '|', the agent URL without domain, '|', and then the path.
	 */
	public String getFullPathURLWithSimpleDomain(IStringLocalizer localizer) {
		String fullDomain = getAgentName().getDomain();
		new DomainNameConverter(localizer);
		String simpleDomain = DomainNameConverter.convertName(fullDomain);
		String processURL = getAgentName().getProcessURLWithoutDomain();
		String path = getAgentMetricPrefix().getPathURL();
		StringBuffer sb = new StringBuffer(simpleDomain.length()+1+processURL.length()+1+path.length()); 
		sb.append(simpleDomain);
		sb.append('|');
		sb.append(processURL);
		sb.append('|');
		sb.append(path);
		return sb.toString();
	}

}
