package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.example.JdbcExample;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.transformer.HarvestingApplication;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Run under -javaagent by JdbcMetricsIT: takes the place of the server connection, opens the
 * example's two databases (a table made in each), runs a bad query on "orders", three rounds on
 * "orders" and two on "stock" (an insert and a count each), and harvests once (see
 * HarvestingApplication.harvest).
 */
public class JdbcHarvestingApplication {

	public static void main(String[] args) throws Exception {
		ACommonAgent agent = HarvestingApplication.recordingAgent();
		Connection orders = JdbcExample.open("orders"), stock = JdbcExample.open("stock");
		try {
			// The bad query throws, and it is caught so the run goes on. JdbcMetricsIT counts it
			// among the orders queries.
			orders.createStatement().executeQuery("SELECT * FROM NO_SUCH_TABLE");
		} catch (SQLException expected) {
		}
		for (int i = 1; i <= 3; i++) {
			JdbcExample.round(orders, i);
			// stock runs only rounds 1 and 2.
			if (i <= 2)
				JdbcExample.round(stock, i);
		}
		// Each harvested line starts with "METRIC", which JdbcMetricsIT matches.
		HarvestingApplication.harvest(agent, "METRIC");
	}
}
