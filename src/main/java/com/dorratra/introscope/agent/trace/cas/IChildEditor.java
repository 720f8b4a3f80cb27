/*
 * Callback used on an element's children: removeElement decides whether the child under a key is
 * removed, and onPostRemove runs after a removal.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IChildEditor
{
	public  boolean removeElement(ITransactionElement callback, Object key);
	public  void onPostRemove(ITransactionElement callback);

}
