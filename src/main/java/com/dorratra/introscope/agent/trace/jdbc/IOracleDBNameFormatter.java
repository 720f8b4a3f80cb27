package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.text.IStringLocalizer;

import java.sql.Connection;

/**
 * Like IDBNameFormatter, for URLs whose database name may need the open connection to resolve.
 */
public interface IOracleDBNameFormatter
{
	/**
	 * Takes the connection besides the URL, for names the URL alone cannot give.
	 */
	public String format(String url, Connection connection, IStringLocalizer localizer);
}
