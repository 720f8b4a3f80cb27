/*
 * Thread creation by name and runnable, plus registration of a thread configuration parameter with
 * a ConfigurationManager for a module.
 */
package com.dorratra.util.thread;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Creates the threads the agent runs its work on.
 */
public interface IThreadFactory {

	/**
	 * AsynchExecutionQueue runs its loop on the thread returned here and marks it daemon itself
	 * before starting it.
	 */
	Thread IThreadFactory_createNewThread(String name, Runnable runnable);

	void defineThreadConfigParameter(ConfigurationManager manager, Module module, IModuleFeedbackChannel feedback,
			IStringLocalizer localizer);
}
