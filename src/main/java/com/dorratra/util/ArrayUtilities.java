package com.dorratra.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public final class ArrayUtilities {

	private ArrayUtilities() {
	}

	/**
	 * A new array of the given component type holding the elements of the first array followed by
	 * those of the second; a null array counts as empty.
	 */
	public static Object append(Object[] first, Object[] second, Class componentType) {
		final int firstLength = (first == null) ? 0 : first.length;
		final int secondLength = (second == null) ? 0 : second.length;
		// The result is returned as Object because its type comes from componentType; callers cast
		// it, for example to String[].
		final Object result = Array.newInstance(componentType, firstLength + secondLength);
		// Skipping zero lengths means a null array is never touched.
		if (firstLength > 0) {
			System.arraycopy(first, 0, result, 0, firstLength);
		}
		if (secondLength > 0) {
			System.arraycopy(second, 0, result, firstLength, secondLength);
		}
		return result;
	}
}
