package com.dorratra.introscope.domain;

import com.dorratra.util.text.IStringLocalizer;

/** Turns a full domain path ("SuperDomain/Sales/Europe") into its simple name ("Europe"). */
public class DomainNameConverter {

	/**
	 * The localizer is not kept; the conversion is static.
	 */
	public DomainNameConverter(IStringLocalizer localizer) {
	}

	/** The last '/'-separated segment of the domain; null stays null. */
	public static String convertName(String fullDomain) {
		if (fullDomain == null) {
			return null;
		}
		int slash = fullDomain.lastIndexOf('/');
		// A trailing slash gives an empty name: "Sales/" gives "".
		return slash < 0 ? fullDomain : fullDomain.substring(slash + 1);
	}
}
