/*
 * Timer for Statement update probes. The constructor forwards everything to AStatementMethodTimer,
 * which handles instance naming, and this class only adds the rate and average labels for updates.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public final class StatementExecuteUpdateMethodTimer extends AStatementMethodTimer {

	public StatementExecuteUpdateMethodTimer(
			IAgent agent,
			AttributeListing parameters,
			ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(
			agent,
			parameters,
			probe,
			sampleTracedObject
			);
	}
   
   @Override
	protected String getRateString() {
		return "Updates Per Second";
	}
   
   @Override
	protected String getAverageString() {
		return "Average Update Time (ms)";
	}
	
}
