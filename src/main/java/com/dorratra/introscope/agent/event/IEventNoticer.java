package com.dorratra.introscope.agent.event;

/** An event noticer plugin: told about the events that probes notice under its name. */
public interface IEventNoticer {

	/**
	 * One call per noticed event, with the probed method's class, name and signature.
	 */
	public void IEventNoticer_noticeEvent(String className, String methodName, String methodSignature, String eventName, String identifier, Object source, String details, String moreDetails);
}
