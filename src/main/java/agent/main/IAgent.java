/*
 * Declares what the instrumented side can ask of the agent: the extension and metric recording
 * administrators, tracer loading, event notices, class transformation and result substitution.
 */
package agent.main;

import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

import java.security.ProtectionDomain;

/** Bootstrap-visible agent interface: what the static shim agent.main.AgentShim forwards to. */
public interface IAgent {

	public ExtensionAdministrator IAgent_getExtensionAdministrator();

	public MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator();

	public IMethodTracer IAgent_loadTracer(int tracerType, String tracerClassName, String tracerMethodName, String tracerMethodSignature, Object metricDelegate, String initialMetricName);

	/**
	 * Same arguments as IAgent_loadTracer, except that the last one is a metric name format rather
	 * than a fixed initial metric name.
	 */
	public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int tracerType, String tracerClassName, String tracerMethodName, String tracerMethodSignature, Object metricDelegate, String initialMetricNameFormat);

	public void IAgent_noticeEvent(String type, String name, String subCategory, String category, String severity, Object data, String format, String preferences);

	/**
	 * The arguments after isNewClass follow java.lang.instrument.ClassFileTransformer.transform,
	 * with the class bytes last.
	 */
	public byte[] IAgent_transformClass(boolean isNewClass, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] originalClass);

	public Object substituteResult(Object original, Object replacement, String exceptionString);
}
