/*
 * Entry-point contract for plugins, pairing a name formatter with a database prefix.
 */
package com.dorratra.introscope.agent.trace.jdbc;

public interface IGenericDBNameFormatter {
   public IDBNameFormatter getNameFormatter();
   public String getDBPrefix();
}
