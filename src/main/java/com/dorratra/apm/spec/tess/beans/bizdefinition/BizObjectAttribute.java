/*
 * Serializable name and value pair. It has no setters, so fields are set only by the two-argument
 * constructor.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Serializable;

/**
 * A named attribute of a business object.
 */
public class BizObjectAttribute implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fName;
	private String fValue;

	public BizObjectAttribute() {}

	public BizObjectAttribute(String name, String value)
	{
		fName = name;
		fValue = value;
	}

	public String getName() { return fName; }
	public String getValue() { return fValue; }
}
