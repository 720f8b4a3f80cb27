package com.dorratra.util.finder;

import com.dorratra.util.resource.IResource;

/** Looks for a resource; null when not found. */
public interface IResourceFinder {
	/**
	 * Null lets a compound finder go on to its next finder.
	 */
	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback);
}
