/*
 * Gives callbacks access to a node's children for removal or for reading, and can drop all
 * children at once.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface  IEditableTransactionElement
{
	public void offerChildrenForEdit(IChildEditor callback);
	public void offerChildrenForRead(IChildRead callback);
	public void clearAllChildren();
	

}
