/*
 * Base timer for JDBC Statement probes. It passes the probe setup to ABlameTimer with a final
 * false flag, and it names each traced instance by resolving the driver-name placeholder against
 * the invocation data through a DriverNameFormatter owned by the timer.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABlameTimer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public abstract class AStatementMethodTimer extends ABlameTimer {
   
   private final DriverNameFormatter fFormatter;

   public AStatementMethodTimer(
         IAgent agent,
         AttributeListing parameters,
         ProbeIdentification probe,
         Object sampleTracedObject) {
      super(
         agent,
         parameters,
         probe,
         sampleTracedObject,
         false);
      
		 fFormatter = new DriverNameFormatter(agent);
    }

	protected final String getCountString() {
      // Asserts unconditionally, and the method is final, so no Statement timer can supply a count
      // label.
      Assertion.wilyAssert(false);
      return null;
	}

	protected final String getInstanceName(int tracerIndex, InvocationData data) {
		return fFormatter.INameFormatter_format(DriverNameFormatter.kDriverNamePlaceHolder, data);
	}
}
