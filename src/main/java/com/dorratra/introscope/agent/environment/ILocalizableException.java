/*
 * An exception that carries a localizable message, as CallbackFailedTemporarilyException does.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.ILocalizableMessage;

public interface ILocalizableException {
	ILocalizableMessage ILocalizableException_getLocalizableMessage();
}
