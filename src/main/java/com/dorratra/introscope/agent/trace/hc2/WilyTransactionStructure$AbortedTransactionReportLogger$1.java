/*
 * Heartbeat task that, on each execution, resets the counter of the AbortedTransactionReportLogger
 * passed to its constructor, ignoring the timestamp.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.util.heartbeat.ITimestampedRunnable;

class WilyTransactionStructure$AbortedTransactionReportLogger$1
  implements ITimestampedRunnable
{
  final WilyTransactionStructure.AbortedTransactionReportLogger logger;

  WilyTransactionStructure$AbortedTransactionReportLogger$1(WilyTransactionStructure.AbortedTransactionReportLogger logger)
  {
    this.logger = logger;
  }

  public void ITimestampedRunnable_execute(long timestamp)
  {
    this.logger.fCounter.reset();
  }
}
