package com.dorratra.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

/**
 * UI helpers of the stand-alone programs.
 */
public class ApplicationUIHelper {

	/**
	 * A window showing one message with an OK button; OK or closing the window ends the program.
	 */
	public static class DialogFrame extends Frame {

		private static final long serialVersionUID = 1L;

		public DialogFrame(String title, String message) {
			super(title);
			setLayout(new BorderLayout());
			add(new Label(message), BorderLayout.CENTER);
			final Button ok = new Button("OK");
			ok.addActionListener(new DialogFrameActionListener(this));
			final Panel buttons = new Panel();
			buttons.add(ok);
			add(buttons, BorderLayout.SOUTH);
			addWindowListener(new DialogFrameWindowListener(this));
			// Pack sizes the window to the label and button. The frame is not made visible here;
			// the caller shows it.
			pack();
		}
	}
}
