package com.dorratra.util.text;

import java.io.Serializable;

/**
 * A message made of a localizer key and the arguments to format into it.
 */
public class FormattedLocalizableMessage implements ILocalizableMessage, Serializable {

	private static final long serialVersionUID = 1L;

	private final String fKey;

	private final Object[] fArguments;

	/**
	 * The arguments array is kept as given, not copied.
	 */
	public FormattedLocalizableMessage(String key, Object... arguments) {
		fKey = key;
		// A lone null argument arrives as a null array.
		fArguments = (arguments == null) ? new Object[] { null } : arguments;
	}

	public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer) {
		return localizer.IStringLocalizer_getFormattedLocalizedString(fKey, fArguments);
	}

	public String toString() {
		// For key "a.b" and arguments 1 and 2 this gives "a.b[1, 2]".
		return fKey + java.util.Arrays.asList(fArguments);
	}
}
