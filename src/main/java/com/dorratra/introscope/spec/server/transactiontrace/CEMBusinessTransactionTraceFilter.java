package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Matches traces by business transaction name, and remembers the correlation GUID of matched
 * traces so later trace fragments carrying the same GUID also pass.
 */
public class CEMBusinessTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter,
                ILegacyTransactionTraceFilter, Externalizable
{

    private static final long serialVersionUID = 4701750805504271919L;

    private static final String kGuidKey = "CorGUID";
    private static final int kGuidMapMaximumSize = 1000;//each map can handle 1000 entries
    private static final int kGUIDSetSize = 32;//32 maps
    private static final int kInvalidHashCode = -1;
	//Business Transaction Name
    private String fBusinessTransactionName;

    /**
     * Per instance, so once this instance passes a trace, its shouldCollect returns true
     * from then on.
     */
    private volatile boolean fFilterPassed = false;

    //GUID sets, partitioned by the hash code of the GUID
    private static LinkedList[] brtaGUIDArray = new LinkedList[kGUIDSetSize];
	
    static
    {
        for (int i = 0; i < kGUIDSetSize; i++)
        {
            brtaGUIDArray[i] = new LinkedList();
        }
    }


	/**
		Creates a CEMBusinessTransactionTraceFilter.
		@param businessTransactionName The name of the business transaction for which to filter (case-sensitive).
	 */
	public CEMBusinessTransactionTraceFilter (String businessTransactionName)
	{
		this();
		fBusinessTransactionName = businessTransactionName;
	}
	
    public CEMBusinessTransactionTraceFilter()
    {
    }
	
    public boolean shouldCollect(Map parameters)
    {
    	// The force-trace check is short-circuited first, so a forced trace passes even before any
    	// name is set.
    	if ("true".equals(parameters.get("CEM Force Trace")) || fFilterPassed ||shouldCollectTT(parameters))
    		return true;              
    	else
 	     return false;  
    }
	private boolean shouldCollectTT(Map parameters) {
		if ("true".equals(parameters.get("CEM Force Trace"))
			|| fBusinessTransactionName.equals(parameters.get("EUM Business Transaction"))
			|| fBusinessTransactionName.equals(parameters.get("CEM Business Transaction")))
			return true;
		
		return false;
	}
	private boolean cemTransactionMatches(TransactionComponentData childNode) {
		// check if the transaction matches the filter
		if (childNode == null)
			return false;

		Map params = childNode.getParameters();

		if (shouldCollectTT(params))
			return true;

		return false;
	}

    
    private boolean shouldCollectBrta(Map parameters)
    {
        // check to see if the guid of the node matches that of the guid map keys
        String guidKey = (String)parameters.get(kGuidKey);
        if (guidKey != null)
        {
            int hashCode = getHashCode(guidKey);
            
            if (hashCode != kInvalidHashCode) {
            	// contains is read while holding the bucket lock, like the add and remove
            	// paths.
            	LinkedList guidSet = brtaGUIDArray[hashCode];
        		     		 
         	   boolean guidKeyToCompare;
         	   synchronized (guidSet)
         	   {
         		   guidKeyToCompare = guidSet.contains(guidKey);
         	   }
         	   if (guidKeyToCompare)
         	   {
         			// GUID found in guid map, need to delete it from map
         		  removeGUIDFromMap(guidKey);
                   return true;
         	   } 
            }
            
        }
        return false;
    }

	
	private boolean brtaTransactionMatches(TransactionComponentData child) {
        // check to see if the guid of the node matches that of the guid map keys
    	// also, be sure this node has no subchildren
        if (child == null)
            return false;
        // Only leaf nodes are matched by GUID; a node with children never passes this check.
        if(child.getSubNodeCount() > 0)
            return false;
        Map params = child.getParameters();

        if (shouldCollectBrta(params))
        {
            return true;
        }
        return false;
	}

    
    private void addGUIDMap(TransactionComponentData root)
    {
    	  // add a GUID map

    	Map parameters = root.getParameters();
        String guidKey = (String)parameters.get(kGuidKey);
        // The GUID is looked for on the root, then the first child, then the first grandchild; the
        // first one found is the only one recorded.
        int hashCode = getHashCode(guidKey);
        if (hashCode != kInvalidHashCode)
        { 
	        synchronized (brtaGUIDArray[hashCode])
	        {
	        	LinkedList guidSet = brtaGUIDArray[hashCode];
	            guidSet.add(guidKey);
	            // Trims the bucket while still holding its lock.
	            cleanGUIDMap(getHashCode(guidKey));
	        }
	        return;
        }
    	
    	//GUID not found on the root, so try the first child.
    	TransactionComponentData child1 = null;
    	if (root.getSubNodeCount() > 0) {
    		child1 = root.getCalledComponent(0);
    	}
        if (child1 != null)
        {
      	  parameters = child1.getParameters();
          guidKey = (String)parameters.get(kGuidKey);       
          hashCode = getHashCode(guidKey);
          if (hashCode != kInvalidHashCode)
          { 
  	        synchronized (brtaGUIDArray[hashCode])
  	        {
  	        	LinkedList guidSet = brtaGUIDArray[hashCode];
  	            guidSet.add(guidKey);
  	            cleanGUIDMap(hashCode);
  	        }
  	        return;
          }
      	 
      	//otherwise try the first grandchild.
      	TransactionComponentData child1ofchild1 = null;
      	if (child1.getSubNodeCount() > 0) {
      		child1ofchild1 = child1.getCalledComponent(0);
      	}

          if (child1ofchild1 != null)
          {
        	  parameters = child1ofchild1.getParameters();
              guidKey = (String)parameters.get(kGuidKey);
              hashCode = getHashCode(guidKey);
              if (hashCode != kInvalidHashCode)
              { 
      	        synchronized (brtaGUIDArray[hashCode])
      	        {
      	        	LinkedList guidSet = brtaGUIDArray[hashCode];
      	            guidSet.add(guidKey);
      	            cleanGUIDMap(hashCode);
      	        }
      	        return;
              }
          }
          
          //none of the above worked. nothing else will.
          return;
        }
        return;
    }

        
    private void removeGUIDFromMap(String guidKey)
    {
        int hashCode = getHashCode(guidKey);
        if (hashCode != kInvalidHashCode)
        {
            synchronized (brtaGUIDArray[hashCode])
            {
            	LinkedList guidSet = brtaGUIDArray[hashCode];
                guidSet.remove(guidKey);
            }
        }  
    }
    

    /**
     * Callers must already hold the lock of this bucket; it drops at most one entry per call, so a
     * bucket stays at no more than 1000 entries only if this runs after each add.
     */
    private void cleanGUIDMap(int hashCode)
    {    	
        // if this guid map exceeds its maximum size, drop the oldest entry
        if (hashCode != kInvalidHashCode)
        {
	 	   LinkedList guidSet = brtaGUIDArray[hashCode];
	 	   if(guidSet.size() > kGuidMapMaximumSize)
	 	   {
	 		   Iterator iter = guidSet.iterator();
	 		   Object firstObject = iter.next();
	 		   guidSet.remove(firstObject);//remove the first item.
	 	   }
        }
    }
    
    private int getHashCode(String guidKey)
    {
    	//HashCode will be < kGUIDSetSize. 
    	//if null guidKey (which is allowed for parameters), return an invalid hash code.
    	if (guidKey == null)
    		return kInvalidHashCode;    	
    	int key = guidKey.hashCode();   	    	
    	// Masking works as a modulus only because kGUIDSetSize is a power of two; it also clears
    	// the sign bit, so a negative hash such as -5 gives 27, never -1.
    	return key & (kGUIDSetSize - 1);//modulus by bit mask
    }


    private boolean cemPassesFilter(TransactionComponentData root)
    {

        if(cemTransactionMatches(root))
        {
        	// The GUID is always taken from the root downwards, even when the match was found on a
        	// child or grandchild.
        	addGUIDMap(root);
            return true;   
        }
        
        // the parent component data is not business transaction tt.
     	// check for one level down to see if it is business transaction tt
    	TransactionComponentData child1 = null;
    	if (root.getSubNodeCount() > 0) {
    		child1 = root.getCalledComponent(0);
    	}
     
    	if (child1 == null)
     		return false;

        if (child1 != null && cemTransactionMatches(child1))
        {
     	    	addGUIDMap(root);
        		return true;
         }  
        else
        {
         	//check the first grandchild.
         	TransactionComponentData child1ofchild1 = null;
         	if (child1 != null && child1.getSubNodeCount() > 0) {
         		child1ofchild1 = child1.getCalledComponent(0);
         	}
        	
        	if (child1ofchild1 == null)
        		return false;
        	
            if (child1ofchild1 != null && cemTransactionMatches(child1ofchild1))
            {
         	    	addGUIDMap(root);
            		return true;
            }              
        }
    	
    	return false;  	
    }

    
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {

        if (root == null) return false;

        if(cemPassesFilter(root))
        {
            if (!fFilterPassed) fFilterPassed = true;
            return true;
        }
        else if(brtaTransactionMatches(root))
        {
        	// A GUID-matched trace with no trace type is marked Normal so that filters checking
        	// for Normal traces accept it.
        	setTraceTypeToNormal(root);
            if (!fFilterPassed) fFilterPassed = true;
            return true;
        }
      
        return false;
     
    }

    private void setTraceTypeToNormal(TransactionComponentData root)
    {
        if(root.getParameterValue("Trace Type") == null)
        {
            //default a missing trace type to normal
            root.setParameterValue("Trace Type", "Normal");
        }
    }

    public static int getFilterType ()
    {
        return 9;
    }

    public int ITransactionTraceFilter_getFilterType ()
    {
        return getFilterType();
    }

    public String ITransactionTraceFilter_getLocalizedDescription (
        IStringLocalizer localizer)
    {
        return localizer.IStringLocalizer_getFormattedLocalizedString(
            "Transaction_Trace_Generic_Filter_Description_Message",
            ITransactionTraceFilter_getLocalizedStatusMessage(localizer)	);
    }

    public CEMBusinessTransactionTraceFilter read (DataInput in) throws IOException
    {
        CEMBusinessTransactionTraceFilter filter =
            new CEMBusinessTransactionTraceFilter();

        filter.readInternal(in);

        return filter;
    }

	/** 
		@return Business TransactionName. 
	 */
	public String getBusinessTransactionName ()
	{
		return fBusinessTransactionName;
	}
   
   
    public int hashCode()
    {
        // Throws NullPointerException if the name was never set, as after the no-argument
        // constructor without readExternal.
        return fBusinessTransactionName.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof CEMBusinessTransactionTraceFilter)
        {
        	CEMBusinessTransactionTraceFilter filter = (CEMBusinessTransactionTraceFilter) obj;
            return fBusinessTransactionName.equals(filter.fBusinessTransactionName);
        }

        return false;
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException
    {
        writeInternal(out);
    }

    public final void writeExternal(ObjectOutput out) throws IOException
    {
        writeInternal(out);
    }

    public final void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        readInternal(in);
    }

    public void writeInternal(DataOutput out) throws IOException
    {
        out.writeUTF(fBusinessTransactionName);
    }

    private void readInternal(DataInput in) throws IOException
    {
    	fBusinessTransactionName = in.readUTF();
    }

	/** 
	 	@return A string representation of this filter used for debugging.
	 */
	public String toString()
	{
		return new StringBuffer()
			.append("[businesstransactionname = ").append(fBusinessTransactionName).append("]")
			.toString();
	}
	
	
    public String ITransactionTraceFilter_getLocalizedStatusMessage(
        IStringLocalizer localizer)
    {
    	String name = "EUM Business Transaction"; 
		String value = fBusinessTransactionName == null ? "" : fBusinessTransactionName;
        String operation = localizer.IStringLocalizer_getLocalizedString(
            "Transaction_Trace_Parameter_Operator_Equals_Text");
        String text = localizer.IStringLocalizer_getFormattedLocalizedString(
				"Transaction_Trace_Status_Bar_Parameter_Filter_Message", new String[]{name, operation, value});

        return text;
    }
    
    
    // localization
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
    {
    	String name = "EUM Business Transaction"; 
		String value = fBusinessTransactionName == null ? "" : fBusinessTransactionName;
        String operation = localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Equals_Text");
        String text = localizer.IStringLocalizer_getFormattedLocalizedString(locale,
				"Transaction_Trace_Status_Bar_Parameter_Filter_Message", new String[]{name, operation, value});

        return text;
    }
    
    
	//Implementing ILegacyTransactionTraceFilter
	
	public boolean isHeadFilter ()
	{
		return true;
	}
    public Boolean shouldCollectHead(Map parameters) {
        // Returning null rather than FALSE leaves the decision to the tail filter.
        return	shouldCollect(parameters) 
    			? Boolean.TRUE 
    			: null;		// defer to the tail filter
    }

	public boolean shouldCollectFinal ()
	{
		return false;
	}
    
}
