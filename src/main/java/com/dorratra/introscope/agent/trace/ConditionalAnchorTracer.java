package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Since normal parameterized tracers can only identify single keys its not possible to have 
 * a symbolic AND relationship. For instance in Servlets, counting the number of times a program from 
 * a particular servlet was entered. This could also be thought of in a model of the form:
 * 
 *  the execution of <method> in <class> is contained within the anchor and has been performed.
 *  That anchor is of the form:
 *  
 *  anchor 			:= {"inServlet", servlet name, originClass, originMethod}
 *  servlet name	:= String // with a key of the form
 *  	originClass := String // NB, this must apply to the class which is not *current*
 *      originMethod:= String 
 * 
 * This tracer is used to establish an anchor when entering a particular method. 
 * 
 * The anchor is removed when the outermost anchor method of the thread returns.
 */
public class ConditionalAnchorTracer extends ASingleInstanceTracerFactory implements ITracer {
	
	/**
	 * A boxed, mutable count lets the nesting depth change in place without putting a new value
	 * back into the map.
	 */
	private final static class MutableInteger {
		private int i;
		
		public MutableInteger(int initVal) {
			i = initVal;
		}
		
		public void inc() {
			i++;
		}
		
		public void dec() {
			i--;
		}
		
		public int getValue() {
			return i;
		}
		
		public void clear() {
			i = 0;
		}
	}
	
	/**
	 * Two-level map per thread: calling class to calling method to nesting depth. A recursive
	 * anchor bumps the depth rather than adding a second entry.
	 */
	private final static class AnchorMap {
		final Map classMap = new WeakHashMap(); // format <String, map>
		//													<String, MutableInteger> 
		//											  where the first is the class name and the second the method name
		//													and the MutableInteger the number of 
		//													calling method instances for a particular
		//													methodName		
		
		protected void addCallingClassMethod(String callingClassParameter, String callingMethodParameter) {
			Map methodMap = (Map)classMap.get(callingClassParameter);
			
			// The inner map for a class is created on first use. A class appears in classMap only
			// after at least one method was anchored for it.
			if(methodMap == null) {
				methodMap = new WeakHashMap();
				classMap.put(callingClassParameter, methodMap);
			}
			
			
			MutableInteger numberOfCallingMethodsInStack = (MutableInteger)methodMap.get(callingMethodParameter);
			
			// The first entry for a method starts at 1, and later nested entries increment it. For
			// example, an anchor entered twice recursively holds a depth of 2.
			if(numberOfCallingMethodsInStack == null) {
				numberOfCallingMethodsInStack = new MutableInteger(1);
				methodMap.put(callingMethodParameter, numberOfCallingMethodsInStack);
			} else {
				numberOfCallingMethodsInStack.inc();
			}
		}
		
		/**
		 * Counts the anchor down and prunes the method entry at zero, then the class entry once
		 * its map is empty. After pruning, existAnchor reports false.
		 */
		protected void removeCallingClassMethod(String callingClassParameter, String callingMethodParameter) {
			final Map methodMap = (Map)classMap.get(callingClassParameter);
			
			if(methodMap != null) {
				final MutableInteger counter = (MutableInteger)methodMap.get(callingMethodParameter);
				
				if(counter!= null) {
					counter.dec();
					
					if(counter.getValue() == 0) {
						methodMap.remove(callingMethodParameter);
						if(methodMap.size() == 0) {
							classMap.remove(callingClassParameter);
						}
					}
				} else {
					return;
				}
				
	 
			} else {
				return;
			}
		}
		
		/*
		 * check whether an anchor exists for the known class and methods (e.g. the class and method which are not current
		 * in the call stack)
		 */
		protected boolean existAnchor(String callingClassParameter, String callingMethodParameter) {
			// Presence alone decides the answer, and the count is not consulted, because entries
			// that reach zero are removed.
			Map methodMap = (Map)classMap.get(callingClassParameter);
			
			// no anchor established if the class and method is not found
			if(methodMap != null) {
				MutableInteger numberOfCallingMethodsInStack = (MutableInteger)methodMap.get(callingMethodParameter);
				if(numberOfCallingMethodsInStack != null) {
					return true;
				}
			}
			
			return false;
		}
	}; // the returned map is a class name => map
       //							method name => numberOfCallingMethodsInStack 
       //                                   (we keep the nested numberOfCallingMethodsInStack because for some paths
       //									 we can have multiple executions for a single anchor
       //                                    of an anchor, e.g. a recursive call)
	
	private static ThreadLocal fMethodClassAnchors = new ThreadLocal() { 
		// Each thread gets its own AnchorMap. An anchor set in one thread never satisfies a blame
		// point in another, and the map needs no locking.
		protected Object initialValue() {
			AnchorMap result = new AnchorMap();
			return result;
		}
	};


	public ConditionalAnchorTracer(IAgent agent, 
			AttributeListing parameters, 
			ProbeIdentification probeIdentification, 
			Object traceMethod) {
		super(agent, parameters, probeIdentification, traceMethod);
	}

	/**
	 * Must use the same callingClass/callingMethod parameters as startTrace so the removal matches
	 * the entry that was added.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// the calling point is the origin of the execution not the latest/current method in the execution stack.
		String callingClassParameter = getParameter("callingClass");
	    String callingMethodParameter = getParameter("callingMethod");
		
	    getMap().removeCallingClassMethod(callingClassParameter, callingMethodParameter);
	}
	
	
    private static AnchorMap getMap() {
            Object result = fMethodClassAnchors.get();
            return (AnchorMap) result;
        }


	/**
	 * The key is the origin (calling) class and method from the tracer parameters, not the traced
	 * method itself.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    	// we need a map per class and method
    	// AND
    	// we need nesting so we need to only remove an entry once the previous nesting is finished
    	
    	// map of methods and their matching class are technically the *calling* methods in this case
    	// not the trace methods
    	
    	String callingClassParameter = getParameter("callingClass");
        String callingMethodParameter = getParameter("callingMethod");
    	
    	getMap().addCallingClassMethod(callingClassParameter, callingMethodParameter);
	}
	

	/*
	 *  Conditional tracer uses dynamic information at run time.
	 *  
	 *  Given the model of execution, having multiple reincarnations of the same tracer current
	 *  is meaningless. It doesn't make sense to have the same tracer call itself immediately (e.g. without 
	 *  some other tracer getting called in between). 
	 *  
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// No reentrancy: nested calls of this same tracer are not traced again, as explained
		// above.
		return ReentrancyLevel.kNone;
	}

	/*
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	/**
	 * Only the current thread's anchors are checked, so a blame point sees anchors set higher up
	 * its own call stack.
	 */
	public static boolean existsAnchor(String className, String method) {
		AnchorMap anchors = getMap();
		return anchors.existAnchor(className, method);
	}
	
} // end of class
