/*
 * Supplies a list-valued cross-correlation parameter through one method taking a string.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.List;

public interface CrossCorrelationListParameterProvider {
	List getParam(String ignored);
}
