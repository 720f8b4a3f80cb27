package com.dorratra.introscope.agent.connection;

/**
 * A utility interface used to expose an "advanced" harvest functionality for agents.
 *
 */
public interface IAgentHarvester
{
  /**
   * With this timeslice, the harvester's internal data state needs initialization.
   */
  int kInitialTimeslice = 0;

  /**
   * With this timeslice, the harvester's internal data state needs initialization.
   */
  int kFirstTimeslice = 1;

  /**
   * Any time slice other than the first one.
   */
  int kRegularTimeslice = 2;

  /**
   * Harvest data.
   */
  void harvest(final long time, final int timeslice);

  /**
   * Return the how often the harvest method is recommended to be invoked.
   */
  int getHarvestPeriodInMillis();
}
