/*
 * Sets up and tears down cross-process correlation around a traced EJB call. startTrace looks up
 * the platform helper, on platform type 0 claims a per-thread flag shared by every instance, calls
 * initialize, and records per thread whether correlation data was acquired, propagating an
 * incremented sequence id when the call is not first in the process. finishTrace acts only where
 * that record is TRUE, and on platform type 0 tears down only from the instance that claimed the
 * shared flag. When the helper lookup fails with NameNotFoundException in startTrace, the nested
 * PbdCreator singleton records the invoked object's class and appends skip directives to a
 * jndierrorskip.pbd file.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.naming.NameNotFoundException;

/**
 * 
 * Main class responsible for supporting cross process correlation.
 * 
 */
public class CrossProcessCorrelationEjbTracer extends ASingleInstanceTracerFactory {
   
    /**
     * Static, so a single flag per thread is shared by all instances of this tracer; it starts
     * FALSE so the first tracer entered on a thread can claim it.
     */
    private static ThreadLocal weblogicCorrelationContext = new ThreadLocal() {
        protected Object initialValue() {
                return Boolean.FALSE;
        }
    };
    /**
     * Marks, per thread, this tracer as the owner that set the per-thread WebLogic flag, so only it
     * calls teardown.
     */
    private final ThreadLocal fWeblogicContext = new ThreadLocal();
   
    /**
     * Per thread and per instance, set FALSE at every startTrace and TRUE only once initialize
     * succeeded and correlation data was found; finishTrace reads it to decide whether teardown
     * applies at all.
     */
    private final ThreadLocal fHasAcquiredCorrelationContext = new ThreadLocal();
    
	/**
	 * Static and overwritten by each constructor, so every instance and PbdCreator log through the
	 * channel of the most recently constructed tracer.
	 */
	private static IModuleFeedbackChannel fFeedback;

    // This is for the profiler to create pbd file for known jndi errors
    private static volatile PbdCreator fPbdCreator;
    
    public CrossProcessCorrelationEjbTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object traceMethod) {
		super(agent, parameters, probeIdentification, traceMethod);
		fFeedback = agent.IAgent_getModuleFeedback();
	}
    
	/**
     * called to tear down of the cross process correlation logic
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {        
    	// Boolean.TRUE.equals is false both for a never-set (null) value and for FALSE, so threads
    	// where startTrace acquired nothing skip teardown entirely.
    	if (Boolean.TRUE.equals(fHasAcquiredCorrelationContext.get())) {        	             	
    		// if no exceptions thrown, allow Weblogic to call teardown if it previously called initialize
    		IPlatformCrossProcessDataHelper helper = null;
    		
    		// A lookup failure is logged as an error and leaves helper null, in which case nothing
    		// is torn down.
    		try {
    			helper = CrossProcessDataHelper.getInstance().getValidEjbCrossProcessHelper();
    			
    		} catch (NameNotFoundException e) {
    			fFeedback.error(e);
    		}
    		
    		if (helper != null) {    			    					
				// platform type 0 is WebLogic
				if (helper.getPlatformType() == 0) {						
					// Only the instance that flipped the shared flag in startTrace tears down;
					// inner instances on the same thread find their own flag unset and only log.
					if (Boolean.TRUE.equals(fWeblogicContext.get())) {
						helper.teardown(getModuleFeedback());
						// Resetting both the shared and the instance flag lets the next outermost
						// call on this thread claim the context again.
						weblogicCorrelationContext.set(new Boolean(false));						
						fWeblogicContext.set(Boolean.FALSE);
						
						if (fFeedback.isDebugEnabled()) {
							fFeedback.debug("CorrelationTrace: weblogicContext calling teardown");
						}														
					} else {
						if (fFeedback.isDebugEnabled()) {
							fFeedback.debug("CorrelationTrace: weblogicContext Not calling teardown since this is not the first executed tracer");
						}
					}
					
				} else {
					if (fFeedback.isDebugEnabled()) {
						fFeedback.debug("CorrelationTrace: websphereContext calling teardown");
					}
					
					// Other platform types tear down on every finish that acquired a context, with
					// no ownership check.
					helper.teardown(getModuleFeedback());					
				}
    		}

        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        boolean shouldCurrentBePropagated = false;
        // Cleared before the lookup so a TRUE left by an earlier call on this thread cannot make
        // finishTrace tear down when this call acquires nothing.
        fHasAcquiredCorrelationContext.set(Boolean.FALSE);
        
        IPlatformCrossProcessDataHelper helper = null;
        
        try {
        	helper = CrossProcessDataHelper.getInstance().getValidEjbCrossProcessHelper();
        } catch (NameNotFoundException e) {
        	/*
        	 * This catch block is only for profiler to create pbd file for jndi error.
        	 */
        	fFeedback.debug("CorrelationTrace: NameNotFoundException occurs when calling getValidEjbCrossProcessHelper() in ITracer_startTrace.");
        	// The singleton is published to the static field before dumpClassInfo, which reads it
        	// through that field; helper stays null, so the correlation steps below are skipped.
        	fPbdCreator = PbdCreator.getPbdCreatorInstance();
        	fPbdCreator.dumpClassInfo(this.getAgent(), data);
        	
        }
        
        if (helper != null) {        

        	// set flag to True.
		  	// teardown will know now that it needs to be called by someone (it doesn't matter who)
    		// platform type 0 is WebLogic
    		if (helper.getPlatformType() == 0) {							
    			// Claims the shared flag only if no earlier tracer on this thread holds it: an
    			// outer call sets both flags, then a nested call sees TRUE and leaves its instance
    			// flag unset, so only the outer one tears down.
    			if (!((Boolean)weblogicCorrelationContext.get()).booleanValue()) {
    				weblogicCorrelationContext.set(new Boolean(true));	
    				fWeblogicContext.set(Boolean.TRUE);				
    			}
			}
        	
		  	boolean initializationStatus = false;
		  	
		  	this.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
		  	
		  	shouldCurrentBePropagated = true;

		  	
		  	if (shouldCurrentBePropagated) {		  			  		
		  		if (fFeedback.isDebugEnabled()) {
		  			fFeedback.debug("CorrelationTrace: currentTrace is marked for propagation");
		  		}
		  		
		  		initializationStatus = helper.initialize(this.getModuleFeedback());
		  		
		  		if (fFeedback.isDebugEnabled()) {
		          	fFeedback.debug("CorrelationTrace: initialize status was " + initializationStatus);
		  		}
		  		
		           // Only a successful initialize followed by non-null correlation data marks the
		           // context acquired; otherwise finishTrace does nothing for this call.
		           if (initializationStatus) {
		                // get the currently set correlation data, if available
		        	   SharedCrossProcessData cache = helper.getCurrentCrossProcessData(true, fFeedback);
		                       	
		                if (cache != null) {
		                         fHasAcquiredCorrelationContext.set(Boolean.TRUE);
		                          // if it was already set, check if this is a second level call
		                          // within the process
		                          if (fFeedback.isDebugEnabled()) {
		                                  fFeedback.debug("CorrelationTracer: calling incrementAndpropagate");
		                          }
		                          
		                          // A call flagged first in the process keeps its sequence id; any
		                          // later call in the same process increments it and sends it on.
		                          if (!cache.isFirstInProcessFlag()) {
		                                  // if it is a second level call, increment the sequence number
		                                  // and propagate it over the wire
		                                  helper.incrementAndPropagateSequenceId(this.getAgent().IAgent_getModuleFeedback());
		                          }
		                }
		        }
		  	}
        }
    }

    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
    	return ReentrancyLevel.kInstance;
    }
    
    public boolean ITracerFactory_isShutoff() {
    	return false;
    }
    
	/**
	 * Process-wide singleton that accumulates class details across JNDI lookup failures and
	 * appends skip directives to a file under a location taken from agent properties.
	 */
	public static class PbdCreator {

		private final String kForwardSlash = "//";

		private final String kBackSlash = "\\\\";

		private String path;

		private String superClassName = null;

		private ArrayList interfaceNameArray = new ArrayList();

		private String skipClassName = null;

		/**
		 * Counts calls to setSuperClassName whose name was already in classSet; reaching
		 * skipClassThreshold switches the output from the concrete class to its superclass and
		 * interfaces.
		 */
		private int classCounter;

		private final int skipClassThreshold = 5;

		private HashSet classSet = new HashSet();

		private String skipPbdLocation = null;

		/*
		 * A singleton class so that only one jndierrorskip.pbd file is created
		 */
		private static PbdCreator kInstance;
		
		public void setSuperClassName(String superClass) {
			this.superClassName = superClass;
			// HashSet.add returns false only for a name already present, so the first sighting is
			// not counted; the same superclass seen six times gives a counter of 5, which meets
			// the threshold.
			if (classSet.add(this.superClassName) == false) {
				classCounter++;
			}
		}

		public String getSuperClassName() {
			return this.superClassName;
		}

		public void setSkipClassName(String skipClass) {
			this.skipClassName = skipClass;
		}

		public String getSkipClassName() {
			return this.skipClassName;
		}

		/**
		 * Appends on every call with no duplicate check, so repeated failures can add the same
		 * interface name more than once.
		 */
		public void setInterfaceNameArray(String interfaceName) {
			this.interfaceNameArray.add(interfaceName);
		}

		public ArrayList getInterfaceNameArray() {
			return this.interfaceNameArray;
		}
		
		/**
		 * Stays null when the property is absent, which later makes execute throw instead of
		 * writing.
		 */
		public void setSkipPbdLocation(IAgent agent) {
			this.skipPbdLocation = 
				agent
				.IAgent_getIndexedProperties()
				.getProperty("introscope.agent.skipjndierror.location", null);
		}
		
		public String getSkipPbdLocation() {
			return this.skipPbdLocation;
		}
		
		private PbdCreator() {
		}
		
		/**
		 * Lazily created under the class lock, so concurrent first callers share one instance.
		 */
		public static PbdCreator getPbdCreatorInstance() {
			synchronized (PbdCreator.class) {
				if (kInstance == null) {
					kInstance = new PbdCreator();
				}
			}
			return kInstance;
		}

		synchronized void dumpClassInfo(IAgent agent, InvocationData data) {
			/*
			 * Define skip pbd location 
			 */
			if (fPbdCreator != null) {
				// fPbdCreator is the outer static field set just before this call, so the location
				// is reread from the agent properties on every failure.
				fPbdCreator.setSkipPbdLocation(agent);
			}
			
			/*
			 * Get class information and store it for later use.  This should only be run 
			 * under profiler.
			 */
			String last = "EJBPROBLEM";
			Module kModule = new Module(last);

			IModuleFeedbackChannel fFeedback = agent.IAgent_getModuleFeedback();
			
			Object obj = data.getInvocationObject();
			if (obj == null) {
				return;
			}
			Class className = data.getInvocationObject().getClass();

			ClassLoader cl = className.getClassLoader();
			String cName =  className.getName();
			Class clazz = null;
			
			/*
			 * Load class through class loaders
			 */
			try {
				// Loads the class by name without running static initializers, using the loader of
				// the invoked object's class; the parent and system loaders are tried next when no
				// class came back.
				clazz = Class.forName(cName, false, cl);
				if (clazz != null) {
					fFeedback.debug("clazz is " + clazz.getName());
				} else {
					if (cl != null) {
						fFeedback.debug("clazz is null and cannot be loaded by " + cl.toString());
					}
					clazz = Class.forName(cName, false, cl.getParent());
				}
				if (clazz == null) {
					if (cl != null && cl.getParent() != null) {
						fFeedback.debug("clazz is still null and cannot be loaded by " + cl.getParent().toString());
					}
					clazz = Class.forName(cName, false, ClassLoader.getSystemClassLoader());
				}
				if (clazz == null) {
					fFeedback.debug("clazz is still null and cannot be loaded by the System CL either: " + ClassLoader.getSystemClassLoader().toString());
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				fFeedback.error(e);
			} catch (Throwable t) {
				fFeedback.error(t);
			}

			// The concrete class name is recorded even when loading failed; it is the directive
			// written while the counter is below the threshold.
			fPbdCreator.setSkipClassName(cName);

			// Interface and superclass details are gathered only when debug is on for the EJBPROBLEM module.
			// Otherwise they stay as previously recorded.
			if (fFeedback.isDebugEnabled(kModule)) {
				if (obj != null && clazz != null) {
					fFeedback.debug(kModule, this.getClass().getName() + ": Preparing cross process space for " + className + "(" + clazz.getName() + ")");

					Class[] interfaces = clazz.getInterfaces();
					if (interfaces != null && interfaces.length > 0) {
						for (int i = 0; i < interfaces.length; i++) {
							String interfaceName = interfaces[i].getName();
							
							fFeedback.debug(kModule, "Implements: " + interfaceName);
							fPbdCreator.setInterfaceNameArray(interfaceName);
						}
					}
					
					
					Class superClass = clazz.getSuperclass();
					if (superClass != null) {
						fFeedback.debug(kModule, "Extends: " + superClass.getName());
						fPbdCreator.setSuperClassName(superClass.getName());
					}
				}
			}
			
			/*
			 * Create jndierrorskip.pbd accordingly
			 */
			try {
				// Any failure in execute, including an unset location, is reduced to a warning so
				// the traced call carries on.
				fPbdCreator.execute();
			} catch (Exception CannotCreateFile) {
				fFeedback.warn("Unable to create jndierrorskip.pbd, turn on DEBUG for more details");
				if (fFeedback.isDebugEnabled()) {
					fFeedback.debug(CannotCreateFile);
				}
			}
		}
		
		
		private Exception CannotCreateFileException;
		public void execute() throws Exception {
			// One exception object is created once and rethrown for every later failure.
			if (CannotCreateFileException == null) {
				CannotCreateFileException = new Exception("Unable to create jndierrorskip.pbd, turn on DEBUG for more details");
			}
			
			
			// Without the configured location nothing is written and the failure is reported to
			// dumpClassInfo as an exception.
			if (skipPbdLocation != null) {
				path = this.addPathSeparatorAndAppend(skipPbdLocation);															
			} else {
				fFeedback.info("Skip jndi error pbd location not set in agent profile. Will not create jndierrorskip.pbd.");
				throw CannotCreateFileException;
			}

			if (path != null && !path.equals("")) {
				// To create jndierrorskip.pbd with format:
				// SkipClass: java.lang.Object

				File file = new File(path);

				if (createFile(file) == true) {

					writeToFile(file);

				} else {
					fFeedback.info("Unable to create jndierrorskip.pbd. Please make sure path is correct.");
					
					file.delete();
					throw CannotCreateFileException;
				}
			} else {
				throw CannotCreateFileException;
			}
		}

		private String addPathSeparatorAndAppend(String location) {
			// Both branches return the location followed by File.separator and the file name; for
			// example "/opt/agent" gives "/opt/agent/jndierrorskip.pbd" on a system whose
			// separator is "/".
			if (location.indexOf(this.kBackSlash) != -1) {
				location
						.replaceAll(this.kBackSlash, File.separator);
				return (location
						+ File.separator + "jndierrorskip.pbd");
			} else {
				location.replaceAll(this.kForwardSlash, File.separator);
				return (location
						+ File.separator + "jndierrorskip.pbd");
			}
		}

		private boolean createFile(File file) {
			try {
				// An existing file is kept and appended to; true is returned whether it was
				// created now or already existed.
				if (!file.exists()) {
					file.createNewFile();
				}

				return true;
			} catch (IOException ioe) {
				fFeedback.error(ioe);

				return false;
			} catch (SecurityException se) {
				fFeedback.error(se);
				
				return false;
			}
		}

		private void writeToFile(File file) {
			// Below the threshold only the concrete class is written; at or above it one block is
			// written for the superclass and one for each recorded interface.
			if (this.classCounter >= this.skipClassThreshold) {
				printSkipClassDirectives(file, this.superClassName);
				for (int i = 0; i < interfaceNameArray.size(); i++) {
					printSkipClassDirectives(file, (String) interfaceNameArray.get(i));
				}
			} else {
				printSkipClassDirectives(file, this.skipClassName);
			}
		}
		
		private void printSkipClassDirectives(File file, String classOrInterfaceName) {
			FileWriter fw;
			try {
				// Opened in append mode, so directives accumulate in the file across failures and
				// across calls to execute.
				fw = new FileWriter(file.getAbsoluteFile(), true);
				BufferedWriter bw = new BufferedWriter(fw);

				// A leading newline separates this block from whatever an earlier write left in
				// the file.
				if (file.length() != 0) {
					bw.write("\n");
				}

				if (this.classCounter < this.skipClassThreshold) {
					// NOTE: if the classCounter is less than threshold, use class name.
					String skipClass = "SkipClass: " + classOrInterfaceName;
					bw.write(skipClass);
					bw.write("\n");
				} else {
					// The superclass has repeated at least the threshold number of times
					String skipClass = "SkipClass: " + classOrInterfaceName;
					bw.write(skipClass);
					bw.write("\n");

					// Add SkipIfInheritedForFlag for all the classes that inherit skipped classes

					String skipIfInheritedFromClassForFlag = "SkipIfInheritedForFlag: " + classOrInterfaceName + " EJB2StubTracing";
					bw.write(skipIfInheritedFromClassForFlag);
					bw.write("\n");
	
					String skipIfInheritedFromClassForFlag2 = "SkipIfInheritedForFlag: " + classOrInterfaceName + " EJB3StubTracing";
					bw.write(skipIfInheritedFromClassForFlag2);
					bw.write("\n");
					
				}
				// Closing the BufferedWriter flushes the buffered lines and closes the FileWriter
				// beneath it.
				bw.close();
			} catch(IOException e) {
				fFeedback.error(e);
			}
		
		}

	}

}
