/*
 * Timer for Statement query probes. The constructor forwards everything to AStatementMethodTimer,
 * which handles instance naming, and this class only adds the rate and average labels for queries.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public final class StatementExecuteQueryMethodTimer extends AStatementMethodTimer {

	public StatementExecuteQueryMethodTimer(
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
		return "Queries Per Second";
	}
   
   @Override
	protected String getAverageString() {
		return "Average Query Time (ms)";
	}
	
}
