package com.dorratra.introscope.agent.trace.cas;

/**
 * A repository that also counts up and down directly.
 */
public interface ICounterRepository extends IRepository
{
	public void increase(long time);
	public void decrease(long time);
	/**
	 * Makes a blank element of the kind this repository stores.
	 */
	public ISharedElement getSharedElementInstance();
}
