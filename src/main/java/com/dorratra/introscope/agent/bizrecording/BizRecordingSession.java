package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.introscope.spec.server.beans.bizrecording.IEMBizRecordingServiceCallback;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.util.Glob;
import com.dorratra.util.StringUtils;

class BizRecordingSession {

	// A business recording session represents one user-initiated recording, identified by its session id.
	private final IAgent fAgent;
	private final String fSessionId;
	
	// filters allow for querying of certain types of requests
	private final String fIpFilter;
	private final String fLanguageFilter;

	/*
	 * Selects between the TIM-compatible matching (the default) and the
	 * older 9.0 beta matching, which requires both the client ip and the
	 * language to match.
	 */
	private final boolean fUSeTimCompatibleMatching;
	private final static String kTimCompatibilityKey = "introscope.agent.bizRecording.timCompatible";
	private final Glob[] fLanguageGlobs;
	private final Glob fLanguageGlob;
	
	// the timeout is the number of ms the session runs for, counted from the creation time
	private final long fCreationTime;
	private final long fTimeout;
	private final EMBizRecordingCallbackWrapper fCallback;
	private CallbackConnector fConnector = null;
	
	
	public BizRecordingSession(IAgent agent, String sessionId, String ipFilter, String languageFilter, long timeout, EMBizRecordingCallbackWrapper callback) {
		fAgent = agent;
		fSessionId = sessionId;
		fIpFilter = ipFilter;
		fLanguageFilter = languageFilter;

		// The property defaults to true, so TIM-compatible matching is used unless it is
		// explicitly set to false.
		fUSeTimCompatibleMatching = agent.IAgent_getIndexedProperties().getBooleanProperty(kTimCompatibilityKey, true);
		
		// The 9.0 beta path splits the filter on commas into separate globs, while the TIM path
		// below treats the whole filter string as a single glob.
		String[] globStrings = StringUtils.parseAndTrimList(languageFilter, ",", true);
		Glob[] globs = new Glob[globStrings.length];
		for (int ii = 0; ii < globStrings.length; ii++) {
			globs[ii] = new Glob(globStrings[ii]);
		}
		fLanguageGlobs = globs;
		fLanguageGlob = new Glob(languageFilter);
		// Creation time is fixed at construction; together with fTimeout it defines when the
		// session ends.
		fCreationTime = System.currentTimeMillis();
		fTimeout = timeout;		
		fCallback = callback;
	}

	public String getSessionId() {
		return fSessionId;
	}
	
	public String getClientIpFilter() {
		return fIpFilter;
	}
	
	public String getLanguageFilter() {
		return fLanguageFilter;
	}
	
	public long getTimeout() {
		return fTimeout;
	}
	
	public long getCreationTime() {
		return fCreationTime;
	}
	
	public Callback getCallback() {
		return fCallback;
	}
	
	/**
	 * The connector is built lazily and cached once created; while no server is connected this
	 * returns null and a later call tries again.
	 */
	public CallbackConnector getConnector() {
		if (fConnector == null) {
			try {
				IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();
				if (connectionManager != null) {
					ConnectedServer server = connectionManager.getConnectedServer();
					if (server != null) {
						// Only the first successful construction is kept, so later calls reuse
						// this connector even if the connected server changes.
						fConnector = new CallbackConnector(server.getPostOffice(), fCallback, IEMBizRecordingServiceCallback.class);
					}
				}
			} catch (EndpointNotFoundException enfe) {
				; // nothing we can do; trying again later
			}
		}
		return fConnector;
	}
	
	/*
	 * 9.0 beta matching: the client ip must equal the ip filter and the
	 * language must match one of the comma-separated language globs.
	 */
	private boolean matches_90Beta(String ip, String language) {
		// With no ip filter configured, a non-null ip makes this equals call throw, so beta
		// matching expects a non-null ip filter.
		if (ip == null || !fIpFilter.equals(ip)) return false;
		if (language == null) return false;
		
		boolean match = false;
		int ii = 0;
		// Stops at the first glob that matches; an empty glob list never matches.
		while (!match && ii < fLanguageGlobs.length) {
			match = fLanguageGlobs[ii].matches(language);
			ii++;
		}
		
		return match;
	}
	
	/*
	 * TIM-compatible matching: the match succeeds if either the client ip
	 * equals the ip filter or the language matches the language filter.
	 */
	private boolean matches_internal(String ip, String language) {
		// Either criterion alone is enough, so a session with only an ip filter or only a language
		// filter can still match.
		if (ip != null && fIpFilter != null && fIpFilter.equals(ip)) return true;  // if the ip is a good match, always succeed!
		// An empty language string never matches, even against a glob that would accept it.
		if (language != null && language.length() > 0 && fLanguageGlob != null && fLanguageGlob.matches(language)) return true; // same for language
		return false;
	}
	
	//
	// Evaluates whether or not the session matches on the supplied client ip and language.
	//
	public boolean matches(String ip, String language) {
		if (fUSeTimCompatibleMatching) return matches_internal(ip, language);
		return matches_90Beta(ip, language);
	}
	
}
