package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.isengard.util.SerializationUtils;

import java.io.IOException;
import java.util.HashMap;

public class ThreadCorrelationId extends ABaseCorrelationId
{

	/**
	 * The agent is set up before the cache in this and every other constructor.
	 */
	public ThreadCorrelationId()
	{
		initializeAgent();
		initializeCache();
	}
	
    /**
     * Creates the correlation id from the given cross process data. Without a correlation id in
     * the data a fresh cache is initialized. Otherwise the correlation id is set on the agent
     * thread cache, or, if the override flag is true, the cache's correlation id is overridden
     * with it; the remaining fields are copied from the data.
     * 
     * @param initialValue
     * @param override
     */
    public ThreadCorrelationId(SharedCrossProcessData initialValue, boolean override)
    {
        // A null initialValue fails here with a NullPointerException.
        initializeAgent();
        String correlationId = null;
        correlationId = initialValue.getCorrelationID();
        if (correlationId == null)
        {
            // Without a correlation id nothing else is copied from the data, so the fresh cache
            // keeps its own defaults.
            initializeCache();
        }
        else
        {
            if (!override)
            {
                cache.setCorrelationID(correlationId);
            }
            else
            {
                cache.overrideCorrelationId(correlationId);
            }
            cache.setDependencyPropagationFlag(initialValue.getDependencyPropagationFlag());
            cache.setIncomingCalledByNodeId(initialValue.getOutgoingCallerNodeId());
            cache.setIncomingCalledByNodeType(initialValue.getOutgoingCallerNodeType());
            // Only reached when a correlation id is present, and then getSeqID() must not return
            // null.
            cache.createSeqID(initialValue.getSeqID().getSequenceId());
            cache.setPropagationFlag(initialValue.getPropagationFlag());
            // The same incoming flag seeds both the current and the incoming propagation flag.
            cache.setIncomingPropagationFlag(initialValue.getPropagationFlag());
            cache.copyOptionalParamsIn(initialValue);
        }
    }

	public ThreadCorrelationId(SharedCrossProcessData initialValue)
	{
		this(initialValue,false);
	}
	
	public ThreadCorrelationId(String initialValue)
	{
        this(initialValue,false);
	}
	
	public ThreadCorrelationId(String initialValue, boolean override)
	{
		initializeAgent();
        String optionalParam = null;
		// Fixed parameters are resolved first; the rest of the string is then read as optional
		// parameters.
		optionalParam = resolveFixedParams(initialValue,override);
        resolveOptionalParams(optionalParam);
	}
	
	/**
	 * Returns an instance of SharedCrossProcessData which    represents the current thread's outgoing correlation ID
	 *
	 * @return SharedCrossProcessData object
	 */     
	public SharedCrossProcessData getOutgoingNonSerializedCrossProcessData()
	{
		SharedCrossProcessData outgoingCache = null;
		outgoingCache = cache.getOutgoingNonSerializedInstance();
        // Cleanup runs after the outgoing instance is taken and before the correlation count is
        // incremented.
        cache.doPostCrossProcessCleanup();
        /*the cross cache should always be updated in conjunction with the TT component tracer.*/
        outgoingCache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
        int correlationCount = cache.incrementCorrelationCount();
        // A returned count of 0 takes getOutgoingSequenceId(); any other count uses
        // getCurrentOutgoingSequenceId(). Caller node id and type are copied the same way in both
        // branches.
        if (correlationCount == 0)
        {
          outgoingCache.createSeqID(cache.getSeqID().getOutgoingSequenceId());
          outgoingCache.setOutgoingCallerNodeId(cache.getOutgoingCallerNodeId());
          outgoingCache.setOutgoingCallerNodeType(cache.getOutgoingCallerNodeType());
        }
        else
        {
          outgoingCache.createSeqID(cache.getSeqID().getCurrentOutgoingSequenceId());
          outgoingCache.setOutgoingCallerNodeId(cache.getOutgoingCallerNodeId());
          outgoingCache.setOutgoingCallerNodeType(cache.getOutgoingCallerNodeType());
        }
        return outgoingCache;
	}

    /**
     * Gets the outgoing string to be passed along, e.g. in HTTP headers: the fixed
     * correlation parameters followed by a comma and the serialized optional parameters.
     * 
     * @return  String, the fixed parameters and the optional parameters, comma separated.
     */
    public String getOutgoingStringFromInstance()
    {
        String result = null;
        String params = null;
        /*the cross cache should always be updated in conjunction with the TT component tracer.*/
        cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
        SharedCrossProcessData.SerializableSharedCrossProcessData serObj = cache.getOutgoingSerializableInstance();
        /*If any optional parameters exists convert them into a string*/
        if (serObj.optionalParams.size() > 0)
        {
            try
            {
                params = SerializationUtils.serializableObjectToString(serObj.optionalParams);
            }
            catch (IOException e)
            {

            }
        }
        cache.doPostCrossProcessCleanup();
        int correlationCount = cache.incrementCorrelationCount();
        if (correlationCount == 0)
        {
            // Same count rule as getOutgoingNonSerializedCrossProcessData: 0 selects
            // getOutGoingFixedParams(), otherwise getCurrentOutGoingFixedParams().
            result = getOutGoingFixedParams()+","+params;
        }
        else
        {
            result = getCurrentOutGoingFixedParams() + "," + params;
        }
        return result;
    }

    /**
     * Add the values within the String containing optional parameters 
     * (which needs to be deserialized back into a Map before extracting the values)
     * @param optionalParams
     */
    @Override
    protected void resolveOptionalParams(String optionalParams)
    {
        // A null string is ignored. Any failure, including a result that is not a HashMap, is
        // logged and leaves the cache unchanged.
        HashMap params = null;
        if (optionalParams != null)
        {
            try
            {
                params = (HashMap)SerializationUtils.getSerializableObjectFromString(optionalParams);
            }
            catch (IOException e)
            {
                getAgentLogger().error(kModule, e.getMessage(), e);
            }
            catch (ClassNotFoundException e)
            {
                getAgentLogger().error(kModule, e.getMessage(), e);
            }
            catch (Exception e)
            {
                getAgentLogger().error(kModule, "Exception while resolving optional parameters", e);
            }
            if (params != null)
            {
                cache.copyOptionalParamsIn(params);
            }
        }
    }

	
}
