/*
 * Holds the properties and feedback channel that concrete socket factories read. The one-argument
 * constructor starts from an empty IndexedProperties, so subclasses built through it get a
 * non-null property set.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

/** Base of the socket factories: holds the creation properties and the feedback channel. */
public abstract class ASocketFactory implements ISocketFactory {
	private final IndexedProperties fProperties;
	private final IModuleFeedbackChannel fFeedback;

	public ASocketFactory(IModuleFeedbackChannel feedback) {
		this(new IndexedProperties(), feedback);
	}

	public ASocketFactory(IndexedProperties properties, IModuleFeedbackChannel feedback) {
		fProperties = properties;
		fFeedback = feedback;
	}

	public IndexedProperties getProperties() {
		return fProperties;
	}

	public IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}
}
