package com.dorratra.util.resource;

/**
 * A named resource (a file, or a class path resource) that configuration is read from.
 */
public interface IResource {

	/**
	 * When IResource_isFileResource is true, getRelativeResource reads this as a file path.
	 */
	String IResource_getLocation();

	boolean IResource_isFileResource();
}
