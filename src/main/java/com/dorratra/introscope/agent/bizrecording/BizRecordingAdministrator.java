/*
 * Keeps per-session filters (IP, language, timeout, callback) that callers read as a snapshot,
 * behind a singleton that exists only when the bizRecording enabled property is true. Creating the
 * instance schedules a heartbeat runnable. That runnable waits for the server connection, adds
 * itself as a connection observer and then closes its own behavior. On each connectionUp it adds
 * BizRecordingServiceBean to the connected server, and on connectionDown it clears every session.
 */
package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BizRecordingAdministrator {
	
	/**
	 * Used when the timeout text does not parse: 60 * 1000 = 60000 ms.
	 */
	private static final long kDefaultTimeoutInMillis = 60 * 1000;
	
	private final IAgent	fAgent;
	/**
	 * Maps a session id to its BizRecordingSession; every access in this class locks on the map
	 * itself.
	 */
	private final HashMap fSessions;
	
    /**
     * Singleton instance
     * The instance will be null if the feature is disabled by the configuration
     */
	private static volatile boolean initialized = false;
    private static BizRecordingAdministrator instance = null;
    /**
     * The property is read once. The flag is set first, so a reentrant call returns the still-null
     * instance. If the property is false, the instance stays null and later calls return null
     * without reading the property again; the agent passed to later calls is ignored.
     */
    public static synchronized BizRecordingAdministrator getBizRecordingAdministrator(IAgent agent) {
		if (!initialized) {
			// Avoid reentrance to this method
			initialized = true;
			
			BooleanConfigurationProperty bizRecordingEnabledProp = new BooleanConfigurationProperty("introscope.agent.bizRecording.enabled",
							Boolean.TRUE,
							"Agent_BizRecording_Enabled",
							false,
							false,
							agent.IAgent_getModuleFeedback(),
							new Module("BizRecordingAdministrator"),
							agent.IAgent_getStringLocalizer()) {};
			agent.IAgent_getConfigurationManager().add(bizRecordingEnabledProp);
			boolean bizRecordingEnabled = ((Boolean)bizRecordingEnabledProp.getValue()).booleanValue();
			if (bizRecordingEnabled) {
				instance = new BizRecordingAdministrator(agent);
			}
		}
    	return instance;
    }
    
    /**
     * Create the administrator
     */
    private BizRecordingAdministrator(IAgent agent) {
    	fAgent = agent;
    	fSessions = new HashMap();
    	
    	BizRecordingRegistrationRunnable target = new BizRecordingRegistrationRunnable();
    	// The behavior handle exists only after addBehavior returns, so it is handed to the
    	// runnable afterwards through the synchronized setBehavior.
    	IRegisteredBehavior behavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(target, "Register BizRecording Bean", true, 1000L, System.currentTimeMillis() + 2000L);
    	target.setBehavior(behavior);
    }
    
    public IAgent getAgent() {
    	return fAgent;
    }
    
    /**
     * @return Snapshot of user filters that should be checked during transaction tracing.
     */
    public Map getBizRecordingSessions() {
		// Expired sessions are pruned before the copy: a session created at 1000 with timeout
		// 60000 is removed once the clock passes 61000. The clone is shallow, so callers get their
		// own map but the same session objects.
		long currentTime = System.currentTimeMillis();
    	synchronized (fSessions) {
    		Iterator itr = fSessions.entrySet().iterator();
    		while (itr.hasNext()) {
    			Map.Entry entry = (Map.Entry) itr.next();
    			BizRecordingSession params = (BizRecordingSession) entry.getValue();
    			if (currentTime > params.getCreationTime() + params.getTimeout()) {
    				itr.remove();
    			}
    		}
    		Map result = (Map) fSessions.clone();
			return result;
    	}
    }
    
    /**
     * Add a filter.
     */
    public void addBizRecordingSession(String sessionId, 
    							 String ipFilter, 
    							 String languageFilter, 
    							 String timeout,
				 EMBizRecordingCallbackWrapper callback) {
    	
    	// The timeout string is read as milliseconds: "100000" gives 100000 ms, while null or
    	// "abc" throws NumberFormatException and keeps 60000.
    	long timeoutInMillis = kDefaultTimeoutInMillis;
    	try {
    		timeoutInMillis = Integer.parseInt(timeout);
    	}
    	catch (NumberFormatException e) {
    		// Keep default
    	}
    	BizRecordingSession param = new BizRecordingSession(fAgent, sessionId, ipFilter, languageFilter, timeoutInMillis, callback);
    	synchronized (fSessions) {
			// An existing id keeps its first session and the new one is dropped, though the debug
			// line below is still written.
			if (!fSessions.containsKey(sessionId)) {
				fSessions.put(sessionId, param);
			}
    	}
    	fAgent.IAgent_getModuleFeedback().debug("BizRecording session " + sessionId + "(" + ipFilter + ", " + languageFilter + ") added");
    }

    /**
     * Remove a filter.
     */
    public void removeBizRecordingSession(String sessionId) {
    	synchronized (fSessions) {
    		fSessions.remove(sessionId);
    	}
    	fAgent.IAgent_getModuleFeedback().debug("BizRecording session " + sessionId + " removed");
    }
    
    private void debug_addBizRecordingSessions() {
    	addBizRecordingSession("001", "127.0.0.1", "*", "100000", null);
    	addBizRecordingSession("002", "127.0.0.1", "en-us", "100000", null);
    	addBizRecordingSession("003", "127.0.0.1", "en-wilycem", "100000", null);
    }
    
    class BizRecordingRegistrationRunnable implements ITimestampedRunnable, IServerConnectionNotification {
    	private IRegisteredBehavior fBehavior = null;
    	private boolean fInitialized = false;
    	    	
    	/**
    	 * Retries on each heartbeat until the server connection exists. After the observer is
    	 * added, fInitialized stops it from being added twice, and the behavior is closed. If
    	 * setBehavior has not run yet, the close happens on a later run.
    	 */
    	public void ITimestampedRunnable_execute(long nowInMillis) {
    		if (!fInitialized) {
    			IsengardServerConnectionManager connection = fAgent.IAgent_getIsengardServerConnection();
    			if (connection == null) {
    				// Try later
    				return;
    			}
    			
        		connection.addConnectionObserver(this);
    			
    			fInitialized = true;
    		}
    		synchronized (this) {
    			// Compare to null because this method is not always
    			// called directly after instantiation, for instance when run through a scheduler 
    			// of some kind, which also explains why we synchronize
    			if (fBehavior != null) {
    				fBehavior.close();
    			}
    		}
    	}
    	
    	/**
    	 * Runs on every connection-up event, so the bean is added again after each reconnect; a
    	 * missing connection or server just skips that event.
    	 */
    	public void connectionUp() {
    		try {
    			IsengardServerConnectionManager connection = fAgent.IAgent_getIsengardServerConnection();
    			if (connection == null) {
    				return;
    			}
				ConnectedServer server = connection.getConnectedServer();
				if (server == null) {
					return;
				}
	            server.addBean(BizRecordingServiceBean.class, fAgent);
			} catch (BeanActivationException e) {
                // Not critical; ignored.
			}
    	}
    	
    	public void connectionDown() {
    		// Sessions are dropped when the EM connection goes away
    		synchronized (BizRecordingAdministrator.this.fSessions) {
    			BizRecordingAdministrator.this.fSessions.clear();
    		}
    	}
    	
    	/**
    	 * Synchronized like the block in ITimestampedRunnable_execute, so the handle written here
    	 * is visible there.
    	 */
    	public synchronized void setBehavior(IRegisteredBehavior behavior) {
    		fBehavior = behavior;
    	}
    }
}
