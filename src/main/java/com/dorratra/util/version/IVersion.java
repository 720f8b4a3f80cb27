package com.dorratra.util.version;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Version of a product, able to write its banner.
 */
public interface IVersion {

	void IVersion_writeProductVersionBanner(IStringLocalizer localizer, IModuleFeedbackChannel feedback, String productName);
}
