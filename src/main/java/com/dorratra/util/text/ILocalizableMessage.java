package com.dorratra.util.text;

/**
 * A message that is turned into text by a localizer when it is shown.
 */
public interface ILocalizableMessage {

	/**
	 * The text depends on the localizer passed, so one message can be shown in more than one
	 * language.
	 */
	String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer);
}
