package com.dorratra.introscope.agent.probe.net;

import com.dorratra.example.ExampleApplication;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Run under -javaagent by IoMetricsIT: takes the place of the server connection, runs the example's
 * socket echo, datagram and file store three times each and harvests; with an argument, waits that
 * many seconds (for the socket concurrency poller) and harvests again. Prints each metric as
 * "METRIC<harvest> name = value count <n> ms <length of its timeslice>".
 */
public class IoHarvestingApplication {

	public static void main(String[] args) throws Exception {
		ACommonAgent agent = (ACommonAgent) AgentShim.getAgent();
		final AgentMetricData[][] harvested = new AgentMetricData[1][];
		agent.setNewTransport((IServerConnectionManager) Proxy.newProxyInstance(IoHarvestingApplication.class.getClassLoader(),
				new Class[] { IServerConnectionManager.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] a) {
						if (method.getName().equals("reportTimeslice"))
							harvested[0] = (AgentMetricData[]) a[1];
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));

		ExampleApplication app = new ExampleApplication();
		for (int i = 0; i < 3; i++) {
			app.echo("hello");
			app.datagram("datagram");
			app.store(i);
		}
		print(agent, harvested, 1);
		if (args.length > 0) {
			Thread.sleep(Long.parseLong(args[0]) * 1000);
			print(agent, harvested, 2);
		}
	}

	private static void print(ACommonAgent agent, AgentMetricData[][] harvested, int harvest) {
		harvested[0] = null;
		agent.harvest(System.currentTimeMillis(), 1);
		for (int i = 0; harvested[0] != null && i < harvested[0].length; i++) {
			IMetricDataValue value = harvested[0][i].getDataValue();
			String text = value.dataIsAbsent() ? "absent" : value instanceof ANumericalTimeslicedValue ? ((ANumericalTimeslicedValue) value).getValueAsString() : String.valueOf(value);
			System.out.println("METRIC" + harvest + " " + harvested[0][i].getAgentMetric().getAttributeURL() + " = " + text + " count " + value.getDataPointCount()
					+ " ms " + (value.getStopTimestampInMillis() - value.getStartTimestampInMillis()));
		}
	}
}
