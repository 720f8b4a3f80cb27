/*
 * Callback interface for an ongoing query; AQueryNotification implements it as a Callback bound to
 * a PostOffice, so each method may fail with ConnectionException.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Collection;

/** Results of an ongoing query, delivered as they change. */
public interface IQueryNotification {
	void dataAdded(Collection data) throws ConnectionException;

	void dataRemoved(Collection data) throws ConnectionException;

	void dataChanged(Collection data) throws ConnectionException;

	void initialMatchesFinished() throws ConnectionException;

	void noticeException(Exception e) throws ConnectionException;
}
