/*
 * Per-thread holder of the stack element being watched for stalls and the time its last stall was
 * reported, where 0 means none; both fields are volatile so writes from one thread are seen by
 * readers on others.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;

public class StallPoint implements IStallPoint {

  private volatile IStackElement fInvocationData;
  private volatile long fLastReportedStallTime;
  
  public StallPoint(IStackElement data)
  {
    fInvocationData = data;
  }
  
  public StallPoint()
  {
    
  }
  
  public void updateLastReportedStallTime(long lastReportedStallTime)
  {
    fLastReportedStallTime = lastReportedStallTime;
  }
  
  public IStackElement setInvocationData(IStackElement data)
  {
    fInvocationData = data;
    return data;
  }
  
  public long getLastReportedStallTime()
  {
    return fLastReportedStallTime;
  }
  
  public IStackElement getData()
  {
    return fInvocationData;
  }

}
