package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.text.IStringLocalizer;

/**
 * Turns a JDBC connection URL into the database name used in metric names.
 */
public interface IDBNameFormatter
{
	/**
	 * The localizer is passed through for any localized text in the resulting name.
	 */
	public String format(String url, IStringLocalizer localizer);
}
