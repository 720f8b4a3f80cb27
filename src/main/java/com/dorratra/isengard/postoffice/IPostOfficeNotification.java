package com.dorratra.isengard.postoffice;

/** Told when a PostOffice becomes reachable from, or is lost to, the PostOffice it is added to. */
public interface IPostOfficeNotification {
	void postOfficeAdded(PostOfficeSpecifier postOffice);

	/**
	 * Also sent for each PostOffice known over a link when that link goes down.
	 */
	void postOfficeRemoved(PostOfficeSpecifier postOffice);
}
