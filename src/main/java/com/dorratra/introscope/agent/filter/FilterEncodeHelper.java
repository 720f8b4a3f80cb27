package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.spec.server.transactiontrace.ATransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter;

/**
 * A helper class to help with calculating the filter encoding for transaction trace filters.
 *
 *  Note that web filters use 0x 4L (if isHeadFilter() returns true).
 * 	Note that soa filters use 0x 8L (if isHeadFilter() returns true).
 *  Tail filters use 0x 80L; all other head filters get an encoding of zero.
 */
public class FilterEncodeHelper {
    /**
     * Each head filter kind owns one bit, so the encodings of several filters can be OR-ed into
     * one field and tested separately.
     */
    public static final long sCEMBTFilterEnablerBit = 0x2L;
    public static final long sServletFilterEnablerBit = 0x4L;
    public static final long sSoaFilterEnablerBit = 0x8L;
    public static final long sWebmethodsFilterEnablerBit = 0x10L;
	public static final long sSysviewFilterEnablerBit = 0x20L;
	public static final long sTelcoFilterEnablerBit = 0x40L;

	/**
	 * Any filter that is not a head filter gets this bit, whatever its type.
	 */
	public static final long sTailFilter = 0x80L;
    public static final long sOtherHeadFilters = 0;


    // TIBCO filters currently fall under SOA filters service
    public static final long sTibcoFilterEnablerBit = sSoaFilterEnablerBit;

    /**
     * Every bit except the sign bit is set, so testing it against a field matches any nonzero
     * encoding that has a low bit set.
     */
    public static final long sCatchAllFilterBit = 0x7FFFFFFFFFFFFFFFL;

    /**
     * Returns a single encoding value that can be sent to the server to help with rendering the encoding
     * @param filterToEncode
     * @return
     */
    public static long getFilterEncoding(ITransactionTraceFilter filterToEncode)
    {
        // Stays zero for a composite filter that is not an ATransactionTraceFilter, so such a
        // filter adds nothing to the combined field.
        long filterEncoding = 0;

        // Types 3 and 5 are never passed on to the per-type mapping, so their own head or tail
        // status is ignored.
        int filterType = filterToEncode.ITransactionTraceFilter_getFilterType();
        // types 3 and 5 are composite filters; combine the encodings of the contained filters
        if (filterType == 3 ||
            filterType == 5)
        {
            if  (filterToEncode instanceof ATransactionTraceFilter)
            {
                ATransactionTraceFilter atFilter = (ATransactionTraceFilter) filterToEncode;
                ITransactionTraceFilter[] nestedFilters = atFilter.getContainedTransactionFilters();
                for (int i = 0; i < nestedFilters.length; i++)
                {
                    // Recurses, so composites nested inside composites are flattened. For example,
                    // a servlet child (0x4) and a tail child (0x80) give 0x84.
                    long theFilterEncoding = getFilterEncoding(nestedFilters[i]);
                    filterEncoding = FilterMaskEnablerUtil.addFilterEnablerBitInField(theFilterEncoding, filterEncoding);
                }
                return filterEncoding;
            }
            else
            {
                return filterEncoding;
            }
        }
        filterEncoding = getFilterEncodingFromFilterType(filterType, filterToEncode);
        return filterEncoding;
    }

    /**
     * Tail status is checked before the type, so a tail filter of type 2 or 9 still returns 0x80.
     */
    public static long getFilterEncodingFromFilterType(int filterType, ITransactionTraceFilter filterToEncode)
    {
        if (!filterToEncode.isHeadFilter())
            return sTailFilter;

        if (filterType == 2)
        {
            // The cast assumes every head filter of type 2 is a
            // ParameterValueTransactionTraceFilter; any other class throws ClassCastException.
            return getFilterEncodingParamFilters((ParameterValueTransactionTraceFilter) filterToEncode);
        }
        else if (filterType == 9)
        {
            return sServletFilterEnablerBit;
        }
        else if (filterType == 60)
        {
            return sSoaFilterEnablerBit;
        }
        else if (filterType >= 50 &&
                 filterType <= 59)
        {
            return sTelcoFilterEnablerBit;
        }
		else if (filterType >= 70 && filterType <= 79)
		{
			return sSysviewFilterEnablerBit;
		}
        else
        {
             return sOtherHeadFilters;
        }
    }

    /**
     * Derives the encoding of a parameter filter from its parameter name.
     *
     * Web parameters map to the servlet bit, SOA parameters to the SOA bit,
     *
     * return 0 for all other param filters.
     *
     * @param parameterFilter
     * @return
     */
    public static long getFilterEncodingParamFilters(ParameterValueTransactionTraceFilter parameterFilter)
    {
        // check the parameter name, and not the category
        String parameterName = parameterFilter.getParameterName();
        // A null parameter name falls through to the zero encoding.
        if (parameterName != null)
        {
            // handle web filters here
            if (parameterName.startsWith("httprequest.header.") || parameterName.startsWith("httprequest.attribute.")
                    || parameterName.startsWith("httprequest.parameter.") || parameterName.startsWith("httpsession.attribute.")
                    || parameterName.startsWith("Session ID") || parameterName.startsWith("User ID")
                    || parameterName.startsWith("URL")  || parameterName.startsWith("URL Query"))
                return sServletFilterEnablerBit;
            else if (parameterName.startsWith("servicename") || parameterName.startsWith("namespace")
                     || parameterName.startsWith("operationname") || parameterName.startsWith("businessprocess")
                     || parameterName.startsWith("messageserver"))
                return sSoaFilterEnablerBit;
            else if (parameterName.startsWith("businessstatemachine") || parameterName.startsWith("businessprocess")
                     || parameterName.startsWith("mediationflow") || parameterName.startsWith("mediationflowoperation")
                     || parameterName.startsWith("adapternode"))
                return sSoaFilterEnablerBit;
        }
        // Here, default encoding is zero
        return 0;
    }

}
