/*
 * Handles a close request on the dialog frame's window by hiding it, disposing it and ending the
 * program with status 1.
 */
package com.dorratra.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogFrameWindowListener extends WindowAdapter {
	final ApplicationUIHelper.DialogFrame dialogFrame;

	DialogFrameWindowListener(ApplicationUIHelper.DialogFrame newDialogFrame) {
		dialogFrame = newDialogFrame;
	}

	public void windowClosing(WindowEvent e) {
		dialogFrame.setVisible(false);
		dialogFrame.dispose();
		// This stops the whole JVM, not only this frame.
		System.exit(1);
	}
}
