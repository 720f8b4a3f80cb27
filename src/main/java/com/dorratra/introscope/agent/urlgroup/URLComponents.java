package com.dorratra.introscope.agent.urlgroup;

import java.util.Map;

/** The parts of a request URL that URL group rules match on; parameter values are String[]. */
public class URLComponents {
	public final String m_protocol;
	public final String m_host;
	/**
	 * Stored as decimal digits: 8080 becomes {'8','0','8','0'}, and -1 keeps its minus sign.
	 */
	public final char[] m_port;
	public final String m_partPath;
	public final Map m_params;

	public URLComponents(String protocol, String host, int port, String partPath, Map params) {
		m_protocol = protocol;
		m_host = host;
		m_port = Integer.toString(port).toCharArray();
		m_partPath = partPath;
		m_params = params;
	}
}
