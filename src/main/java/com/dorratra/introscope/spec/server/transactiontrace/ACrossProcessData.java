package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Base of the data an application server carries from one JVM to the next for one transaction.
 */
public abstract class ACrossProcessData
{
	/**
	 * This base keeps no state of its own; subclasses hold the data.
	 */
	public ACrossProcessData()
	{
	}
}
