/*
 * Decides whether a transaction trace should be collected by testing one named parameter with an
 * operation: equals, starts with, ends with, contains or exists, each of which can be negated. A
 * packed operation code holds the match type in its low four bits and negation in bit 16, and
 * getOperationType and isNotOperation split and rejoin it. A whole-map check (shouldCollect, which
 * passesFilter applies to nodes of a trace tree) sits beside a two-step head check:
 * shouldCollectHead returns null while undecided, and shouldCollectFinal gives the outcome when
 * nothing decided. The same fields are serialized in one fixed order and turned into localized
 * labels for display.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

public final class ParameterValueTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter, Externalizable
{
    private static final long serialVersionUID = 8983660570510856056L;

    /**
     * Match type codes, held in the low four bits of a packed operation value; any added type must
     * stay below 16 so it does not reach the negation bit.
     */
    public static final int kEqualsMatchType = 0;
    public static final int kStartsWithMatchType = kEqualsMatchType + 1;
    public static final int kEndsWithMatchType = kStartsWithMatchType + 1;
    public static final int kContainsMatchType = kEndsWithMatchType + 1;
    public static final int kExistsMatchType = kContainsMatchType + 1;

    /**
     * Negation bit ORed onto a match type; for example contains (3) negated packs to 19.
     */
    private static final int kNot = 16;

    private String fParameterName;
    /**
     * Text the parameter is compared with; exists filters hold an empty string instead of the
     * supplied value.
     */
    private String fParameterValue;
    private int fOperationType;
    /**
     * When true, a match counts against collection (does not equal, does not contain, does not
     * exist).
     */
    private boolean fNot;
    private Locale fLocale = Locale.getDefault();
    
    /**
     * Public no-arg constructor used by Externalizable and by read, which then fills the fields
     * through readInternal.
     */
    public ParameterValueTransactionTraceFilter()
    {

    }

    /**
     * Takes a packed operation code: 19 yields type 3 (contains) with fNot true, while 3 alone
     * yields a plain contains.
     */
    public ParameterValueTransactionTraceFilter(int operationType, String name, String value)
    {
    	Assertion.wilyAssert(false);
        fParameterName = name;
        fOperationType = getOperationType(operationType);
        fNot = isNotOperation(operationType);
        
        // Exists ignores the value; storing an empty string keeps it non-null for writeUTF, equals
        // and hashCode, which all dereference it.
        fParameterValue = fOperationType == kExistsMatchType ? "" : value;
    }    

    /**
     * Takes type and negation separately; the type is stored as given, without masking, so it must
     * already be one of the match type codes.
     */
    public ParameterValueTransactionTraceFilter(int operationType, boolean not, String name, String value)
    {
    	Assertion.wilyAssert(false);
        fParameterName = name;
        fOperationType = operationType;
        fNot = not;
        fParameterValue = fOperationType == kExistsMatchType ? "" : value;
    }
    
    /**
     * Evaluates a whole parameter map in one call, unlike the head/final pair further down.
     */
    public boolean shouldCollect(Map parameters)
    {
    	Assertion.wilyAssert(false);
        boolean result = evaluateParameterNameValueOperation(parameters);
        return result;
    }
    
    /**
     * A missing node never matches; otherwise the node's parameter map goes through the full
     * evaluation.
     */
    private boolean servletParameterMatches(TransactionComponentData data)
    {
    	if (data == null)
        {
            return false;
        }
    	
        Map params = data.getParameters();
        if (shouldCollect(params))
        {
            return true;
        }
        
        return false;
    }
    
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
        return passesFilter(root);
    }
    
    /**
     * Checks at most three nodes: the root, its first called component, and that component's first
     * called component. A null child or an empty subnode list ends the search with false.
     */
    private boolean passesFilter(TransactionComponentData root)
    {
        // a negated filter only looks at the root; a positive match may also
        // be found in subnode 0 or in the first subnode of subnode 0
        
        boolean result = false;
        if (servletParameterMatches(root))
        {
            result = true;
        }
        else if (!fNot)
        {
            TransactionComponentData child1 = null;
            // Checking getSubNodeCount first keeps getCalledComponent(0) within the node's
            // children.
            if (root.getSubNodeCount() > 0)
            {
                child1 = root.getCalledComponent(0);
                if (child1 != null)
                {
                    if (servletParameterMatches(child1))
                    {
                        result = true;
                    }
                    else
                    {
                        TransactionComponentData child1of1 = null;
                        if (child1.getSubNodeCount() > 0)
                        {
                            child1of1 = child1.getCalledComponent(0);
                            if (child1of1 != null)
                            {
                                if (servletParameterMatches(child1of1))
                                {
                                    result = true;
                                }
                            }
                        }
                    }                    
                }
            }
        }
        
        return result;
    }    

    /**
     * Full evaluation, in which an absent parameter still gives an answer. Equals and contains
     * pass on absence only when negated, exists passes on absence only when negated, and starts
     * with and ends with fail on absence. Unrecognised types return false.
     */
    private boolean evaluateParameterNameValueOperation(Map parameters)
    {
    	if (fOperationType == kEqualsMatchType)
    	{
    		if (fNot)
    		{
    			// Calling equals on the stored value tolerates a null lookup, so an absent
    			// parameter is simply unequal; with fNot set, that makes it pass.
    			return !fParameterValue.equals(parameters.get(fParameterName));
    		}
    		return fParameterValue.equals(parameters.get(fParameterName));
    	}
    	else if (fOperationType == kContainsMatchType)
    	{
    		// The cast assumes parameter values are Strings; a value of another type would throw
    		// ClassCastException here.
    		final String value = (String)parameters.get(fParameterName);
    		if (value == null)
    		{
    			return fNot;
    		}
    		
    		if (fNot)
    		{
    			// indexOf returns -1 when the text is not found, so <= -1 means "does not
    			// contain". An empty fParameterValue is found at index 0 in any value.
    			return value.indexOf(fParameterValue) <= -1;
    		}
    		
			if (value.indexOf(fParameterValue) > -1)
			{
				return true;
			}
			
			return false;
    	}
    	else if (fOperationType == kStartsWithMatchType)
    	{
    		final String value = (String)parameters.get(fParameterName);
    		if (value == null)
    		{
    			return false;
    		}
    		
    		boolean b = value.startsWith(fParameterValue);
    		
    		return b;
    	}
    	else if (fOperationType == kEndsWithMatchType)
    	{
    		final String value = (String)parameters.get(fParameterName);
    		if (value == null)
    		{
    			return false;
    		}
    		
    		return value.endsWith(fParameterValue);
    	}
    	else if (fOperationType == kExistsMatchType)
    	{
    		// Only presence decides; for example, with fNot set, a missing name returns true.
    		final String value = (String)parameters.get(fParameterName);
            if (fNot)
            {
                return value == null;
            }
            
            if (value != null)
            {
                return true;
            }

            return false;

		}

    	return false;
	}

    /**
     * Head evaluation of one map: null means undecided, TRUE means collect and FALSE means reject.
     * An absent parameter is undecided for every type except exists. A present value that matches
     * decides the result, inverted by fNot; a present value that does not match stays undecided,
     * so a negated filter is rejected only when a match is seen.
     */
    private Boolean evaluateParameterNameValueOperationPartial(Map parameters)
    {
        final Object param = parameters.get(fParameterName);
        final boolean exists = (param != null);
        
        // Runs first so the String casts and comparisons below never see a null param.
        if (!exists && fOperationType != kExistsMatchType)
        {
            return null;
        }

        if (fOperationType == kEqualsMatchType)
        {
            if (fParameterValue.equals(param))
            {
                if (fNot)
                {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
            
            // the name matched but not the value, so keep looking
        }
        else if (fOperationType == kContainsMatchType)
        {
            // Example with fNot set and text "x": value "axb" returns FALSE at once, while value
            // "abc" falls through to null.
            final String value = (String)param;
            if (value.indexOf(fParameterValue) > -1)
            {
                if (fNot)
                {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
        }
        else if (fOperationType == kStartsWithMatchType)
        {
            final String value = (String)param;
            if (value.startsWith(fParameterValue))
            {
                if (fNot)
                {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }            
        }
        else if (fOperationType == kEndsWithMatchType)
        {
        	final String value = (String)param;
            if (value.endsWith(fParameterValue))
            {
            	if (fNot)
                {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }            
        }
        else if (fOperationType == kExistsMatchType)
        {
            // decided only once the parameter is present; otherwise undecided
            if (exists)
            {
                if (fNot)
                {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
        }
        return null;
    }

    /**
     * Example: a does-not-contain filter that never saw its text in any map ends up true here.
     */
    private boolean evaluateParameterNameValueOperationFinal()
    {
        // nothing decided along the way: a negated filter matches, a positive one doesn't

        if (fNot)
        {
            return true;
        }
        return false;
    }

    /**
     * Static form of the type code, so callers can tell this filter kind without an instance; the
     * interface method below returns the same value.
     */
    public static int getFilterType()
    {
        return 2;
    }

    public int ITransactionTraceFilter_getFilterType()
    {
        return getFilterType();
    }

	/**
	 * Passes the status message as the single argument of the generic description message.
	 */
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", 
				ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
	}
    
    /**
     * Builds a filter from data written by writeInternal, reading the fields in that same order.
     */
    public static ParameterValueTransactionTraceFilter read(DataInput in) throws IOException
    {
        ParameterValueTransactionTraceFilter filter = new ParameterValueTransactionTraceFilter();
        filter.readInternal(in);
        
        return filter;
    }    
    
    /**
     * Returns the bare match type without the negation bit; getOperationType(type, not) rebuilds
     * the packed code.
     */
    public int getOperationType()
    {
        return fOperationType;
    }
    
    public String getParameterName()
    {
        return fParameterName;
    }

    public String getParameterValue()
    {
        return fParameterValue;
    }
    
    /**
     * Combines only name and value; equals also requires both to match, so equal filters share a
     * hash code.
     */
    public int hashCode()
    {
        return fParameterName.hashCode() ^ fParameterValue.hashCode();
    }
    
    /**
     * Equality compares match type, parameter name and parameter value.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof ParameterValueTransactionTraceFilter)
        {
            ParameterValueTransactionTraceFilter filter = (ParameterValueTransactionTraceFilter)obj;

            if (fOperationType == filter.fOperationType &&
                fParameterName.equals(filter.fParameterName) &&
                fParameterValue.equals(filter.fParameterValue))
            {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Write the filter to the output stream
     * @param out
     * @throws IOException
     */
    public void ITransactionTraceFilter_write(DataOutput out) throws IOException
    {
        writeInternal(out);
    }
    
    public final void writeExternal(ObjectOutput out) throws IOException 
    {
        writeInternal(out);
    }

    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        readInternal(in);
    }

    /**
     * The order int, boolean, UTF, UTF is the wire format, and readInternal must mirror it
     * exactly. ITransactionTraceFilter_write and writeExternal both produce this layout. writeUTF
     * throws on a null name or value.
     */
    public void writeInternal(DataOutput out) throws IOException 
    {
        out.writeInt(fOperationType);
        out.writeBoolean(fNot);
        out.writeUTF(fParameterName);
        out.writeUTF(fParameterValue);
    }

    private void readInternal(DataInput in) throws IOException
    {
        // The int read back is the bare match type, because negation travels in the separate
        // boolean that follows.
        fOperationType = in.readInt();
        fNot = in.readBoolean();
        fParameterName = in.readUTF();
        fParameterValue = in.readUTF();
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer("[parametername = ");
        buffer.append(fParameterName);
        buffer.append(",parametervalue=");
        buffer.append(fParameterValue);
        buffer.append(",operator=");
        buffer.append(fOperationType);
        buffer.append(",not=");
        buffer.append(fNot);
        buffer.append("]");
        return buffer.toString();
    }
    
    /**
     * Maps an internal parameter name to a display label. Four request and session prefixes select
     * a formatted label with the prefix removed; for example "httprequest.header.Host" passes
     * "Host". Two fixed names have their own keys. Any other name is turned into a key, and the
     * name itself is returned if no translation exists.
     */
    public static String getLocalizedParameterName(IStringLocalizer localizer, String name, Locale locale)
    {
    	if (name.startsWith("httprequest.attribute."))
    	{
    		return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Attribute_Parameter_Label",
    				name.substring("httprequest.attribute.".length()));	
    	}
    	else if (name.startsWith("httprequest.parameter."))
    	{
    		return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Parameter_Parameter_Label",
    				name.substring("httprequest.parameter.".length()));
    	}
    	else if (name.startsWith("httprequest.header."))
    	{
    		return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Header_Parameter_Label",
    				name.substring("httprequest.header.".length()));
    	}
    	else if (name.startsWith("httpsession.attribute."))
    	{
    		return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Session_Attribute_Parameter_Label",
    				name.substring("httpsession.attribute.".length()));
    	}
        else if (name.equals("User ID"))
        {
            return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_User_ID_Parameter_Label");
        }
        else if( name.equals("Session ID"))
        {
			return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Session_ID_Parameter_Label");
        }
        
        // strip the Cor prefix from the name
		if (name.startsWith("Cor"))
		{
			name = name.substring("Cor".length());
		}
        // Builds a key with spaces turned into underscores: "Backend Name" becomes
        // "Transaction_Trace_Backend_Name_Parameter_Label". The 40 spare characters cover the 34
        // characters of fixed prefix and suffix.
        StringBuffer paramNameKey = new StringBuffer(name.length() + 40);
        paramNameKey.append("Transaction_Trace_");
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c == ' ')
            {
                c = '_';
            }            
            paramNameKey.append(c);
        }
        paramNameKey.append("_Parameter_Label");
        
        String label = localizer.IStringLocalizer_getLocalizedString(locale, paramNameKey.toString());
        
		// A null result, or one equal to the key ignoring case, counts as no translation, and the
		// name (with any Cor prefix already removed) is returned instead.
		if (label != null && !label.equalsIgnoreCase(paramNameKey.toString()))
		{
			return label;
		}

    	return name;
    }

    /**
     * Convenience overload that always looks up labels in English.
     */
    public static String getLocalizedParameterName(IStringLocalizer localizer, String name)
    {
        return getLocalizedParameterName(localizer, name, Locale.ENGLISH);
    }

	/**
	 * Fills the status message with three arguments: the localized parameter name, the operator
	 * text and the value, with a null value shown as empty.
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		String name = getLocalizedParameterName(localizer, fParameterName);
        // Type and flag are packed again because getLocalizedOperationName reads negation from bit
        // 16.
        String operation = getLocalizedOperationName(localizer, getOperationType(fOperationType, fNot));
		String value = fParameterValue == null ? "" : fParameterValue;
        String text = localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Parameter_Filter_Message",
        			new String[] {name, operation, value});
        return text;
	}
    
	/**
	 * Same three arguments as the overload above, but only the outer message is looked up in the
	 * given locale, which is also stored in fLocale.
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
	{
		fLocale = locale;
		String name = getLocalizedParameterName(localizer, fParameterName);
        String operation = getLocalizedOperationName(localizer, getOperationType(fOperationType, fNot));
		String value = fParameterValue == null ? "" : fParameterValue;
        String text = localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Status_Bar_Parameter_Filter_Message",
        			new String[] {name, operation, value});
        return text;
	}
	
    /**
     * Keeps only the low four bits; for example 19 & 0x0F = 3.
     */
    public static int getOperationType(int operation)
    {
        operation &= 0x0F;
        return operation;
    }

    /**
     * True when bit 16 is set; for example 19 has it and 3 does not.
     */
    private static boolean isNotOperation(int operation)
    {
        if ((operation & kNot) == kNot)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Inverse of the two helpers above: type 3 with not=true gives 3 | 16 = 19, and not=false
     * returns the type unchanged.
     */
    public static int getOperationType(int operation, boolean not)
    {
    	if (!not)
    	{
    		return operation;
    	}
    	return (operation | kNot);
    }
    
    /**
     * Only equals, contains and exists have negated wording. Starts with and ends with return
     * their positive text whatever bit 16 holds, and an unknown type yields an empty string.
     */
    public static String getLocalizedOperationName(IStringLocalizer localizer, int operation, Locale locale)
    {
        int operationType = getOperationType(operation);

        if (kEndsWithMatchType == operationType)
        {
            return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Ends_With_Text");
        }
        else if (kStartsWithMatchType == operationType)
        {
            return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Starts_With_Text");
        }
        else if (operationType == kEqualsMatchType)
        {
            if (isNotOperation(operation))
            {
                return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Does_Not_Equal_Text");
            }
            return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Equals_Text");
        }
        else if (kContainsMatchType == operationType)
        {
            if (isNotOperation(operation))
            {
                return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Does_Not_Contain_Text");
            }
            return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Contains_Text");
        }
        else if (kExistsMatchType == operationType)
        {
            if (isNotOperation(operation))
            {
                return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Does_Not_Exist_Text");
            }
            return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Exists_Text");
        }
        
        return "";
    }
    
    /**
     * Same mapping as the locale overload, but the keys are resolved without an explicit locale.
     */
    public static String getLocalizedOperationName(IStringLocalizer localizer, int operation)
    {
        int operationType = getOperationType(operation);

        if (kEndsWithMatchType == operationType)
        {
            return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Ends_With_Text");
        }
        else if (kStartsWithMatchType == operationType)
        {
            return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Starts_With_Text");
        }
        else if (operationType == kEqualsMatchType)
        {
            if (isNotOperation(operation))
            {
                return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Equal_Text");
            }
            return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Equals_Text");
        }
        else if (kContainsMatchType == operationType)
        {
            if (isNotOperation(operation))
            {
                return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Contain_Text");
            }
            return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Contains_Text");
        }
        else if (kExistsMatchType == operationType)
        {
            if (isNotOperation(operation))
            {
                return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Exist_Text");
            }
            return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Exists_Text");
        }
        
        return "";
    }

    /**
     * Marks this filter as taking part in the head/final evaluation below.
     */
    public boolean isHeadFilter()
    {
        return true;
    }

    /**
     * A null result leaves the decision open; shouldCollectFinal gives the outcome for that case.
     */
    public Boolean shouldCollectHead(Map parameters)
    {
        final Boolean value = evaluateParameterNameValueOperationPartial(parameters);
        return value;
    }

    public boolean shouldCollectFinal()
    {
        final boolean value = evaluateParameterNameValueOperationFinal();
        return value;
    }

    
}
