package com.dorratra.introscope.agent.transformer;

import com.dorratra.example.ExampleApplication;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Run under -javaagent by InstrumentationIT: takes the place of the server connection, calls the
 * example's rewritten methods and loads a tracer through the shim as rewritten code does, then
 * harvests once and prints each metric (see harvest).
 */
public class HarvestingApplication {

	/**
	 * Holds the last array passed to reportTimeslice, reset to null before each harvest.
	 */
	private static final AgentMetricData[][] sHarvested = new AgentMetricData[1][];

	/** Puts a recording connection in the place of the server connection and returns the agent. */
	public static ACommonAgent recordingAgent() throws Exception {
		ACommonAgent agent = (ACommonAgent) AgentShim.getAgent();
		agent.setNewTransport((IServerConnectionManager) Proxy.newProxyInstance(HarvestingApplication.class.getClassLoader(),
				new Class[] { IServerConnectionManager.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] a) {
						if (method.getName().equals("reportTimeslice"))
							sHarvested[0] = (AgentMetricData[]) a[1];
						// Returning null for a primitive other than boolean would throw
						// NullPointerException.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
		return agent;
	}

	/**
	 * Harvests once and prints each metric as "<label> name = value count <n> ms <length of its
	 * timeslice>"; returns how many were harvested, -1 for no timeslice.
	 */
	public static int harvest(ACommonAgent agent, String label) {
		// Cleared so that a harvest that reports nothing gives -1 instead of the previous metrics.
		sHarvested[0] = null;
		// Relies on reportTimeslice being called before harvest returns, since the result is read
		// right after.
		agent.harvest(System.currentTimeMillis(), 1);
		AgentMetricData[] harvested = sHarvested[0];
		for (int i = 0; harvested != null && i < harvested.length; i++) {
			IMetricDataValue value = harvested[i].getDataValue();
			String text = value.dataIsAbsent() ? "absent" : value instanceof ANumericalTimeslicedValue ? ((ANumericalTimeslicedValue) value).getValueAsString() : String.valueOf(value);
			System.out.println(label + " " + harvested[i].getAgentMetric().getAttributeURL() + " = " + text + " count " + value.getDataPointCount()
					+ " ms " + (value.getStopTimestampInMillis() - value.getStartTimestampInMillis()));
		}
		return harvested == null ? -1 : harvested.length;
	}

	public static void main(String[] args) throws Exception {
		ACommonAgent agent = recordingAgent();

		ExampleApplication app = new ExampleApplication();
		// Three rounds, so InstrumentationIT expects each method's Responses Per Interval to be 3.
		// It expects cancel to throw every time, giving 3 errors.
		for (int i = 0; i < 3; i++) {
			app.order(i);
			app.prepare(20);
			app.echo("hello");
			app.store(i);
			try {
				app.cancel(i);
			} catch (IllegalStateException e) {
			}
		}
		// Four loads and finishes give Calls Per Interval 4. {classname} must become "Direct" from
		// "demo.Direct".
		for (int i = 0; i < 4; i++) {
			IMethodTracer tracer = AgentShim.ProbeBuilderEntryPoint_loadTracer(17, "demo.Direct", "count", "()V", null,
					",com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Direct|{classname}:Calls Per Interval");
			tracer.IMethodTracer_finishTrace();
		}

		System.out.println("HARVESTED " + harvest(agent, "METRIC"));
	}
}
