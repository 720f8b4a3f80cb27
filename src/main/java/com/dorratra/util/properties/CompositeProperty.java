package com.dorratra.util.properties;

/** A property whose value is made of several property keys. */
public interface CompositeProperty {
	public String getPropertyName();

	public boolean hasValue();
}
