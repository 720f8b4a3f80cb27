/*
 * Backend tracer for DatagramChannel calls: it reads the remote address of the channel's socket
 * and asks DatagramChannelMap whether the channel should be reported and which address to use.
 * isRequired returns true only when the map also judges the channel a client connection.
 * getResourceAddress, used during annotation, casts the invocation object to DatagramChannel.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramBackendTracer extends ChannelBackendTracer
{

  public DatagramBackendTracer(IAgent inAgent, AttributeListing inAttributeListing, ProbeIdentification inProbeIdentification, Object inSampleTracedObject)
  {
    super(inAgent, inAttributeListing, inProbeIdentification, inSampleTracedObject);
  }
  
 
  @Override
  protected final String getComponentName(InvocationData inInvocationData)
  {
    // Stays null when the invocation object is not a DatagramChannel or the map rejects it, so
    // callers get null rather than a name.
    String componentName = null;
    
    Object invocationObject = inInvocationData.getInvocationObject();
    
    if(invocationObject instanceof DatagramChannel){
      DatagramChannel datagramChannel = (DatagramChannel)invocationObject;
      InetSocketAddress address = (InetSocketAddress)datagramChannel.socket().getRemoteSocketAddress();
      if(DatagramChannelMap.isRequired(datagramChannel, address, getAgent())){
        componentName = formatParameterizedName(inInvocationData);
      }
    } else {
      // report to developer -- just in case
      Assertion.wilyAssert("Instrumentation error: invocation object not a DatagramChannel");
    }
    
    return componentName;
  }
  
  
  /* (non-Javadoc)
   * @see com.dorratra.introscope.agent.trace.nio.ChannelBackendTracer#isRequired(com.dorratra.introscope.agent.trace.InvocationData)
   */
  protected final boolean isRequired(InvocationData inInvocationData)
  {
    // Anything other than a DatagramChannel, or a channel the map does not require, is treated as
    // not needing annotation.
    if(inInvocationData.getInvocationObject() instanceof DatagramChannel){
      DatagramChannel datagramChannel = (DatagramChannel)inInvocationData.getInvocationObject();
      InetSocketAddress address = (InetSocketAddress)datagramChannel.socket().getRemoteSocketAddress();
      if(DatagramChannelMap.isRequired(datagramChannel, address, getAgent())){
        return DatagramChannelMap.isClientConnection(datagramChannel, address);
      }
    }
    
    return false;
  }
  
  protected String getAnnotationTitle(InvocationData inInvocationData)
  {
    StringBuilder builder = new StringBuilder();
    // The title is "Datagram " followed by the probe's method name, for example "Datagram send"
    // for a probe on send.
    builder.append("Datagram ");
    builder.append(inInvocationData.getProbeInformation().getProbeIdentification().getProbeMethodName());
    
    return builder.toString();
  }
  
  @Override
  protected InetSocketAddress getResourceAddress(InvocationData inInvocationData)
  {
    DatagramChannel datagramChannel = (DatagramChannel)inInvocationData.getInvocationObject();
    InetSocketAddress address = (InetSocketAddress)datagramChannel.socket().getRemoteSocketAddress();
    // The map decides the reported address from the channel and its socket's remote address.
    return DatagramChannelMap.getAddress(datagramChannel, address);
  }
}
