package com.dorratra.util.resource;

import java.io.File;

/**
 * A resource that is a file on disk.
 */
public class FileBasedResource implements IResource {

	private final File fFile;

	public FileBasedResource(File file) {
		// Resolved against the working directory once, here, so later changes to it do not move
		// the resource. A null file throws NullPointerException.
		fFile = file.getAbsoluteFile();
	}

	public String IResource_getLocation() {
		return fFile.getPath();
	}

	public boolean IResource_isFileResource() {
		return true;
	}

	/**
	 * A file resource for a path; a relative path is taken relative to the directory of the base
	 * resource when that is a file, otherwise to the working directory.
	 */
	public static IResource getRelativeResource(String path, IResource base) {
		File file = new File(path);
		if (!file.isAbsolute() && base != null && base.IResource_isFileResource()) {
			// If the base location has no parent, the parent is null and the path is taken
			// relative to the working directory.
			file = new File(new File(base.IResource_getLocation()).getParentFile(), path);
		}
		return new FileBasedResource(file);
	}

	public String toString() {
		return fFile.getPath();
	}
}
