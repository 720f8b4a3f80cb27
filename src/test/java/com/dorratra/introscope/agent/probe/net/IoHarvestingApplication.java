package com.dorratra.introscope.agent.probe.net;

import com.dorratra.example.ExampleApplication;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.transformer.HarvestingApplication;

/**
 * Run under -javaagent by IoMetricsIT: takes the place of the server connection, runs the example's
 * socket echo, datagram, NIO channels and file store three times each and harvests; with an argument, waits that
 * many seconds (for the socket concurrency poller) and harvests again. Prints each metric as
 * "METRIC<harvest> name = value count <n> ms <length of its timeslice>".
 */
public class IoHarvestingApplication {

	public static void main(String[] args) throws Exception {
		// The recording agent is made before the example runs, so that its first calls are already
		// recorded.
		ACommonAgent agent = HarvestingApplication.recordingAgent();

		ExampleApplication app = new ExampleApplication();
		// Three rounds: IoMetricsIT expects counts of 3 and three times each payload's bytes.
		for (int i = 0; i < 3; i++) {
			app.echo("hello");
			app.datagram("datagram");
			app.channels("channel");
			app.store(i);
		}
		HarvestingApplication.harvest(agent, "METRIC1");
		if (args.length > 0) {
			// The argument is in seconds. IoMetricsIT passes 9, which lands the second harvest
			// after the 7.5 s concurrency poll.
			Thread.sleep(Long.parseLong(args[0]) * 1000);
			HarvestingApplication.harvest(agent, "METRIC2");
		}
	}
}
