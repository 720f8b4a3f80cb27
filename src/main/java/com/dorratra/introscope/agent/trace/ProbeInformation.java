package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * Meta information stored about a probe, i.e., the joinpoint on the probed application code.
 * The agent generates an instance of this class for each probe point in the application.
 */
public final class ProbeInformation {
	
	/**
	 * The tracerFactories array is kept as given, and null slots are skipped here.
	 */
	public ProbeInformation (final IAgent agent, 
					  final ProbeIdentification probeIdentification, 
					  final ITracerFactory[] tracerFactories) {
		fAgent = agent;
		fProbeIdentification = probeIdentification;
		fTracerFactories = tracerFactories;

		// Only a FrontendTracer factory marks the probe as containing a frontend tracer.
		boolean containsFrontendTracer = false;
		int sandwichStart = -1;
		int sandwichMiddle = -1;
		int sandwichEnd = -1;
		
		// Create array of callbacks, one slot per tracer factory
		fCallbacks = new IFactoryLevelParameterCallback[fTracerFactories.length];
		// Go through the tracerFactories and grab callback instances
		for (int i=0; i<fCallbacks.length; i++) {
			if (fTracerFactories[i] == null) {
				continue;
			}
			if  (fTracerFactories[i] instanceof IFactoryLevelParameterCallback) {
				fCallbacks[i] = (IFactoryLevelParameterCallback)fTracerFactories[i];
			}
			
			if ( fTracerFactories[i] instanceof FrontendTracer ) {
				containsFrontendTracer = true;
			}

			// The first transaction instance provider sets the start; any later one moves the end,
			// so the end is the last provider.
			if ( tracerFactories[ i ] instanceof ITransactionInstanceProvider ) {
				if ( sandwichStart < 0 ) {
					sandwichStart = i;
				} else {
					sandwichEnd = i;
				}
			}
			
			if ( tracerFactories[ i ] instanceof ASingleInstanceTracerFactory ) {
				// Only the first single instance tracer after a start counts as the middle.
				if ( sandwichMiddle < 0 && sandwichStart >= 0 ) {
					sandwichMiddle = i;
				}
			}
		}
		
		// a sandwich exists when a single instance tracer lies between two transaction instance providers
		fHasSandwich = (sandwichStart >= 0) && (sandwichEnd > 0) && (sandwichMiddle > 0) && (sandwichEnd > sandwichMiddle); 
		
		fNeedsInstanceReentrancy = containsReentrancyLevel(ReentrancyLevel.kInstance);
		fNeedsMethodNameReentrancy = containsReentrancyLevel(ReentrancyLevel.kMethodName);
		fContainsFrontendTracer = containsFrontendTracer;
	}

	/**
	 * Builds a list of every superclass and interface name of the factory, without duplicates and
	 * excluding Object.
	 */
	private String getParentsAndInterfaces( ITracerFactory tracerFactory ) {
		try {
			ArrayList parents = new ArrayList();
			HashSet parentNames = new HashSet();
			Stack classes = new Stack();
			classes.add( tracerFactory.getClass() );
			while ( !classes.isEmpty() ) {
				Class clazz = (Class) classes.pop();
				if ( !clazz.isInterface() ) {
					// add direct parent
					Class parent = clazz.getSuperclass();
					if ( (parent != null) && !parent.equals( Object.class) ) {
						if ( parentNames.add( parent.getName() ) ) {
							parents.add( parent.getName() );
						}
						classes.push( parent );
					}
				}
				// add interfaces
				Class[] interfaces = clazz.getInterfaces();
				for ( int i=0; i<interfaces.length; i++ ) {
					if ( parentNames.add( interfaces[i].getName() ) ) {
						parents.add( interfaces[i].getName() );
					}
					classes.push( interfaces[i] );
				}
			}

			return parents.toString();
		} catch ( ThreadDeath td ) {
			// ThreadDeath is rethrown so thread stopping still works; any other failure gives an
			// empty string.
			throw td;
		} catch ( Throwable t ) {
			return "";
		}
	}
  	
	/**
	 * Returns the probe identification information.
	 * @return Information about the site (Class Name, Method Name, Description).
	 */
	public final ProbeIdentification getProbeIdentification() {
		return fProbeIdentification;
	}
	
	/**
	 * Returns the array of tracer factories.
	 * @return Tracer factories.
	 */
	public final ITracerFactory[] getTracerFactories() {
		return fTracerFactories;
	}
	
	/**
	 * Returns the number of tracer factories.
	 * @return Tracer factories count.
	 */
	public final int getTracerCount() {
		return fTracerFactories.length;
	}
	
	/**
	 * Returns true if the probe contains instance-based tracer factories.
	 * @return True if the probe contains instance-based tracer factories, otherwise false.
	 */
	public final boolean needsInstanceReentrancy() {
		return fNeedsInstanceReentrancy;
	}
	
	/**
	 * Returns true if the probe contains method-based tracer factories.
	 * @return True if the probe contains method-based tracer factories, otherwise false.
	 */
	public final boolean needsMethodNameReentrancy() {
		return fNeedsMethodNameReentrancy;
	}
	
	/**
	 * Returns true if the probe contains the desired reentrancy level.
	 * @return True if the probe contains the desired reentrancy level, otherwise false.
	 */
	private boolean containsReentrancyLevel (ReentrancyLevel desiredReentrancyLevel) {
		//@todo This operation could be optimized by traversing a separate list of reentrant ITracerFactories.
		//      However, this list would have to be maintained in parallel to the main tracer factories array.
		//      In most cases, the traversal of this list will likely be stopped early as soon as one factory is
		//      found with the desired reentrancy level.
		for (int i = 0; i < fTracerFactories.length; ++i) {
			// Null factory slots are skipped, as in the loop in the constructor.
			if (fTracerFactories[i] != null && desiredReentrancyLevel == fTracerFactories[i].ITracerFactory_getReentrancyLevel()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an array containing callbacks for this ProbeInformation object. 
	 * The returned array is the same length as the ITracerFactory array. Entries
	 * in the array can be <b>null</b> if the corresponding ITracerFactory does
	 * not has a callback.
	 * @return the callbacks
	 */
	public final IFactoryLevelParameterCallback[] getCallbacks() {
		return fCallbacks;
	}
	
	/**
	 * Creates an IExternalTracer for this probe.
	 */
	public InvocationData getExternalTracer (IAgent agent, 
									  		 Object traceObject, 
									  		 boolean doNotUseCAS) {
		// The returned InvocationData carries the probe's frontend and sandwich flags, which are
		// computed once in the constructor.
		InvocationData result = new InvocationData(agent, this, traceObject, false);
		result.setContainsFrontendTracer( fContainsFrontendTracer );
		result.initializeForTransactionElements( doNotUseCAS, fHasSandwich );
		return result;
	}
	
	public IAgent getAgent() {
		return fAgent;
	}
	
	public boolean hasSandwich() {
		return fHasSandwich;
	}

	/// Identification of the probe site.
	private final ProbeIdentification fProbeIdentification;

	/// Array of tracer factories.
	private final ITracerFactory[] fTracerFactories;

	/// Collection of callbacks for this this probe's trace factories
	private final IFactoryLevelParameterCallback[] fCallbacks;
	
	/// True, if probe contains instance-based trace factories.
	private final boolean fNeedsInstanceReentrancy;
	
	/// True, if probe contains method-name-based trace factories.
	private final boolean fNeedsMethodNameReentrancy;
	
	/// true if the tracer chain forms a transactional sandwich
	private final boolean fHasSandwich;
	
	private final Module kModule = new Module ("ProbeInformation");
	
	private final boolean fContainsFrontendTracer;
	private final IAgent fAgent;
}
