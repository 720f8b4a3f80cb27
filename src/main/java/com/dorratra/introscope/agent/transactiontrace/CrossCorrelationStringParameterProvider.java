/*
 * Supplies a string-valued cross-correlation parameter through one method taking a string.
 */
package com.dorratra.introscope.agent.transactiontrace;

public interface CrossCorrelationStringParameterProvider {
	String getParam(String ignored);
}
