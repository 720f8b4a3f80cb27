package com.dorratra.org.apache.log4j.net;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

/**
 * Default evaluator.
 * 
 */
class DefaultEvaluator implements TriggeringEventEvaluator {

  /**
   * Create new instance.
   */
  DefaultEvaluator() {
  }

  /**
   * 
   * @param event event.
   * @return true if event level is ERROR or higher.
   */
  public boolean isTriggeringEvent(final LoggingEvent event) {
    // Levels ERROR and FATAL trigger; WARN and lower do not. A null event or a null level would
    // throw here.
    return event.level.isGreaterOrEqual(Level.ERROR);
  }

}
