/*
 * Contract for redefining already-loaded classes: one class, a class and its tree, or every class.
 * "All" runs either synchronously or asynchronously, with thread-count and delay settings.
 * Optional callbacks report on each class and on the whole run. Repositories supply the class
 * arrays that a run works through, and activate and deactivate switch the delegate on and off. It
 * also resolves a class name, optionally within a loader, to a class that can be instrumented.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IClassName;

public interface IClassRedefinitionDelegate {

	boolean isClassRedefinitionEnabled();
	IRedefinedClassRepository getRedefinableClassRepository();
	IRedefinedClassRepository getRedefinableTracedClassRepository();
	boolean IClassRedefinitionDelegate_redefine(IClassName className, IClassRedefinitionCallback callback);
	boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback callback);
	boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback callback, IClassRedefinitionCallback classCallback);
	/**
	 * Takes an explicit repository, so the run covers only the classes that repository returns
	 * rather than the default set.
	 */
	boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback callback, IRedefinedClassRepository classes, IClassRedefinitionCallback classCallback);
	boolean IClassRedefinitionDelegate_redefineAllAsynchronously(int explicitNumberOfThreads, int milliDelay);
	boolean IClassRedefinitionDelegate_redefineAllAsynchronously(int explicitNumberOfThreads, int milliDelay, IClassRedefinitionCallback classCallback);
	boolean IClassRedefinitionDelegate_redefineAll();
	boolean IClassRedefinitionDelegate_redefineAll(IClassRedefinitionCallback classCallback);
	boolean IClassRedefinitionDelegate_redefineTree(IClassName className);
	boolean IClassRedefinitionDelegate_redefineTree(IClassName className, IClassRedefinitionCallback callback);
	/**
	 * The ancestor flag lets a caller choose the direction of the tree walk; the shorter overloads
	 * leave that choice to the implementation.
	 */
	boolean IClassRedefinitionDelegate_redefineTree(IClassName className, IClassRedefinitionCallback callback, boolean ancestor);
	boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassRepository classes);
	boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassRepository classes, IClassRedefinitionCallback classCallback);
	boolean IClassRedefinitionDelegate_deactivate();
	void IClassRedefinitionDelegate_activate();
	
	public interface IRedefinedClassRepository {
		/**
		 * A repository is only a source of a Class array; different repositories let the same
		 * redefinition calls cover different class sets.
		 */
		Class[] getAllClassInVM();
	}
	Class getInstrumentableClass(String className);
	/**
	 * ThreadLocalClassHelper calls this form as its fallback lookup, and it may pass a null
	 * loader. It caches a null result as a remembered miss, so a later query for the same key
	 * under the same loader skips this call.
	 */
	Class getInstrumentableClass(String className, ClassLoader loader);
	
}
