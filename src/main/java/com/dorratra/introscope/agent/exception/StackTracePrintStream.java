/*
 * Captures printed text, such as a stack trace, in a growable char buffer rather than the wrapped
 * stream. The print and println overrides append at a cursor, doubling the buffer when it fills;
 * getString returns the text so far and reset rewinds for reuse.
 */
package com.dorratra.introscope.agent.exception;

import java.io.OutputStream;
import java.io.PrintStream;

final class StackTracePrintStream extends PrintStream
{
	private static final String kLineSeparatorPropertyName = "line.separator";

	private final char [] fLineSeparator = System.getProperty(kLineSeparatorPropertyName).toCharArray();

	private int fCursor = 0;

	// the following invariant should be maintained:  fChars.length == fCharCount
	private char [] fChars;
	private int     fCharCount;

	/**
	 * initialSize must be above zero, since growBuffer doubles it and zero would never grow.
	 */
	public StackTracePrintStream(OutputStream dummy, int initialSize)
	{
		super(dummy);

		fChars      = new char[initialSize];
		fCharCount  = initialSize;
	}

	public synchronized void print(char [] data)
	{
		// With 1024 chars, cursor 1000 and 100 new chars, one doubling gives 2048.
		while (fCursor + data.length > fCharCount)
			growBuffer();

		System.arraycopy(data, 0, fChars, fCursor, data.length);

		fCursor += data.length;
	}

	public synchronized void print(String s)
	{
		if (s == null)
			s = "null";

		final int length = s.length();

		while (fCursor + length > fCharCount)
			growBuffer();

		s.getChars(0, length, fChars, fCursor);
		fCursor += length;
	}

	public synchronized void print(Object obj)
	{
		print(String.valueOf(obj));
	}

	public synchronized void println(char [] data)
	{
		print(data);
		printSeparator();
	}

	public synchronized void println(String s)
	{
		print(s);
		printSeparator();
	}

	public synchronized void println(Object obj)
	{
		print(obj);
		printSeparator();
	}

	public synchronized void println()
	{
		printSeparator();
	}

	private void printSeparator()
	{
		print(fLineSeparator);
	}

	private void growBuffer()
	{
		final int newSize = fCharCount * 2;
		final char [] newBuffer = new char[newSize];
		System.arraycopy(fChars, 0, newBuffer, 0, fCharCount);
		fCharCount  = newSize;
		fChars      = newBuffer;
	}

	/**
	 * Only chars before the cursor are returned, so leftovers from before a reset never appear.
	 */
	public String getString()
	{
		return new String(fChars, 0, fCursor);
	}

	/**
	 * The buffer keeps its grown size across resets.
	 */
	public void reset()
	{
		fCursor = 0;
	}

	public void flush()
	{
		// do nothing
	}

}
