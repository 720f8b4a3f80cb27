/*
 * Carries cross-process correlation data through WebLogic's trace facility, which is reached only
 * by reflection on a class given at construction. getCurrentCrossProcessData reuses the agent's
 * cached correlation data when it already has an ID; otherwise it reads bytes from the WebLogic
 * trace, deserializes them through a class-name allow list, merges them into the cache, and writes
 * the cache back with beginTrace, or starts a new correlation ID when no bytes exist.
 * incrementSeqId bumps the cached sequence ID and sends it on with propagateTrace, and teardown
 * calls endTrace. The trace class and its reflection helper are static, so all instances share
 * them.
 */
package com.dorratra.introscope.agent.transactiontrace.weblogic;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeblogicPlatformCrossProcessDataHelper 
	implements IPlatformCrossProcessDataHelper
{
	
	/**
	 * Hash of this class's name, used by compareTo as this side of the comparison.
	 */
	public int hashcode=getClass().getName().hashCode();

	
	/**
	 * The java.lang.Class for WebLogic's trace class. <code>null</code> when
	 * no usable trace class is available.
	 */
	private static Class weblogicTraceClass = null;
	
	/**
	 * Reflective access to the methods of WebLogic's trace class.
	 */
	private static WeblogicTraceReflectionHelper helper = null;
	
	/**
	 * The name of the WebLogic trace class.
	 */
    public static final String kWeblogicTraceClassName = "weblogic.trace.Trace";
    
    //----------------------------------------------------------------------------------------------
	public WeblogicPlatformCrossProcessDataHelper (Class traceClass)
	{
		super();
		// Sets the shared static trace class for every instance, not just this one.
		setWeblogicTracerClass(traceClass);
	}
	
	//----------------------------------------------------------------------------------------------
	/**
	 * Always reports this helper as valid for the platform.
	 * 
	 * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#isValidForPlatform()
	 */

	public int isValidForPlatform()
	{
		// Returns 0, which getCurrentCrossProcessData(boolean, ...) treats as valid, so that
		// method always delegates.
		return 0 ;
	}

        public static boolean isWeblogicAppServerContext(IModuleFeedbackChannel feedback)
        {
                // True only after setWeblogicTracerClass found all four trace methods on the given
                // class.
                boolean result = (weblogicTraceClass != null);
		return result ;
	}

	public static void setWeblogicTracerClass(Class traceClass){
		weblogicTraceClass = traceClass;
		// If the helper cannot be built, for example when a trace method is missing or the class
		// is null, both statics are reset so the rest of the class sees no trace support.
		try{
			helper = new WeblogicTraceReflectionHelper(weblogicTraceClass);
		}catch(Exception e){
			weblogicTraceClass = null;
			helper = null;
		}
	}
	
	// The create flag is ignored; the data always comes from the WebLogic trace.
	public SharedCrossProcessData getCurrentCrossProcessData(boolean create,IModuleFeedbackChannel feedback)
	{
		SharedCrossProcessData result = null;
		// The check always holds because isValidForPlatform returns 0.
		if(isValidForPlatform()==0){
			result = getCurrentCrossProcessData(feedback);	
		}
		return result;
	}

	
	private static void writeStream(ByteArrayOutputStream stream, SharedCrossProcessData data) throws IOException{
		// Writes the cache's outgoing serializable form with Java serialization; the bytes are
		// what WebLogic carries between processes.
		ObjectOutputStream ostream = new ObjectOutputStream(stream);
		ostream.writeObject(data.getOutgoingSerializableInstance());
	}
		
	private static boolean isAcceptedClassName(String name){
		String n = name;
		// Array descriptors are stripped of their leading brackets; for example
		// "[[Ljava.lang.String;" becomes "Ljava.lang.String;".
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		// A single character left after stripping is a primitive type code: "[I" is accepted as an
		// int array, while a bare one-letter name that had no bracket is refused.
		if (n.length() == 1) {
			return n.length() < name.length();
		}
		// An object array's element name is unwrapped from "L...;", so "[Ljava.lang.String;" is
		// checked as "java.lang.String".
		if (n.length() < name.length() && n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		// Only this product's own packages and a fixed set of boxed primitive and String types are
		// accepted.
		return n.startsWith("com.dorratra.introscope.")
			|| n.equals("java.lang.String")
			|| n.equals("java.lang.Number")
			|| n.equals("java.lang.Integer")
			|| n.equals("java.lang.Long")
			|| n.equals("java.lang.Short")
			|| n.equals("java.lang.Byte")
			|| n.equals("java.lang.Boolean")
			|| n.equals("java.lang.Character")
			|| n.equals("java.lang.Double")
			|| n.equals("java.lang.Float");
	}

	private static SharedCrossProcessData.SerializableSharedCrossProcessData  readStream(ByteArrayInputStream stream,IModuleFeedbackChannel feedback) throws AgentNotAvailableException,IOException{
		ObjectInputStream ostream = new ObjectInputStream(stream) {
			// Every class named in the stream is checked before resolution; a refused name throws
			// InvalidClassException, an IOException that reaches the caller's IOException handler.
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!isAcceptedClassName(name)) {
					throw new InvalidClassException(name, "unexpected class in cross process data");
				}
				return super.resolveClass(desc);
			}
		};
                SharedCrossProcessData.SerializableSharedCrossProcessData serObj = null;
                Object obj = null;
                
                // A ClassNotFoundException leaves obj null, so an unknown class is handled like no
                // data.
                try{
                    obj = ostream.readObject();
                }
                catch(ClassNotFoundException cnfe){
                    // unknown class: treated as if no data was received
                }
                // Returns the object only when it is the expected serializable form; any other
                // type, or null, ends in the null return after optional debug output.
                if (obj != null){
                    // Only data of the expected type is accepted; anything else is
                    // ignored and new correlation data gets created.
                    
                    if (obj instanceof SharedCrossProcessData.SerializableSharedCrossProcessData)
                    {
                        serObj = (SharedCrossProcessData.SerializableSharedCrossProcessData)obj;
                        return serObj;
                    }
                    else{
                        if(feedback.isDebugEnabled())
                        {
                            AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebLogiclatformCrossProcessDataHelper: received an older/incompatible cross process data on wire."
                                    +"Ignoring this data, creating new correlation data");
                        }
                    }
                }
                else{
                    if(feedback.isDebugEnabled())
                    {
                        AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebLogiclatformCrossProcessDataHelper: received null object on get from trace");
                    }    
                }
		return null;
	}
	
	public static SharedCrossProcessData getCurrentCrossProcessData (IModuleFeedbackChannel feedback)
	{
		SharedCrossProcessData result = null;
		// Both statics are set or reset together in setWeblogicTracerClass, so this requires a
		// working trace helper.
		if (weblogicTraceClass != null && helper != null) {
			try
			{
				SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
				// Without an agent cache there is nowhere to keep correlation data, so a warning
				// is logged and null returned.
				if(cache==null) {
					AgentShim.getAgent().IAgent_getModuleFeedback().warn("SharedCrossProcessData instance in the cache was found to be null. Cross process correlation may not work correctly");
						return result;
				}
				
				// An existing correlation ID means this thread already has data, so it is reused
				// without reading the WebLogic trace again and marked as not the first in this
				// process.
				if(cache.getCorrelationID() != null)
				{
					if(feedback.isDebugEnabled()) {
						feedback.debug("WeblogicPlatformCrossProcessDataHelper: getCurrentCrossProcessData returning existing cache");
					}
					cache.setFirstInProcessFlag(false);
					return cache;
				}
				
				// Bytes that WebLogic currently carries for this request, possibly set by another
				// process.
				byte[] b = helper.currentTrace();
					
				
				// Null or empty bytes mean nothing came in and lead to the else branch, which
				// starts new data.
				if(b!=null && b.length > 0){
					SharedCrossProcessData.SerializableSharedCrossProcessData serObj = null;
					serObj = readStream(new ByteArrayInputStream(b),feedback);
					if(serObj!=null){
						// Received data without a correlation ID is not merged, but the cache is
						// still returned.
						if(serObj.getCorId()!=null){
							cache.syncCache(serObj);
							if(feedback.isDebugEnabled()){
								feedback.debug("WeblogicCrossProcessHelper:  Value of received propagationFlag "+cache.getPropagationFlag());
								feedback.debug("WeblogicCrossProcessHelper:  Value of received Corid "+cache.getCorrelationID());
								feedback.debug("WeblogicCrossProcessHelper:  Value of received SeqId "+cache.getSeqID().getSequenceId());
							}
							// After merging, the updated cache is serialized and handed back to
							// WebLogic so later calls see the synced state.
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							writeStream(stream,cache);
							helper.beginTrace(stream.toByteArray());
						}
						return  cache;
					}
					else {
						if(feedback.isDebugEnabled()) {
							AgentShim.getAgent().IAgent_getModuleFeedback().debug("WeblogicPlatformCrossProcessData: SharedCrossProcessData instance was null. Cross process correlation may not work");
						}
						// Deserialization produced nothing usable, so null is returned and the
						// cache is left untouched.
						return result;
					} 
				}
				else
				{					
					// nothing received: start new correlation data and hand it to the trace
					cache.setCorrelationID(GUIDGenerator.getInstance().generateKey(), true);
					// New data gets a fresh sequence ID and propagation flag 0 before it is
					// serialized and handed to WebLogic with beginTrace.
					cache.createSeqID();
					cache.setPropagationFlag(0);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					writeStream(stream,cache);
					helper.beginTrace(stream.toByteArray());					
					return cache;
				}
			}
			catch (NoSuchMethodException nsme)
			{
				// Reflection and serialization failures are reported and end in the null return
				// after the try block.
				feedback.error(nsme);
				if(feedback.isDebugEnabled())
				{
					feedback.debug(nsme);
				}
			}
			catch (InvocationTargetException ite)
			{
				feedback.error(ite);
				if(feedback.isDebugEnabled())
				{
					feedback.debug(ite);
				}			
			}
			catch (IllegalAccessException iae)
			{
				feedback.error(iae);
				if(feedback.isDebugEnabled())
				{
					feedback.debug(iae);
				}			
			}
			catch(IOException ioe){
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				if(feedback.isDebugEnabled())
				{
					feedback.debug(ioe);
				}			
			}
			catch(ClassCastException cce){
				feedback.error(cce);
				if(feedback.isDebugEnabled()){
					feedback.debug(cce);
				}
			}catch(AgentNotAvailableException ae){
				//just returning
			}
		}
		return result;
	}

	/**
	 * Delegates to the static incrementSeqId.
	 */
	public void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback){
		incrementSeqId(feedback);
	}
	/**
	 * Increments the sequence ID found in the current trigger so that
	 * nested entry and exit points can be identified as a pair, if in
	 * the same JVM, or cross-JVM
	 * 
	 * @param	feedback
	 *			The feedback route on which to send any errors or debug
	 *			information. Cannot be <code>null</code>.
	 */
	public static void incrementSeqId(IModuleFeedbackChannel feedback){
		// The helper is non-null whenever the class is, since both are set or cleared together.
		if (weblogicTraceClass != null) {
			try{
				SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
				if(cache!=null){
					if(feedback.isDebugEnabled()) {
						feedback.debug("WeblogicPlatformCrossProcessData: before incrementSeqId "+cache.getSeqID().getSequenceIdOutgoingFormat());
					}
					// The sequence ID changes in the shared cache first, then the whole cache is
					// reserialized and passed on with propagateTrace.
					cache.incrementSequenceId();
					if(feedback.isDebugEnabled()) {
						feedback.debug("WeblogicPlatformCrossProcessData: after incrementSeqId "+cache.getSeqID().getSequenceIdOutgoingFormat());
					}
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    writeStream(stream,cache);
                    helper.propagateTrace(stream.toByteArray());
				}
				else {
					if(feedback.isDebugEnabled()) {
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("WeblogicPlatformCrossProcessData: SharedCrossProcessData instance was null. Cross process correlation may not work");
					}
				}
			}catch(IOException ioe){
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				if(feedback.isDebugEnabled()) {
					feedback.debug(ioe);
				}
			}catch (InvocationTargetException ite)
			{
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				if(feedback.isDebugEnabled())
				{
					feedback.debug(ite);
				}			
			}catch (IllegalAccessException iae)
			{
				feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				if(feedback.isDebugEnabled())
				{
					feedback.debug(iae);
				}			
			}catch(AgentNotAvailableException ae){
				//nothing to do
			}
		}
	}
	
	/**
	 * Orders by the other object's hash code minus this class-name hash.
	 */
	public int compareTo(Object other)
	{
		return other.hashCode()-hashcode ;
	}


	//----------------------------------------------------------------------------------------------
	private static class WeblogicTraceReflectionHelper
	{
		/**
		 * Methods looked up once in the constructor and invoked statically on each call.
		 */
		private Method fBeginTrace;
		private Method fEndTrace;
		private Method fPropagateTrace;
		private Method fCurrentTrace;
		
		private static final String kBeginTrace = "beginTrace";
		private static final String kEndTrace = "endTrace";
		private static final String kPropagateTrace = "propagateTrace";
		private static final String kCurrentTrace = "currentTrace";
		/**
		 * Empty parameter list for the no-argument trace methods; the byte-array signature matches
		 * beginTrace and propagateTrace.
		 */
		private static final Class[] kEmptySignature = new Class[0];
		private static final Class[] kByteArraySignature = new Class[] { byte[].class };
		private static final Object[] kEmptyArgs = new Object[0];
		
		WeblogicTraceReflectionHelper (Class traceClass) throws NoSuchMethodException
		{
			super();		
			// getDeclaredMethod throws NoSuchMethodException for any missing method, which makes
			// setWeblogicTracerClass drop trace support.
			fBeginTrace = traceClass.getDeclaredMethod(kBeginTrace, kByteArraySignature);
			fEndTrace = traceClass.getDeclaredMethod(kEndTrace, kEmptySignature);
			fPropagateTrace = traceClass.getDeclaredMethod(kPropagateTrace, kByteArraySignature);
			fCurrentTrace = traceClass.getDeclaredMethod(kCurrentTrace, kEmptySignature);
		}
		
		/**
		 * Invoked with a null target, so the WebLogic method must be static; the byte array is
		 * wrapped in an Object array as a single argument.
		 */
		byte[] beginTrace (byte[] traceArgs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
		{
			Object [] args = new Object[] { traceArgs };
			byte[] bytes = (byte []) fBeginTrace.invoke(null,args);				
			return bytes;
		}
		byte[] endTrace () throws IllegalAccessException, InvocationTargetException
		{
			byte[] bytes =(byte []) fEndTrace.invoke(null, kEmptyArgs);				
			return bytes;
		}
		/**
		 * Propagates the given bytes and discards any return value.
		 */
		void propagateTrace (byte[] traceArgs) throws IllegalAccessException, InvocationTargetException
		{
			Object []args = new Object[] { traceArgs };
			fPropagateTrace.invoke(null, args);
			
		}
		/**
		 * Returns whatever byte array the WebLogic trace currently holds, which may be null.
		 */
		byte[] currentTrace () throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
		{
			return (byte [])fCurrentTrace.invoke(null, kEmptyArgs);
		}
	}

	/**
	 * No setup is needed; it always reports success.
	 */
	public boolean initialize(IModuleFeedbackChannel feedback)
	{
		return true;
	}

	public void teardown(IModuleFeedbackChannel feedback)
	{
            try
            {
                // Ends the WebLogic trace through the shared static helper.
                helper.endTrace();
                if(feedback.isDebugEnabled())
                {
                        feedback.debug("WweblogicPlatformHelper: teardown finished");
                }
            }
            catch(InvocationTargetException ite){
                feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if(feedback.isDebugEnabled())
                {
                	feedback.debug(ite);
                }                       
            }
            catch(IllegalAccessException iae){
                feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if(feedback.isDebugEnabled())
                {
                        feedback.debug(iae);
                }                       
            }
	}

	/**
	 * Returns the fixed platform type 0.
	 */
	public int getPlatformType()
	{
		return 0 ;
	}

}
