package com.dorratra.introscope.agent.transactiontrace;

import javax.naming.NameNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the platform helpers (one per application server kind) that carry cross-process
 * correlation data across EJB calls.
 */
public class CrossProcessDataHelper {
	/**
	 * Created eagerly, so every caller shares the one registry.
	 */
	private static final CrossProcessDataHelper sInstance = new CrossProcessDataHelper();

	private final List fHelpers = new ArrayList();

	private CrossProcessDataHelper() {
	}

	public static CrossProcessDataHelper getInstance() {
		return sInstance;
	}

	/** A helper of a platform already registered is replaced. */
	public synchronized void register(IPlatformCrossProcessDataHelper helper) {
		for (int i = 0; i < fHelpers.size(); i++) {
			// Helpers are matched by platform type, so the list never holds two helpers of the
			// same type.
			if (((IPlatformCrossProcessDataHelper) fHelpers.get(i)).getPlatformType() == helper.getPlatformType()) {
				// Replacing keeps the old slot, so order is fixed by a platform's first
				// registration.
				fHelpers.set(i, helper);
				return;
			}
		}
		fHelpers.add(helper);
	}

	/**
	 * The helper for EJB correlation: the one registered first, or null when no platform helper is
	 * registered. NameNotFoundException is declared for platforms that look their context up by name.
	 */
	public synchronized IPlatformCrossProcessDataHelper getValidEjbCrossProcessHelper() throws NameNotFoundException {
		// The first platform registered wins even when others are present.
		return fHelpers.isEmpty() ? null : (IPlatformCrossProcessDataHelper) fHelpers.get(0);
	}
}
