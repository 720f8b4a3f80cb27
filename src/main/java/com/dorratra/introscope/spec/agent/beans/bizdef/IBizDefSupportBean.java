package com.dorratra.introscope.spec.agent.beans.bizdef;

import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Agent bean that matches business definitions against traced requests.
 */
public interface IBizDefSupportBean
{
	public boolean addVetoedPostURI(Object uri);

	public void getBusinessTransactionComponent(InvocationData data, boolean isEntry);
}
