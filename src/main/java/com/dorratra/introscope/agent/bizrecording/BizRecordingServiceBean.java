package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.container.beans.AIsengardBean;

/**
 * Server-side entry for business recording: the bean's instance data is the agent, and the
 * server opens and closes recording sessions through it.
 */
public class BizRecordingServiceBean extends AIsengardBean {
	private BizRecordingAdministrator fAdministrator;

	public void activate() throws Exception {
		// The instance data must be an IAgent. Session calls made before activate find no
		// administrator.
		fAdministrator = BizRecordingAdministrator.getBizRecordingAdministrator((IAgent) getBeanDescriptor().getInstanceData());
	}

	public void addBizRecordingSession(String sessionId, String ipFilter, String languageFilter, String timeout, EMBizRecordingCallbackWrapper callback) {
		// Arguments, including the timeout string, are passed on unparsed.
		fAdministrator.addBizRecordingSession(sessionId, ipFilter, languageFilter, timeout, callback);
	}

	public void removeBizRecordingSession(String sessionId) {
		fAdministrator.removeBizRecordingSession(sessionId);
	}
}
