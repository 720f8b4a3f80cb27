package com.dorratra.introscope.agent.event;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands events noticed by probes to the event noticer named by the event (a registered plugin
 * class or a class name); each noticer is created once. Events for unknown noticers are dropped.
 */
public class EventAdministrator {
	/**
	 * Marks names that have no noticer, so a failed load is not retried on every event.
	 */
	private static final Object kNoNoticer = new Object();

	private final EnterpriseAgent fAgent;
	private EventNoticerLoader fLoader;
	private final Map fNoticers = new HashMap();

	public EventAdministrator(EnterpriseAgent agent) {
		fAgent = agent;
	}

	public void noticeEvent(String className, String methodName, String methodSignature, String eventName, String identifier, Object source, String details, String moreDetails) {
		IEventNoticer noticer = getNoticer(eventName);
		if (noticer != null) {
			noticer.IEventNoticer_noticeEvent(className, methodName, methodSignature, eventName, identifier, source, details, moreDetails);
		}
	}

	/**
	 * Synchronized so each name is loaded and its noticer created at most once.
	 */
	private synchronized IEventNoticer getNoticer(String name) {
		if (name == null) {
			return null;
		}
		Object noticer = fNoticers.get(name);
		if (noticer == null) {
			if (fLoader == null) {
				// The loader is created only when the first unknown name arrives.
				fLoader = new EventNoticerLoader(fAgent);
			}
			noticer = fLoader.loadEventNoticer(name);
			// A null result is stored as kNoNoticer, so later events for that name are dropped
			// without loading.
			fNoticers.put(name, noticer == null ? kNoNoticer : noticer);
		}
		return noticer == kNoNoticer ? null : (IEventNoticer) noticer;
	}
}
