/*
 * Locates the agent profile resource by delegating every lookup to one compound finder built in
 * the constructor.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.finder.CompoundResourceFinder;
import com.dorratra.util.finder.FileResourceFinder;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.finder.SystemResourceResourceFinder;
import com.dorratra.util.finder.WilyDirectoryResourceFinder;
import com.dorratra.util.resource.IResource;

public class DefaultIntroscopeFinder
  implements IResourceFinder
{
  IResourceFinder fFinder;

  /**
   * Registers four finders in this order: two file finders keyed by
   * com.dorratra.introscope.agentProfile and agentProfile, a system-resource finder keyed by
   * com.dorratra.introscope.agentResource, and a directory finder for IntroscopeAgent.profile
   * under wily; all pass Agent_Profile_Generic_Name as their last argument.
   */
  public DefaultIntroscopeFinder()
  {
    CompoundResourceFinder resourceFinder = new CompoundResourceFinder();
    resourceFinder.addResourceFinder(new FileResourceFinder("com.dorratra.introscope.agentProfile", "Agent_Profile_Generic_Name"));

    resourceFinder.addResourceFinder(new FileResourceFinder("agentProfile", "Agent_Profile_Generic_Name"));
    resourceFinder.addResourceFinder(new SystemResourceResourceFinder("com.dorratra.introscope.agentResource", "Agent_Profile_Generic_Name"));

    resourceFinder.addResourceFinder(new WilyDirectoryResourceFinder("wily", "IntroscopeAgent.profile", "Agent_Profile_Generic_Name"));

    this.fFinder = resourceFinder;
  }

  /**
   * Passes the feedback straight through and returns the compound finder's result unchanged.
   */
  public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback)
  {
    return this.fFinder.IResourceFinder_findResource(feedback);
  }
}
