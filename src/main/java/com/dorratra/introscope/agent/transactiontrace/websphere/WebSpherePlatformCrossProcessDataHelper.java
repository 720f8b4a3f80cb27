package com.dorratra.introscope.agent.transactiontrace.websphere;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.ConfigurationException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * An implementation of the IPlatformCrossProcessDataHelper interface for the Websphere app server.
 * Implements the interface methods in terms of the java:comp/websphere/UserWorkArea service.
 * The correlation data is maintained in the workArea of the service via the workArea property key.
 *
 * The use of ThreadLocal here is required because all invocations of the workArea service are per thread.
 */
public class WebSpherePlatformCrossProcessDataHelper implements IPlatformCrossProcessDataHelper {
    private int hashcode;
    /**
     * The feedback channel we use. This is set in the constructor and is not reset.
     */
    private IModuleFeedbackChannel feedback;

    /**
     * The reflection helper
     */
    private static WebSphereWorkAreaReflectionHelper sHelper = new WebSphereWorkAreaReflectionHelper();

    /**
     * Name of the work area we begin in the WAS UserWorkArea service
     */
    private static final String kWorkAreaName = "com.dorratra.introscope.transactiontrace.WorkAreaName";


    /**
     * JNDI name of the WAS UserWorkArea service
     */
    public static final String kWorkAreaJNDIName = "java:comp/websphere/UserWorkArea";

    private Set badThreads;
    private int checkCountdown;
    private static final int kCountdownInitialValue = 500;

	/**
	 * This holds a per-thread reference count of nested initialize() calls, along with the single
	 * work area object they share. Each initialize() adds one and each teardown() removes one. The
	 * object is released only when the count returns to zero.
	 */
	private static final class PerThreadWorkAreas{
		private int numOfWorkAreas = 0;
		private Object workAreaObject = null;

		PerThreadWorkAreas(){}

		Object getWorkArea() {
			return workAreaObject;
		}

		/**
		 * There should only be one Work area per thread
		 * @param wa
		 */
		void setWorkArea(Object wa) {
			// A second set without teardown only logs a warning. The new object replaces the old
			// one and the count still goes up.
			if(null != workAreaObject){
				try {
					AgentShim.getAgent().IAgent_getModuleFeedback().warn("setWorkArea(); no need to set new work area; work area is already present; numOfWorkAreas: " + this.numOfWorkAreas );
				} catch (AgentNotAvailableException e) {
					e.printStackTrace();
				}
			}
			workAreaObject = wa;
			incrementWorkAreas();
		}

		void incrementWorkAreas(){
			numOfWorkAreas++;
			try {
				IModuleFeedbackChannel feedback = AgentShim.getAgent().IAgent_getModuleFeedback();
				if(feedback.isDebugEnabled()){
					feedback.warn("incrementWorkAreas() after: " + numOfWorkAreas);
				}
			} catch (AgentNotAvailableException e) {
				e.printStackTrace();
			}
		}

		void decrementWorkAreas(){
			// Extra teardowns leave the count at zero instead of going negative, and only log a
			// warning.
			if(numOfWorkAreas > 0){
				this.numOfWorkAreas--;
				if(this.numOfWorkAreas == 0){
					// Clearing the object at zero makes the next initialize() on this thread
					// create and begin a fresh work area.
					workAreaObject = null;
					try {
						IModuleFeedbackChannel feedback = AgentShim.getAgent().IAgent_getModuleFeedback();
						if(feedback.isDebugEnabled()){
							AgentShim.getAgent().IAgent_getModuleFeedback().debug("decrementWorkAreas(): number of work areas has been made zero");
						}
					} catch (AgentNotAvailableException e) {
						e.printStackTrace();
					}
				}
			} else{
				try {
					AgentShim.getAgent().IAgent_getModuleFeedback().warn("decrementWorkAreas(): number of work areas are already zero");
				} catch (AgentNotAvailableException e) {
					e.printStackTrace();
				}
			}
			try {
				IModuleFeedbackChannel feedback = AgentShim.getAgent().IAgent_getModuleFeedback();
				if(feedback.isDebugEnabled()){
					AgentShim.getAgent().IAgent_getModuleFeedback().debug("decrementWorkAreas() after: " + this.numOfWorkAreas);
				}
			} catch (AgentNotAvailableException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each thread lazily gets its own counter object, because calls to the UserWorkArea service
	 * are scoped to the calling thread.
	 */
	private static ThreadLocal fWorkAreasThreadLocal = new ThreadLocal(){
		protected Object initialValue() {
			return new PerThreadWorkAreas();
			}
	};


    private static IModuleFeedbackChannel feedbackChannel;
	private static int inWASContextStatus = 2;

	/**
     * Constructor.  We take in a feedbackChannel and keep it
     * to facilitate error logging.
     * @param feedback
     */
    public WebSpherePlatformCrossProcessDataHelper(IModuleFeedbackChannel feedback) {
        this.feedback = feedback;
        checkCountdown = kCountdownInitialValue;
        // store the threads which fail the ConfigurationException so that those threads are not
        // attempted again
        badThreads = Collections.synchronizedSet(new HashSet());
        // Every instance gets the same value because it comes from the class name, not from object
        // identity.
        hashcode = this.getClass().getName().hashCode();
    }

	/**
	 * Returns an int representative of whether or not this platform's interactions are valid within the current VM.
	 *
	 * The check can only succeed in the context of a thread specific to an application server, because of
	 * thread context rules (e.g., classloaders) in Java EE. Threads failing with a ConfigurationException
	 * are remembered and not checked again.
	 *
	 * @return 0 (zero) if valid, 2 (two) if undetermined
	 */
	public int isValidForPlatform() throws NameNotFoundException{
		// The bad-thread set is keyed by thread name, so any later thread that reuses a name is
		// skipped as well.
		String threadName = Thread.currentThread().getName();
		// inWASContextStatus is static and shared by every instance and thread. Once one lookup
		// succeeds it stays 0 and further lookups are skipped, until setInWASContext() sets it
		// back to 2.
		int result = inWASContextStatus;
		// A thread that earlier failed with a ConfigurationException returns the shared status
		// unchanged. It gets 0 if another thread has already succeeded, otherwise 2.
		if (badThreads.contains(threadName)){
			return inWASContextStatus;
		}
		// Only the undetermined state runs a JNDI lookup. Each attempt uses up one of the 500
		// tries in the countdown.
		if (result == 2 && checkCountdown > 0){
			checkCountdown--;
			//check if the lookup of the work area service is going to work
			InitialContext jndi = null;
			Object workAreaObj = null;
			try {
				jndi = new InitialContext();
				workAreaObj = jndi.lookup(kWorkAreaJNDIName);
				if (null != workAreaObj){
					result = inWASContextStatus = 0;
					// A success refills the countdown, so the next round of failed attempts after
					// a later setInWASContext() starts again from 500.
					checkCountdown = kCountdownInitialValue;
				}
			} catch (ConfigurationException e) {
				// A ConfigurationException means this thread's context cannot reach JNDI, so the
				// thread is never probed again.
				badThreads.add(threadName);
			} catch (NameNotFoundException nnfe){
				// This is rethrown instead of logged here, so each public caller catches it and
				// logs it through the agent feedback.
				if (checkCountdown <= 0) {
					feedback.warn("WebSphere cross-process support: Unable to access the UserWorkArea service for " + kCountdownInitialValue + " attempts.");
					checkCountdown = kCountdownInitialValue;
				}
				throw nnfe;
			} catch (NamingException ne){
				try {
					AgentShim.getAgent().IAgent_getModuleFeedback().error(ne);
				} catch (AgentNotAvailableException e1) {
					e1.printStackTrace();
				}
			}
			// After 500 failed attempts a single warning is logged and the countdown restarts. The
			// warning therefore repeats at most once every 500 undetermined checks, not on every
			// failure.
			if (checkCountdown <= 0) {
				feedback.warn("WebSphere cross-process support: Unable to access the UserWorkArea service for " + kCountdownInitialValue + " attempts.");
				checkCountdown = kCountdownInitialValue;
			}
		}
		return result;
	}

    /**
     * Marks the platform status as undetermined so that the work area lookup is attempted again
     */
    public static void setInWASContext(){
    	inWASContextStatus = 2;
	}

	/**
	 * This method is called to initialize any state needed at the thread level for the platform cross process data system,
	 * if there is valid data to be used in there.  This is called by the component tracer and is designed to synchronize state as necessary
	 * among VMs such that request sequences that cross process boundaries can be understood to be part of the same complete sequence.  An
	 * important point in this initialize() process is that platform-specific data is often synchronized with the component tracer's cache.
	 *
	 * @param feedback the feedback to use if any messages are needed
	 * @return whether the sync was successfully performed (i.e. in a case of error or lack of valid data, unsuccessful)
	 */
	public boolean initialize(IModuleFeedbackChannel feedback){
		boolean result = false;
		try {
			if(isValidForPlatform() == 0){
	            // A nested initialize() on a thread that already has a work area reuses it and
	            // only raises the count. begin() is still invoked again below for that nesting
	            // level.
	            PerThreadWorkAreas workAreas = (PerThreadWorkAreas)fWorkAreasThreadLocal.get();
				Object workAreaObj = workAreas.getWorkArea();
	            //only if there is no work area we need to create it, otherwise we just count this invocation
				if(null == workAreaObj){
		            workAreaObj = sHelper.createNewWorkArea();
	            	workAreas.setWorkArea(workAreaObj);
				}else{//only increment the count
					workAreas.incrementWorkAreas();
					if(feedback.isDebugEnabled()){
						feedback.debug("Added a new work area for this thread: " + Thread.currentThread() + ", total areas now: " + workAreas.numOfWorkAreas);
					}
				}
		        // createNewWorkArea() returns null when the JNDI lookup throws, and in that case
		        // begin() is not attempted.
		        if(null != workAreaObj){
					result = sHelper.initialize(feedback);
				}
			}
		} catch (NameNotFoundException e) {
			try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
			} catch (AgentNotAvailableException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(e);
			}
		}
		return result;
	}

	/**
	 * @return work area object
	 */
	private static final Object getWorkAreaObject(){
		PerThreadWorkAreas workAreas = (PerThreadWorkAreas)fWorkAreasThreadLocal.get();
		return workAreas.getWorkArea();
	}

	/**
	 * Cleans up the per-thread work area state.
	 *
     * The behavior here is as follows:
     * 1.  The work area count for the thread is decremented
     * 2.  the workarea object is retrieved and we remove the data and complete the workArea session
	 */
	public void teardown(IModuleFeedbackChannel feedback){
		try{
			// Teardown runs only when the platform is valid, so an undetermined status leaves the
			// per-thread count unchanged.
			if(isValidForPlatform() == 0){
				sHelper.teardown(feedback);
			}
		}catch(NameNotFoundException e){
			try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
			} catch (AgentNotAvailableException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 *
	 * @param create true if we should create a new object if one did not exist on the wire; false if we should return null if none present
	 * @param feedback
	 */
    public SharedCrossProcessData getCurrentCrossProcessData(boolean create, IModuleFeedbackChannel feedback ){
    	SharedCrossProcessData result = null;
    	try {
			if(isValidForPlatform() == 0){
				result = sHelper.getCrossProcessObject(create, feedback);
			}
		} catch (NameNotFoundException e) {
			try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
			} catch (AgentNotAvailableException e1) {
				e1.printStackTrace();
			}
		}
        return result;
    }

	/**
	 * Compares by the hash code of this helper's class name
	 */
	public int compareTo(Object obj){
		// The ordering depends only on hash codes: the other object's hashCode minus this class
		// name's hash.
		return ((obj.hashCode())-(hashcode));
	}

	public void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback){
		try {
			// The cache is handed to setCrossProcessObject even when it is null.
			SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
			if(cache != null){
				cache.incrementSequenceId();
			}
			sHelper.setCrossProcessObject(cache, feedback);
		} catch (AgentNotAvailableException e) {
		}
	}

    /**
     * Reflection helper class to work with the WAS UserWorkArea service.  The service classes are optional,
     * so they are hidden behind this layer to avoid classloader resolution of them
     */
    private static class WebSphereWorkAreaReflectionHelper {

		private Method getMethod;
		private Method setMethod;
		private Method beginMethod;
		private Method completeMethod;
		private Method removeMethod;
        private boolean valid = true;

		private static final String kGetMethodName = "get";
		private static final Class[] kGetMethodSignature = new Class[]{String.class};

		private static final String kSetMethodName = "set";
		private static final Class[] kSetMethodSignature = new Class[]{String.class, Serializable.class};

		private static final String kBeginMethodName = "begin";
		private static final Class[] kBeginMethodSignature = kGetMethodSignature;

		private static final String kCompleteMethodName = "complete";
		private static final Class[] kCompleteMethodSignature = new Class[]{};

		private static final String kRemoveMethodName = "remove";
		private static final Class[] kRemoveMethodSignature = kGetMethodSignature;

		// Key under which the correlation data is stored in the work area
		private static final String kPropertyKey = "com.dorratra.introscope.spec.server.transactiontrace.websphere.WorkAreaPropertyKey";

		WebSphereWorkAreaReflectionHelper(){
		}

		/**
		 *
		 * @return true if successful, false if not
		 */
		private boolean initialize(IModuleFeedbackChannel feedback){
        	boolean result = false;
			try{
		        Object workAreaObj = getWorkAreaObject();
		        if(workAreaObj != null){
					Object[] beginArgs = new Object[1];
					beginArgs[0] = kWorkAreaName;
		            //keys placed using begin are removed using end or complete
		            beginMethod.invoke(workAreaObj, beginArgs);
					result = true;
		        }
			}catch(Throwable t){
                if (feedback.isDebugEnabled()) {
                    feedback.debug("WebspherePlatformCrossProcessDataHelper: initialize unable to access workArea " + t);
                }
			}
			return result;
		}

		private void teardown(IModuleFeedbackChannel feedback){
            if (feedback.isDebugEnabled()) {
                feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown actual tearing down started for thread: " + Thread.currentThread());
            }

			// The work area is read before the count is decremented. This way the final teardown
			// still has the object for remove() and complete(), even though decrementing to zero
			// clears it from the thread state.
			PerThreadWorkAreas workAreas = (PerThreadWorkAreas)fWorkAreasThreadLocal.get();
			Object workAreaObj = workAreas.getWorkArea();
			workAreas.decrementWorkAreas();
			if (workAreaObj != null) {
				// remove() and complete() are tried separately, so a failure in remove() still
				// lets complete() close the session opened by begin().
				try {
					Object[] removeArgs = new Object[1];
					removeArgs[0] = kPropertyKey;
					removeMethod.invoke(workAreaObj,removeArgs);
				} catch (Throwable t) {
					if (feedback.isDebugEnabled()) {
						feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown unable to access workArea for remove" + t.getCause());
					}
				}

				try{
					Object[] completeArgs = new Object[0];
					//complete() ends the work area session started by begin()
					completeMethod.invoke(workAreaObj,completeArgs);
					if (feedback.isDebugEnabled()) {
						feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown actual tearing down complete for thread: " + Thread.currentThread());
					}
				}catch(Throwable t){
					if (feedback.isDebugEnabled()) {
						feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown unable to access workArea for complete" + t.getCause());
					}
				}
			}
		}

        private Object createNewWorkArea() throws NoSuchMethodException{
				Object result = null;
      	        InitialContext jndi = null;
            	try {
                    jndi = new InitialContext();
                    result = jndi.lookup(kWorkAreaJNDIName);
                    if (result != null) {
                        Class userWorkAreaClass = result.getClass();
						// Methods are looked up only while their field is still null. The first
						// work area's class therefore fixes the Method objects used for every
						// later work area.
						getMethodObjects(userWorkAreaClass);
						valid = true;
                    }
				} catch(NamingException e){
				}
			return result;
        }

        private void getMethodObjects(Class workAreaClass) throws NoSuchMethodException {
			// Get the methods we're interested in.
			if (getMethod == null) getMethod = workAreaClass.getMethod(kGetMethodName, kGetMethodSignature);
			if (setMethod == null) setMethod = workAreaClass.getMethod(kSetMethodName, kSetMethodSignature);
			if (beginMethod == null) beginMethod = workAreaClass.getMethod(kBeginMethodName, kBeginMethodSignature);
			if (completeMethod == null) completeMethod = workAreaClass.getMethod(kCompleteMethodName, kCompleteMethodSignature);
			if (removeMethod == null) removeMethod = workAreaClass.getMethod(kRemoveMethodName, kRemoveMethodSignature);

		}

		/**
         * Abstracts away all reflection
         * @param feedback
         */
        SharedCrossProcessData getCrossProcessObject(boolean create, IModuleFeedbackChannel feedback ) {
            SharedCrossProcessData result = null;
	        Object workAreaObj = null;
            try {
                SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
				if (cache == null) {
					return result;
				}
				// Correlation data already in the cache wins over anything on the wire. It is then
				// marked as not the first entry in this process.
				if(cache.getCorrelationID() != null){
                	// the cache already holds correlation data, so it is reused
                    if (feedback.isDebugEnabled()) {
                        AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: using existing cache");
                    }
					cache.setFirstInProcessFlag(false);
        	        return cache;
	            }

            	workAreaObj = getWorkAreaObject();
	            if (workAreaObj == null){
		            return result;
	            }

				Object[] args = new Object[1];
				args[0] = kPropertyKey;
				// The value stored under kPropertyKey by the calling process is read back through
				// the same key that setCrossProcessObject writes.
				Object obj = getMethod.invoke(workAreaObj, args);
				SharedCrossProcessData.SerializableSharedCrossProcessData serObj = null;
				if(obj != null){
					// A value of any other type is ignored, and new correlation data is generated
					// below as if nothing had arrived.
					if(obj instanceof SharedCrossProcessData.SerializableSharedCrossProcessData){
						serObj = (SharedCrossProcessData.SerializableSharedCrossProcessData)obj;
					}else{
	                    if (feedback.isDebugEnabled()) {
		                    AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: received an older/incompatible cross process data on wire." +
		                    		"Ignoring this data, creating new correlation data");
	                    }
					}
				}else{
                    if (feedback.isDebugEnabled()) {
	                    AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: received null object on get from workAarea");
                    }
				}
				if(null != serObj){
                    if (feedback.isDebugEnabled()) {
	                    AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: syncing SharedCrossProcessData with data from workArea");
                    }
	                // Incoming data without a correlation id is neither synced nor replaced by a
	                // new id, so the cache keeps whatever it held.
	                if(serObj.getCorId() != null){
	                    if (feedback.isDebugEnabled()) {
		                    AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: populating the cache with data from cross process workAarea");
	                    }
						cache.syncCache(serObj);
					}else{
	                    if (feedback.isDebugEnabled()) {
		                    AgentShim.getAgent().IAgent_getModuleFeedback().debug("Incorrect/Blank correlation information was obtained from workAarea. Cross process correlation may not work correctly");
	                    }

					}
                }else{ // only create a new id when no id is present from where the request arrived
                    if (feedback.isDebugEnabled()) {
	                    AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: populating the cache with created cross process data");
                    }
					// A fresh GUID and sequence id are created only when no usable object arrived.
					// The propagation flag starts at 0.
					cache.setCorrelationID(GUIDGenerator.getInstance().generateKey(), true);
					cache.createSeqID();
					cache.setPropagationFlag(0);
				}
	            return cache;
            }
            catch (ThreadDeath td) {
                throw td;
            }
            catch (Throwable t) {
            	// Even the debug logging is guarded, so this method never throws anything except
            	// ThreadDeath.
            	try {
					if (feedback.isDebugEnabled()) {
					            feedback.debug("WebspherePlatformCrossProcessHelper: getCrossProcessObject work area service error " + t);
					        }
					return result;
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable e) {
					return result;
				}
            }
        }

        boolean setCrossProcessObject(SharedCrossProcessData data,  IModuleFeedbackChannel feedback) {
			boolean result = false;
			try {
				Object workAreaObj = getWorkAreaObject();
				if (workAreaObj != null) { //Notes: invoke of begin method placed earlier in the transaction should ensure that there is a non-null workArea
					Object[] setArgs = new Object[2];
					setArgs[0] = kPropertyKey;
					// The outgoing serializable form is what gets stored. This is the same type
					// getCrossProcessObject accepts on the receiving side.
					setArgs[1] = data.getOutgoingSerializableInstance();
					setMethod.invoke(workAreaObj, setArgs);
					result = true;
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
	            try {
		            if (feedback.isDebugEnabled()) {
			            feedback.debug("WebspherePlatformCrossProcessHelper: setCrossProcessObject work area service error "
					            + t.getCause());
		            }
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable e) {
				}
            }
            return result;
        }

        boolean removeCrossProcessObject( IModuleFeedbackChannel feedback ) {
            boolean result = false;
            try {
    	        Object workAreaObj = getWorkAreaObject();
				if (workAreaObj != null) {

					Object[] removeArgs = new Object[1];
					removeArgs[0] = kPropertyKey;
					removeMethod.invoke(workAreaObj,removeArgs);

					//complete() ends the work area session started by begin()
					Object[] completeArgs = new Object[0];
					// This path ends the session directly and does not touch the per-thread count
					// kept by initialize() and teardown().
					completeMethod.invoke(workAreaObj,completeArgs);

					result = true;
				}
            } catch (ThreadDeath td) {
                throw td;
            }
            catch (Throwable t) {
            	try {
            		if (feedback.isDebugEnabled()) {
						feedback.debug("Unable to access the WebSphere work area service: " + t.toString());
            		}
            	} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable e) {
				}
            }
            return result;
        }

        boolean isValid() {
            return valid;
        }
    }


	/**
	 * Returns an int representative of the platform this implements
	 * @return 1, the websphere platform
	 */
	public int getPlatformType() {
		return 1;
	}
}
