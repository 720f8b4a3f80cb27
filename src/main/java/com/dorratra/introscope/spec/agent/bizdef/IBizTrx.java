package com.dorratra.introscope.spec.agent.bizdef;

/**
 * A business transaction matched for a request.
 */
public interface IBizTrx
{
	public long getId();

	public String getBizProcessName();

	public String getBizTrxName();

	public String getBizTrxComponentName();

	public String getBizFullName();

	public boolean isIdentifying();
}
