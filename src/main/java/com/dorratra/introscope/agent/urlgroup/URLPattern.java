package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * This class does the following things
 * 1. parse and split incoming full path string to (path,parameters)
 * 2. create pattern that is a pair of (path,parameters)
 */

class URLPattern {

	private String m_path;
	private HashMap m_hParams;

	public URLPattern( String fullPath ) throws UnsupportedEncodingException
	{

		HashMap paramMap = null;
		// split the full path string into path and query parameters
		int index = fullPath.indexOf('?');  // start of query string
		// A "?" at position 0 is not treated as a query start, so the whole string stays the path.
		String params = ((index > 0)?fullPath.substring(index + 1):"");
		index = (index > 0)?index:fullPath.length();  // end of path

		if ( params != null && params.length() > 0 ) {
			paramMap = new HashMap();
			// Query pairs are decoded as UTF-8, matching how request parameters are compared
			// later.
			TomcatUtil.parseParameters( paramMap, params, "UTF-8" );
		}
		// else paramMap = null

		String path = fullPath.substring(0,index).trim();

		m_path = path;
		m_hParams = paramMap;
	}

	public URLPattern( String path, HashMap params )
	{
		m_path = path;
		m_hParams = params;
	}

	public HashMap getParams()
	{
		return m_hParams;
	}

	public String getPath()
	{
		return m_path;
	}
}
