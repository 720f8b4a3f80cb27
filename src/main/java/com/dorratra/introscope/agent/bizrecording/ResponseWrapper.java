/*
 * Holds the parts of an HTTP response (status code, reason message, content type and headers) and
 * renders the headers as "key: value" lines. setStatusCode fills a missing message from a static
 * table of standard reason phrases and falls back to "Unknown". Header values share one map, where
 * a key holds a single String until a second value is added and then holds a HashSet of Strings.
 * getHeader caches its rendered text, and addHeader and setHeader clear that cache so the next
 * call rebuilds it. NullResponseWrapper overrides the mutators with empty bodies so that changes
 * are discarded.
 */
package com.dorratra.introscope.agent.bizrecording;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

class ResponseWrapper {

	// maps various status codes to their English messages
	private static final HashMap kDefaultMessages;
	private static final int kDefaultStatusCode = 200;
	private static final String kUnknownMessage = "Unknown";
	/**
	 * Because the content type starts as null, setCharacterEncoding has no effect until
	 * setContentType has been called.
	 */
	private static final String kDefaultContentType = null;
	private static final String kCharSetPrefix = ";charset=";
	
	private int fStatusCode;
	private String fMessage;
	private String fContentType;
	/**
	 * Each value is either a String or, after a second addHeader call for the same key, a HashSet
	 * of Strings.
	 */
	private HashMap fHeaders;
	/**
	 * Null means the rendered header text must be rebuilt by getHeader.
	 */
	private String fAssembledHeader = null;
	
	
	/*
	 * Generate list of default HTTP(S) status codes.
	 */
	static {
		kDefaultMessages = new HashMap();
		kDefaultMessages.put(new Integer(100), "Continue");
		kDefaultMessages.put(new Integer(101), "Switching Protocols");
		kDefaultMessages.put(new Integer(200), "OK");
		kDefaultMessages.put(new Integer(201), "Created");
		kDefaultMessages.put(new Integer(202), "Accepted");
		kDefaultMessages.put(new Integer(203), "Non-Authoritative Information");
		kDefaultMessages.put(new Integer(204), "No Content");
		kDefaultMessages.put(new Integer(205), "Reset Content");
		kDefaultMessages.put(new Integer(206), "Partial Content");
		kDefaultMessages.put(new Integer(300), "Multiple Choices");
		kDefaultMessages.put(new Integer(301), "Moved Permanently");
		kDefaultMessages.put(new Integer(302), "Found");
		kDefaultMessages.put(new Integer(303), "See Other");
		kDefaultMessages.put(new Integer(304), "Not Modified");
		kDefaultMessages.put(new Integer(305), "Use Proxy");
		kDefaultMessages.put(new Integer(307), "Temporary Redirect");
		kDefaultMessages.put(new Integer(400), "Bad Request");
		kDefaultMessages.put(new Integer(401), "Unauthorized");
		kDefaultMessages.put(new Integer(402), "Payment Required");
		kDefaultMessages.put(new Integer(403), "Forbidden");
		kDefaultMessages.put(new Integer(404), "Not Found");
		kDefaultMessages.put(new Integer(405), "Method Not Allowed");
		kDefaultMessages.put(new Integer(406), "Not Acceptable");
		kDefaultMessages.put(new Integer(407), "Proxy Authentication Required");
		kDefaultMessages.put(new Integer(408), "Request Time-out");
		kDefaultMessages.put(new Integer(409), "Conflict");
		kDefaultMessages.put(new Integer(410), "Gone");
		kDefaultMessages.put(new Integer(411), "Length Required");
		kDefaultMessages.put(new Integer(412), "Precondition Failed");
		kDefaultMessages.put(new Integer(413), "Request Entity Too Large");
		kDefaultMessages.put(new Integer(414), "Request-URI Too Large");
		kDefaultMessages.put(new Integer(415), "Unsupported Media Type");
		kDefaultMessages.put(new Integer(416), "Requested range not satisfiable");
		kDefaultMessages.put(new Integer(417), "Expectation Failed");
		kDefaultMessages.put(new Integer(500), "Internal Server Error");
		kDefaultMessages.put(new Integer(501), "Not Implemented");
		kDefaultMessages.put(new Integer(502), "Bad Gateway");
		kDefaultMessages.put(new Integer(503), "Service Unavailable");
		kDefaultMessages.put(new Integer(504), "Gateway Time-out");
		kDefaultMessages.put(new Integer(505), "HTTP Version not supported");
	}
	
	
	ResponseWrapper() {
		// This goes through the overridable setter, so in NullResponseWrapper, whose override is
		// empty, the status stays 0 and the message stays null.
		setStatusCode(kDefaultStatusCode, null); 
		fContentType = kDefaultContentType;
		fHeaders = new HashMap();
	}
	
	/**
	 * Replaces anything after the first ';' with ";charset=" plus the encoding, so "text/html;
	 * level=1" with "UTF-8" becomes "text/html;charset=UTF-8". When no content type is set, the
	 * encoding is dropped rather than kept for a later setContentType.
	 */
	void setCharacterEncoding(String charEncoding) {
		if (charEncoding == null || charEncoding.equals("")) return; // nothing to append
		else {
			String charSetSuffixForContentType = new StringBuilder(kCharSetPrefix).append(charEncoding).toString();
			if (fContentType != null) {
				int endOfContType = fContentType.indexOf(";");
				if (endOfContType == -1) {
					fContentType = fContentType + charSetSuffixForContentType;
				} else {
					fContentType = fContentType.substring(0, endOfContType) + charSetSuffixForContentType;
				}
			}
			return;
		}
	}
	
	void setStatusCode(int sc, String msg) {
		this.fStatusCode = sc;
		
		// Only a null message triggers the lookup, so an explicit empty string is kept, while 404
		// gives "Not Found" and an unlisted code such as 299 gives "Unknown".
		if (msg == null) {
			Integer key = new Integer(sc);
			fMessage = (String) kDefaultMessages.get(key);
		} else {
			fMessage = msg;
		}
		if (fMessage == null) {
			fMessage = kUnknownMessage;
		}
	}
	
	void setContentType(String contentType) {
		fContentType = contentType;
		
	}
	
	void addHeader(String key, String value) {
		fAssembledHeader = null;
		if (fHeaders.containsKey(key)) {
			Object old = fHeaders.get(key);
			// On the second value for a key, the String is converted to a set holding both values.
			// Since a set is used, repeating an identical value adds no extra line, and the output
			// order of the values is not kept.
			if (old instanceof String) { 
				HashSet newEntry = new HashSet();
				newEntry.add(old);
				newEntry.add(value);
				fHeaders.put(key, newEntry);
			} else {
				((HashSet) old).add(value);
			}
		} else {
			fHeaders.put(key, value);
		}
	}
	
	void setHeader(String key, String value) {
		fAssembledHeader = null;
		// Any set of earlier values for the key is replaced by this single String.
		fHeaders.put(key, value);
	}
	
	public int getStatusCode() {
		return fStatusCode;
	}
	
	public String getMessage() {
		return fMessage;
	}
	
	public String getContentType() {
		return fContentType;
	}
	
	public String getHeader() {
		if (fAssembledHeader == null) {
			StringBuffer buf = new StringBuffer();
			// HashMap iteration makes the order of header lines unspecified, and an empty map
			// yields "", which is also cached.
			Iterator itr = fHeaders.entrySet().iterator();			
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				String key = (String)entry.getKey();
				Object val = entry.getValue();
				if (val instanceof String) {
					buf.append(key).append(": ").append((String)val).append('\n');
				} else {
					// assume HashSet
					Iterator values = ((HashSet)val).iterator();
					while (values.hasNext()) {
						buf.append(key).append(": ").append((String)values.next()).append('\n');
					}
				}
			}
			fAssembledHeader = buf.toString();
		}
		return fAssembledHeader;
	}
	
}
