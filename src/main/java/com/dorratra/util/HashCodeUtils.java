package com.dorratra.util;

/**
 * Helpers to build hash codes field by field (31 * hash + value), and to extend the hash code of a
 * String as if more text were appended to it.
 */
public final class HashCodeUtils {

	private static final int kMultiplier = 31;

	private HashCodeUtils() {
	}

	public static int accumulateHashCode(int hash, long value) {
		// Folds the high 32 bits into the low ones, as Long.hashCode does.
		return kMultiplier * hash + (int) (value ^ (value >>> 32));
	}

	public static int accumulateHashCode(int hash, boolean value) {
		// These are the values of Boolean.hashCode.
		return kMultiplier * hash + (value ? 1231 : 1237);
	}

	public static int accumulateHashCode(int hash, String value) {
		return kMultiplier * hash + ((value == null) ? 0 : value.hashCode());
	}

	/**
	 * Adds an object that must not be null.
	 */
	public static int unsafeAccumulateHashCode(int hash, Object value) {
		return kMultiplier * hash + value.hashCode();
	}

	/**
	 * The String hash code of (s + appended), given the hash code of s.
	 */
	public static int appendHashCode(int hash, String appended) {
		int result = hash;
		for (int i = 0; i < appended.length(); i++) {
			result = kMultiplier * result + appended.charAt(i);
		}
		return result;
	}

	/**
	 * The String hash code of (s + t), given the hash code of s and the hash code and length of t.
	 */
	public static int appendHashCode(int hash, int appendedHash, int appendedLength) {
		int power = 1;
		for (int i = 0; i < appendedLength; i++) {
			power *= kMultiplier;
		}
		// Overflow wraps just as it does in String.hashCode, so this equals the joined text's
		// hash. For example, "a" (97) plus "b" (98, length 1) gives 97*31+98 = 3105, the hash of
		// "ab".
		return hash * power + appendedHash;
	}
}
