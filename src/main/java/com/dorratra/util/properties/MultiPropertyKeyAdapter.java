package com.dorratra.util.properties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renames properties: each target key is fed by one or more sources (a property key or a derived
 * property). The source registered first that has a value wins.
 */
public class MultiPropertyKeyAdapter {

	private final IndexedProperties fProperties;

	/** target key -> list of sources in registration order */
	private final Map fMappings = new LinkedHashMap();

	public MultiPropertyKeyAdapter(IndexedProperties properties) {
		this.fProperties = properties;
	}

	/** @param source a property key (String) or a {@link DerivedProperty} */
	public void setKeyMapping(Object source, String targetKey) {
		// Registering the same source again for a target keeps its first position. Whether two
		// DerivedProperty objects count as the same depends on their equals.
		List sources = (List) fMappings.get(targetKey);
		if (sources == null) {
			sources = new ArrayList();
			fMappings.put(targetKey, sources);
		}
		if (!sources.contains(source)) {
			sources.add(source);
		}
	}

	/** The value the target key gets, or null. */
	public String getMappedPropertyValue(String targetKey) {
		List sources = (List) fMappings.get(targetKey);
		if (sources != null) {
			for (Iterator i = sources.iterator(); i.hasNext();) {
				// An empty string counts as a value and ends the search; only null moves on to the
				// next source.
				String value = getSourceValue(i.next());
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/** The properties themselves, plus target key -> value for every target that has a value. */
	public Map getAdaptedProperties() {
		Map result = new HashMap();
		// propertyNames includes keys that exist only in the defaults.
		for (Enumeration e = fProperties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			result.put(key, fProperties.getProperty(key));
		}
		// Targets are put after the raw keys, so a mapped value overrides a raw property of the
		// same name. A target with no value leaves any raw property of that name in place.
		for (Iterator i = fMappings.keySet().iterator(); i.hasNext();) {
			String target = (String) i.next();
			String value = getMappedPropertyValue(target);
			if (value != null) {
				result.put(target, value);
			}
		}
		return result;
	}

	private String getSourceValue(Object source) {
		if (source instanceof DerivedProperty) {
			return ((DerivedProperty) source).getValue();
		}
		// Any source that is not a DerivedProperty must be a String, or this cast throws
		// ClassCastException.
		return fProperties.getProperty((String) source);
	}
}
