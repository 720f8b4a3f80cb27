/*
 * Identifies one metric as a pair: an agent (AgentName) and a metric within that agent
 * (AgentMetric). The pair is built either directly from the two parts or by splitting a full name
 * string at its pivot separator. The URL methods assemble text from each part's own URL pieces,
 * optionally dropping or simplifying the domain, and getMetricPrefix derives the canonical
 * MetricPrefix for the same agent and path. Both parts are written and read in a fixed order for
 * Externalizable serialization, and getMetricID packs their persistent IDs into one long.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Metric implements Externalizable {

	/**
	 * Shared zero-length array for callers that need an empty result without allocating one.
	 */
	public static final Metric[] kEmptyMetricArray = new Metric[0];
	private static final long serialVersionUID = -7691216710730970033L;


	public static Metric getMetric(AgentName pProcess, AgentMetric pMetric) {
		return new Metric(pProcess, pMetric);
	}

	/**
	 * Uses attribute type 15 and turns the checked BadlyFormedNameException into an
	 * IllegalArgumentException carrying only the attribute name, so callers of this overload need
	 * no throws clause.
	 */
	public static Metric getMetric(MetricPrefix pPath, String pAttributeName) {
		try {
			return getMetric(pPath, pAttributeName, 15);
		} catch (BadlyFormedNameException e) {
			throw new IllegalArgumentException(pAttributeName);
		}
	}

	/**
	 * Joins the prefix's full path URL and the attribute with ':' and parses the result, so the
	 * attribute lands after the ':' separator.
	 */
	public static Metric getMetric(MetricPrefix pPath, String pAttributeName, int pType) throws BadlyFormedNameException {
		return getMetric(
				new StringBuffer(String.valueOf(pPath.getFullPathURL())).append(":").append(pAttributeName).toString(),
				pType);
	}

	public static Metric getMetric(String pFullAttributeString, int pType) throws BadlyFormedNameException {
		return new Metric(pFullAttributeString, pType);
	}

	public Metric(AgentName process, AgentMetric metric) {
		super();
		// XXX replace with canonical form!
		fProcess = process;
		fMetric = metric;
	}

	/**
	 * Tries '|' as the pivot separator first and falls back to ':'; text before the pivot becomes
	 * the agent name and text after it becomes the agent metric with the given type.
	 */
	public Metric(String fullAttributeString, int pType) throws BadlyFormedNameException {
		// XXX We should be able to use fullAttributeString.index('|');
		int index = AgentName.findIndexOfPivotSeparatorInFullPath(fullAttributeString, "|");
		if (index == -1) {
			index = AgentName.findIndexOfPivotSeparatorInFullPath(fullAttributeString, ":");
			if (index == -1) {
				// Neither separator was found, so the name cannot be split; it fails with both a
				// plain message and a localizable one keyed by the message ID.
				ILocalizableMessage message = new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed",
						fullAttributeString, false);
				throw new BadlyFormedNameException(
						new StringBuffer("Invalid metric name: \"").append(fullAttributeString).append("\"")
								.toString(),
						message);
			}
		}
		String firstPart = fullAttributeString.substring(0, index);
		String secondPart = fullAttributeString.substring(index + 1);
		fProcess = AgentName.getAgentName(firstPart);
		fMetric = AgentMetric.getAgentMetric(secondPart, pType);

	}

	/**
	 * Public no-argument constructor required by Externalizable; both fields stay null until
	 * readExternal fills them.
	 */
	public Metric() {
	}

	public AgentName getAgentName() {
		return fProcess;
	}

	public AgentMetric getAgentMetric() {
		return fMetric;
	}

	/**
	 * Returns the fully-qualified URL that represents this attribute, e.g., domain|host|process|system:CPU.
	 */
	public String getMetricUrl() {
		String processURL = fProcess.getProcessURL();
		String suffixingAttributeURL = fMetric.getSuffixingAttributeURL();
		// Sized to the exact joined length so the buffer never has to grow.
		StringBuffer sb = new StringBuffer(processURL.length() + suffixingAttributeURL.length());
		sb.append(processURL);
		sb.append(suffixingAttributeURL);
		return sb.toString();
	}

	/**
	 * Returns the fully-qualified metric url without using the agent domain name
	 */
	public String getMetricUrlWithoutDomain() {
		String processURL = getAgentName().getProcessURLWithoutDomain();
		String suffixPlusAttribute = getAgentMetric().getSuffixingAttributeURL();
		StringBuffer sb = new StringBuffer(processURL.length() + suffixPlusAttribute.length());
		sb.append(processURL);
		sb.append(suffixPlusAttribute);

		return sb.toString();
	}
	
	public String getMetricUrlWithSimpleDomain(IStringLocalizer localizer ) {
		
		// Business application metrics skip the agent part entirely and return just the metric's
		// attribute URL.
		if (isBusinessApplicationMetric(localizer)) {
			return getMetricUrlWithMetricPrefix();
		}
		
		String fullDomain = getAgentName().getDomain();
		String simpleDomain = DomainNameConverter.convertName(fullDomain);
		String processURL = getAgentName().getProcessURLWithoutDomain();
		String suffixPlusAttribute = getAgentMetric().getSuffixingAttributeURL();
		// Capacity counts the one '|' placed between the simplified domain and the process URL.
		StringBuffer sb = new StringBuffer(simpleDomain.length()+1+processURL.length() + suffixPlusAttribute.length()); 
		sb.append(simpleDomain);
		sb.append('|');
		sb.append(processURL);
		sb.append(suffixPlusAttribute);

		return sb.toString();

	}
	

	/**
	 * Returns the fully-qualified metric url without using the agent domain name and without using agent host name and agent process name
	 */
	public String getMetricUrlWithMetricPrefix() {
		String suffixPlusAttribute = getAgentMetric().getAttributeURL();
		StringBuffer sb = new StringBuffer(suffixPlusAttribute.length());
		sb.append(suffixPlusAttribute);

		return sb.toString();
	}

	/**
	 * Returns the name of this metric
	 */
	public String getName() {
		return getAgentMetric().getAttributeName();
	}

	/**
	 * Returns the collection type for this metric.
	 * 
	 * @see IAgentMetricTypes
	 */
	public int getAttributeType() {
		return getAgentMetric().getAttributeType();
	}

	public MetricPrefix getMetricPrefix() {
		// Delegates to the MetricPrefix cache, which returns null when the resulting path is badly
		// formed.
		return MetricPrefix.getMetricPrefix(fProcess, fMetric.getAgentMetricPrefix());
	}
	

	public String toString() {
		return getMetricUrl();		
	}

	public boolean equals(Object pCompareTo) {
		if (this == pCompareTo)
			return true;
		if (pCompareTo == null) {
			return false;
		}

		Assertion.wilyAssert(pCompareTo instanceof Metric);
		Metric compareTo = (Metric) pCompareTo;

		// Compares the parts by reference, not with equals, so two metrics match only when they
		// hold the very same AgentName and AgentMetric instances.
		if (fProcess == compareTo.fProcess && fMetric == compareTo.fMetric)
			return true;
		return false;
	}

	public int hashCode() {
		return fProcess.hashCode() ^ fMetric.hashCode();
	}


	//////////////// Serialization semantics ////////////////
	private AgentName fProcess;
	private AgentMetric fMetric;

	/**
	 * Order here must match readExternal: agent name first, then agent metric.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fProcess);
		out.writeObject(fMetric);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fProcess = (AgentName) in.readObject();
		fMetric = (AgentMetric) in.readObject();
	}

	public long getMetricID() {
		int processID = fProcess.getPersistentID();
		int metricID = fMetric.getPersistentID();

		// -1 marks either part as not yet assigned a persistent ID, and the combined ID is then -1
		// as well.
		if (-1 == processID || -1 == metricID) {
			return -1;
		}
		// The agent ID goes in the high 32 bits and the metric ID in the low bits; for example,
		// agent 3 and metric 7 give 3 * 2^32 + 7 = 12884901895.
		return (((long) processID) << 32) | metricID;
	}

	public boolean isBusinessApplicationMetric(IStringLocalizer localizer) {
		// The virtual agent name is looked up through the localizer and matched as a prefix of
		// this metric's agent name.
		String businessApplicationAgentName = localizer.IStringLocalizer_getLocalizedString("Business_Application_Metric_Virtual_Agent_Name");
		return getAgentName().getAgentName().startsWith(businessApplicationAgentName);
	}
	
	public boolean isCustomerExperienceMetric()  {
		// True only when the fixed marker text occurs in the metric path at a position after the
		// first character; a match at index 0 returns false.
		return getAgentMetric().getAgentMetricPrefix().getPathURL().indexOf("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg") > 0;
	}
		

}
