package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import java.io.ByteArrayInputStream;

/**
 * Thrown when the JVM refuses to redefine a class; carries the class bytes that were offered.
 */
public class UnsupportedDIOperationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because a stream is not serializable, so getByteStream returns null after
	 * deserialization.
	 */
	private final transient ByteArrayInputStream fByteStream;

	public UnsupportedDIOperationException(UnsupportedOperationException cause, String message, ByteArrayInputStream byteStream)
	{
		super(message, cause);
		fByteStream = byteStream;
	}

	public ByteArrayInputStream getByteStream()
	{
		return fByteStream;
	}
}
