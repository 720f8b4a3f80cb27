package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

/**
 * This class just takes care of retrieving and merging the cross process data from the incoming WebService request or outgoing web service invocation.
 */

public abstract class ABaseCorrelationId {	
	private IModuleFeedbackChannel  fFeedback = null;
	private static volatile boolean sAgentInitialized = false;
	protected static GUIDGenerator globalIDGenerator = GUIDGenerator.getInstance();
	protected  static final String sequenceSeparator = ",";
	protected SharedCrossProcessData cache = null;
	protected ComponentTracer componentTracer = null;
	protected boolean fIsDebugEnabled = false;
	protected boolean fIsVerboseEnabled = false;
	protected static IAgent sAgent;
	
	public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";
	protected static Module kModule = new Module("CorrelationAPI");
	private static final String kSequenceIdMaxLimitCrossProcessData = "introscope.agent.crossprocess.sequenceid.maxlimit";
	private static final int kDefaultSequenceIdMaxLimit = 32;
	private static SequenceIdMaxLimitCrossProcessDataProperty sSequenceIdMaxLimitCrossProcessDataProperty = null;
	private static int sSeqIdDebugLogThreshold = 0;
	private static final int kSeqIdDebugLogMaxLimit = 10;
	
	protected void initializeAgent() 
	{
		try 
		{
			// The guard is checked under the class lock, so the property is registered once per
			// class loader. The fields below are set on every instance.
			synchronized(ABaseCorrelationId.class)
			{
				if( ! sAgentInitialized	)
				{
					sAgent = AgentShim.getAgent();
					sSequenceIdMaxLimitCrossProcessDataProperty = new SequenceIdMaxLimitCrossProcessDataProperty(sAgent);
					sAgent.IAgent_getConfigurationManager().add(sSequenceIdMaxLimitCrossProcessDataProperty, true);
					sAgentInitialized = true;
				}
			}
			
			// If the agent was not available, sAgent stays null and these lines are skipped via
			// the exception.
			componentTracer = sAgent.IAgent_getComponentTracer();
			cache = componentTracer.getCrossProcessDataCache();
			fFeedback = sAgent.IAgent_getModuleFeedback();
			// get agent level debug levels
			
			
			fIsDebugEnabled = fFeedback.isDebugEnabled(kModule);
			
		}
		catch ( AgentNotAvailableException e)
		{
			// TODO i18n this message?
			e.printStackTrace();
		}
	}

	/**
	 * Creates ids only when the thread's shared cache has no correlation id yet, so an existing
	 * transaction keeps its id.
	 */
	protected void initializeCache() 
	{
		if(cache.getCorrelationID() == null)
		{
			cache.setCorrelationID(globalIDGenerator.generateKey(), true);
			// The sequence id is created only after the correlation id is set.
			cache.createSeqID();
			cache.setPropagationFlag(0); // initialize it to 0
			cache.setDependencyPropagationFlag(0);
		}
	}
	public IModuleFeedbackChannel getAgentLogger()
	{
		return fFeedback;
	}
	
	/**
	 * This increments the child SequenceId. Please call this method only when there is an outgoing call to a child node.
	 */
	public void incrementSequenceId( )
	{
		int correlationCount = cache.incrementCorrelationCount();
		// A return of 0 marks the first outgoing call; the value returned below is discarded.
		if(correlationCount == 0)
		{
			// this will be the first call to a child.
			cache.getSeqID().getOutgoingSequenceId() ;
		}
	}
	
	/**
	 * Splits the incoming header into positional fields: id, sequence, propagation flag,
	 * dependency flag, caller name, caller type, optional part. initializeAgent must have run,
	 * because cache is used here. initializeValue must not be null. Flag fields must be decimal
	 * integers; otherwise NumberFormatException reaches the constructor.
	 */
	protected String resolveFixedParams(String initialValue, boolean override)
	{
		String correlationId = null,
		propagationFlag = null,
		depPropagationFlag = null,
		callerName = null,
		callerNodeType = null,
		optionalParam = null,
		newSeqString = null;
		// String.split drops trailing empty fields, so a header of separators only yields no
		// elements. correlationId then stays null and fresh ids are generated.
		String[] resultArray = initialValue.split(sequenceSeparator);
		int len = resultArray.length;
		// TODO i18n those messages. Have a pooled message for all agent types
		
		if( len < 7) 
		{// check ifDebug/Verbose
			if(fIsDebugEnabled)
				getAgentLogger().debug(kModule, "Received an older cross process data on wire. ");
		}
		if(len > 0)
			correlationId = resultArray[0];
		if(len > 1)
			newSeqString = resultArray[1];	
		if(len > 2)
			propagationFlag = resultArray[2];
		if(len > 3)
			depPropagationFlag = resultArray[3];
		if(len > 4)
			callerName = resultArray[4];
		if(len > 5)
			callerNodeType = resultArray[5];
		if(len > 6)
			optionalParam = resultArray[6];
		
		if(correlationId == null)
		{
			initializeCache(); // set the correlation data now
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
			// When the dependency flag is absent, the value already in the cache is kept.
			if (depPropagationFlag != null)
				cache.setDependencyPropagationFlag(Integer.parseInt(depPropagationFlag));
			
			// The sender's outgoing caller fields arrive here and are stored as the incoming
			// caller.
			cache.setIncomingCalledByNodeId(callerName);
			cache.setIncomingCalledByNodeType(callerNodeType);
			if( newSeqString != null)
				cache.createSeqID(newSeqString);
			else
				cache.createSeqID();
			// The propagation flag is stored twice: once as the current value, which
			// getCorrelationId overwrites later, and once as the incoming value.
			if(propagationFlag!=null)
			{
				cache.setPropagationFlag(Integer.parseInt(propagationFlag));
				cache.setIncomingPropagationFlag(Integer.parseInt(propagationFlag));
			}
		}
			
		// Null when the header has fewer than seven fields; resolveOptionalParams treats null as
		// "nothing to read".
		return optionalParam;
	}
	
	protected abstract void resolveOptionalParams(String initialValue);
	
	/**
	 * This will return 0 or -1 depending upon the number of outgoing calls (or correlation id requests)
	 * -1 indicates that there are no more calls.
	 */
	public int decrementCorrelationCount()
	{
		return cache.decrementCorrelationCount();
	}
	
	public SequenceId getSequenceId()
	{
		return cache.getSeqID();
	}
	
	
	/**
	 * This is a helper method that returns all the fixed parameters except the optionalParams with comma separator.
	 * 
	 * 6 comma separated params
	 * 1. correlation id
	 * 2. sequenceId
	 * 3. propagationFlag
	 * 4. call graph propagation Flag
	 * 5. calledByNodeName
	 * 6. calledByNodeType
	 */
	protected final String getCurrentFixedParams()
	{
		// Field order must match the indices read in resolveFixedParams. The caller appends the
		// optional part as field seven. A null correlation id is written as "null".
		String result = null;
			sAgent.IAgent_getModuleFeedback().debug(new StringBuilder("getCurrentFixedParams :: Current SequenceId = ").append(cache.getSeqID().getSequenceId()).toString());
			result = new StringBuilder(String.valueOf(cache.getCorrelationID())).append(sequenceSeparator)
				.append(cache.getSeqID().getSequenceId()).append(sequenceSeparator)
				.append(cache.getPropagationFlag()).append(sequenceSeparator)
				.append(cache.getDependencyPropagationFlag()).append(sequenceSeparator)
				.append(cache.getOutgoingCallerNodeId()).append(sequenceSeparator)
		        .append(cache.getOutgoingCallerNodeType()).toString();
		return result;
	}
	
	/**
	 * Cuts an over-long sequence id back to a whole level. With a limit of 5, "1:2:3:4" (7 chars)
	 * becomes the prefix "1:2:3" and then "1:2", the part before its last ':'. A limit of 3 or
	 * less turns capping off.
	 */
	private final String getCappedSequenceId(String seqId)
	{
		int maxSeqIdLength = sSequenceIdMaxLimitCrossProcessDataProperty.getIntValue();
		String sequenceId = seqId;
		if( maxSeqIdLength > 3 && sequenceId != null && sequenceId.length() > maxSeqIdLength)
		{
			// if the currentSequenceId length some how grows greater than the configured limit
			// chop off the last few characters so that it fits the length limit.
			if (fIsDebugEnabled && sSeqIdDebugLogThreshold < kSeqIdDebugLogMaxLimit )
			{
				getAgentLogger().debug(kModule, "Received an older cross process data on wire. ");
				getAgentLogger().debug(kModule, new StringBuilder("Current SequenceId = ").append(sequenceId).toString());
				getAgentLogger().debug(kModule, "SequenceId is growing above acceptable limit. Dropping the trailing sequence numbers");		
			}
			String trimmedSeqID= sequenceId.substring(0,maxSeqIdLength);
			// we should only chop off the data the last portion
			// in the trimmed string, find the last instance of the separator, and get the string upto that point
			sequenceId = trimmedSeqID.substring(0,trimmedSeqID.lastIndexOf(":"));
			if (fIsDebugEnabled && sSeqIdDebugLogThreshold < kSeqIdDebugLogMaxLimit )
			{
				getAgentLogger().debug(kModule, "Setting the SequenceId to be at the child level which satisfies the max SeqID length");
				getAgentLogger().debug(kModule, new StringBuilder("Current SequenceID = ").append(sequenceId).toString());
				//make sure we don't log this out forever
				sSeqIdDebugLogThreshold++;
			}
		}
		return sequenceId;
	}
	
	/**
	 * 6 comma separated params
	 * 1. correlation id
	 * 2. sequenceId
	 * 3. propagationFlag
	 * 4. dependencyPropagationFlag
	 * 5. calledByNodeName
	 * 6. calledByNodeType
	 */
	protected final String getOutGoingFixedParams()
	{ 
		String result = null;
		
		result = new StringBuilder(String.valueOf(cache.getCorrelationID())).append(sequenceSeparator)
					.append(getCappedSequenceId(cache.getSeqID().getOutgoingSequenceId())).append(sequenceSeparator)
					.append(cache.getPropagationFlag()).append(sequenceSeparator)
					.append(cache.getDependencyPropagationFlag()).append(sequenceSeparator)
					.append(cache.getOutgoingCallerNodeId()).append(sequenceSeparator)
		            .append(cache.getOutgoingCallerNodeType()).toString();
				
		return result;
	}
	
	/**
	 * Same fixed params as getOutGoingFixedParams, using the current outgoing sequence id.
	 */
	protected final String getCurrentOutGoingFixedParams()
	{ 
		String result = null;
		
		result = new StringBuilder(String.valueOf(cache.getCorrelationID())).append(sequenceSeparator)
					.append(getCappedSequenceId(cache.getSeqID().getCurrentOutgoingSequenceId())).append(sequenceSeparator)
					.append(cache.getPropagationFlag()).append(sequenceSeparator)
					.append(cache.getDependencyPropagationFlag()).append(sequenceSeparator)
					.append(cache.getOutgoingCallerNodeId()).append(sequenceSeparator)
		            .append(cache.getOutgoingCallerNodeType()).toString();
				
		return result;
	}
	
	/**
	 * Hot property; default 32. getIntValue reads the latest configured value on every call.
	 */
	private final class SequenceIdMaxLimitCrossProcessDataProperty extends PositiveIntegerConfigurationProperty{
	    
	    private SequenceIdMaxLimitCrossProcessDataProperty(IAgent agent){
	      super(kSequenceIdMaxLimitCrossProcessData, 
	    		  new Integer(kDefaultSequenceIdMaxLimit),
	          agent.IAgent_getModuleFeedback(),
	          agent.IAgent_getModule(), 
	          agent.IAgent_getStringLocalizer());
	    }
	    
	    public int getIntValue(){
	      return ((Integer)getValue()).intValue();
	    }
	  }

}
