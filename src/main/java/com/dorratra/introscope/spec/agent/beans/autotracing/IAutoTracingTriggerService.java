package com.dorratra.introscope.spec.agent.beans.autotracing;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * An interface for defining auto-tracing trigger set operations.
 * 
 */
public interface IAutoTracingTriggerService extends IMessageService
{
   /**
    * Sets the specified auto-tracing trigger definitions.
    * 
    * @param triggers The triggers to set.
    * @return <code>true</code> if the triggers were set properly.
    */
   boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers) throws ConnectionException;
   
   /**
    * Clears the specified auto-tracing trigger definitions.
    * 
    * @param triggers The triggers to clear.
    * @return <code>true</code> if the triggers were cleared properly.
    */
   boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers) throws ConnectionException;
   
   /**
    * Clears all auto-tracing trigger definitions.
    * 
    * @return <code>true</code> if all triggers were cleared properly.
    */
   boolean clearAllAutoTracingTriggers() throws ConnectionException;
   
   /**
    * Updates all auto-tracing trigger definitions.
    * 
    * @param oldTriggers The existing auto-tracing trigger definitions.
    * @param newTriggers The new auto-tracing trigger definitions.
    * @return <code>true</code> if all triggers were updated properly.
    */
   boolean updateAllAutoTraceingTriggers(IAutoTracingTrigger[] oldTriggers, IAutoTracingTrigger[] newTriggers) throws ConnectionException;
}
