/*
 * Gives out the transaction cache provider and manages optional external thread ids. These can be
 * switched on, assigned with a label, cleared, counted and invalidated per connection, and a
 * per-slot object is built on demand by an IThreadLocalObjectFactory.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionCacheProviderFactory
{
  	public  ITransactionCacheProvider getProvider();
  	public  void setUseExternalThreadId();
  	public  boolean setExternalThreadId(String threadLabel, Object newTid, boolean cleanup);
  	public  void clearExternalThread(); 
    public  void invalidateThreadsFromConnection(Object connection);
    public int getExternalThreadCount();
    public boolean isUseExternalThreadId();
	public Object getExternalThreadLocalObject(int index, IThreadLocalObjectFactory factory);
}
