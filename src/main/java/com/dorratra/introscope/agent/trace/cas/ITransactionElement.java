package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;

/**
 * An element of a transaction path.
 */
public interface ITransactionElement {

	/**
	 * notify the {@link ITransactionElement} that it has been published to the
	 * backend
	 */
	void notifyPublished();

	/**
	 * Only the first element can retrun null as the parent
	 * 
	 * @return the transaction element parent in the transaction stack
	 */
	ITransactionElement getParent();

	/**
	 * Iterate over the children.
	 */
	Iterator iterateChildren();

	/**
	 * @return the number of children of the current element
	 */
	int countChildren();

	/**
	 * every element has exactly one transaction element which is marked as last
	 * at a given time.
	 */
	boolean isLastInTransaction();

	/**
	 * go to a child of the current transaction element in the trace
	 * corresponding to the provided id
	 * 
	 * @param id
	 * @param provider
	 */
	ITransactionElement goToChild(Object id, ITransactionElementProvider provider);

	/**
	 * Go to the child when the current transaction element starts a new
	 * transaction level.
	 */
	ITransactionElement goToChildStartTransaction(Object id, int elementPathIdentifier, IStackElement stackElement,
			ITransactionElementProvider provider);

	/**
	 * Go the the child when the current transaction element ends the
	 * transaction. Set the leaf field to true on the new element and create the
	 * parent / child relationship.
	 */
	ITransactionElement goToChildEndTransaction(Object transactionId, int elementPathIdentifier,
			IStackElement stackElement, ITransactionElementProvider provider);

	/**
	 * If possible, assign a cause to the fact that the current transaction
	 * element terminates the transaction, eg if it should have propagated an
	 * {@link IUnitOfWork} but did not.
	 * 
	 * @param cause
	 *            a {@link String} representing the reason for termination; a
	 *            null value just means that no new information is available for
	 *            the current {@link ITransactionElement}
	 */
	void terminateTransaction(String cause);

	/**
	 * @return true if the current element has children.
	 */
	boolean hasChildren();

	/**
	 * go back to the indicateed child of the current element or make in if not
	 * existing
	 * 
	 * @param id
	 * @param stackElement
	 * @param provider
	 */
	ITransactionElement goToChild(Object id, IStackElement stackElement, ITransactionElementProvider provider);

	/**
	 * @return the error subscriber associated with this path
	 */
	IErrorSubscriber getErrorSubscriber();

	/**
	 * @return the stall subscriber associated with this path
	 */
	IStallSubscriber getStallSubscriber();

	/**
	 * @return the fault subscriber associated with this path
	 */
	IFaultSubscriber getFaultSubscriber();

	/**
	 * touch an element in the element path.
	 * 
	 * @param currentTimeId
	 */
	ITransactionElement touch(long currentTimeId);

	/**
	 * touch an element in the element path.
	 */
	ITransactionElement touch();

	/**
	 * inform the current element of the current read time
	 * 
	 * @param currentTimeId
	 */
	void markReadTime(long currentTimeId);

	/**
	 * @return true if this element has been touched since the last call to
	 *         {@link #markReadTime(long)}
	 */
	boolean wasTouchedSinceLastReadTime();

	/**
	 * @return the last id at which the current element has been touched.
	 */
	long lastTouched();

	/**
	 * @return the next element to be validated as the current element on the
	 *         path, associated with the fact that the current element ends the
	 *         transaction.
	 */
	ITransactionElement getNextOnEndTransaction();

	/**
	 * @return a bit mask used tp manage filter at path element family level
	 */
	long getFilterEnablerBit();

	/**
	 * notify the current element that it has been removed from the
	 * {@link ElementPath} it belonged to
	 */
	void notifyRemoved();

	/**
	 * Returns true when this element should no longer be used as a path position.
	 */
	boolean isNotValid();

	/**
	 * @return the depth of this element in the current path
	 */
	short getDepth();

	/**
	 * @return the feature set indicant assigned to the current element
	 */
	int getAgentFeatureIndicant();

	/**
	 * assign a feature set indicant to the current element
	 * 
	 * @param newIndicant
	 */
	void setAgentFeatureIndicant(int newIndicant);

	/**
	 * reset the AppMap counter the the current element
	 */
	void resetAppMapStamp();

}
