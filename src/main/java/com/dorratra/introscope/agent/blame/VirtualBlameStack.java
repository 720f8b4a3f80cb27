/*
 * A VirtualStack that also satisfies the boundary blame stack interface; it ignores propagation
 * flags and exposes a shared stack-type marker.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;

public class VirtualBlameStack extends VirtualStack implements IBoundaryBlameStack 
{

	
	
	public VirtualBlameStack( IAgent agent)
	{
		super(agent);
	}



	public static IStackType kStackType	= new IStackType(){};
	
	

	public void setComponentMetricPropagateFlag(
			String benchmarkComponentName, int propagationFlag) 
	{
		/* no-op */
	}
	

}
