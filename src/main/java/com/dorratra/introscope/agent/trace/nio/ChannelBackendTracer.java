/*
 * Base for NIO channel tracers that, at method entry, annotate the transaction's blame data with
 * the backend a channel talks to. Subclasses decide whether a call matters and supply its address
 * and title. ITracer_startTrace skips clamped sockets, then calls annotateBlameStack, which takes
 * one of two paths fixed at class load. In old mode it adds a parameter to the blame stack and
 * records the default backend with its DNS name and port; otherwise it hands the formatted name to
 * the default-backend annotator on the top VirtualStack element. Finish does nothing, so all work
 * happens on entry.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class ChannelBackendTracer extends BackendTracer implements LazyMetricNameProvider
{
  /**
   * findAgent returns null when the agent is unavailable, so the statics below that depend on it
   * fall back to false or null instead of failing class loading.
   */
  private static final IAgent sAgent = findAgent();
  /**
   * Reporting in transaction traces defaults to true when the property is not set.
   */
  private static boolean shouldAnnotateTT = (sAgent == null) ? false : sAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.reportInTT", true);

  private static boolean runsOnOldConfig;
  private static final ComponentTracer sComponentTracer = (sAgent == null) ? null : sAgent.IAgent_getComponentTracer();
  /**
   * Static initializers run in textual order, so sComponentTracer is already assigned when this
   * block reads it.
   */
  static
  {
    runsOnOldConfig = (sComponentTracer == null) ? false : sComponentTracer.isAgentOldMode();
  }
  
  private static final IAgent findAgent()
  {
    try
    {
      return AgentShim.getAgent();
    }
    catch(AgentNotAvailableException anae)
    {
      try
      {
          AgentShim.handleError("Unable to gather socket data because the Agent is not available", anae); //$NON-NLS-1$
      }
      catch(ThreadDeath td)
      {
        // ThreadDeath is rethrown so that a thread being stopped is not swallowed by the catch-all
        // below.
        throw td;
      }
      catch(Throwable e)
      {
        // nothing to do
      }
    }
    
    return null;
  }

  public ChannelBackendTracer( IAgent inAgent, AttributeListing inAttributeListing, ProbeIdentification inProbeIdentification, Object inSampleTracedObject)
  {
    super(inAgent, inAttributeListing, inProbeIdentification, inSampleTracedObject);
  }
  
  protected abstract boolean isRequired( InvocationData inInvocationData );
  
  protected abstract String getComponentName(InvocationData inInvocationData);
  
  protected abstract String getAnnotationTitle(InvocationData inInvocationData);
  
  protected abstract InetSocketAddress getResourceAddress(InvocationData inInvocationData);
  
  @Override
  public final void ITracer_startTrace(int inDebugSerialNumber, InvocationData ioData)
  {
    
    // short-circuit annotation if clamped
    if(ioData.isSocketClamped()){
      return;
    }
    
    if((isRequired(ioData))){

      annotateBlameStack(ioData);
    }
  }
  
  @Override
  public final void ITracer_finishTrace(int inDebugSerialNumber, InvocationData ioData)
  {
  }
  
  /**
   * @param inIpAddress
   *          - IP Address associated with a Network Interface
   * @return DnsHostName - hostname associated with the IP Address, if possible, else IP Host Address as a String
   */
  public static String getDnsHostName(InetAddress inIpAddress)
  {
    String dnsName;
    try
    {
      IAgent agent = AgentShim.getAgent();
      IDnsService dnsService = agent.IAgent_getDnsService();
      dnsName = dnsService.getDnsHostNameByIPAddr(inIpAddress);
    }
    catch(AgentNotAvailableException e)
    {
      // Without an agent there is no DNS service, so the literal IP text is returned; the same
      // fallback covers any other lookup failure below.
      dnsName = inIpAddress.getHostAddress();
    }
    catch(Exception e)
    {
      dnsName = inIpAddress.getHostAddress();
    }
    return dnsName;
  }
  
  private void annotateBlameStack(InvocationData inInvocationData)
  {
    if(runsOnOldConfig)
    {
      // Skips the annotation when the current thread's feature reports that a backend was already
      // touched in the most recent blame frame.
      if(shouldAnnotateTT && !DefaultBackendFeatureFactory.getFeatureForCurrentThread().backendWasTouchedInMostRecentBlameFrame())
      {
        String formattedName = formatParameterizedName(inInvocationData);
        InetSocketAddress address = getResourceAddress(inInvocationData);
        IBlameStack stack = inInvocationData.getStack(sComponentTracer, false);
        sComponentTracer.addExtraParameter(stack, getAnnotationTitle(inInvocationData), formattedName);
 
        String dnsName = getDnsHostName(address.getAddress());
  
        // The backend is stored with the resolved host name rather than the raw address, so the
        // port is passed separately.
        DefaultBackendFeatureFactory.getFeatureForCurrentThread().setDefaultBackend(formattedName, dnsName, address.getPort());
      }      
    }
    else
    {
      // With no current stack element or no cursor there is nothing to attach the annotation to,
      // so the method returns without changing the invocation data.
      IStackElement currentData = VirtualStack.peek();
      if(currentData == null){
        return;
      }
      
      ITransactionElement currentCursor = currentData.getCursor();
      if (currentCursor == null)
      {
        return;
      }

      IBlameStackAnnotator defaultBackendAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.
        kDefaultBackendBlameStackAnnotator);
      if (defaultBackendAnnotator != null)
      {
        defaultBackendAnnotator.annotateBlameStack(
            formatParameterizedName(inInvocationData),
            currentCursor,
            currentData,
            false);      
        
        // Only after the annotator has run is the invocation marked as having a new cursor and
        // linked to the element it was attached to.
        inInvocationData.setHasNewCursor();
        inInvocationData.setParent(currentData);
      }
    }
  }
  
  public String getMetricName(IStackElement inParamData) {
        // Both the metric name and the annotation use formatParameterizedName, so they stay
        // identical for the same invocation.
        return formatParameterizedName((InvocationData)inParamData);
   }
}
