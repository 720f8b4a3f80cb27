package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

/**
 * One factory serves two modes. Unparameterized metrics count through a single cached accumulator.
 * Parameterized metrics keep a per-invocation accumulator inside InvocationData.
 */
public class ConcurrentInvocationCounter extends ABundledTracerFactory implements ITracer {

    private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    
	private final IIntegerFluctuatingCounterDataAccumulator fDataAccumulator = cacheDataAccumulator();

    public ConcurrentInvocationCounter(IAgent agent,
    		AttributeListing parameters, 
    		ProbeIdentification probeIdentifier, 
    		Object sampleTracedObject) {
        super(agent, parameters, probeIdentifier, sampleTracedObject);
    }

	/**
	 * Returns null when caching is not allowed. A null fDataAccumulator is what sends every other
	 * method down the per-invocation path.
	 */
	private final IIntegerFluctuatingCounterDataAccumulator cacheDataAccumulator(){
		if(canUseCaching()){
			return createDataAccumulator(getFormattedName()); 
		} else {
			return null;
		}
	}
	
	final protected IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(String formattedMetricName){
    	return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
     */
    final public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
	 */
	public boolean ITracerFactory_isShutoff() {
		// Without a cached accumulator no shutoff state is known yet, so the factory reports
		// itself as active.
		if(fDataAccumulator != null){
			return fDataAccumulator.IDataAccumulator_isShutOff();
		} else {
			// We can not determine the value of the parameterized ShutOff switch at this point since tracer instances are not yet created. 
			return false;
		}
	}

	/**
	 * The parameterized name is built here, once per allocation, so startTrace and finishTrace
	 * never have to format it.
	 */
	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        if (fDataAccumulator != null) {
            // Unparameterized metrics use the single instance itself as the ITracer;
            // we already have the instance to perform the increment/decrement. 
            return this;
        } else {
            // Parameterized metrics cache the data accumulator in a way that the startTrace and finishTrace can access it efficiently.
            // Reentrancy issues are handled by incrementing or decrementing the same data accumulator.
            
            // Calculate the parameterized metric name and use it to retrieve the data accumulator. 
            // This is only done at allocate time so it does not occur every time startTrace or finishTrace execute.

            final IIntegerFluctuatingCounterDataAccumulator dataAccumulator = createDataAccumulator(formatParameterizedName(data));
            
            // Cache the counter so the startTrace and finishTrace can avoid having to generate the parameterized name. 
			if(data.storeConcurrentInovocationCounter(dataAccumulator)){
                // Only the first store into this InvocationData succeeds. Returning this works
                // because startTrace and finishTrace read that same stored accumulator back from
                // data.
                return this;
            } else {
                // Counter has already been set, but we need to return an ITracer anyway.
                // Create and return one.
                
				return new Counter(dataAccumulator);
            }        
        }
	}

	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// The increment and the matching decrement must hit the same accumulator. Both methods
		// pick it by the same test, so each start pairs with one finish.
		if(fDataAccumulator!=null){
		    fDataAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
		} else {
			final IIntegerFluctuatingCounterDataAccumulator dataAccumulator = data.retrieveConcurrentInvocationCounter();
			dataAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
		}
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if(fDataAccumulator!=null){
            fDataAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
        } else {
            final IIntegerFluctuatingCounterDataAccumulator dataAccumulator = data.retrieveConcurrentInvocationCounter();
            dataAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
        }
	}

	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {}
	
	/**
	 * Used when InvocationData already holds a counter, so this tracer carries its own accumulator
	 * instead of reading data.
	 */
	private final static class Counter implements ITracer {
	    private final IIntegerFluctuatingCounterDataAccumulator fAccumulator;
	    
	    public Counter(IIntegerFluctuatingCounterDataAccumulator accumulator){
	        fAccumulator = accumulator;
        }
        
        public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
            fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
        }
        
        public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
            fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();

        }        
    }
	
}
