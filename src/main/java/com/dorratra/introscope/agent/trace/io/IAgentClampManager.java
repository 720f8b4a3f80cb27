/*
 * Declares no members, so implementing it only adds the type.
 */
package com.dorratra.introscope.agent.trace.io;

public interface IAgentClampManager {

}
