package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.adt.IAgedMap;

/**
 * Gives the class cache used to resolve supertypes while matching inheritance directives.
 */
public interface IDeepInheritanceHelper {

	/**
	 * The cache that inheritance matching looks supertypes up in.
	 */
	IAgedMap getClassCache();
}
