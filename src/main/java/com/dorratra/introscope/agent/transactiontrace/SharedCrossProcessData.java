/*
 * Holds the correlation state of one transaction as it moves between processes. That state is a
 * correlation id, a SequenceId, the propagation and dependency flags, the caller and called-by
 * node ids and types, and two maps of optional parameters: one received (in) and one to send
 * (out). For an outgoing call, every registered ICrossProcessDataCallBack runs first so it can
 * fill the out map. The id, the current outgoing sequence id and the agent's propagation decision
 * are then packaged as a SerializableSharedCrossProcessData, or as a new instance whose in map
 * copies this out map. Incoming data goes through syncCache, which stores the values and then runs
 * the on-correlation callbacks. The three callback lists are static, shared by all instances, and
 * are never changed after being published; they are only replaced by new lists.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SharedCrossProcessData implements ISharedCrossProcessData {
   /**
    * Shared by all instances and set by the first constructor call that finds an agent through
    * AgentShim. It stays null while no agent is available, and later constructors try again.
    */
   private static IAgent fAgent;

   /**
    * Within this class only kNonBlockingThreadTxnKey is used, as a key in the out map; the other
    * names are public for callers.
    */
   public static final String kCrossProcessDataKey = "CorCrossProcessData";
   public static final String kCrossProcessSeqNoKey = "SeqNoCrossProcessData";
   public static final String kTransactionPropagationFlag = "TransactionPropagationFlag";
   public static final String kOutgoingSeqeunceId = "OutgoingSeqNo";
   public static final String kCallerName = "CallerName";
   public static final String kCallerNodeType = "CallerNodeType";
   public static final String kDependencyPropagationFlag = "DependencyPropagationFlag";
   public static final String kTxnTraceId = "TxnTraceId";
   public static final String kCallerTxnTraceTd = "CallerTxnTraceId";
   public static final String kNonBlockingThreadTxnKey = "NBThreadTxn";
   public static final String kCallerTimestampKey = "CallerTimestamp";
   
   public static final String kLogicalCaller = "LogicalCaller";
   public static final String kLogicalCallerNodeType = "LogicalCallerNodeType";
   public static final String kIsAutoTraced = "IsAutoTraced";
   
   public static final String kUpstreamGUIDCache = "UpstreamGUIDCache";
   
   /**
    * Null until one of the createSeqID methods, safeUpdateSeqIDforOutgoingProcess or syncCache
    * sets it, and null again after clear().
    */
   private SequenceId fInternalSequenceID;
   private String fCorrelationId;
   /**
    * Set by setCorrelationID(String), overrideCorrelationId and syncCache (when the id is
    * non-null). setCorrelationID(String) reads it to decide whether a new id may replace the
    * current one.
    */
   private boolean fCorrelationIdRemotelyGen = false;
   private boolean fFirstInProcessFlag = true;
   private int fPropagationFlag = 0;
   /**
    * Null means no incoming flag has been recorded; isMarkedForSympatheticCrossJVMTracing then
    * returns null rather than FALSE.
    */
   private Integer fIncomingPropagationFlag = null;
   /**
    * Only ever raised to 1 by its setter; only clear() puts it back to 0.
    */
   private int fDepPropagationFlag = 0;
   private String fOutgoingCallerNodeId = "";
   private String fIncomingCalledByNodeId = "";
   private String fOutgoingCallerNodeType = "";
   private String fIncomingCalledByNodeType = "";
   /**
    * Raised and lowered only through incrementCorrelationCount and decrementCorrelationCount, and
    * zeroed by clear().
    */
   private int fCorrelationCount = 0;
   
   
   /**
    * Both maps are created lazily. Values may be a String, an ArrayList, or a provider object that
    * the out-map readers resolve on first read.
    */
   private HashMap fOptionalParamsIn;
   private HashMap fOptionalParamsOut;
   
   /**
    * Callback lists, replaced copy-on-write by the add methods. Iterators taken by the run methods
    * walk a list that is never modified afterwards.
    */
   private volatile static List fCrossProcessDataCallBacks = new ArrayList();
   private volatile static List kPostCrossProcessCallBacks = new ArrayList();
   private volatile static List fOnCorrelationCallBacks = new ArrayList();
   
   /**
    * Serializable snapshot of the values that cross a process boundary. Provider values in its
    * parameter map are replaced by their resolved results when it is built.
    */
   public static class SerializableSharedCrossProcessData implements Serializable
   {
	   String seqId;
	   String corid;
	   int propFlag;
	   HashMap optionalParams;
	   private static final long serialVersionUID = 77692763496594148L;
	   
	   SerializableSharedCrossProcessData(String corrID,String sequenceId, int pFlag, HashMap params)
	   {
		   this.corid = corrID;
		   this.seqId = sequenceId;
		   this.propFlag = pFlag;
		   // The given map is changed in place. getOutgoingSerializableInstance passes a shallow
		   // copy, so the instance's own out map keeps its providers.
		   this.optionalParams = prepareForSerialization(params);
	   }
	    
	   public String getCorId()
	   {
		    return corid;
	   } 
	   
	   /**
	    * For each non-null key with a provider value, calls getParam(key.toString()) and puts the
	    * result back under the same key. Replacing the value of an existing key is not a
	    * structural change to a HashMap, so the keySet iteration can go on. A null map is returned
	    * as null.
	    */
	   private HashMap prepareForSerialization(HashMap params)
	   {
		    if (params != null)
		    {
		    	Iterator i = params.keySet().iterator();
		    	while(i.hasNext())
		    	{
		    		Object key = i.next();
		    		if (key != null)
		    		{
		    			Object value = params.get(key);
		    			if (value != null)
		    			{
							if (value instanceof CrossCorrelationStringParameterProvider)
							{
								CrossCorrelationStringParameterProvider provider = (CrossCorrelationStringParameterProvider)value;
								params.put(key, provider.getParam(key.toString()));
							}
							else if (value instanceof CrossCorrelationListParameterProvider)
							{
								CrossCorrelationListParameterProvider provider = (CrossCorrelationListParameterProvider)value;
								params.put(key, provider.getParam(key.toString()));
							}
		    			}
		    		}
		    	}
		    	return params;
		    }
		    return params;  
	   }
   }
   
   /**
    * Copy-on-write add with an optimistic retry. The current list is copied under its lock,
    * checked against the cap, and the callback appended. The new list is published only if the
    * shared list has not grown meanwhile; otherwise the whole attempt starts over. There is no
    * duplicate check, so registering a callback twice makes it run twice. A null callback is
    * ignored.
    */
   public static void addCrossProcessDataCallback(ICrossProcessDataCallBack cbo,IAgent agent)
   {
      if (cbo != null)
      {
         List shallowCopy = new ArrayList(fCrossProcessDataCallBacks.size()+1);
         synchronized(fCrossProcessDataCallBacks)
         {
            shallowCopy.addAll(fCrossProcessDataCallBacks);
         }
         // Caps this list at 6 callbacks; past that the callback is not added, the assertion
         // fires, and the list is left as it is.
         if(shallowCopy.size() < 6)
         {
            if (agent != null)
            {
              agent.IAgent_getModuleFeedback().debug("Adding callback to cross process cache: size is " + shallowCopy.size());
            }
            shallowCopy.add(cbo);
         }
         else
         {
            if (agent != null)
            {
              agent.IAgent_getModuleFeedback().debug("Cannot add callback to cross process cache: size is " + shallowCopy.size());
            }
            Assertion.wilyAssert(false);
            return;
         }
         synchronized(fCrossProcessDataCallBacks)
         {
            // Change check by size. For example, with 2 callbacks the copy holds 3. If another
            // thread has already published a list of 3, then 3 != 2 and the recursive call
            // rebuilds from that newer list.
            if (fCrossProcessDataCallBacks.size() == (shallowCopy.size() -1))
            {
               fCrossProcessDataCallBacks = shallowCopy;
               return;
            }
         }
         //recursion
         addCrossProcessDataCallback(cbo,agent);
      }
   }
   
   /**
    * Same as the two-argument form, but with no agent, so no debug messages are written.
    */
   public static void addCrossProcessDataCallback(ICrossProcessDataCallBack cbo)
   {
     addCrossProcessDataCallback(cbo,null);
   }
   
   /**
    * Same copy-on-write and retry scheme as addCrossProcessDataCallback, with a cap of 5. A call
    * made when 5 are already held logs, calls Assertion.wilyAssert(false) and returns without
    * adding.
    */
   public static void addOnCorrelationIncomingCallback(IOnCorrelationIncomingCallBack cbo,IAgent agent)
   {
     if (cbo != null)
     {
        List shallowCopy = new ArrayList(fOnCorrelationCallBacks.size()+1);
        synchronized(fOnCorrelationCallBacks)
        {
           shallowCopy.addAll(fOnCorrelationCallBacks);
        }
        if(shallowCopy.size() < 5)
        {
           if (agent != null)
           {
             agent.IAgent_getModuleFeedback().debug("Adding correlation incoming callback to cross process cache: size is " + shallowCopy.size());
           }
           shallowCopy.add(cbo);
        }
        else
        {
           if (agent != null)
           {
             agent.IAgent_getModuleFeedback().debug("Cannot add correlation incoming callback to cross process cache: size is " + shallowCopy.size());
           }
           Assertion.wilyAssert(false);
           return;
        }
        synchronized(fOnCorrelationCallBacks)
        {
           if (fOnCorrelationCallBacks.size() == (shallowCopy.size() -1))
           {
              fOnCorrelationCallBacks = shallowCopy;
              return;
           }
        }
        //recursion
        addOnCorrelationIncomingCallback(cbo,agent);
     }
   }
   
  
   /**
    * Same copy-on-write and retry scheme, but with no cap and no feedback messages.
    */
   public static void addPostCrossProcessCallback(IPostCrossProcessCallBack cb)
   {
       if (cb != null)
       {
         List shallowCopy = new ArrayList(kPostCrossProcessCallBacks.size()+1);
         synchronized(kPostCrossProcessCallBacks)
         {
            shallowCopy.addAll(kPostCrossProcessCallBacks);
         }
         shallowCopy.add(cb);
         synchronized(kPostCrossProcessCallBacks)
         {
            if (kPostCrossProcessCallBacks.size() == (shallowCopy.size() -1))
            {
               kPostCrossProcessCallBacks = shallowCopy;
               return;
            }
         }
         //recursion
         addPostCrossProcessCallback(cb);
       }
   }
   
   /**
    * The "true" entry stays in the out map until removeParamOut or clear(), so every outgoing
    * instance built before then carries it.
    */
   public void markNextCrossProcessCallAsNonBlocking()
   {
      addParamOut(kNonBlockingThreadTxnKey,"true");
   }
   
   /**
    * Postfix, so it returns the value before the increment, while decrementCorrelationCount
    * returns the value after. Starting at 0: increment returns 0 and leaves 1; decrement then
    * returns 0.
    */
   public int incrementCorrelationCount()
   {
      return fCorrelationCount++;
   }
   
   public int decrementCorrelationCount()
   {
      return --fCorrelationCount;
   }
   
   /**
    * When locallyGen is true, only the first id is kept. A later one is dropped, with a debug
    * message if debug is enabled. When it is false, the call goes to setCorrelationID(String).
    */
   public void setCorrelationID(String corID,boolean locallyGen)
   {
      if (locallyGen)
      {
         Assertion.wilyAssert(false); //locally generated GUID is not supported
         if (fCorrelationId == null)
         {
            fCorrelationId = corID;
         }
         else 
         {
           if (fAgent.IAgent_getModuleFeedback().isDebugEnabled())
              fAgent.IAgent_getModuleFeedback().debug("SharedCrossProcessData  setCorrelationID : attempt to override correlationID  locally generated one with another existing GUID ");
         }
      }
      else setCorrelationID(corID);
   }
   
   /**
    * There are four cases. No id yet: store it and mark it remote. Remote id, same value: debug
    * log only. Remote id, different value: call Assertion.wilyAssert(false) and keep the current
    * id. Id held but not remote: replace it and mark it remote. Once a remote id is held, corID
    * must be non-null, since equals is called on it.
    */
   public void setCorrelationID(String corID)
   {
	   if (fCorrelationId == null)
	   {
		  fCorrelationId = corID;
		  fCorrelationIdRemotelyGen = true;
	   } 
	   
	   else if (fCorrelationIdRemotelyGen)
	   {
		  if (fCorrelationId != null && (corID.equals(fCorrelationId)))
		  {
			try {
			    com.dorratra.introscope.agent.IAgent agent = AgentShim.getAgent();
			    agent.IAgent_getModuleFeedback().debug("SharedCrossProcessData correlationId already set, but the same");
			}
			catch (AgentNotAvailableException ex)
			{
				// If no agent is available, the stack trace is printed and the method returns
				// normally with the id unchanged.
				ex.printStackTrace();
			}
		  }
		  else
		  {
	          Assertion.wilyAssert(false);  //can't override a remotely generated correlationId with a different one
		  }
	   }
	   else
	   {
		   fCorrelationIdRemotelyGen = true;
           fCorrelationId = corID;
	   }   
	   
   } 
   
   /**
    * Always stores corId and marks it remote, with none of the checks in setCorrelationID. Returns
    * true only when an existing id was replaced.
    */
   public boolean overrideCorrelationId(String corId)
   {
      fCorrelationIdRemotelyGen = true;
      if (fCorrelationId == null)
      {
         fCorrelationId = corId;
         return false;
      }
      else
      {
         fCorrelationId = corId;
         return true;
      }   
   }
   
   public String getCorrelationID()
   {
	  return fCorrelationId; 
   }
   
   /**
    * Each addParamOut overload creates the map on first use. A key that is already present is
    * overwritten, whatever type its old value had.
    */
   public void addParamOut(String key,String value)
   {
      if (fOptionalParamsOut == null)
      {
    	 fOptionalParamsOut = new HashMap();
      }
      fOptionalParamsOut.put(key,value);
   }
   
   public void addParamOut(String key,ArrayList value)
   {
      if (fOptionalParamsOut == null)
      {
    	 fOptionalParamsOut = new HashMap();
      }
      fOptionalParamsOut.put(key,value);
   }
   
   public void addParamOut(String key,CrossCorrelationStringParameterProvider value)
   {
      if (fOptionalParamsOut == null)
      {
    	 fOptionalParamsOut = new HashMap();
      }
      fOptionalParamsOut.put(key,value);
   }
   
   public void addParamOut(String key,CrossCorrelationListParameterProvider value)
   {
	   if (fOptionalParamsOut == null)
	   {
		   fOptionalParamsOut = new HashMap();
	   }
	   fOptionalParamsOut.put(key,value);
   }
   
   /**
    * On a missing map, creates an empty one and returns null. A string provider is resolved once
    * and its result stored in place of the provider, so later reads return the cached String.
    * ArrayList and list-provider values give null.
    */
   public String getStringParamOut(String key)
   {
      if  (fOptionalParamsOut == null)
      {
    	 fOptionalParamsOut = new HashMap();
    	 return null;
      }
      Object o = fOptionalParamsOut.get(key);
      
      if (o instanceof String)
      {
        return (String)o;
      }
      else if (o instanceof CrossCorrelationStringParameterProvider)
      {
         String result = (String) ((CrossCorrelationStringParameterProvider)o).getParam(key);
         fOptionalParamsOut.put(key,result);
         return result;
      }
      return null;
   }
   
   /**
    * Resolves either kind of provider and caches the result in the map. Any other stored value, or
    * null for an absent key, is returned as is.
    */
   public Object getObjectParamOut(String key)
   {
      if  (fOptionalParamsOut == null)
      {
    	 fOptionalParamsOut = new HashMap();
    	 return null;
      }
      Object o = fOptionalParamsOut.get(key);
      
      if (o instanceof CrossCorrelationStringParameterProvider)
      {
         String result = (String) ((CrossCorrelationStringParameterProvider)o).getParam(key);
         fOptionalParamsOut.put(key,result);
         return result;
      }
      else if (o instanceof CrossCorrelationListParameterProvider)
      {
    	  List result = (List) ((CrossCorrelationListParameterProvider)o).getParam(key);
    	  fOptionalParamsOut.put(key, result);
    	  return result;
      }
      return o;
   }
   
   /**
    * Returns an ArrayList value, or resolves and caches a list provider. String values and string
    * providers give null.
    */
   public List getListParamOut(String key)
   {
	  if (fOptionalParamsOut == null)
	  {
		  fOptionalParamsOut = new HashMap();
		  return null;
	  }
	  Object o = fOptionalParamsOut.get(key);
	  if (o instanceof ArrayList)
	  {
		  return (ArrayList) o;
	  }
	  else if (o instanceof CrossCorrelationListParameterProvider)
	  {
		  List result = (List) ((CrossCorrelationListParameterProvider)o).getParam(key);
		  fOptionalParamsOut.put(key, result);
		  return result;
	  }
	  return null;  
   }
   
   
   /**
    * The in-map readers never resolve providers; a provider stored in the in map gives null here.
    */
   public String getStringParamIn(String key)
   {
      if  (fOptionalParamsIn == null)
      {
    	  fOptionalParamsIn = new HashMap();
      }
      Object o = fOptionalParamsIn.get(key);
      if (o instanceof String) return (String)o;
      return null;
   }
   
   
   public List getListParamIn(String key)
   {
	  if (fOptionalParamsIn == null)
	  {
		  fOptionalParamsIn = new HashMap();
	  }
	  Object o = fOptionalParamsIn.get(key);
	  if (o == null)
	  {
		  return null;
	  }
	  else if (o instanceof ArrayList) return (ArrayList) o;
	  return null;
   }
   

  
   /**
    * Does nothing if no out map has been created yet.
    */
   public void removeParamOut(String key)
   {
      if  (fOptionalParamsOut != null)
      {
        fOptionalParamsOut.remove(key);
      }
   }
   
   /**
    * Shares the other instance's in map rather than copying it. Later puts, or a clear() on either
    * instance, are seen by both.
    */
   public void copyOptionalParamsIn(SharedCrossProcessData data)
   {
      copyOptionalParamsIn(data.fOptionalParamsIn);
   }
   
   public void copyOptionalParamsIn(HashMap map)
   {
      //keeps a reference to the passed map, no copy is made
      fOptionalParamsIn = map; 
   }
   
   public int getDependencyPropagationFlag()
   {
      return fDepPropagationFlag;
   }

   /**
    * Any value other than 1 is ignored, so once the flag is 1 it stays 1 until clear().
    */
   public void setDependencyPropagationFlag(int depFlag)
   {
      if (depFlag == 1)
        fDepPropagationFlag = depFlag;
   }
   
   public String getOutgoingCallerNodeId()
   {
      return fOutgoingCallerNodeId;
   }
  
   public void setOutgoingCallerNodeId(String callerNodeId)
   {
      fOutgoingCallerNodeId = callerNodeId;
   }
   
   public String getOutgoingCallerNodeType()
   {
      return fOutgoingCallerNodeType;
   }
  
   public void setOutgoingCallerNodeType(String callerNodeType)
   {
      fOutgoingCallerNodeType = callerNodeType;
   }
   
   public String getIncomingCalledByNodeId()
   {
      return fIncomingCalledByNodeId;
   }
   
   public void setIncomingCalledByNodeId(String nodeId)
   {
      fIncomingCalledByNodeId = nodeId;
   }
   
   public String getIncomingCalledByNodeType()
   {
      return fIncomingCalledByNodeType;
   }
   
   public void setIncomingCalledByNodeType(String nodeType)
   {
      fIncomingCalledByNodeType = nodeType;
   }
   
   public int getPropagationFlag()
   {
      return fPropagationFlag;
   }
   
   public void setPropagationFlag(int flag)
   {
	   Assertion.wilyAssert(false);
	   if (fPropagationFlag == 1 && flag == 0)
	   {
		   // Trace was turned on by upstream, and is being turned off by downstream. 
		 Assertion.wilyAssert(false);
	   }
      fPropagationFlag = flag;
   }
   
   /**
    * The first call stores any value; later calls can only overwrite it with 1. For example, 0
    * then 1 leaves 1, but 1 then 0 leaves 1.
    */
   public void setIncomingPropagationFlag(int flag)
   {
	  if (flag == 1 || fIncomingPropagationFlag == null) 
	     fIncomingPropagationFlag = new Integer(flag);
   }
   
   /**
    * Three states: null when no incoming flag has been recorded, TRUE for 1, FALSE for any other
    * value.
    */
   public Boolean isMarkedForSympatheticCrossJVMTracing()
   {
	  if (fIncomingPropagationFlag == null) return null;
	  return (fIncomingPropagationFlag.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE);
   }
   
   public void markForSympatheticCrossJVMTracing(ISharedCrossProcessData currentData, IModuleFeedbackChannel feedback)
   {
	  throw new UnimplementedException("Please use setPropagationFlag API");
   }
	
   public void createSeqID()
   {
      fInternalSequenceID = new SequenceId();
   }
   
   /**
    * Keeps whichever of the current and the new SequenceId is higher by compareTo. When they are
    * equal, the new object replaces the old one.
    */
   public void createSeqID(String initialValue)
   {
      SequenceId currentSeqId = getSeqID();
      if (currentSeqId == null)
      {
         fInternalSequenceID = new SequenceId(initialValue);
      }
      else
      {
         SequenceId newSeqID = new SequenceId(initialValue);
         
         //Do not set fInternalSequenceID to newSeqID if fInternalSequenceID is currently higher.
         if (newSeqID.compareTo(currentSeqId) >= 0)
            fInternalSequenceID = newSeqID;
      }
   }
   
   public SequenceId getSeqID()
   {
      return fInternalSequenceID;
   }

   /**
    * Does nothing when there is no sequence id.
    */
   public void incrementSequenceId()
   {
      if (fInternalSequenceID != null)
         fInternalSequenceID.incrementOutgoingLevel();
   }
   
   /**
    * When no sequence id exists, creates a fresh one before raising its outgoing level. feedback
    * is used only in that branch, where it must be non-null.
    */
   private SequenceId safeUpdateSeqIDforOutgoingProcess(IModuleFeedbackChannel feedback)
   {
      if (fInternalSequenceID != null)
         fInternalSequenceID.incrementOutgoingLevel();
      else 
       {
         createSeqID();
         fInternalSequenceID.incrementOutgoingLevel();
         feedback.debug("SharedCrossProcessData: updateSeqIDforOutgoingProcess there was no pre-existing SequenceId, creating a new one");
       }
      return fInternalSequenceID;
   }
   
   
   public SequenceId retrieveSeqIDforOutgoingProcess(IModuleFeedbackChannel feedback)
   {
      return safeUpdateSeqIDforOutgoingProcess(feedback);
   }
    
   public static interface ICrossProcessDataCallBack
   {
      public void prepareOptionalParameters(SharedCrossProcessData data);
   }
   
   public static interface IOnCorrelationIncomingCallBack
   {
      public void doOnCorrelation(SharedCrossProcessData data);
   }
   
   public static interface IPostCrossProcessCallBack
   {
      public void postCrossProcessCleanup(SharedCrossProcessData data);
   }
   
   /**
    * setCorrelationID marks the id as remotely generated, and createSeqID starts the sequence from
    * seqid. The out map is created here because both getOutgoing methods copy it with new
    * HashMap(...), which throws on a null map.
    */
   public static SharedCrossProcessData createNewInstance(String corid,String seqid, int propFlag)
   {
      SharedCrossProcessData data =  new SharedCrossProcessData();
      data.setCorrelationID(corid);
      data.createSeqID(seqid);
      data.setPropagationFlag(propFlag);
      data.fOptionalParamsOut = new HashMap();
      return data;
   }
   
   
   /**
    * Lengths and the flag are written with OutputStream.write(int), which keeps only the low 8
    * bits. Strings use the platform default charset. With id "ab", sequence "xyz" and flag 1, the
    * bytes are 2,'a','b',3,1,3,'x','y','z',1. Without a sequence id, they are 2,'a','b',1.
    */
   public static void writeStream(ByteArrayOutputStream stream,SharedCrossProcessData data) throws IOException
   {
      stream.write(data.getCorrelationID().length());
      stream.write(data.getCorrelationID().getBytes());
      SequenceId seq = data.getSeqID(); 
      if (seq != null)
      {
         String seqId = seq.getSequenceIdOutgoingFormat();
         if (seqId != null)
         {
            stream.write(seqId.length());
            stream.write(data.getPropagationFlag());
            stream.write(seqId.length());
            stream.write(seqId.getBytes()); 
         } 
      } 
      stream.write(data.getPropagationFlag());
   }
   
   /**
    * Reading the 2,'a','b',3,1,3,'x','y','z',1 layout: the id comes first, then two bytes are
    * skipped (the first sequence length and the flag), then the length 3, "xyz" and the final flag
    * 1. A short read of either string throws IOException. An empty stream returns null.
    */
   public static SharedCrossProcessData readStream(ByteArrayInputStream stream) throws IOException
   {
      
      int stringLen = stream.read(); 
      if (stringLen < 0) return null;
      byte[] coridBytes = new byte[stringLen];
      
      if (stream.read(coridBytes,0,stringLen) != stringLen)
      {
        throw new IOException("Corrupted correlation ID in trace data");
      }
      
      stream.read(); //skip first sequence id length
      stream.read(); //read propagation flag
      
      // For the layout without a sequence id (2,'a','b',1), the two skips consume the flag byte
      // and the end of stream. This read then returns -1, and the instance gets sequence "1" and
      // flag 0.
      stringLen = stream.read();
      if (stringLen < 0)
      {
    	return createNewInstance(new String(coridBytes), "1",0);
      }  
      byte[] seqidBytes = new byte[stringLen];
      
      if (stream.read(seqidBytes,0,stringLen) != stringLen)
      {
        throw new IOException("Corrupted correlation ID in trace data");
      }
      
      int propFlag = stream.read(); //read propagation flag
      
      // A missing final byte is treated as flag 0.
      if (propFlag < 0) propFlag = 0;
      
      return createNewInstance(new String(coridBytes), new String(seqidBytes),propFlag );
   }
   
   public SharedCrossProcessData()
   {
     if (fAgent == null)
      {
         try
         {
            fAgent = AgentShim.getAgent();
         }
         catch(AgentNotAvailableException e){}
      }
      
   }
   
   /**
    * Order matters. The id, sequence and both propagation flags are set directly, bypassing the
    * setter rules, and the in map is adopted by reference. The on-correlation callbacks run last,
    * so they see the fully populated instance. createSeqID keeps an existing sequence id that
    * compares higher.
    */
   public void syncCache(SharedCrossProcessData.SerializableSharedCrossProcessData data)
    {
 	   fCorrelationId = data.corid;
 	   if (fCorrelationId != null)
 	   {
 		   fCorrelationIdRemotelyGen = true;
 	   } 
	   createSeqID(data.seqId);
	   fPropagationFlag = data.propFlag;
	   fIncomingPropagationFlag = new Integer(data.propFlag);
	   copyOptionalParamsIn(data.optionalParams);
	   markIncomingCorrelation();
    }
   
   
   /**
    * Iterates the list published at the time of the call; callbacks registered during the loop are
    * not run.
    */
   public void doPostCrossProcessCleanup()
   {
      Iterator j = kPostCrossProcessCallBacks.iterator();
      IPostCrossProcessCallBack cbo;
      while(j.hasNext())
      {
        cbo = (IPostCrossProcessCallBack)j.next();
        cbo.postCrossProcessCleanup(this);
      }
   }

   /**
    * Callbacks run first so that they can add out parameters before the copy is taken. The flag
    * sent is 1 or 0 from the agent's component tracer, not fPropagationFlag. A sequence id, the
    * static agent and the out map must already exist, since all three are dereferenced.
    */
   public SerializableSharedCrossProcessData getOutgoingSerializableInstance()
   {
      Iterator i = fCrossProcessDataCallBacks.iterator();
      ICrossProcessDataCallBack cbo;
      while(i.hasNext())
      {
        cbo = (ICrossProcessDataCallBack)i.next();
        cbo.prepareOptionalParameters(this);
      }
      HashMap paramsout = new HashMap(fOptionalParamsOut);
      //shallow copy of the outgoing parameters
      SerializableSharedCrossProcessData serObj = new SerializableSharedCrossProcessData(fCorrelationId,fInternalSequenceID.getCurrentOutgoingSequenceId(),fAgent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated() ? 1 : 0,paramsout);
      return serObj;
   }
   
   /**
    * Runs each on-correlation callback against this instance, in registration order; syncCache
    * calls it after storing incoming data.
    */
   public void markIncomingCorrelation()
   {
      Iterator i = fOnCorrelationCallBacks.iterator();
      IOnCorrelationIncomingCallBack cbo;
      while(i.hasNext())
      {
        cbo = (IOnCorrelationIncomingCallBack)i.next();
        cbo.doOnCorrelation(this);
      }
   }

   /**
    * Same callback step and flag as getOutgoingSerializableInstance, but returns a live instance.
    * Its in map is a shallow copy of this out map, with any providers still unresolved.
    */
   public SharedCrossProcessData getOutgoingNonSerializedInstance()
   {
      Iterator i = fCrossProcessDataCallBacks.iterator();
      ICrossProcessDataCallBack cbo;
      while(i.hasNext())
      {
        cbo = (ICrossProcessDataCallBack)i.next();
        cbo.prepareOptionalParameters(this);
      }

      SharedCrossProcessData obj= SharedCrossProcessData.createNewInstance(fCorrelationId,fInternalSequenceID.getCurrentOutgoingSequenceId(),
              fAgent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated() ? 1 : 0);
      obj.fOptionalParamsIn = new HashMap(fOptionalParamsOut);
      //a shallow copy of the outgoing parameters becomes the incoming parameters of the new instance
      
      return obj;
   }
   
   
   /**
    * True by default and after clear(); only setFirstInProcessFlag changes it.
    */
   public boolean isFirstInProcessFlag()
   {
      return fFirstInProcessFlag;
   }
   
   public void setFirstInProcessFlag(boolean firstInProcessFlag)
   {
      fFirstInProcessFlag = firstInProcessFlag;
   }
   
   /**
    * Resets every field to its default but empties the map objects instead of dropping them. An in
    * map shared through copyOptionalParamsIn or syncCache is emptied for every holder.
    */
   public void clear()
   {
	  fInternalSequenceID = null;
	  fCorrelationId = null;
	  fCorrelationIdRemotelyGen = false;
	  fFirstInProcessFlag = true;
	  fPropagationFlag = 0;
	  fIncomingPropagationFlag = null;
	  fDepPropagationFlag = 0;
	  fOutgoingCallerNodeId = "";
      fIncomingCalledByNodeId = "";
      fOutgoingCallerNodeType = "";
      fIncomingCalledByNodeType = "";
	  fCorrelationCount = 0;
	  
	  if (fOptionalParamsIn != null)
		  fOptionalParamsIn.clear(); 
	  if (fOptionalParamsOut != null)
		  fOptionalParamsOut.clear();
   }
   
   /**
    * App names may arrive as a list or as a single string; a single string is wrapped in a
    * one-element list, so both give the same ArrayList.toString form, such as "[a]" or "[a, b]".
    * The parts are appended in the order names, btc id, agent, caller method. Null is returned
    * only when all four are absent.
    */
   public String getCorrelationBlameKey()
   {
	   List appNamesIn = getListParamIn("AppMapAppNames");
	   if (appNamesIn == null)
	   {
		   String appNameIn = getStringParamIn("AppMapAppNames");
		   if (appNameIn != null)
		   {
			   appNamesIn = new ArrayList(1);
			   appNamesIn.add(appNameIn);
		   }   
	   }
	   
	   String appNamesKey = appNamesIn == null ? null : appNamesIn.toString();
	   String btcIn = getStringParamIn("AppMapBtcId");
	   String classIn = getStringParamIn("AppMapCallerMethodName");
	   String agentIn = getStringParamIn("AppMapCallerAgent");
	   
	   if (appNamesKey == null && btcIn == null && classIn == null && agentIn ==  null) return null;
	   	   
	   WilyStringBuilder buf = new WilyStringBuilder(128);
	   buf.append(appNamesKey).append(btcIn).append(agentIn).append(classIn);
	   return buf.toString();
   }
   
   public boolean hasRemotelyGeneratedCorrelationId()
   {
      return fCorrelationIdRemotelyGen;
   }
}
