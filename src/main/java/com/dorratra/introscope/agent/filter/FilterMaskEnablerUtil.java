package com.dorratra.introscope.agent.filter;

public class FilterMaskEnablerUtil {
    
    
    public static long addFilterEnablerBitInField(long newFilterBit, long existingFilterEnableField)
    {
        // OR is idempotent, so adding the same bit twice leaves the field unchanged.
        existingFilterEnableField |= newFilterBit;
        return existingFilterEnableField;
    }
    
    public static boolean checkIfFilterBitEnabledInField(long filterBitUnderTest, long existingFilterEnableField)
    {
        // Zero is the encoding of other head filters, so treating it as enabled means those
        // filters always pass.
        if (filterBitUnderTest == 0) // a zero bit always counts as enabled
            return true;
        
        // With a multi-bit argument, a match on any one bit is enough.
        long andBitsResult = filterBitUnderTest & existingFilterEnableField; 
        if (andBitsResult != 0)
            return true;
        else // otherwise, we didn't find the requested filter enabler bit in the existing filter enabling field...
            return false;
    }
    
    
    public static long deleteFilterEnablerBitInField(long filterBit, long filterEnableField)
    {
        // Mask out the given filter enabler bit
        long notMask = filterBit ^ 0xFFFFFFFFFFFFFFFFL;
        filterEnableField &= notMask;
        return filterEnableField;
    }
}
