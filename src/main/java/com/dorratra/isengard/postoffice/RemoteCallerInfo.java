/*
 * Pairs the post office that sent a message with the remote host it came from. Both are set once
 * at construction, and toString renders them as office@host, for example hub:office@host.
 */
package com.dorratra.isengard.postoffice;

/** Who sent the message being delivered on the current thread. */
public class RemoteCallerInfo {
	private final PostOfficeSpecifier fPostOffice;
	private final Object fRemoteHost;

	public RemoteCallerInfo(PostOfficeSpecifier postOffice, Object remoteHost) {
		fPostOffice = postOffice;
		fRemoteHost = remoteHost;
	}

	public PostOfficeSpecifier getPostOffice() {
		return fPostOffice;
	}

	public Object getRemoteHost() {
		return fRemoteHost;
	}

	public String toString() {
		return fPostOffice + "@" + fRemoteHost;
	}
}
