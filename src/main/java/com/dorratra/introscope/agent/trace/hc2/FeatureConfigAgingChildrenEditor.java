/*
 * Ages out a cross-process transaction root exactly when its agent feature indicant equals the
 * value fixed at construction; the hints argument is not consulted.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class FeatureConfigAgingChildrenEditor extends AAgingChildrenEditor
{
	private final int fAgentFeatureIndicant;

	public FeatureConfigAgingChildrenEditor (IModuleFeedbackChannel backgroundDebugChannel, int agentFeatureIndicant)
	{
		super (backgroundDebugChannel);
	
		fAgentFeatureIndicant = agentFeatureIndicant;
	}

	protected boolean meetsAgingCriterion (ITransactionElement crossProcessRoot, Object hints)
	{
		if (crossProcessRoot.getAgentFeatureIndicant () == fAgentFeatureIndicant)
		{
			return true;
		}
		else
			return false;
	}

}
