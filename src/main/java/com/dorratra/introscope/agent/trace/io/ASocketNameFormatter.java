/*
 * Builds socket metric names in three steps: a subclass supplies the resource name and socket
 * address of an invocation, the resource name and metric name are joined, and the host name and
 * port replace the {hostname} and {port} marks. Each thread reuses one builder from a ThreadLocal,
 * so no builder is allocated per call. Any failure is logged and gives a null result instead of
 * reaching the instrumented code.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.net.InetSocketAddress;

public abstract class ASocketNameFormatter implements INameFormatter {

    protected final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    protected final Module fModule = new Module("ASocketNameFormatter");

    public static final char[] kHostNamePlaceHolder = "{hostname}".toCharArray();
    public static final char[] kPortPlaceHolder = "{port}".toCharArray();
    /**
     * Each thread gets one builder, created on first use; setString in each format call overwrites
     * whatever the previous call on the same thread left.
     */
    protected static ThreadLocal<WilyStringBuilder> NameFormatterBuilder = new ThreadLocal<WilyStringBuilder>() {
        protected WilyStringBuilder initialValue() {
            return new WilyStringBuilder();
        }
    };

    public ASocketNameFormatter(IAgent agent) {
        fFeedback = agent.IAgent_getModuleFeedback();
        fLocalizer = agent.IAgent_getStringLocalizer();
    }

    /**
     * Returns null when the name is null, when the subclass finds no socket information, or when
     * any step throws; for example resource "Sockets|{hostname}" with metric "Port {port}" and
     * address db1:5432 gives "Sockets|db1:Port 5432".
     */
    public String INameFormatter_format(String name, InvocationData data) {
        String result = null;
        try {
            final ResourceAndAddress socketInfo = getResourceAndAddress(data);
            if ((name == null) || (socketInfo == null)) {
                if (fFeedback.isDebugEnabled()) {
                    fFeedback.debug(fModule, "Name and/or SocketInfo null: name=" + name + ", socketInfo=" + socketInfo + ", invocation object=" + (data != null ? data.getInvocationObject().toString() : "null"));
                }
            } else {
                String resourceName = socketInfo.getResourceName();
                InetSocketAddress address = socketInfo.getAddress();
                // build the name of the metric by replacing the host name and port placeholders
                WilyStringBuilder bldr = NameFormatterBuilder.get();
                bldr.setString(calculateMetricName(resourceName, name));
                // Only the first occurrence of each mark is replaced, since indexOf is looked up
                // once per mark.
                int i = bldr.indexOf(kHostNamePlaceHolder);
                if (i >= 0) {
                    bldr = bldr.replace(i, i + kHostNamePlaceHolder.length, AddressHostNameHelper.getHostName(address));
                }
                i = bldr.indexOf(kPortPlaceHolder);
                if (i >= 0) {
                    bldr = bldr.replace(i, i + kPortPlaceHolder.length, Integer.toString(address.getPort()));
                }
                result = bldr.toString();
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            // don't want logging problems to have an effect on the caller
            try {
                fFeedback.error(fModule, "An error occurred formatting socket name.");
                fFeedback.verbose(t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable x) {
            }
        }
        return result;
    }

    protected abstract ResourceAndAddress getResourceAndAddress(InvocationData data);

    /**
     * The default join uses a colon, so "Sockets" and "Bytes" give "Sockets:Bytes"; subclasses may
     * override it.
     */
    protected String calculateMetricName(String resourceName, String metricName) {
        return resourceName + ":" + metricName;
    }

    public static final class ResourceAndAddress {

        private final String resourceName;
        private final InetSocketAddress address;

        public ResourceAndAddress(String resourceName, InetSocketAddress address) {
            this.resourceName = resourceName;
            this.address = address;
        }

        public final String getResourceName() {
            return resourceName;
        }

        public final InetSocketAddress getAddress() {
            return address;
        }
    }

    protected IModuleFeedbackChannel getFeedback() {
        return fFeedback;
    }

    public IStringLocalizer getFLocalizer() {
        return fLocalizer;
    }
}
