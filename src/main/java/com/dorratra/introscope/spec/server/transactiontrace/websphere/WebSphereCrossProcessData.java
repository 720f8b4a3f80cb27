/*
 * Keeps a transaction's correlation ID, hop sequence number and marked flag as a serializable
 * object stored under a fixed key in WebSphere's user work area, reached through JNDI and called
 * only through reflection. Each public operation builds a new CrossProcessObject from the supplied
 * data and hands it to the single static helper, which looks up the work area again on every call,
 * caches the Method objects the first time it finds them, and turns every failure into an optional
 * debug message. Instances are snapshots of one stored object; later changes to the work area do
 * not update them, and only markForSympatheticCrossJVMTracing changes an existing instance.
 */
package com.dorratra.introscope.spec.server.transactiontrace.websphere;

import com.dorratra.introscope.spec.server.transactiontrace.ACrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class WebSphereCrossProcessData extends ACrossProcessData
                                       implements ICrossProcessData {

    /**
     * Copied from the CrossProcessObject this instance was built from.
     */
    private String                correlationID;
    private int                    sequenceNo;
    private boolean                markedForReporting      = false;
    
    /**
     * Created when the class loads and shared by every instance and every thread; it holds no
     * per-transaction state beyond the cached methods.
     */
    private static WebSphereWorkAreaReflectionHelper sHelper =
                                     new WebSphereWorkAreaReflectionHelper();
    /**
     * Name given to each work area the helper begins; the helper refers to it from inside its
     * nested class.
     */
    private static final String   kWorkAreaName           =
                                          "com.dorratra.introscope.transactiontrace.WorkAreaName"; //$NON-NLS-1$

    /** Creates a new instance of WebSphereCrossProcessData */
    private WebSphereCrossProcessData( CrossProcessObject cpObj ) {
        correlationID = cpObj.guid;
        sequenceNo = cpObj.seqNo;
        markedForReporting = cpObj.isMarked;
    }

    /** Returns the current cross-JVM information for the associated
        transaction */
    public static WebSphereCrossProcessData getCurrentCrossProcessData(
                                                        boolean create,
                                                        IModuleFeedbackChannel feedback ) {
        // Returns null when the work area cannot be reached or holds nothing and create is false.
        WebSphereCrossProcessData result = null;
        CrossProcessObject obj =
                    sHelper.getCrossProcessObject( create, feedback );
        if ( obj != null ) {
            result = new WebSphereCrossProcessData( obj );
        }
        return result;
    }

    public static WebSphereCrossProcessData createCrossProcessData(
                                                        IModuleFeedbackChannel feedback ) {
        WebSphereCrossProcessData result = null;
        // A new transaction gets a newly generated key, sequence 0 and no mark.
        CrossProcessObject obj =
            new CrossProcessObject( GUIDGenerator.getInstance()
                    .generateKey(), 0, false );
        // An instance is returned only if the object was actually stored, so null signals that the
        // work area was unavailable.
        if ( sHelper.setCrossProcessObject( obj, feedback ) ) {
            result = new WebSphereCrossProcessData( obj );
        }
        return result;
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
        return sequenceNo;
    }
    
    /** 
     *  Increments the cross-JVM data counter.
     *  This method is to be called before switching to another JVM.
     */
    public void incrementCrossProcessData(
                                        ICrossProcessData currentData,
                                        IModuleFeedbackChannel feedback ) {
        // Uses currentData, not this object, and stores the next hop, for example sequence 2
        // becomes 3 with the same ID and mark; the helper's success flag is ignored.
        CrossProcessObject newObj =
            new CrossProcessObject(
                    currentData.getCorrelationID(),
                    currentData.getSequence() + 1,
                    currentData.isMarkedForSympatheticCrossJVMTracing() );
        sHelper.setCrossProcessObject( newObj, feedback );
    }
    
    /**
     * Decrements the cross-JVM data counter.
     * This method is to be called after returning to another JVM.
     */
    public void decrementCrossProcessData(
                                        ICrossProcessData currentData,
                                        IModuleFeedbackChannel feedback ) {
        CrossProcessObject newObj =
            new CrossProcessObject(
                    currentData.getCorrelationID(),
                    currentData.getSequence() - 1,
                    currentData.isMarkedForSympatheticCrossJVMTracing() );
        // Going below zero means the outermost hop is done: sequence 0 becomes -1 and the stored
        // object is removed, while sequence 1 becomes 0 and is stored as usual.
        if ( newObj.seqNo < 0 ) {
            sHelper.removeCrossProcessObject( feedback );
        } else {
            sHelper.setCrossProcessObject( newObj, feedback );
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData#isMarkedForSympatheticCrossJVMTracing()
     */
    public boolean isMarkedForSympatheticCrossJVMTracing() {
        return markedForReporting;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData#markForSympatheticCrossJVMTracing(com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData, com.dorratra.util.feedback.IModuleFeedbackChannel)
     */
    public void markForSympatheticCrossJVMTracing(
                                        ICrossProcessData currentData,
                                        IModuleFeedbackChannel feedback ) {
        // Keeps the ID and sequence of currentData and only forces the mark on.
        CrossProcessObject newObj =
            new CrossProcessObject(
                    currentData.getCorrelationID(),
                    currentData.getSequence(),
                    true );
        sHelper.setCrossProcessObject( newObj, feedback );
        // Set after storing and regardless of whether the store succeeded.
        markedForReporting = true;

    }
    
    public int getReportingMark() {
        // Maps the boolean mark onto the int form the interface reports: 1 when marked, otherwise
        // 0.
        return (markedForReporting ? 1 : 0);
    }
    
    public String toString() {
        return new StringBuffer("[WebSphereCrossProcessData: corID=") //$NON-NLS-1$
            .append( getCorrelationID() )
            .append(", seq=") //$NON-NLS-1$
            .append( getSequence() )
            .append("]").toString(); //$NON-NLS-1$
    }
    
    
    /**
     * Value stored in the work area; it implements Serializable because the set method is looked
     * up with a Serializable parameter.
     */
    private static class CrossProcessObject implements Serializable {
        
        int seqNo;
        String guid;
        boolean isMarked;
        
        CrossProcessObject( String corrID, int sequenceNo, boolean mark ) {
            guid = corrID;
            seqNo = sequenceNo;
            isMarked = mark;
        }
        
        public String toString() {
            return new StringBuffer("[CrossProcessObject: corID=") //$NON-NLS-1$
                .append( guid )
                .append(", seq=") //$NON-NLS-1$
                .append( seqNo )
                .append("]").toString(); //$NON-NLS-1$
        }
        
        /**
         * Fixed so that serialized copies stay compatible between JVMs loading this same class.
         */
        private static final long serialVersionUID = 6362926373496594148L;
        
    }
    
    /**
     * Wraps the work-area methods get, set, begin, complete and remove, found by reflection on
     * whatever object JNDI returns.
     */
    private static class WebSphereWorkAreaReflectionHelper {
        
        /**
         * Each Method stays null until getMethodObjects first resolves it, then is reused for
         * every later call.
         */
        private Method getMethod;
        private Method setMethod;
        private Method beginMethod;
        private Method completeMethod;
        private Method removeMethod;
        private boolean valid = true;
        
        private static final String   kGetMethodName =
            "get"; //$NON-NLS-1$
        private static final Class[]  kGetMethodSignature =
            new Class[]{ String.class };
        private static final String   kSetMethodName =
            "set"; //$NON-NLS-1$
        private static final Class[]  kSetMethodSignature =
            new Class[]{ String.class, Serializable.class };
        private static final String   kBeginMethodName =
            "begin"; //$NON-NLS-1$
        private static final Class[]  kBeginMethodSignature =
            kGetMethodSignature;
        private static final String   kCompleteMethodName =
            "complete"; //$NON-NLS-1$
        private static final Class[]  kCompleteMethodSignature =
            new Class[0];
        private static final String   kRemoveMethodName =
            "remove"; //$NON-NLS-1$
        private static final Class[]  kRemoveMethodSignature =
            kGetMethodSignature;
        /**
         * Single key under which the CrossProcessObject is stored, read and removed.
         */
        private static final String   kPropertyKey =
            "com.dorratra.introscope.spec.server.transactiontrace.websphere.WorkAreaPropertyKey"; //$NON-NLS-1$
        
        WebSphereWorkAreaReflectionHelper() {
        }
        
        /**
         * Looks up the work area afresh on each call; a naming failure yields null, which callers
         * treat as the service being unavailable.
         */
        private Object getWorkArea() throws NoSuchMethodException {
            Object result = null;
            InitialContext jndi = null;
            try {
                jndi = new InitialContext();
                // Get the user Work Area instance
                result =
                    jndi.lookup( "java:comp/websphere/UserWorkArea" ); //$NON-NLS-1$
                if ( result != null ) {
                    Class userWorkAreaClass = result.getClass();
                    // Resolves the methods from the object's runtime class before any caller
                    // invokes them; a NoSuchMethodException propagates to the caller's Throwable
                    // handler.
                    getMethodObjects( userWorkAreaClass );
                    valid = true;
                }
            } catch ( NamingException ex ) {
            }
            return result;
        }
        
        /**
         * Each lookup runs only while its field is still null, so once a method has been found it
         * is not looked up again; getMethod finds public methods, including inherited ones.
         */
        private void getMethodObjects( Class workAreaClass )
            throws NoSuchMethodException {
            if ( getMethod == null ) {
                getMethod =
                    workAreaClass.getMethod(
                                kGetMethodName, kGetMethodSignature );
            }
            if ( setMethod == null ) {
                setMethod =
                    workAreaClass.getMethod(
                                kSetMethodName, kSetMethodSignature );
            }
            if ( beginMethod == null ) {
                beginMethod =
                    workAreaClass.getMethod(
                                kBeginMethodName, kBeginMethodSignature );
            }
            if ( completeMethod == null ) {
                completeMethod =
                    workAreaClass.getMethod(
                                kCompleteMethodName, kCompleteMethodSignature );
            }
            if ( removeMethod == null ) {
                removeMethod =
                    workAreaClass.getMethod(
                        kRemoveMethodName, kRemoveMethodSignature );
            }
        }
        
        CrossProcessObject getCrossProcessObject(
                                                boolean create,
                                                IModuleFeedbackChannel feedback ) {
            CrossProcessObject result = null;
            try {
                Object workAreaObj = getWorkArea();
                
                if ( workAreaObj != null ) {
                    // If the stored value is not a CrossProcessObject, the cast fails and is
                    // handled like any other error, returning null.
                    result =
                        (CrossProcessObject
                                ) getMethod.invoke( workAreaObj,
                                            new Object[] { kPropertyKey } );
                    // Begins a work area before storing into it, and only when nothing is stored
                    // yet and the caller asked for creation.
                    if ( result == null && create ) {
                        beginMethod.invoke(
                                workAreaObj,
                                new Object[] { kWorkAreaName } );
                        result =
                            new CrossProcessObject(
                                        GUIDGenerator.getInstance().generateKey(),
                                        0,
                                        false );
                        setMethod.invoke( workAreaObj,
                                new Object[] { kPropertyKey, result } );
                    }
                }
            } catch ( ThreadDeath td ) {
                throw td;
            } catch ( Throwable t ) {
                // Even a failure inside the feedback channel is swallowed, so this method never
                // throws anything but ThreadDeath.
                try {
                    if ( feedback.isDebugEnabled() ) {
                        feedback.debug(new StringBuffer("Unable to access the WebSphere work area service: ") //$NON-NLS-1$
                                                              .append( t.toString() ).toString() );
                    }
                } catch ( ThreadDeath heathensmilies ) {
                    throw heathensmilies;
                } catch ( Throwable tricky_devils ) {
                }
            }
            return result;
        }
        
        boolean setCrossProcessObject(
                                    CrossProcessObject cpData,
                                    IModuleFeedbackChannel feedback ) {
            boolean result = false;
            try {
                Object workAreaObj = getWorkArea();
                if ( workAreaObj != null ) {
                    // A new nested work area is begun only when the store cannot be made in
                    // the current one.
                    try {
                        setMethod.invoke( workAreaObj,
                                new Object[] { kPropertyKey, cpData } );
                    } catch ( InvocationTargetException ite ) {
                        beginMethod.invoke(
                                workAreaObj,
                                new Object[] { kWorkAreaName } );
                        setMethod.invoke( workAreaObj,
                                new Object[] { kPropertyKey, cpData } );
                    }
                    // True means the object was stored, either directly or after beginning a work
                    // area.
                    result = true;
                }
            } catch ( ThreadDeath td ) {
                throw td;
            } catch ( Throwable t ) {
                try {
                    if ( feedback.isDebugEnabled() ) {
                        feedback.debug(new StringBuffer("Unable to access the WebSphere work area service: ") //$NON-NLS-1$
                                                              .append( t.toString() ).toString() );
                    }
                } catch ( ThreadDeath heathensmilies ) {
                    throw heathensmilies;
                } catch ( Throwable tricky_devils ) {
                }
            }
            return result;
        }
        
        boolean removeCrossProcessObject(
                                        IModuleFeedbackChannel feedback ) {
            boolean result = false;
            try {
                Object workAreaObj = getWorkArea();
                if ( workAreaObj != null ) {
                    // The key is removed before complete is called; if remove throws, complete is
                    // skipped and the result stays false.
                    removeMethod.invoke(
                        workAreaObj,
                        new Object[] { kPropertyKey } );
                    completeMethod.invoke(
                        workAreaObj,
                        new Object[0] );
                    result = true;
                }
            } catch ( ThreadDeath td ) {
                throw td;
            } catch ( Throwable t ) {
                try {
                    if ( feedback.isDebugEnabled() ) {
                        feedback.debug(new StringBuffer("Unable to access the WebSphere work area service: ") //$NON-NLS-1$
                                                              .append( t.toString() ).toString() );
                    }
                } catch ( ThreadDeath heathensmilies ) {
                    throw heathensmilies;
                } catch ( Throwable tricky_devils ) {
                }
            }
            return result;
        }
        
        /**
         * Reports the valid flag, which starts true and is set to true again each time a work area
         * is found.
         */
        boolean isValid() {
            return valid;
        }
    }
}
