package com.dorratra.introscope.agent.bizrecording;

/**
 * Used where header and status changes must be ignored; content type and character encoding are
 * still recorded by the base class.
 */
class NullResponseWrapper extends ResponseWrapper {

	// no-op variant that discards headers and status changes
	@Override
	void addHeader(String key, String value) {
	}
	
	@Override
	void setHeader(String key, String value) {
	}
	
	@Override
	void setStatusCode(int sc, String msg) {
	}
	
}
