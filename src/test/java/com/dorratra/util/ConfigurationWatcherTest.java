/*
 * Checks that a ConfigurationWatcher driven by an IntervalHeartbeat reads a properties file and
 * gives a new listener the current value at once. It must stay quiet while the file's modification
 * time is unchanged, and announce the new value after the file is rewritten with a later
 * timestamp.
 */
package com.dorratra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;

public class ConfigurationWatcherTest {

	/**
	 * Writes the content as ISO-8859-1 and then sets the modification time explicitly, so the test
	 * decides which writes count as changes.
	 */
	private static void write(File file, String content, long lastModified) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("ISO-8859-1"));
		out.close();
		file.setLastModified(lastModified);
	}

	@Test
	public void changedProfileReachesListeners() throws Exception {
		File profile = File.createTempFile("watched", ".profile");
		profile.deleteOnExit();
		// Rounds down to whole seconds and moves 100 s into the past, so filesystems that keep
		// only seconds store it exactly. For example, 250,700 ms becomes 150,000 ms, and the later
		// write at time + 2000 is then strictly newer.
		long time = (System.currentTimeMillis() / 1000 - 100) * 1000;
		write(profile, "key=first\n", time);
		IntervalHeartbeat heartbeat = new IntervalHeartbeat("config", null, new ApplicationFeedback(), null, 30);
		ConfigurationWatcher watcher = new ConfigurationWatcher(heartbeat, new FileBasedResource(profile), new ApplicationFeedback());
		// Listener calls may come from the heartbeat's thread, so values are collected in a
		// thread-safe bounded queue.
		final BlockingQueue heard = new ArrayBlockingQueue(10);
		watcher.addConfigurationListener(new IConfigurationListener() {
			public void onChange(IndexedProperties properties) {
				heard.add(properties.getProperty("key"));
			}
		});
		// a new listener hears the current properties at once
		assertEquals("first", heard.poll());
		heartbeat.start();
		// Gives the started heartbeat time to check the unchanged file at least once.
		Thread.sleep(80);
		assertTrue("unchanged file is not re-announced", heard.isEmpty());

		write(profile, "key=second\n", time + 2000);
		// Waits up to a second, because the change is only seen when the heartbeat next checks the
		// file.
		assertEquals("second", heard.poll(1, TimeUnit.SECONDS));
		assertEquals("second", watcher.getProperties().getProperty("key"));
	}
}
