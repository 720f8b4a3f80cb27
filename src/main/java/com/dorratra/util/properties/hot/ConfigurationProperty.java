package com.dorratra.util.properties.hot;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A configuration property kept up to date by a {@link ConfigurationManager}. The manager reads
 * the raw value, {@link #convert(String) converts} and {@link #validate(Object) validates} it, and
 * on acceptance stores it and calls {@link #set(Object)}. Registration always applies the value;
 * later changes are applied only to hot properties. An unset value is the default, except that a
 * nullable property whose value is removed after registration gets null. A list property splits
 * the raw value at commas and converts each trimmed element into a List.
 */
public class ConfigurationProperty {

	private final String fKey;
	private final Object fDefaultValue;
	private final String fDescriptionKey;
	private final Object fUnits;
	private final boolean fHot;
	private final boolean fNullable;
	private final boolean fList;
	private final IModuleFeedbackChannel fFeedback;
	private final Module fModule;
	private final IStringLocalizer fLocalizer;

	private volatile Object fValue;
	private volatile boolean fInitialized;

	public ConfigurationProperty(String key, String defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		this(key, defaultValue, null, null, true, false, false, feedback, module, localizer);
	}

	public ConfigurationProperty(String key, Object defaultValue, String descriptionKey, Object units, boolean isHot, boolean isNullable,
			IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		this(key, defaultValue, descriptionKey, units, isHot, isNullable, false, feedback, module, localizer);
	}

	public ConfigurationProperty(String key, Object defaultValue, String descriptionKey, Object units, boolean isHot, boolean isNullable,
			boolean isList, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		this.fKey = key;
		this.fDefaultValue = defaultValue;
		this.fDescriptionKey = descriptionKey;
		this.fUnits = units;
		this.fHot = isHot;
		this.fNullable = isNullable;
		this.fList = isList;
		this.fFeedback = feedback;
		this.fModule = module;
		this.fLocalizer = localizer;
		// getValue returns the default until the first update.
		this.fValue = defaultValue;
	}

	/** Converts one raw (trimmed) value; the string itself by default. */
	public Object convert(String value) {
		return value;
	}

	/** False or an IllegalArgumentException rejects the value. */
	public boolean validate(Object value) {
		return true;
	}

	/** Called with each accepted value. */
	public void set(Object value) {
	}

	public Object getValue() {
		return fValue;
	}

	public final String getKey() {
		return fKey;
	}

	public final boolean isInitialized() {
		return fInitialized;
	}

	public final IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public final IStringLocalizer getLocalizer() {
		return fLocalizer;
	}

	public String toString(Object value) {
		return String.valueOf(value);
	}

	public String toString() {
		return fKey + "=" + toString(fValue);
	}

	/** Turns the raw value into the property value (a List for a list property). */
	protected Object convertRaw(String raw) {
		if (!fList) {
			// A non-list value is trimmed before convert.
			return convert(raw.trim());
		}
		List result = new ArrayList();
		// List elements are trimmed and empty ones dropped. For example, "1, ,2," gives
		// [convert("1"), convert("2")].
		for (StringTokenizer t = new StringTokenizer(raw, ","); t.hasMoreTokens();) {
			String element = t.nextToken().trim();
			if (element.length() > 0) {
				result.add(convert(element));
			}
		}
		return result;
	}

	/**
	 * Reads the property from the given properties and applies it when accepted.
	 *
	 * @return true when a new value was applied
	 */
	final synchronized boolean update(IndexedProperties properties) {
		boolean initial = !fInitialized;
		String raw = properties == null ? null : properties.getProperty(fKey);
		Object candidate = null;
		String problem = null;
		try {
			if (raw == null) {
				// A removed key gives the default at registration and for non-nullable properties.
				// A nullable property gets null only after registration.
				candidate = (initial || !fNullable) ? fDefaultValue : null;
			} else {
				candidate = convertRaw(raw);
			}
			if (!initial) {
				// An unchanged value is neither validated nor passed to set again. Lists compare
				// element by element using equals.
				if (equal(candidate, fValue)) {
					return false;
				}
				// A property that is not hot keeps its applied value. It logs the pending change
				// on every onChange while the new value differs.
				if (!fHot) {
					info("Property " + fKey + " changed to " + toString(candidate) + "; the change takes effect after a restart");
					return false;
				}
			}
			// At registration, the default is validated too when the key is unset.
			if (!validate(candidate)) {
				problem = "Invalid value " + toString(candidate) + " for property " + fKey;
			}
		} catch (RuntimeException e) {
			problem = "Invalid value " + (raw == null ? "null" : raw) + " for property " + fKey
					+ (e.getMessage() == null ? "" : ": " + e.getMessage());
		}
		if (problem != null) {
			// After registration a rejected value never replaces the current one. At registration
			// the default is taken, even when the default itself was rejected.
			if (!initial) {
				warn(problem + "; keeping " + toString(fValue));
				return false;
			}
			warn(problem + "; using default " + toString(fDefaultValue));
			candidate = fDefaultValue;
		}
		// Value and flag are stored before set is called, so getValue inside the callback already
		// returns the new value. If set throws, the stored value remains.
		fValue = candidate;
		fInitialized = true;
		set(candidate);
		// Nothing is logged here at registration; the manager logs the registration.
		if (!initial) {
			info("Property " + fKey + " changed to " + toString(candidate));
		}
		return true;
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private void warn(String message) {
		if (fFeedback != null) {
			fFeedback.warn(message);
		}
	}

	private void info(String message) {
		if (fFeedback != null) {
			fFeedback.info(message);
		}
	}
}
