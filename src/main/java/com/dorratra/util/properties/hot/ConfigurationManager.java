package com.dorratra.util.properties.hot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Holds the configuration properties (and property sets) of an application. Each one takes its
 * value from the current properties when added, and again whenever the configuration changes
 * ({@link #onChange(IndexedProperties)}).
 */
public class ConfigurationManager implements IConfigurationListener {

	private final IApplicationFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final List fItems = new ArrayList();
	private volatile IndexedProperties fProperties;

	public ConfigurationManager(IApplicationFeedbackChannel feedback, IStringLocalizer localizer, IndexedProperties properties) {
		this.fFeedback = feedback;
		this.fLocalizer = localizer;
		this.fProperties = properties;
	}

	/** @param item a {@link ConfigurationProperty} or a {@link ConfigurationPropertySet} */
	public void add(Object item) {
		add(item, false);
	}

	/**
	 * Registers the item and applies its current value at once.
	 *
	 * @param logValue whether the value taken is logged at info level (debug otherwise)
	 */
	public synchronized void add(Object item, boolean logValue) {
		// Runs under the manager's lock, so a registration cannot interleave with an onChange and
		// miss a change. Null properties give every item its default.
		fItems.add(item);
		update(item, fProperties);
		String message = "Configuration property " + describe(item);
		if (logValue) {
			fFeedback.info(message);
		} else if (fFeedback.isDebugEnabled()) {
			fFeedback.debug(message);
		}
	}

	public String getProperty(String key) {
		// Read once into a local so a concurrent onChange cannot swap it between the null check
		// and the lookup.
		IndexedProperties properties = fProperties;
		return properties == null ? null : properties.getProperty(key);
	}

	public synchronized void onChange(IndexedProperties properties) {
		fProperties = properties;
		// Iterates a copy, so a set callback that registers another item on this thread does not
		// break the loop.
		for (Iterator i = new ArrayList(fItems).iterator(); i.hasNext();) {
			update(i.next(), properties);
		}
	}

	/** Updates one item, keeping a failing callback from stopping the others. */
	private void update(Object item, IndexedProperties properties) {
		try {
			if (item instanceof ConfigurationPropertySet) {
				ConfigurationPropertySet set = (ConfigurationPropertySet) item;
				boolean changed = false;
				for (Iterator i = set.iterator(); i.hasNext();) {
					ConfigurationProperty property = (ConfigurationProperty) i.next();
					boolean initial = !property.isInitialized();
					// |= evaluates update for every member, even after an earlier one has changed.
					// A member taking its first value always counts as a change.
					changed |= property.update(properties) || initial;
				}
				if (changed) {
					set.set();
				}
			} else {
				((ConfigurationProperty) item).update(properties);
			}
		} catch (RuntimeException e) {
			// An exception from convert, validate or a set callback ends this item's update. The
			// remaining members of a set are skipped and set() is not called. Other items still
			// update.
			fFeedback.error("Applying configuration property " + describe(item) + " failed: " + e);
		}
	}

	private static String describe(Object item) {
		if (item instanceof ConfigurationPropertySet) {
			StringBuffer result = new StringBuffer();
			for (Iterator i = ((ConfigurationPropertySet) item).iterator(); i.hasNext();) {
				// Members are listed as key=value, separated by commas.
				result.append(result.length() == 0 ? "" : ", ").append(i.next());
			}
			return result.toString();
		}
		return String.valueOf(item);
	}
}
