package com.dorratra.introscope.spec.server.beans.properties;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Server service that answers property lookups.
 */
public interface IPropertyService extends IMessageService
{
	/**
	 * Looks up one server property by its name.
	 */
	public String getProperty(String name);
}
