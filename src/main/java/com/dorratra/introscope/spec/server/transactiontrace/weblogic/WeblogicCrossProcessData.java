/*
 * Keeps a transaction's correlation ID, hop sequence number and reporting flag as a small byte
 * array, and passes that array to a Weblogic trace class through reflection so it can travel
 * between JVMs. setWeblogicTracerClass must run first: it fills the static class and helper that
 * every instance shares, and if method lookup fails it clears both, which turns the static entry
 * points and the increment, decrement and mark operations into no-ops. createCrossProcessData
 * starts a trace with a fresh GUID at sequence 0, getCurrentCrossProcessData decodes whatever
 * bytes the trace currently holds, and increment, decrement and mark re-encode changed values and
 * propagate them. Failures go to the feedback channel and are not thrown.
 */
package com.dorratra.introscope.spec.server.transactiontrace.weblogic;

import com.dorratra.introscope.spec.server.transactiontrace.ACrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** 
 *  This class represents cross-Weblogic correlation data.
 *  This is the object that is passed among JVM instances.
 *
 */
public class WeblogicCrossProcessData extends ACrossProcessData implements ICrossProcessData
{
    /**
     * Encoded form of the three fields below, built once in the constructor and handed unchanged
     * to the trace class.
     */
    private byte[]          data;
    private String          correlationID;
    /**
     * Hop count, but only its low-order byte survives encoding, so it round-trips as 0 to 255.
     */
    private int             seqNo;
    /**
     * Stored as an int, encoded as one byte; any nonzero value counts as marked.
     */
    private int             markedForReporting;
    /**
     * Shared by all instances; non-null only after setWeblogicTracerClass succeeded, and every
     * operation checks it before touching the trace.
     */
    private static Class 	weblogicTraceClass = null;
    /**
     * Non-null exactly when weblogicTraceClass is, because setWeblogicTracerClass sets or clears
     * both together.
     */
    private static WeblogicTraceReflectionHelper helper = null;
    
    public final static String kWeblogicTraceClassName = "weblogic.trace.Trace"; //$NON-NLS-1$

    /** Creates a new instance of WeblogicCrossProcessData */
    private WeblogicCrossProcessData(String aCorrelationID, int aSequenceNumber, int aMarkedForReportingFlag ) throws IOException 
    {
		// Encodes first so that an IOException from writeStream leaves no half-built instance; the
		// plain fields are then kept for the getters.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		writeStream( byteStream, new StreamData( aCorrelationID, aSequenceNumber, aMarkedForReportingFlag ) );
		this.data = byteStream.toByteArray();

        correlationID = aCorrelationID;
        seqNo = aSequenceNumber;
        markedForReporting = aMarkedForReportingFlag;
    }
            
    /** Returns the current cross-JVM information for the associated transaction */
    public static WeblogicCrossProcessData getCurrentCrossProcessData(IModuleFeedbackChannel feedback )
    {
        WeblogicCrossProcessData result = null;
        
        // Without a configured trace class there is nothing to read, so the method returns null.
        if ( weblogicTraceClass != null && helper !=null )
        {
            try
            {
                // The array returned by the trace is the one some earlier beginTrace or
                // propagateTrace stored, in this JVM or a caller's.
                byte[] b = helper.currentTrace();
                // A null or empty array means no trace is active, which also yields null rather
                // than a decoding error.
                if ( b != null && b.length > 0 )
                {
                    try 
                    {
                        // Decodes the bytes, then re-encodes them through the constructor so the
                        // new instance's data field matches the stream format.
                        StreamData streamData = readStream( new ByteArrayInputStream( b ) );
                        result = new WeblogicCrossProcessData(streamData.correlationID, streamData.seqNo, streamData.markedForReporting ); 
                    } 
                    catch ( IOException ioe ) 
                    {
                        feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
                        feedback.debug( ioe );
                    }
                }
            }     
            catch ( NoSuchMethodException nsme )
            {
                feedback.error( nsme );
                feedback.debug( nsme );
            }
            catch ( InvocationTargetException ite )
            {
                feedback.error( ite );
                feedback.debug( ite );
            }
            catch ( IllegalAccessException iae )
            {
                feedback.error( iae );
                feedback.debug( iae );
            }
            catch ( ClassCastException cce )
            {
            	feedback.error( cce ); 
            	feedback.debug( cce ); 
            }
        }
        
        return result;
    }

	public static WeblogicCrossProcessData createCrossProcessData(
		IModuleFeedbackChannel feedback) 
	{
		WeblogicCrossProcessData result = null;
	        
		// Checking only the class is enough, because the helper is non-null whenever the class is.
		if ( weblogicTraceClass != null ) {
			try {
				// A new transaction starts at sequence 0 and unmarked, under a newly generated
				// key.
				StreamData streamData =
					new StreamData(
						GUIDGenerator.getInstance().generateKey(),
						0,
						0);
				WeblogicCrossProcessData cpData =
					new WeblogicCrossProcessData(
						streamData.correlationID,
						streamData.seqNo,
						streamData.markedForReporting);
				// The trace is begun before result is assigned, so any failure here leaves the
				// method returning null; beginTrace's return value is ignored.
				helper.beginTrace(cpData.data);
				result = cpData;
			} catch (IOException ioe) {
				feedback.error(ioe);
				feedback.debug(ioe);
			} catch (NoSuchMethodException nsme) {
				feedback.error(
					"A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
				feedback.debug(nsme);
			} catch (InvocationTargetException ite) {
				feedback.error(
					"A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
				feedback.debug(ite);
			} catch (IllegalAccessException iae) {
				feedback.error(
					"A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
				feedback.debug(iae);
			}
		}
        
		return result;
	}

	/**
	 * Must be called before any other operation. Passing null or a class lacking any of the four
	 * trace methods makes the helper constructor throw, and both statics are then reset to null.
	 */
	public static void setWeblogicTracerClass( Class aWeblogicTracerClass )
    {
        weblogicTraceClass = aWeblogicTracerClass;
        try 
        {
            helper=new WeblogicTraceReflectionHelper( weblogicTraceClass);
        }
        catch (Exception e )
        {
            weblogicTraceClass = null;
            helper = null;
        }
    }
    
    // ============================================================================
    // Interface ICrossProcessData
    // ============================================================================

    public String getCorrelationID()
    {
        return correlationID;
    }
    
    /** 
     *  Returns the sequence number of this cross-JVM data
     *  This number is the number of hops for this transaction.
     */
    public int getSequence()
    {
        return seqNo;
    }
    
    /** 
     *  Returns the reporting flag for this instance of cross-JVM data
     */
    public int getReportingMark()
    {
        return markedForReporting;
    }
    
    /** 
     *  Increments the cross-JVM data counter.
     *  This method is to be called before switching to another JVM.
     *  Format of byte array is 
     *       1 byte  = length of correlation ID
     *       n bytes = correlation ID string (note that n <= 255 because we allocated only 1 byte for length)
     *       1 byte  = sequence number (low-order byte)
	 *       1 byte  = marked flag (low-order byte)
     */
    public void incrementCrossProcessData( ICrossProcessData currentData, IModuleFeedbackChannel feedback  ) 
    {
        // Silently does nothing when no trace class is configured.
        if ( weblogicTraceClass != null )
        {
            try
            {
                // Built from currentData, not this object, which stays unchanged; for example
                // sequence 3 is propagated as 4 with the same ID and mark.
                WeblogicCrossProcessData newData = new WeblogicCrossProcessData(currentData.getCorrelationID(), currentData.getSequence() + 1, currentData.getReportingMark());
                helper.propagateTrace( newData.data );
            }
            catch ( IOException ioe )
            {
                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
                feedback.debug( ioe );
            }
            catch ( InvocationTargetException ite )
            {
                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
                feedback.debug( ite );
            }
            catch ( IllegalAccessException iae )
            {
                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
                feedback.debug( iae );
            }
        }
    }
    
    /** 
     *  Decrements the cross-JVM data counter.
     *  This method is to be called after returning to another JVM.
     */
    public void decrementCrossProcessData( ICrossProcessData currentData, IModuleFeedbackChannel feedback  )
    {
        if ( weblogicTraceClass != null )
        {
            try
            {
            	// Sequence goes down by one, for example 3 becomes 2 and is propagated with the
            	// same ID and mark.
            	WeblogicCrossProcessData newData = new WeblogicCrossProcessData(currentData.getCorrelationID(), currentData.getSequence() - 1, currentData.getReportingMark());
            	helper.propagateTrace( newData.data );
				// When the count reaches 0, for example 1 to 0, the transaction is back at its
				// starting hop, so the trace is ended after the 0 is propagated; other values keep
				// the trace open.
				if ( newData.seqNo == 0 ) 
				{
					helper.endTrace();
				}
            }
            catch ( IOException ioe )
            {
                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
                feedback.debug( ioe );
            }
            catch ( InvocationTargetException ite )
            {
                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
                feedback.debug( ite );
            }
            catch ( IllegalAccessException iae )
            {
                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
                feedback.debug( iae );
            }
        }
    }
    
    public static boolean isWeblogicAppServerContext(     IModuleFeedbackChannel feedback  )
    {
        // True only after a successful setWeblogicTracerClass; the feedback argument is not used.
        boolean result = (weblogicTraceClass != null );
        return result;
    }
    
    /**
     * Format is one length byte, the ID bytes, then one sequence byte and one flag byte; ID "abc"
     * with sequence 2 and flag 1 becomes the six bytes 3, 'a', 'b', 'c', 2, 1.
     */
    private static void writeStream( ByteArrayOutputStream byteStream, StreamData streamData ) throws IOException
    {
        // write(int) keeps only the low 8 bits, so the length byte holds the character count
        // modulo 256.
        byteStream.write( streamData.correlationID.length() );
        byteStream.write( streamData.correlationID.getBytes() );
        // Low byte only: a sequence of 256 is written as 0, and -1 is written as 0xFF and read
        // back as 255.
        byteStream.write( streamData.seqNo );
        byteStream.write( streamData.markedForReporting );
    }
    
    /**
     * Reverses writeStream; every single-byte read() returns 0 to 255, or -1 when the stream is
     * exhausted.
     */
    private static StreamData readStream( ByteArrayInputStream byteStream ) throws IOException
    {
        int stringLen = byteStream.read();
        byte[] idBytes = new byte[stringLen];
        // A short read means the array ended inside the ID, which is reported as an IOException
        // that callers log.
        if ( byteStream.read( idBytes, 0, stringLen ) != stringLen ) throw new IOException( "Corrupted correlation ID in trace data"); //$NON-NLS-1$

        // If the array ends right after the ID, these reads return -1 instead of failing.
        int seqNo = byteStream.read();
        int markedForReporting = byteStream.read();
        
        // Uses the platform default charset, the same one getBytes used when writing.
        return new StreamData( new String( idBytes ), seqNo, markedForReporting );
    }
    
    public String toString()
    {
    	return new StringBuffer("[WLXPData: corr=") //$NON-NLS-1$
			.append( correlationID ).append(", seq=") //$NON-NLS-1$
			.append( seqNo ).append(", markedForReporting=") //$NON-NLS-1$
			.append( markedForReporting ).append("]").toString(); //$NON-NLS-1$
    }
    
    
    private static class StreamData 
    {
        StreamData( String aCorrelationID, int aSequenceNumber, int aMarkedForReportingFlag )
        { 
            correlationID = aCorrelationID;
            seqNo = aSequenceNumber;
            markedForReporting = aMarkedForReportingFlag;
        }
        
        String correlationID;
        int    seqNo;	
        int    markedForReporting;
    }
    
    
    /**
     * Resolves the four static trace methods once and wraps each reflective call; every call
     * passes a null receiver, so the looked-up methods must be static.
     */
    private static class WeblogicTraceReflectionHelper
    {
        private Method fBeginTrace;
        private Method fEndTrace;
        private Method fPropagateTrace;
        private Method fCurrentTrace;
        
        private static final String kBeginTrace = "beginTrace"; //$NON-NLS-1$
        private static final String kEndTrace = "endTrace"; //$NON-NLS-1$
        private static final String kPropagateTrace = "propagateTrace"; //$NON-NLS-1$
        private static final String kCurrentTrace = "currentTrace"; //$NON-NLS-1$

        /**
         * Shared empty arrays, for lookup signatures and for invoking the no-argument methods.
         */
        private static final Class[] kEmptySignature = new Class[]{};
        
        private static final Class[] kByteArraySignature = new Class[]{ byte[].class };
        
        private static final Object[] kEmptyArgs = new Object[]{};
        
        /**
         * getDeclaredMethod finds only methods declared directly on the given class, with these
         * exact parameter types; any missing method aborts construction with
         * NoSuchMethodException.
         */
        WeblogicTraceReflectionHelper( Class weblogicTrace ) throws NoSuchMethodException
        {
            fBeginTrace = weblogicTrace.getDeclaredMethod( kBeginTrace, kByteArraySignature );
            fEndTrace = weblogicTrace.getDeclaredMethod( kEndTrace, kEmptySignature );
            fPropagateTrace = weblogicTrace.getDeclaredMethod( kPropagateTrace, kByteArraySignature );
            fCurrentTrace = weblogicTrace.getDeclaredMethod( kCurrentTrace, kEmptySignature );
        }
        
        byte[] beginTrace( byte[] args ) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
        {
        	// The array is wrapped so that invoke receives it as the single argument rather than
        	// as the varargs array itself.
        	Object[] fArgs = new Object[]{ args };
            return (byte[])fBeginTrace.invoke( null, fArgs );
        }

		byte[] endTrace() throws IllegalAccessException, InvocationTargetException
		{
			return (byte[])fEndTrace.invoke( null, kEmptyArgs );
		}

		void propagateTrace( byte[] args ) throws IllegalAccessException, InvocationTargetException
        {
			Object[] fArgs = new Object[]{ args };
			fPropagateTrace.invoke( null, fArgs );
        }

        byte[] currentTrace() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
        {
            return (byte[])fCurrentTrace.invoke( null, kEmptyArgs );
        }
    }

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData#isMarkedForSympatheticCrossJVMTracing()
	 */
	public boolean isMarkedForSympatheticCrossJVMTracing() {
		// Any nonzero flag, including a stray value read from another JVM, counts as marked.
		return markedForReporting == 0 ? false : true;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData#markForSympatheticCrossJVMTracing(com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData, com.dorratra.util.feedback.IModuleFeedbackChannel)
	 */
	public void markForSympatheticCrossJVMTracing(
		ICrossProcessData currentData,
		IModuleFeedbackChannel feedback) {
	        if ( weblogicTraceClass != null )
	        {
	            try
	            {
	            	// Set on this instance before propagating, so it stays 1 even if the
	            	// propagation below fails.
	            	markedForReporting = 1;
	                // Keeps the ID and sequence of currentData, changing only the flag to 1.
	                WeblogicCrossProcessData newData = new WeblogicCrossProcessData(currentData.getCorrelationID(), currentData.getSequence(), 1);
	                helper.propagateTrace( newData.data );
	            }
	            catch ( IOException ioe )
	            {
	                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
	                feedback.debug( ioe );
	            }
	            catch ( InvocationTargetException ite )
	            {
	                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
	                feedback.debug( ite );
	            }
	            catch ( IllegalAccessException iae )
	            {
	                feedback.error( "A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects."); //$NON-NLS-1$
	                feedback.debug( iae );
	            }
	        }
	    }

}
