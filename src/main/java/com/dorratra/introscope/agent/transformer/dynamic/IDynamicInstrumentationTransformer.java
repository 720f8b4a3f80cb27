/*
 * Transformer for dynamic instrumentation that gathers the collaborators of that feature behind
 * one interface. Those collaborators are the redefinition delegate, the directives and
 * instrumentation services, filters, tracer-provider and code-introspection services, and the
 * owning agent. It offers redefinition entry points for a class, a class tree, a named group or
 * all classes. It also offers status reporting, directive checks, bootstrap transformation and
 * directive-load notification. Setters such as setClassRedefinitionDelegate must be called before
 * the matching getters return anything useful.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.ITransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;

public interface IDynamicInstrumentationTransformer extends ITransformer {
	// returns the Agent associated with this Transformer
	IAgent getAgent();
	
	long getMostRecentLoadTimeStamp();
	
	void setClassRedefinitionDelegate(IClassRedefinitionDelegate delegate);
	
	IClassRedefinitionDelegate getClassRedefinitionDelegate();
	
	void setDynamicDirectivesService(IDynamicDirectivesService dms);
	
	IDynamicDirectivesService getDynamicDirectivesService();
	
	void setDynamicInstrumentationService(IDynamicInstrumentationService dms);
	
	/**
	 * ThreadLocalClassHelper reaches its deep-inheritance helper through this service, and
	 * UpdateDIStatusBehavior reads and triggers its forced-broadcast flag here.
	 */
	IDynamicInstrumentationService getDynamicInstrumentationService();
	
	IDynamicInstrumentationFilter getDynamicInstrumentationFilter();
	
	void addDynamicInstrumentationFilter(IDynamicInstrumentationFilter filter);
	
	boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback, boolean ancestor);

	boolean redefineClass(IClassName className, IClassRedefinitionCallback callback);

	boolean redefineAll();

	/**
	 * Redefines only the classes of the named group; the redefinition callback and the per-class
	 * callback are separate hooks.
	 */
	boolean redefineGroup(IRedefinitionCallback callback, String groupName, IClassRedefinitionCallback classCallback);

	boolean redefineAll(IClassRedefinitionCallback classCallback);

	boolean IClassRedefinitionDelegate_redefineAsynchronously(int numberOfThreads, int delay);

	/**
	 * Mirrors the delegate's asynchronous redefine-all overloads that take a thread count and a
	 * delay.
	 */
	boolean IClassRedefinitionDelegate_redefineAsynchronously(int numberOfThreads, int delay, IClassRedefinitionCallback callback);
	
	Class[] getInstrumentedClasses();
	
	IClassRedefinitionDelegate.IRedefinedClassRepository getClasses();

	void deactivate();
	
	public boolean initializeDynamicInstrumentation();

	public boolean checkDynamicInstrumentationDirective(int directiveId, DynamicInstrumentationResult result);

	void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String SpecifierName, boolean includeDefaults);

	ITracerProviderService getTracerProviderService();

	ICodeIntrospectionService getCodeIntrospectionService();
	
	/**
	 * UpdateDIStatusBehavior passes false when only deciding whether to run and true before
	 * storing the code it will send. It treats a negative code as a reason to run, and it stores
	 * only non-negative codes when first registered.
	 */
	int getDynamicInstrumentationStatusCode(boolean updateInternalStatusCode);

	void executeBootstrapTransform();

	void addClassloaderVerifier(IClassLoaderVerifier verifier);
	
	void registerDirectiveLoadListener(IDirectiveLoadListener listener);

	/**
	 * Pairs with registerDirectiveLoadListener, whose listeners expose notifyRedefinitionComplete.
	 */
	void redefinitionComplete();
}
