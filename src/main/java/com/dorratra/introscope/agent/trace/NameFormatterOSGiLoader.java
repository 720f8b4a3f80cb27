package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;

/**
 * Loads Agent NameFormatter extensions from OSGi.
 */
final class NameFormatterOSGiLoader extends OSGiClassExtensionLoader {

	/// Name of the extension point for Agent NameFormatter plug-ins.
	private static final String kNameFormatterPluginType = 
		"com.dorratra.introscope.agent.nameformatter";
	
	/// Type array for constructors of NameFormatter Plug-ins.
	private static final Class[] kNameFormatterConstructorParameterTypes = {
		IAgent.class
	};
		
	/**
	 * Extensions are found under the extension point name returned by getExtensionPointName.
	 */
	public NameFormatterOSGiLoader(IAgent agent) {
		// get any registered OSGi namers
		super( agent, INameFormatter.class, kNameFormatterConstructorParameterTypes );
	}
	
	@Override
	protected Object[] getConstructorParameters(IAgent dynamicAgent) {
		// This must match kNameFormatterConstructorParameterTypes: one IAgent.
		return new Object[] { dynamicAgent };
	}

	@Override
	protected String getExtensionPointName() {
		return kNameFormatterPluginType;
	}
}
