package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetricData;

/**
 * listens to incoming timesliced values
 * */
public interface IMetricDataListener
{
  /**
   * Gets called when timesliced metric data comes in.
   * @param metricsAndData
   */
  public void listenTimeslice (AgentMetricData[] metricsAndData);
}
