package com.dorratra.introscope.agent.trace.cas;

/**
 * A repository that can make blank elements of the kind it stores.
 */
public interface IInstanceFactoryRepository extends IRepository
{
	/**
	 * Each call makes a blank element of the stored kind.
	 */
	public ISharedElement getSharedElementInstance();
}
