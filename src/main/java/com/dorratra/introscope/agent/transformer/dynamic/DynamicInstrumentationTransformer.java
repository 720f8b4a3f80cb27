/*
 * Stands between the agent's dynamic instrumentation requests and an IClassRedefinitionDelegate
 * set from outside: each boolean redefinition method reads the delegate once into a local and
 * returns false when none is set. The synchronous ones tell the registered listeners of completion
 * at once, the group and initialize variants from the delegate's completion callback. Directive
 * reloads go through the TransformerAdministrator, which calls notifyDirectivesLoaded back; that
 * and a new delegate raise a broadcast flag that isForcedBroadcast reads and clears. The run-time
 * directive service is built lazily from a profile property, and initializeDynamicInstrumentation
 * needs it before it reloads directives and redefines the loaded classes. Shared state sits in
 * volatile fields and copy-on-write lists so that threads can set and read it without locks.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentConstants;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.NativeClassSchemaPolicy;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's dynamic instrumentation transformer: takes the instrumentation object, holds the
 * redefinition delegate, and redefines loaded classes so that they follow the current directives.
 * The profile property introscope.autoprobe.dynamicinstrument.directivesDirectory names the
 * directories (relative to the profile) whose directive files are added at run time.
 */
public class DynamicInstrumentationTransformer implements IDynamicInstrumentationTransformer, IInstrumentationAcceptor, IDynamicInstrumentationService,
		IDynamicDirectivesServiceCallback {

	public static final String kDirectivesDirectoryProperty = "introscope.autoprobe.dynamicinstrument.directivesDirectory";

	/** Used when a caller passes 0: milliseconds between batches, classes redefined per batch. */
	private static final int kDefaultBatchInterval = 100;
	private static final int kDefaultBatchAmount = 100;

	/**
	 * Returned by getClasses while no delegate is set, so getInstrumentedClasses then yields an
	 * empty array.
	 */
	private static final IClassRedefinitionDelegate.IRedefinedClassRepository kNoClasses = new IClassRedefinitionDelegate.IRedefinedClassRepository() {
		public Class[] getAllClassInVM() {
			return new Class[0];
		}
	};

	private final IAgent fAgent;
	private final TransformerAdministrator fAdministrator;
	private final DynamicInstrumentationFilter fFilter;
	/**
	 * Copy-on-write, so notifications can loop by index while other threads register listeners.
	 */
	private final List fListeners = new CopyOnWriteArrayList();
	private final List fVerifiers = new CopyOnWriteArrayList();
	/**
	 * Kept as Object; the filter checks that it is an Instrumentation before asking whether a
	 * class is modifiable.
	 */
	private volatile Object fInstrumentation;
	private volatile IClassRedefinitionDelegate fDelegate;
	private volatile IDynamicDirectivesService fDirectivesService;
	/**
	 * Defaults to this object and is what the directive service receives on add and on PBD
	 * requests.
	 */
	private volatile IDynamicInstrumentationService fService = this;
	private volatile ICodeIntrospectionService fIntrospection;
	/**
	 * Raised by a new delegate or by a directive load; isForcedBroadcast reads and clears it.
	 */
	private volatile boolean fForcedBroadcast;
	/**
	 * Holds the last code computed with updateInternalStatusCode true.
	 */
	private volatile int fStatusCode = IDynamicInstrumentConstants.kValueDIUndefined;

	public DynamicInstrumentationTransformer(IAgent agent, TransformerAdministrator administrator) {
		fAgent = agent;
		fAdministrator = administrator;
		// The filter reads the instrumentation back through getInstrumentation, so both objects
		// refer to each other.
		fFilter = new DynamicInstrumentationFilter(administrator, this);
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public Object getInstrumentation() {
		return fInstrumentation;
	}

	/**
	 * Stores the instrumentation and calls back. Classes rewritten from now on call
	 * agent.main.AgentShim, so the agent is published there now if nobody did yet.
	 */
	public void setInstrumentation(Object instrumentation, OnInstrumentationAcceptedCallback callback) {
		fInstrumentation = instrumentation;
		// An agent published earlier is kept rather than replaced.
		if (agent.main.AgentShim.kAgent == null)
			agent.main.AgentShim.kAgent = fAgent;
		if (callback != null)
			callback.onInstrumentationAccepted(this);
	}

	public long getMostRecentLoadTimeStamp() {
		return fAdministrator.getMostRecentLoadTimeStamp();
	}

	public void setClassRedefinitionDelegate(IClassRedefinitionDelegate delegate) {
		fDelegate = delegate;
		// A new delegate can change what the classes look like, so the next isForcedBroadcast
		// reports true.
		forceBroadcast();
	}

	public IClassRedefinitionDelegate getClassRedefinitionDelegate() {
		return fDelegate;
	}

	public void setDynamicDirectivesService(IDynamicDirectivesService service) {
		fDirectivesService = service;
	}

	public IDynamicDirectivesService getDynamicDirectivesService() {
		// Without the property the field stays null, so each later call reads the properties again
		// and initializeDynamicInstrumentation returns false.
		if (fDirectivesService == null) {
			IndexedProperties properties = fAgent.IAgent_getIndexedProperties();
			String[] directories = properties == null ? null : properties.safeGetSeparatedProperty(kDirectivesDirectoryProperty, ",", null);
			for (int i = 0; directories != null && i < directories.length; i++)
				directories[i] = FileBasedResource.getRelativeResource(directories[i].trim(), fAgent.IAgent_getConfigurationResource()).IResource_getLocation();
			if (directories != null)
				fDirectivesService = new ADynamicDirectivesService(fAgent, directories);
		}
		return fDirectivesService;
	}

	public void setDynamicInstrumentationService(IDynamicInstrumentationService service) {
		fService = service;
	}

	public IDynamicInstrumentationService getDynamicInstrumentationService() {
		return fService;
	}

	public IDynamicInstrumentationFilter getDynamicInstrumentationFilter() {
		return fFilter;
	}

	public void addDynamicInstrumentationFilter(IDynamicInstrumentationFilter filter) {
		fFilter.add(filter);
	}

	public boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback, boolean ancestor) {
		IClassRedefinitionDelegate delegate = fDelegate;
		// done tells the listeners once the synchronous call returns, whatever its result; without
		// a delegate nothing is told.
		return delegate != null && done(delegate.IClassRedefinitionDelegate_redefineTree(className, callback, ancestor));
	}

	public boolean redefineClass(IClassName className, IClassRedefinitionCallback callback) {
		IClassRedefinitionDelegate delegate = fDelegate;
		return delegate != null && done(delegate.IClassRedefinitionDelegate_redefine(className, callback));
	}

	public boolean redefineAll() {
		IClassRedefinitionDelegate delegate = fDelegate;
		return delegate != null && done(delegate.IClassRedefinitionDelegate_redefineAll());
	}

	public boolean redefineAll(IClassRedefinitionCallback classCallback) {
		IClassRedefinitionDelegate delegate = fDelegate;
		return delegate != null && done(delegate.IClassRedefinitionDelegate_redefineAll(classCallback));
	}

	/** Directives carry no groups here, so a group redefinition redefines every class. */
	public boolean redefineGroup(final IRedefinitionCallback callback, String groupName, IClassRedefinitionCallback classCallback) {
		IClassRedefinitionDelegate delegate = fDelegate;
		// Asynchronous, so completion is reported from the delegate's callback rather than through
		// done, before the caller's callback runs.
		return delegate != null && delegate.IClassRedefinitionDelegate_redefineAllAsynchronously(new IRedefinitionCallback() {
			public void executeOnComplete(boolean success) {
				redefinitionComplete();
				if (callback != null)
					callback.executeOnComplete(success);
			}
		}, classCallback);
	}

	public boolean IClassRedefinitionDelegate_redefineAsynchronously(int numberOfThreads, int delay) {
		IClassRedefinitionDelegate delegate = fDelegate;
		// Example: delay 0 gives batches of 100 classes every 100 milliseconds; numberOfThreads is
		// not passed on.
		return delegate != null && delegate.IClassRedefinitionDelegate_redefineAllAsynchronously(delay > 0 ? delay : kDefaultBatchInterval, kDefaultBatchAmount);
	}

	/**
	 * The delegate redefines in batches on one thread: its two numbers are the pause between
	 * batches and the batch size, and a 0 batch size would never end; so the thread count is not
	 * passed on and 0 stands for the defaults.
	 */
	public boolean IClassRedefinitionDelegate_redefineAsynchronously(int numberOfThreads, int delay, IClassRedefinitionCallback callback) {
		IClassRedefinitionDelegate delegate = fDelegate;
		return delegate != null && delegate.IClassRedefinitionDelegate_redefineAllAsynchronously(delay > 0 ? delay : kDefaultBatchInterval, kDefaultBatchAmount, callback);
	}

	public Class[] getInstrumentedClasses() {
		// Matched against the dotted names the administrator recorded when transformations last
		// added probes.
		Class[] all = getClasses().getAllClassInVM();
		List result = new ArrayList();
		for (int i = 0; i < all.length; i++) {
			if (fAdministrator.wasInstrumented(all[i].getName()))
				result.add(all[i]);
		}
		return (Class[]) result.toArray(new Class[result.size()]);
	}

	public IClassRedefinitionDelegate.IRedefinedClassRepository getClasses() {
		IClassRedefinitionDelegate delegate = fDelegate;
		return delegate != null ? delegate.getRedefinableClassRepository() : kNoClasses;
	}

	public void deactivate() {
		IClassRedefinitionDelegate delegate = fDelegate;
		if (delegate != null)
			delegate.IClassRedefinitionDelegate_deactivate();
	}

	public boolean initializeDynamicInstrumentation() {
		return initializeDynamicInstrumentation(null, null);
	}

	/**
	 * Adds the run-time directive directories, reloads the directives and redefines the loaded
	 * classes; the callbacks (may be null) hear of each class redefined and of the end.
	 */
	public boolean initializeDynamicInstrumentation(final IRedefinitionCallback callback, IClassRedefinitionCallback classCallback) {
		IDynamicDirectivesService service = getDynamicDirectivesService();
		if (service == null)
			return false;
		try {
			// This object goes in as the service's callback; addToCollection records locations
			// that loadDirectives reads, so the reload must come after this step.
			service.addDynamicDirectiveCollection(fService, NativeClassSchemaPolicy.getNativeClassSchemaPolicy(), this, fAgent.IAgent_getModuleFeedback());
		} catch (Exception e) {
			fAgent.IAgent_getModuleFeedback().warn("Could not add the dynamic directives: " + e);
			return false;
		}
		// The reload calls notifyDirectivesLoaded here, raising the broadcast flag before any
		// class is redefined.
		fAdministrator.loadDirectives();
		IClassRedefinitionDelegate delegate = fDelegate;
		// Without a delegate the directives are still reloaded but no class is redefined and false
		// is returned.
		return delegate != null && delegate.IClassRedefinitionDelegate_redefineAllAsynchronously(new IRedefinitionCallback() {
			public void executeOnComplete(boolean success) {
				redefinitionComplete();
				if (callback != null)
					callback.executeOnComplete(success);
			}
		}, classCallback);
	}

	public void addToCollection(String directory) {
		fAdministrator.addDirectiveLocation(directory);
	}

	/** Single directives by id are not kept. */
	public boolean checkDynamicInstrumentationDirective(int directiveId, DynamicInstrumentationResult result) {
		return false;
	}

	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String specifierName, boolean includeDefaults) {
		IDynamicDirectivesService service = getDynamicDirectivesService();
		if (service != null)
			service.getDynamicInstrumentationPBD(listener, specifierName, includeDefaults, fService, NativeClassSchemaPolicy.getNativeClassSchemaPolicy(), fAgent.IAgent_getModuleFeedback());
	}

	/** No tracer provider exists on this platform. */
	public ITracerProviderService getTracerProviderService() {
		return null;
	}

	public ICodeIntrospectionService getCodeIntrospectionService() {
		if (fIntrospection == null)
			fIntrospection = new ACodeIntrospectionService(this, fFilter, fAgent, fAgent.IAgent_getModuleFeedback());
		return fIntrospection;
	}

	/** Undefined until a delegate is set; then active (with the limited operation set) or not active. */
	public int getDynamicInstrumentationStatusCode(boolean updateInternalStatusCode) {
		IClassRedefinitionDelegate delegate = fDelegate;
		// Example: a delegate with redefinition enabled gives the active flag combined with the
		// limited-operations flag; a disabled one gives not active.
		int code = delegate == null ? IDynamicInstrumentConstants.kValueDIUndefined
				: delegate.isClassRedefinitionEnabled() ? IDynamicInstrumentConstants.kFlagDIActive | IDynamicInstrumentConstants.kLimitedDIOperations
						: IDynamicInstrumentConstants.kValueDINotActive;
		if (updateInternalStatusCode)
			fStatusCode = code;
		return code;
	}

	/** Redefines the classes loaded before the transformer was registered that the directives trace. */
	public void executeBootstrapTransform() {
		IClassRedefinitionDelegate delegate = fDelegate;
		if (delegate == null || fAdministrator.getDirectives().isEmpty())
			return;
		// The helper is cleared in the finally block even if a redefinition throws, so it never
		// outlives this call.
		ThreadLocalClassHelper.setInstrumentationHelper(delegate);
		try {
			Class[] all = delegate.getRedefinableClassRepository().getAllClassInVM();
			final List traced = new ArrayList();
			for (int i = 0; i < all.length; i++) {
				// The filter's hasTracers already rejects interfaces, arrays, primitives and
				// excluded classes.
				if (fFilter.hasTracers(all[i]))
					traced.add(all[i]);
			}
			if (!traced.isEmpty()) {
				// Synchronous and limited to the traced classes; listeners hear of completion only
				// when at least one class was picked.
				delegate.IClassRedefinitionDelegate_redefineAll(new IClassRedefinitionDelegate.IRedefinedClassRepository() {
					public Class[] getAllClassInVM() {
						return (Class[]) traced.toArray(new Class[traced.size()]);
					}
				});
				redefinitionComplete();
			}
		} finally {
			ThreadLocalClassHelper.setInstrumentationHelper(null);
		}
	}

	public void addClassloaderVerifier(IClassLoaderVerifier verifier) {
		fVerifiers.add(verifier);
	}

	public void registerDirectiveLoadListener(IDirectiveLoadListener listener) {
		fListeners.add(listener);
	}

	public void notifyDirectivesLoaded() {
		forceBroadcast();
		for (int i = 0; i < fListeners.size(); i++)
			((IDirectiveLoadListener) fListeners.get(i)).notifyDirectivesLoaded();
	}

	public void redefinitionComplete() {
		for (int i = 0; i < fListeners.size(); i++)
			((IDirectiveLoadListener) fListeners.get(i)).notifyRedefinitionComplete();
	}

	/**
	 * Notifies first and passes the delegate's result through unchanged.
	 */
	private boolean done(boolean result) {
		redefinitionComplete();
		return result;
	}

	/** No inheritance class cache is kept; supertypes are read from class resources instead. */
	public Object getDeepInheritanceHelper() {
		return null;
	}

	public boolean isForcedBroadcast() {
		// Read and cleared in two steps: after one forceBroadcast the first call returns true and
		// the next false.
		boolean forced = fForcedBroadcast;
		fForcedBroadcast = false;
		return forced;
	}

	public void forceBroadcast() {
		fForcedBroadcast = true;
	}
}
