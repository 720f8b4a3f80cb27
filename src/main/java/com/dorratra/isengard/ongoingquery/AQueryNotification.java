package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/** A callback that receives the results of an ongoing query itself. */
public abstract class AQueryNotification extends Callback implements IQueryNotification {
	private static final long serialVersionUID = 1L;

	protected AQueryNotification() {
	}

	protected AQueryNotification(PostOffice po) {
		// Binds the callback to the PostOffice with IQueryNotification as its interface.
		super(po, IQueryNotification.class);
	}
}
