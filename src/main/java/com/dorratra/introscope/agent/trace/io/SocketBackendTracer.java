/*
 * Marks socket client connections as the thread's backend and adds them to the blame stack. At the
 * start of each traced stream call, isRequired accepts only socket-required invocations on a
 * client connection. That is judged from the partial-name cache when present, or else from
 * StreamMap by the stream object. annotateBlameStack then adds the formatted name as an extra
 * blame-stack parameter and passes name, host and port to the thread's default-backend feature,
 * unless a backend was already touched in the most recent blame frame. The agent, the reporting
 * switch and the component tracer are static, resolved once when the class loads; finishTrace does
 * nothing.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class SocketBackendTracer extends BackendTracer {
	/**
	 * Resolved once in the static initializer; null when no agent is available, which forces
	 * shouldAnnotateTT false and leaves sComponentTracer null.
	 */
	private static final IAgent sAgent;
	static {
		IAgent foundAgent = null;
		foundAgent = findAgent();
		sAgent = foundAgent;
	}

	/**
	 * Read from introscope.agent.sockets.reportInTT, default true; forced false without an agent,
	 * which keeps both annotateBlameStack methods away from the null sComponentTracer.
	 */
	private static boolean shouldAnnotateTT = (sAgent == null ? false : sAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.reportInTT", true));
	private static final ComponentTracer sComponentTracer = (sAgent == null ? null : sAgent.IAgent_getComponentTracer());
	/**
	 * Per-instance title from the annotationtitle parameter, used as the key of the extra
	 * parameter placed on the blame stack.
	 */
	private final String fAnnotationTitle = getParameter("annotationtitle");
	/**
	 * Fixed position handed to the socket name formatter in quickFormat.
	 */
	private static final int fMetricPosition = 9;

	/**
	 * Returns null instead of throwing when AgentShim has no agent. Any Throwable from the error
	 * report except ThreadDeath is swallowed so class initialization still completes; ThreadDeath
	 * is rethrown so a stopped thread still stops.
	 */
	private final static IAgent findAgent() {
		try {
			return AgentShim.getAgent();
		} catch (AgentNotAvailableException anae) {
			try {
				AgentShim.handleError("Unable to gather socket data because the Agent is not available", anae);
			} catch (ThreadDeath threadDeath) {
				throw threadDeath;
			} catch (Throwable e) {
			}
			return null;
		}
	}

	public SocketBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, parameters, probeId, sampleTracedObject);
		return;
	}

	public final void ITracer_startTrace(int fieldIndex, InvocationData invocationData) {
		// Annotation is done in startTrace; finishTrace adds nothing.
		if (isRequired(invocationData)) {
			annotateBlameStack(invocationData);
		}
		return;
	}

	public final void ITracer_finishTrace(int fieldIndex, InvocationData invocationData) {
		return;
	}

	void annotateBlameStack(InvocationData invocationData) {
		if (shouldAnnotateTT) {
			IDefaultBackendFeature backendFeature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();
			// A backend already recorded for the latest blame frame is left in place rather than
			// overwritten.
			if (!backendFeature.backendWasTouchedInMostRecentBlameFrame()) {
				String metricName = quickFormat(invocationData);
				if (metricName != null) {
					IBlameStack bs = invocationData.getStack(sComponentTracer, false);
					sComponentTracer.addExtraParameter(bs, getAnnotationTitle(), metricName);

					// Host and port come from the cached socket metrics when present; otherwise
					// StreamMap supplies the address mapped to the stream object and the host name
					// is derived from it.
					SocketFormatMetricsCache socketCache = (SocketFormatMetricsCache) invocationData.getPartialSocketFormattedName();
					if (socketCache != null) {
						backendFeature.setDefaultBackend(metricName, socketCache.getHostName(), socketCache.getPort());
					} else {
						InetSocketAddress address = StreamMap.getAddress(invocationData.getInvocationObject());
						String hostName = AddressHostNameHelper.getHostName(address);
						int port = address.getPort();
						backendFeature.setDefaultBackend(metricName, hostName, port);
					}
				}
			}
		}
	}

	/**
	 * Static variant for callers that already hold a formatted name and cache. It adds the
	 * parameter through the component tracer without fetching a blame stack from an invocation,
	 * and takes host and port only from the cache.
	 */
	public final static void annotateBlameStack(String metricName, String title, SocketFormatMetricsCache socketCache) {
		if (socketCache == null) {
			Assertion.wilyAssert("Cannot annotate blame stack without a cache object");
		}

		if (shouldAnnotateTT) {
			IDefaultBackendFeature backendFeature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();
			if (!backendFeature.backendWasTouchedInMostRecentBlameFrame()) {
				if (metricName != null) {
					sComponentTracer.addExtraParameter(title, metricName);

					String hostName = socketCache.getHostName();
					int port = socketCache.getPort();

					backendFeature.setDefaultBackend(metricName, hostName, port);
				}
			}
		}
	}

	/**
	 * Outside this tracer's flow: any call asserts and yields null.
	 */
	protected final String getComponentName(InvocationData invocationData) {
		Assertion.wilyAssert("Flow Exception. The getComponentName method should not be called on the SocketBackendTracer");
		return null;
	}

	/**
	 * With a cache, its isClientConnection answer decides. Without one, the target must be an
	 * InputStream or OutputStream and StreamMap decides; any other target asserts and falls
	 * through to false, as does a call not flagged socket-required.
	 */
	protected final boolean isRequired(InvocationData invocationData) {
		if (invocationData.isSocketRequired()) {
			SocketFormatMetricsCache socketCache = (SocketFormatMetricsCache) invocationData.getPartialSocketFormattedName();
			if (socketCache != null) {
				return socketCache.isClientConnection();
			} else {
				Object invocationObject = invocationData.getInvocationObject();
				if (invocationObject instanceof InputStream || invocationObject instanceof OutputStream) {
					return StreamMap.isClientConnection(invocationObject);
				} else {
					Assertion.wilyAssert("Instrumentation error: invocation object not an InputStream or OutputStream");
				}
			}
		}
		return false;
	}

	protected String getAnnotationTitle() {
		return fAnnotationTitle;
	}

	/**
	 * Fixed at kNone regardless of parameters, unlike the other socket tracers, which compute it
	 * at construction.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Starts from the plain formatted name and replaces it with the socket formatter's result at
	 * position 9. If formatting throws anything but ThreadDeath, including a failed cast, the
	 * error is reported with the probe's class, method and descriptor, and the unreplaced name is
	 * returned.
	 */
	protected final String quickFormat(InvocationData invocationData) {
		String metricName = getFormattedName();

		try {
			metricName = ((ISocketNameFormatter) getCustomNameFormatter()).ISocketNameFormatter_format(metricName, invocationData, fMetricPosition);
		} catch (ThreadDeath threadDeath) {
			throw threadDeath;
		} catch (Throwable t) {
			getModuleFeedback().error(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Formatting_Name_Error_Message", metricName,
							getProbeIdentification().getProbeClassName(), getProbeIdentification().getProbeMethodName(),
							getProbeIdentification().getProbeMethodDescriptor()));
			getModuleFeedback().verbose(t);
		}

		return metricName;
	}
}
