/*
 * Immutable pair of a trigger reason and an optional identifier, created only from within its
 * package.
 */
package com.dorratra.introscope.agent.trace.automatic;

public class AutoTriggerComponent {
    private String fIdentifier;
    private String fReason;
    
    AutoTriggerComponent(String reason, String identifier) {
        fReason = reason;
        fIdentifier = identifier;
    }
    
    /**
     * The identifier is left null for triggers that carry only a reason.
     */
    AutoTriggerComponent(String reason) {
        fReason = reason;
    }
    
    public String getReason() {
        return fReason;
    }
    
    public String getIdentifier() {
        return fIdentifier;
    }
}
