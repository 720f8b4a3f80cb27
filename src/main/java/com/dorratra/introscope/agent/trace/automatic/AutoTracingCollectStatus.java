/*
 * Records whether an automatic trace should be collected and the trigger entries behind it. Each
 * addTraceComponent call sets the trace flag and appends an entry; shouldTrace, getReason and
 * getIdentifier read that state, and clear resets both the flag and the list.
 */
package com.dorratra.introscope.agent.trace.automatic;

import java.util.ArrayList;
import java.util.List;

public class AutoTracingCollectStatus {
    private static final int kMaxLimit = 10;
    private List fTriggerComponents = new ArrayList();
    private boolean fTrace;
    
    private void addComponentInfo(AutoTriggerComponent cInfo) {
        // The list is capped at kMaxLimit (10), so an eleventh trigger is dropped, though the
        // caller has already set fTrace.
        if (fTriggerComponents.size() < kMaxLimit) {
            fTriggerComponents.add(cInfo);
        }
    }
    
    public boolean shouldTrace() {
        return fTrace;
    }
    
    /**
     * Reads only the first trigger, so at least one addTraceComponent call must precede this or
     * get throws IndexOutOfBoundsException.
     */
    public String getReason() {
        return ((AutoTriggerComponent)fTriggerComponents.get(0)).getReason();
    }
    
    public String getIdentifier() {
        return ((AutoTriggerComponent)fTriggerComponents.get(0)).getIdentifier();
    }
    
    public void addTraceComponent(String reason, String identifier) {
        fTrace = true;
        AutoTriggerComponent cInfo = new AutoTriggerComponent(reason, identifier); 
        addComponentInfo(cInfo);
    }
    
    public void addTraceComponent(String reason) {
        fTrace = true;
        AutoTriggerComponent cInfo = new AutoTriggerComponent(reason); 
        addComponentInfo(cInfo);
    }

    public void clear() {
        fTrace = false;
        fTriggerComponents.clear();
    }
    
    public List getTriggerComponents(){
        return fTriggerComponents;
    }
}
