/*
 * Switches the tunnelling factory to HTTPS by overriding its scheme and SSL-context hooks. The
 * context comes from an SSLSocketFactory built from the same properties, and because that
 * construction can fail, this constructor declares Exception.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/** HTTP tunnelling over HTTPS; trust and key stores come from the same keys as SSLSocketFactory. */
public class HttpsTunnelingSocketFactory extends HttpTunnelingSocketFactory {
	private final SSLSocketFactory fSSL;

	public HttpsTunnelingSocketFactory(IndexedProperties properties, IModuleFeedbackChannel feedback) throws Exception {
		super(properties, feedback);
		fSSL = new SSLSocketFactory(properties, feedback);
	}

	protected String getScheme() {
		return "https";
	}

	protected SSLContext getTunnelSSLContext() throws IOException {
		return fSSL.getSSLContext();
	}

	public String getSocketType() {
		return "https";
	}
}
