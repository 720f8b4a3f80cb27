package com.dorratra.introscope.agent.trace.intelligent.examples;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.automatic.AutoTriggerComponent;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingController;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;
import java.util.List;

/**
 * A tracer that revokes (means: disables) the automatic tracing mechanism from
 * the current invocation if a specified trigger component (specified via the
 * regular expression given as parameter with key 'identifierregex') is found.
 */
public class ExampleRevokeAutoTraceTriggerTracer extends ASingleMetricTracerFactory {

  /**
   * Key of the probe parameter that holds the regular expression matched against trigger component
   * identifiers.
   */
  private static final String kTriggerComponentIdentifierRegexKey = "identifierregex";
  /**
   * The default ".*" matches every identifier, so without the parameter any trigger component
   * revokes automatic tracing.
   */
  private static final String kTriggerComponentIdentifierRegexDefaultValue = ".*";

  private final String fTriggerComponentIdentifierRegex;

  /**
   * Creates a new ExampleRevokeAutoTraceTriggerTracer.
   */
  public ExampleRevokeAutoTraceTriggerTracer(IAgent agent, AttributeListing ps, ProbeIdentification pid, Object optionalТracedObject) {
    super(agent, ps, pid, optionalТracedObject);

    // A null result means the parameter is absent, and the default is used instead.
    String paramValue = getParameter(kTriggerComponentIdentifierRegexKey);
    if (paramValue == null) {
      this.fTriggerComponentIdentifierRegex = kTriggerComponentIdentifierRegexDefaultValue;
    }
    else {
      this.fTriggerComponentIdentifierRegex = paramValue;
    }
  }

  /**
   * Nothing is decided at start. Trigger components are only inspected when the invocation
   * finishes.
   */
  @Override
  public void ITracer_startTrace(int probeId, InvocationData ad) {
    //do nothing
  }

  @Override
  public void ITracer_finishTrace(int probeId, InvocationData ad) {
    // The status may be null when the invocation has no automatic tracing state, so it is checked
    // before use.
    AutoTracingCollectStatus ats = AutoTracingController.getAutoTracingCollectStatus(ad);
    if (ats != null && ats.shouldTrace()) {
      // only consider running transaction trace data
      // when the collect status indicates, that automatic tracing was
      // triggered by some intelligent component (HINT: components are e.g.
      // EntryPointCandidates - but here you may use all methods with the
      // probe tracer 'com.dorratra.introscope.agent.trace.intelligent.IntelligentInstrumentationTracer')

      List<AutoTriggerComponent> triggerComponentList = ats.getTriggerComponents();
      for (Iterator iterator = triggerComponentList.iterator(); iterator.hasNext();) {
        AutoTriggerComponent triggerComponent = (AutoTriggerComponent)iterator.next();

        String identifier = triggerComponent.getIdentifier();
        // String.matches must match the whole identifier, not a substring. For example, "Servlet"
        // does not match an identifier "MyServlet".
        if (identifier.matches(this.fTriggerComponentIdentifierRegex)) {
          if (Logger.isTraceEnabled()) {
            Logger.logTraceMessage("Revoking automatic trace trigger.");
          }

          // disable further tracing from this invocation
          AutoTracingController.clearAutoTracing(ad);

          // we can break the loop, because we cleared the auto
          // trace status, so even if there are other matching
          // triggers, the state is cleared
          // (this will speed up a little)
          break;
        }
      }
    }
  }

  @Override
  protected IRepository getRepository(InvocationData ad, ISharedMetricHolder mh) {
    // No repository is supplied, so this tracer records no metric of its own.
    return null;
  }

  @Override
  protected void doOnStartTrace(int probeId, IStackElement ad, ISingleMetricHolder mh) {
    //do nothing
  }

  @Override
  protected void doOnEndTrace(int probeId, IStackElement ad, ISingleMetricHolder mh) {
    //do nothing
  }

}
