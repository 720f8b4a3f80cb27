/*
 * Declares three entry points that each take the dynamic instrumentation service, a class schema
 * policy and a feedback channel: one reports directives to a listener, and two add directives and
 * return a DynamicDirectivesResult.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.IOException;

/**
 * Hands directive collections that arrive at run time to the transformer.
 */
public interface IDynamicDirectivesService {

	/**
	 * Returns nothing, so output reaches the caller only through the listener.
	 */
	void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly, IDynamicInstrumentationService dynamicInstrumentationService,
			IClassSchemaPolicy policy, IModuleFeedbackChannel feedback);

	/**
	 * The only method here declared to throw checked exceptions, ALocalizableException and
	 * IOException.
	 */
	DynamicDirectivesResult addDynamicDirectiveCollection(IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy,
			IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback) throws ALocalizableException, IOException;

	/**
	 * Differs from addDynamicDirectiveCollection by its int id argument and by declaring no
	 * checked exceptions.
	 */
	DynamicDirectivesResult addDynamicInstrumentationDirective(int id, IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy,
			IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback);
}
