package com.dorratra.util.properties.hot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Properties that are applied together: after the members took their values (each through its
 * own set), {@link #set()} is called once, at registration and whenever a member changed.
 */
public abstract class ConfigurationPropertySet {

	private final List fProperties = new ArrayList();

	public void add(ConfigurationProperty property) {
		// Add members before registering the set: the manager walks this list directly, without
		// copying it.
		fProperties.add(property);
	}

	public ConfigurationProperty getConfigurationProperty(String key) {
		for (Iterator i = fProperties.iterator(); i.hasNext();) {
			ConfigurationProperty property = (ConfigurationProperty) i.next();
			// The first member with the key wins; null is returned when there is none.
			if (property.getKey().equals(key)) {
				return property;
			}
		}
		return null;
	}

	public Iterator iterator() {
		return fProperties.iterator();
	}

	/** Called after the members have been updated. */
	public abstract void set();
}
