/*
 * Forwards messages to a wrapped channel: the inherited report methods ask isLogEnabled, which
 * asks the delegate with this channel's default module filled in, then call write, which picks a
 * delegate call that keeps the throwable.
 */
package com.dorratra.util.feedback;

/**
 * Forwards every message to another channel, giving messages without a module this channel's module.
 */
public class DelegatingFeedbackChannel extends AModuleFeedbackChannel {

	private final IModuleFeedbackChannel fDelegate;

	public DelegatingFeedbackChannel(IModuleFeedbackChannel delegate, Module module) {
		super(module);
		fDelegate = delegate;
	}

	protected IModuleFeedbackChannel getDelegate() {
		return fDelegate;
	}

	public boolean isLogEnabled(SeverityLevel level, Module module) {
		return fDelegate.isLogEnabled(level, module == null ? getDefaultModule() : module);
	}

	protected void write(SeverityLevel level, Module module, String message, Throwable throwable) {
		if (throwable == null) {
			fDelegate.log(level, module, message);
		} else if (level == SeverityLevel.ERROR) {
			fDelegate.error(module, message, throwable);
		} else if (level == SeverityLevel.VERBOSE) {
			fDelegate.verbose(module, message, throwable);
		} else if (level == SeverityLevel.DEBUG) {
			fDelegate.debug(module, message, throwable);
		} else if (level == SeverityLevel.TRACE && throwable instanceof Exception) {
			fDelegate.trace(module, message, (Exception) throwable);
		} else {
			// WARN and INFO have no delegate call taking a throwable, nor does TRACE for a
			// Throwable that is not an Exception, so its text is appended after ": " and the stack
			// trace is not passed on.
			fDelegate.log(level, module, message + ": " + throwable);
		}
	}
}
