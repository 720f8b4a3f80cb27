package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * The listener for directive load event.
 */
public interface IDirectiveLoadListener {
	
	/**
	 * Called once directives have been loaded.
	 */
	public void notifyDirectivesLoaded();

	/**
	 * Called after redefinition completes.
	 */
	public void notifyRedefinitionComplete();
}
