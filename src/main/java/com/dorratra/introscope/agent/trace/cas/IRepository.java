/*
 * Store for trace data. Elements are offered and read back, read can report an update count
 * through its callback, and update applies an IUpdater with three numeric arguments. hasNotChanged
 * and shouldBeHarvested let a collector decide whether to read, and cleanup, reset and the
 * shut-off flag control the store's lifetime.
 */
package com.dorratra.introscope.agent.trace.cas;

/**
 * This repository stores information about the trace.
 */
public interface IRepository
{
    /**
     * onRead receives the update count when the repository is read.
     */
    public interface IRepositorySustainabilityCallback
    {
    	public void onRead(int updateCount);
    }
    
    /**
     * Adds an element to this repository
     * @param element
     */
    public void offer(ISharedElement element);
    public ISharedElement get();
    public void update(IUpdater element, long v1, long v2, int v3);
    public void update(IUpdater element, long v1, long v2, long v3);
    public ISharedElement read(ISharedElement div);
    public ISharedElement read();
    public ISharedElement read(IRepositorySustainabilityCallback callback);
    public void reset();
	public void cleanup(boolean l0Cleanup);
	public boolean hasNotChanged();
	public boolean shouldBeHarvested();

	public void setShutOff(boolean forceShutOff);
	public boolean isShutOff();
}
