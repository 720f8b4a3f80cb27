package com.dorratra.introscope.spec.metric;

import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Canonical-enabled String that chops at a delimiter.
 */
public class StringParser implements Externalizable, CharSequence {
	private static final long serialVersionUID = 6302697429361907728L;
	/**
	 * Lets an empty parser hash like an empty String. In every case, hashCode() equals
	 * getEntireString().hashCode().
	 */
	private static final int kEmptyStringHashCode = new String().hashCode();
	private static final String[] kEmptyStringArray = new String[0];

	public StringParser(char delimiter, String entireString) {
		initializeFromString(delimiter, entireString);
	}

	public StringParser(char delimiter, String[] segments) {
		initializeFromStringArray(delimiter, segments, 0, segments.length);
	}

	public StringParser(char delimiter, String[] segments, int pStartSegmentIndex, int pNumSegments) {
		initializeFromStringArray(delimiter, segments, pStartSegmentIndex, pNumSegments);
	}

	public StringParser() {
	}

	/**
	 * Returns the entire string that is represented by this StringParser. This method is an alias of <code>toString()</code>.
	 */
	public String getEntireString() {
		// 256 is only the starting capacity.
		StringBuffer b = new StringBuffer(256);
		for (int i = 0; i < fSegments.length; i++) {
			if (i > 0)
				b.append((char) fSeparator);
			b.append(fSegments[i]);
		}
		return b.toString();
	}

	public String getSegment(int pSegmentIndex) {
		return fSegments[pSegmentIndex];
	}

	/**
	 * Returns the number of segments in this String parser.
	 */
	public int getSegmentCount() {
		return fSegments.length;
	}

	/**
	 * Returns true if this StringParser is empty (contains zero segments).
	 */
	public boolean isEmpty() {
		if (fSegments.length == 0)
			return true;
		return false;
	}

	/**
	 * <p>
	 * Returns a substring of this String Parser, in String form, consisting of all segments between 0 and <code>pSegmentIndexInclusive</code>, inclusive. For example: if the parser holds the segments
	 * foo, bar, bop, and baz, <code>getPrefixIncludingSegmentN(2)</code> would return "foo/bar/bop" assuming the segment delimiter is a forward-slash.
	 * </p>
	 * 
	 * @param pSegmentIndexInclusive -
	 *            the index of the last segment you want included in this substring.
	 */
	public String getPrefixIncludingSegmentN(int pSegmentIndexInclusive) {
		// A negative index skips the loop and returns an empty string.
		if (pSegmentIndexInclusive >= getSegmentCount())
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer(String.valueOf(pSegmentIndexInclusive)).append(" >= ").append(getSegmentCount())
							.toString());
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i <= pSegmentIndexInclusive; i++) {
			if (i != 0)
				buffer.append((char) fSeparator);
			buffer.append(getSegment(i));
		}
		return buffer.toString();
	}

	/**
	 * <p>
	 * Returns a substring of this String Parser, in String form, consisting of all segments between indexes <code>pSegmentIndexStart</code> and the last element of the string parser, inclusive of
	 * both. For example: if the parser holds the segments foo, bar, bop, and baz, <code>getSubSegment(2)</code> would return "bop/baz"
	 * </p>
	 * 
	 * @param pSegmentIndexStart -
	 *            the index of the first segment you want included in this substring.
	 */
	public String getSubSegment(int pSegmentIndexStart) {
		// A start equal to the segment count is allowed and returns an empty string.
		if (pSegmentIndexStart > getSegmentCount())
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer(String.valueOf(pSegmentIndexStart)).append(" > ").append(getSegmentCount())
							.toString());
		StringBuffer buffer = new StringBuffer();
		for (int i = pSegmentIndexStart, max = getSegmentCount(); i < max; i++) {
			if (i != pSegmentIndexStart)
				buffer.append((char) fSeparator);
			buffer.append(getSegment(i));
		}
		return buffer.toString();
	}

	/**
	 * 
	 * @param pNumSeparatorsToSkip -
	 *            the number of segments that are left out of the suffix.
	 */
	public String getSuffixStartingWithSegmentN(int pNumSeparatorsToSkip) {
		// Behaves like getSubSegment: with segments a, b, c and '|', skipping 1 gives "b|c".
		if (pNumSeparatorsToSkip > getSegmentCount())
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer(String.valueOf(pNumSeparatorsToSkip)).append(" > ").append(getSegmentCount())
							.toString());
		StringBuffer buffer = new StringBuffer();
		for (int i = pNumSeparatorsToSkip; i < getSegmentCount(); i++) {
			if (i != pNumSeparatorsToSkip)
				buffer.append((char) fSeparator);
			buffer.append(getSegment(i));
		}
		return buffer.toString();
	}

	/**
	 * Splits the string at the delimiter into canonical segments.
	 * 
	 * @param pEntireString
	 * @param pDelimiter
	 */
	private void initializeFromString(char pDelimiter, String pEntireString) {
		this.fSeparator = pDelimiter;
		// Null and "" both give zero segments, so they read back the same.
		if (pEntireString == null || pEntireString.length() == 0) {
			// EMPTY CASE
			this.fHashCode = kEmptyStringHashCode;
			this.fSegments = kEmptyStringArray;
		} else {
			ArrayList<String> bag = new ArrayList<String>(32);
			// -- chop
			int lastStart = 0;
			// Every delimiter ends a segment. "a||b" gives "a", "", "b", and a trailing delimiter
			// adds a final empty segment.
			for (int i = 0; i < pEntireString.length(); i++) {
				char c = pEntireString.charAt(i);
				if (c == pDelimiter) {
					String sub = pEntireString.substring(lastStart, i);
					// Segments come from the canonical pool, so equal segments across parsers
					// share one String.
					bag.add(CanonicalObjectPool.getCanonicalString(sub));
					lastStart = i + 1;
				}
			}
			// last part
			String sub = pEntireString.substring(lastStart, pEntireString.length());
			bag.add(CanonicalObjectPool.getCanonicalString(sub));

			// by this time, we have all the chopped segment strings, in a list
			this.fSegments = bag.toArray(new String[bag.size()]);
			// This equals the hash of the rejoined segments, since splitting keeps every
			// character.
			this.fHashCode = pEntireString.hashCode();
		}
	}

	private void initializeFromStringArray(char pSeparator, String[] pSegments, int pStartSegmentIndex,
			int pNumSegments) {
		this.fSeparator = pSeparator;
		this.fSegments = new String[pNumSegments];

		// Canonicalize each segment while building the joined string for the hash code.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < pNumSegments; i++) {
			// pStartSegmentIndex serves as a cursor. Start plus count must not exceed the array
			// length.
			fSegments[i] = CanonicalObjectPool.getCanonicalString(pSegments[pStartSegmentIndex++]);
			if (i != 0)
				buffer.append((char) this.fSeparator);
			buffer.append(fSegments[i]);
		}
		// Hashing the joined text gives the same value the string constructor computes for that
		// text.
		fHashCode = buffer.toString().hashCode();
	}

	/**
	 * Return the fully delimited String.
	 */
	public String toString() {
		return getEntireString();
	}

	private char fSeparator;
	private String[] fSegments;
	private int fHashCode;

	public int hashCode() {
		return fHashCode;
	}

	/**
	 * Equal when both the segments and the separator are the same.
	 */
	public boolean equals(Object o) {
		// Null is rejected by instanceof. The separator is compared too, so the same segments with
		// different separators are unequal.
		if (o instanceof StringParser == false)
			return false;

		if (Arrays.equals(this.fSegments, ((StringParser) o).fSegments) && (((StringParser) o).fSeparator == this.fSeparator))
			return true;
		return false;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The separator goes first, then the joined text; reading splits the text again.
		out.writeChar(fSeparator);
		out.writeObject(getEntireString());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		char separator = in.readChar();
		String entireString = (String) in.readObject();
		initializeFromString(separator, entireString);
	}

	/**
	 * The separator comes from the caller rather than the stream, and only the text is read.
	 */
	public void readExternal(ObjectInput in, byte pSeparator) throws IOException, ClassNotFoundException {
		initializeFromString((char) pSeparator, (String) in.readObject());
	}

	public void smartWriteExternal(ObjectOutput out) throws IOException {
		writeExternal(out);
	}

	public char charAt(int pIndex) {
		int index = pIndex;
		// Walks segment by segment, counting one separator between each pair. For "ab" and "c"
		// with '|', index 2 is '|' and index 3 is 'c'.
		for (int i = 0; i < fSegments.length; i++) {
			if (index < fSegments[i].length())
				return fSegments[i].charAt(index);
			else {
				index -= fSegments[i].length();
				if (index == 0)
					return this.fSeparator;
				index--;
			}
		}
		throw new IndexOutOfBoundsException("Index " + pIndex + " out of bounds with StringParser len "
				+ getEntireString().length());
	}

	public int length() {
		int len = 0;
		// Counts one separator between each pair of segments, matching getEntireString().length().
		// Zero segments give 0.
		for (int i = 0; i < fSegments.length; i++) {
			len += fSegments[i].length();
			if (i > 0)
				len++;
		}
		return len;
	}

	public CharSequence subSequence(int start, int end) {
		// The cut text is split again at the separator, so the result's segments follow the
		// substring, not the original boundaries.
		return new StringParser(this.fSeparator, getEntireString().substring(start, end));
	}

	public static StringParser smartReadExternalESEStringParser(ObjectInput pIn) throws IOException, ClassNotFoundException {
		StringParser sp = new StringParser();
		sp.readExternal(pIn);
		return sp;
	}
}
