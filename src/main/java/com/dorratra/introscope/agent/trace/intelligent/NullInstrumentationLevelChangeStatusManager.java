/*
 * Reports no status at all, since getCurrentStatus always returns null.
 */
package com.dorratra.introscope.agent.trace.intelligent;

public class NullInstrumentationLevelChangeStatusManager implements IInstrumentationLevelChangeStatusManager
{

    public String getCurrentStatus()
    {
        return null;
    }
}
