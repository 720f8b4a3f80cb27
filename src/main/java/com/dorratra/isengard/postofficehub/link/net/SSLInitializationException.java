package com.dorratra.isengard.postofficehub.link.net;

/** SSL set-up failure; unchecked because ISSLSocketFactory.getSSLContext() declares no exception. */
public class SSLInitializationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the cause, so the underlying SSL failure stays visible.
	 */
	public SSLInitializationException(String message, Throwable cause) { super(message, cause); }
}
