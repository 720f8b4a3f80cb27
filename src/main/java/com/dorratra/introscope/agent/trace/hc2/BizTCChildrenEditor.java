/*
 * Aging editor whose criterion matches only children keyed by an ABlameComponent carrying the
 * business id given at construction; every other key fails the criterion.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class BizTCChildrenEditor extends AAgingChildrenEditor
{
	private final long fBizId;

	public BizTCChildrenEditor(IModuleFeedbackChannel feedback, long bizID)
	{
		super(feedback);
		fBizId = bizID;
	}

	protected boolean meetsAgingCriterion(ITransactionElement element, Object key)
	{
		if (key instanceof ABlameComponent)
		{
			ABlameComponent blameComponent = (ABlameComponent) key;
			if (blameComponent.getBizId() == fBizId) return true;
		}
		return false;
	}
}
