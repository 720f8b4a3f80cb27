package com.dorratra.util.finder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorratra.util.resource.IResource;

/** Asks its finders in the order they were added; the first resource found wins. */
public class CompoundResourceFinder implements IResourceFinder {

	private final List fFinders = new ArrayList();

	/**
	 * Finders are searched in the order they were added. A finder added twice is asked twice, and
	 * a null finder fails at search time.
	 */
	public void addResourceFinder(IResourceFinder finder) {
		fFinders.add(finder);
	}

	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback) {
		for (Iterator i = fFinders.iterator(); i.hasNext();) {
			// A finder asked earlier may already have reported a failure before a later one
			// succeeds.
			IResource result = ((IResourceFinder) i.next()).IResourceFinder_findResource(feedback);
			if (result != null) {
				return result;
			}
		}
		// Null when no finder found anything, including when none were added.
		return null;
	}
}
