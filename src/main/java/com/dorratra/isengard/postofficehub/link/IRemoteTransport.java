/*
 * Interface for a route transport bound to a remote host, exposing its address, raw byte streams,
 * and hooks for setup, liveness pings, shutdown and reporting loss of the link.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.IRouteTransport;
import com.dorratra.util.thread.IThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public interface IRemoteTransport
extends
    IRouteTransport {
    InetAddress getRemoteAddress();

    String getRemoteHostName();

    int getRemotePort();

    InputStream getRawInputStream() throws IOException;

    OutputStream getRawOutputStream() throws IOException;

    /**
     * Receives the PostOfficeHub as sender; may fail with IOException while setting up.
     */
    public void initialize(PostOfficeHub sender) throws IOException;

    /**
     * Declared to throw any Exception, so callers must handle general failures.
     */
    public void pingRemoteHost() throws Exception;

    public void closeRemoteConnection();

    public void setThreadFactory(IThreadFactory threadFactory);

    public int getIsengardProtocolVersion();

    public void setTransportConfiguration(TransportConfiguration transportConfiguration);

    public void notifyTransportDown();

}
