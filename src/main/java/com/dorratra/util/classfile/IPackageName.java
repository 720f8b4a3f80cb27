package com.dorratra.util.classfile;

/**
 * The package part of a class name.
 */
public interface IPackageName
{
	/** The package in class-file (slashed) form, e.g. "a/b"; empty for the default package. */
	public String getNameString();
}
