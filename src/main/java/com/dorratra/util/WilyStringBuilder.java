package com.dorratra.util;

/**
 * A reusable string builder (one per thread in the name formatters): reset with setString, then
 * search and replace in place.
 */
public class WilyStringBuilder {

	private final StringBuilder fBuilder;

	public WilyStringBuilder() {
		fBuilder = new StringBuilder();
	}

	public WilyStringBuilder(int capacity) {
		fBuilder = new StringBuilder(capacity);
	}

	public WilyStringBuilder(String initial) {
		fBuilder = new StringBuilder(initial);
	}

	public void setString(String value) {
		// setLength(0) keeps the buffer's capacity, so a reused builder does not allocate again
		// for strings of similar length.
		fBuilder.setLength(0);
		fBuilder.append(value);
	}

	public WilyStringBuilder append(String value) {
		fBuilder.append(value);
		return this;
	}

	public WilyStringBuilder append(int value) {
		fBuilder.append(value);
		return this;
	}

	public WilyStringBuilder append(char value) {
		fBuilder.append(value);
		return this;
	}

	public int length() {
		return fBuilder.length();
	}

	/**
	 * Index of the first occurrence of the character sequence, or -1.
	 */
	public int indexOf(char[] sequence) {
		// If the sequence is longer than the contents, last is negative and the loop never runs,
		// so the result is -1. An empty sequence matches at 0.
		final int last = fBuilder.length() - sequence.length;
		for (int i = 0; i <= last; i++) {
			int j = 0;
			while (j < sequence.length && fBuilder.charAt(i + j) == sequence[j]) {
				j++;
			}
			if (j == sequence.length) {
				return i;
			}
		}
		return -1;
	}

	public WilyStringBuilder replace(int start, int end, String replacement) {
		// A null replacement goes in as the text "null".
		fBuilder.replace(start, end, String.valueOf(replacement));
		return this;
	}

	public String toString() {
		return fBuilder.toString();
	}
}
