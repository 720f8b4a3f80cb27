package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.util.SerializationUtils;
import com.dorratra.util.Base64;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class just takes care of retrieving and merging the cross process data from the incoming SOAP request or outgoing SOAP invocation.
 */

public class CorrelationId extends ABaseCorrelationId {
	/**
	 * Separate from the base class flag; guards only the three properties registered below.
	 */
	private static volatile boolean sAgentInitialized = false;
	private static final String kCompressMinLimitCrossProcessData = "introscope.agent.crossprocess.compression.minlimit";
	private static final int kDefaultCompressMinLimit = 1024;
	private static final String kCompressCrossProcessData = "introscope.agent.crossprocess.compression";
	private static final String kCorrelationIdMaxLimitCrossProcessData = "introscope.agent.crossprocess.correlationid.maxlimit";
	private static final int kDefaultCorrelationIdMaxLimit = 2048;
	private static final String kCompressCrossProcessDataNone = "none";
	private static final String kCompressCrossProcessDataLzma = "lzma";
	private static final String kCompressCrossProcessDataGzip = "gzip";
	private static final String kCrossProcessDataTooLong = "DataTooLargeDropped";
	private static final String kNoOptionalParams = "NoOptionalParams";
	private static int sDataDroppedLogThrottle = 10;
	
	private static CompressCrossProcessDataProperty sCompressCrossProcessDataProperty = null;
	private static CompressMinLimitCrossProcessDataProperty sCompressMinLimitCrossProcessDataProperty = null;
	private static CorrelationIdMaxLimitCrossProcessDataProperty sCorrelationIdMaxLimitCrossProcessDataProperty = null;
	
	@SuppressWarnings("boxing")
    @Override
	protected void initializeAgent() 
	{
		// If the agent is missing, sAgent is null and building a property throws
		// NullPointerException. That exception is caught below, and the debug and verbose flags
		// stay false.
		try 
		{
			// Locks are taken in subclass-then-base order, because super.initializeAgent locks
			// ABaseCorrelationId.class inside this block.
			synchronized(CorrelationId.class)
			{
				// Must run first: it sets sAgent and cache, which the registration below and
				// initializeCache depend on.
				super.initializeAgent();
				if ( ! sAgentInitialized)
				{
					sCompressCrossProcessDataProperty = new CompressCrossProcessDataProperty(sAgent);
					sAgent.IAgent_getConfigurationManager().add(sCompressCrossProcessDataProperty, true);
					sCompressMinLimitCrossProcessDataProperty = new CompressMinLimitCrossProcessDataProperty(sAgent);
					sAgent.IAgent_getConfigurationManager().add(sCompressMinLimitCrossProcessDataProperty, true);
					sCorrelationIdMaxLimitCrossProcessDataProperty = new CorrelationIdMaxLimitCrossProcessDataProperty(sAgent);
					sAgent.IAgent_getConfigurationManager().add(sCorrelationIdMaxLimitCrossProcessDataProperty, true);
					sAgentInitialized = true;
				}

			}
			// Do THIS outside sync block, we don't hold that lock, so it won't interfere
			fIsDebugEnabled = getAgentLogger().isDebugEnabled(kModule);
			fIsVerboseEnabled = getAgentLogger().isVerboseEnabled(kModule);
		}
		catch ( NullPointerException e)
		{
			// TODO i18n this message?
			e.printStackTrace();
		}
	}
	
	/**
	 * Default constructor
	 */
	public CorrelationId()
	{
		// initializeCache dereferences cache, which is assigned only in initializeAgent.
		this.initializeAgent();
		this.initializeCache();
	}
	
	public CorrelationId(String initialValue)
	{
		// With override false, an incoming id goes through setCorrelationID rather than
		// overrideCorrelationId.
		this(initialValue, false);
	}
	
	/**
	 * constructor invoked by the supplier
	 * 
	 * @param initialValue
	 */
	public CorrelationId(String initialValue, boolean override)
	{

		this.initializeAgent();
		String optionalParam = null;
		
		optionalParam = this.resolveFixedParams(initialValue, override);
		this.resolveOptionalParams(optionalParam);
		// Marked incoming only after the fixed and optional fields are resolved.
		cache.markIncomingCorrelation();
	}
	

	@Override
	protected void resolveOptionalParams(String optionalParam)
	{
		// There are three cases: the too-large marker, the empty marker, or a Base64 payload of a
		// serialized map.
		if( optionalParam != null)
		{
			if( optionalParam.equals(kCrossProcessDataTooLong))
			{
				// the sender dropped the optional params because they exceeded the configured limit
				if( getAgentLogger()!=null && getAgentLogger().isWarningEnabled(kModule) && sDataDroppedLogThrottle > 0)
				{
					getAgentLogger().warn(kModule, "CorrelationId: Recevied data with dropped optional parameters. Parameters were too large to send.");
					sDataDroppedLogThrottle--;
				}
			}
			else if (!optionalParam.equals(kNoOptionalParams))
			{
				byte[] decoded = null;
				try
				{
					// Decoding uses this agent's configured options; nothing in the header says
					// how the payload was encoded.
					decoded = Base64.decode(optionalParam, sCompressCrossProcessDataProperty.getBase64Options());
				}
				catch (Exception x)
				{
					// On a decode failure, decoded stays null and the optional params are skipped.
					Assertion.wilyAssert(false);
				}
				if( decoded != null && decoded.length > 0)
				{
					HashMap params = null;
					params = readStream(decoded);					
					if( params != null)
					{
						cache.copyOptionalParamsIn(params);
					}
					
				}
			}
		}
	}

	/**
	 * helper method that just reverses the process in writeStream map
	 * will return null if called with bad data it couldn't read.
	 */
	private static HashMap readStream(byte[] data)
	{
		HashMap map = null;
		Object obj = null;
		IModuleFeedbackChannel feedback = null;
		
		try
		{
			// feedback is fetched after deserializing, so a failed read leaves it null and logs
			// nothing. All three exceptions yield a null result.
			obj = SerializationUtils.getSerializableObjectFromByteArray(data);
			feedback = AgentShim.getAgent().IAgent_getModuleFeedback();
		}
		catch (ClassNotFoundException e) { }
		catch (AgentNotAvailableException e) { }
		catch (IOException e) { }		
		
		if (obj != null)
		{
			if (obj instanceof HashMap)
			{
				map = (HashMap)obj;
			}
			else
			{
				if (feedback != null  &&  feedback.isDebugEnabled(kModule))
				{
					feedback.debug(kModule, "Received an older/incompatible cross process data on wire. Ignoring the optional params");
				}
			}
		}
		else
		{
			if (feedback != null && feedback.isDebugEnabled(kModule))
			{
				feedback.debug(kModule, "Received null object from Correlation header");
			}
		}
		return map;
	}
	

	private void writeStream(ByteArrayOutputStream stream)
	{
		try {
			SharedCrossProcessData.SerializableSharedCrossProcessData serObj = cache.getOutgoingSerializableInstance();
			// An empty map writes no bytes, which makes base64EncodeBytes return
			// kNoOptionalParams.
			if(serObj.optionalParams.size() != 0)
			{
				byte[] bytes = SerializationUtils.serializableObjectToByteArray(serObj.optionalParams);
				stream.write(bytes);
			}
		} 
		catch (IOException e1) {
			// optional params are simply not written
		}
		finally
		{
			// Cleanup runs on every outgoing build, even when nothing is written or serialization
			// fails.
			cache.doPostCrossProcessCleanup();
		}
	}
	
	private String base64EncodeBytes(ByteArrayOutputStream stream)
	{
		byte[] bytes = stream.toByteArray();
		int options = 0;
		
		if (bytes.length == 0)
		{
			return kNoOptionalParams;
		}

		// Estimated Base64 size. For example, 900 bytes gives 1200, which exceeds the default
		// 1024, so compression is applied. 768 bytes gives exactly 1024 and is not compressed.
		int strlen = bytes.length * 4 / 3;

		/* compress only when the estimated encoding exceeds the configured minimum */
		if (strlen > sCompressMinLimitCrossProcessDataProperty.getIntValue())
		{
			options = sCompressCrossProcessDataProperty.getBase64Options();
			if (fIsDebugEnabled)
			{
				getAgentLogger().debug(kModule,"Initial optional parameter encoding size is "+strlen+", invoking compression.");
			}				
		}
	
		// options stays 0 when the estimate is at or below the minimum.
		String result = Base64.encodeBytes(bytes, options);
		
		/* if data is simply too long to send, drop it and note it */
		strlen = result.length();
		// The limit applies only to the encoded optional part, not to the whole header. The
		// receiver sees the marker and logs a warning.
		if (strlen > sCorrelationIdMaxLimitCrossProcessDataProperty.getIntValue())
		{
			if (fIsDebugEnabled)
			{
				getAgentLogger().debug(kModule,"Final optional parameter encoding size is "+strlen+". Over allowed limit, dropping it.");
			}				
			return kCrossProcessDataTooLong;
		}
		else
		{
			return result;
		}
	}
	
	/**
	 * This will return the entire correlation data in a single string.
	 */
	public String getCorrelationId()
	{
		//setPropagationFlag
		cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeStream(stream);
		// Unlike the stripped variants, this result is prefixed with CORRELATION_ID_KEY and "=",
		// and it does not change the correlation count.
		final String params = base64EncodeBytes(stream);
		final String result = new StringBuilder(CORRELATION_ID_KEY).append('=')
			.append(this.getCurrentFixedParams()).append(sequenceSeparator)
			.append(params).toString();
		return result;
	}
	
	@Override
	public String toString()
	{
		// Not side-effect free: it updates the propagation flag and runs cross-process cleanup.
		return this.getCorrelationId();
	}
	
	/**
	 * This will give you the correlation data that needs to be sent on an outgoing call.
	 * 
	 * If this is the first outgoing call, the outgoing seqId is created and returned along with the correlationData;
	 * otherwise the seqId corresponds to the current outgoing seqId.
	 */
	public String getOutgoingCorrelationIdStrippedForHeader()
	{
		//setPropagationFlag
		cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeStream(stream);
		final String params = base64EncodeBytes(stream);
		// A count of 0 means the first outgoing call, which gets a new child sequence id; later
		// calls reuse the current one.
		final int correlationCount = cache.incrementCorrelationCount();
		// if this is the newly assigned sequence, get the current fixed params, else use the current sequence id in fixed param
		String result = null;
		if( correlationCount == 0)
			result = new StringBuilder(getOutGoingFixedParams()).append(sequenceSeparator).append(params).toString();
		else
			result = new StringBuilder(getCurrentOutGoingFixedParams()).append(sequenceSeparator).append(params).toString();
		if(fIsDebugEnabled)
			getAgentLogger().debug(kModule, new StringBuilder("getOutgoingCorrelationIdStrippedForHeader:: CorrelationData = ").append(result).toString());
		return result;			
	}
	
	
	/**
	 * This will just get you the current outgoing correlation data for the current sequence without propagating the sequence. 
	 * @return String: correlation data along with the base 64 encoded data for optional params
	 */
	public String getCurrentOutgoingCorrelationIdStrippedForHeader()
	{
		//setPropagationFlag 
		cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
		writeStream(stream);
		final String params = base64EncodeBytes(stream);
		// Does not increment the correlation count, so the sequence id does not advance.
		final String result = new StringBuilder(getCurrentOutGoingFixedParams()).append(sequenceSeparator).append(params).toString();
		if(fIsDebugEnabled)
			getAgentLogger().debug(kModule, new StringBuilder("getCurrentOutgoingCorrelationIdStrippedForHeader:: CorrelationData = ").append(result).toString());
		return result;			
	}
	
	private final class CompressCrossProcessDataProperty extends EnumConfigurationProperty{
	    
	    /**
	     * This initial value matches what set(0) assigns, and index 0 is the default choice.
	     */
	    int fBase64Options = 64;
	    
	    
	    private CompressCrossProcessDataProperty(IAgent agent){
	      super(kCompressCrossProcessData, new Integer(0),
	    		  new String[] {kCompressCrossProcessDataLzma, kCompressCrossProcessDataGzip, kCompressCrossProcessDataNone},
	          agent.IAgent_getModuleFeedback(),
	          agent.IAgent_getModule(), 
	          agent.IAgent_getStringLocalizer());
	    }
	    
	    public int getBase64Options(){
	      return fBase64Options;
	    }
	    
	    @SuppressWarnings("boxing")
        public void set(Object newValue)
	    {
	      // The mapping follows the order of the choices array in the constructor; reordering it
	      // changes the option each setting selects. Any index above 1 gives 0.
	      final int value = ((Integer) newValue).intValue();
	      // index into the {lzma, gzip, none} choices
	      if( value == 0)
	    	  this.fBase64Options = 64;
	      else if( value == 1)
	    	  this.fBase64Options = 2;
	      else
	    	  this.fBase64Options = 0;
	    }
	  }
	
	/**
	 * Default 1024, compared against the estimated encoded size before compression.
	 */
	private final class CompressMinLimitCrossProcessDataProperty extends PositiveIntegerConfigurationProperty{
	    
	    private CompressMinLimitCrossProcessDataProperty(IAgent agent){
	      super(kCompressMinLimitCrossProcessData, 
	    		  new Integer(kDefaultCompressMinLimit),
	          agent.IAgent_getModuleFeedback(),
	          agent.IAgent_getModule(), 
	          agent.IAgent_getStringLocalizer());
	    }
	    
	    public int getIntValue(){
	      return ((Integer)getValue()).intValue();
	    }
	  }
	
	/**
	 * Default 2048, compared against the final encoded length of the optional part.
	 */
	private final class CorrelationIdMaxLimitCrossProcessDataProperty extends PositiveIntegerConfigurationProperty{
	    
	    private CorrelationIdMaxLimitCrossProcessDataProperty(IAgent agent){
	      super(kCorrelationIdMaxLimitCrossProcessData, 
	    		  new Integer(kDefaultCorrelationIdMaxLimit),
	          agent.IAgent_getModuleFeedback(),
	          agent.IAgent_getModule(), 
	          agent.IAgent_getStringLocalizer());
	    }
	    
	    public int getIntValue(){
	      return ((Integer)getValue()).intValue();
	    }
	  }	
};
