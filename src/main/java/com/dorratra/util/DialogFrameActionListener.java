/*
 * Handles any action on the dialog frame by hiding it, releasing it and then ending the whole
 * program with exit status 1.
 */
package com.dorratra.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogFrameActionListener implements ActionListener {
	final ApplicationUIHelper.DialogFrame dialogFrame;

	DialogFrameActionListener(ApplicationUIHelper.DialogFrame newDialogFrame) {
		dialogFrame = newDialogFrame;
	}

	public void actionPerformed(ActionEvent e) {
		dialogFrame.setVisible(false);
		dialogFrame.dispose();
		// The nonzero status marks the exit as abnormal.
		System.exit(1);
	}
}
