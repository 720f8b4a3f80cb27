package com.dorratra.util.properties;

/** A property whose value is derived from a composite property rather than read by key. */
public interface DerivedProperty {
	public String getPropertyName();

	/**
	 * MultiPropertyKeyAdapter treats null as "no value" and moves on to the next source.
	 */
	public String getValue();
}
