package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/** 
 * Interface used to exchange data about a request across multiple process.
 * Typically items like a correlation id will be passed across JVM's as metadata
 * on a request.
 */
public interface ISharedCrossProcessData {

    /**
     * Use this method to associate a correlation id with the request.
     * 
     * @param correlationId a string to store.
     */
	public void setCorrelationID(String correlationId);
	
    /** @return the correlation ID most recently set by setCorrelationID */
	public String getCorrelationID();
    
    /** Retrieves the sequence ID for the next JVM that's attaching this ID to the request */
    public SequenceId retrieveSeqIDforOutgoingProcess ( IModuleFeedbackChannel iModuleFeedbackChannel );
    
    /**
     * One of two overloads that set the current sequence ID read by getSeqID. This one takes no
     * input value.
     */
    public void createSeqID ();
    
    /**
     * Sets the current sequence ID from the given string instead of creating one unaided.
     */
    public void createSeqID (String seqID);

    /**
     * @return the current seqID
     */
    public SequenceId getSeqID ();

    /**
     * Indicate that this request should become sympathetically traced.
     * 
     * @param origin The upstream ISharedCrossProcessData object that is causing
     *      this request to be sympathetically traced.
     * @param feedback A feedback channel to report debug information to if needed.
     */
    public void markForSympatheticCrossJVMTracing(ISharedCrossProcessData origin, IModuleFeedbackChannel feedback);

    /**
     * @return whether this transaction is marked for sympathetic cross-jvm tracing
     */
    public Boolean isMarkedForSympatheticCrossJVMTracing();
 }
