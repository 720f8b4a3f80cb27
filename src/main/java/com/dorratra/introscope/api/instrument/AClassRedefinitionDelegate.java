/*
 * Re-submits already loaded classes to java.lang.instrument so that registered transformers
 * process their bytecode again, as part of dynamic instrumentation. Classes are chosen in one of
 * three ways: by exact name (redefine), by a type plus every loaded class assignable to it
 * (redefineTree), or by sweeping a repository of loaded classes (redefineAll). A sweep can also
 * run on a background thread in timed batches. Each chosen class passes through redefineClass,
 * which asks the agent's dynamic instrumentation filter whether to act, and then through
 * doClassRedefinition, which fetches the bytes, saves them and calls redefineClasses while
 * reporting to an IClassRedefinitionCallback. Repositories lazily snapshot the loaded classes once
 * per instance, and counters decide which index of that snapshot is processed next.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.api.instrument.dynamic.ADynamicInstrumentationPropertyDelegate;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

/** A on demand class redefiner, that is used for Dynamic Instrumentation */
public class AClassRedefinitionDelegate implements IClassRedefinitionDelegate {

	/**
	 * Do-nothing callback that the callback-less overloads pass down, so the worker methods
	 * receive a non-null callback from them.
	 */
	private final static IClassRedefinitionCallback kEmptyCallback = new IClassRedefinitionCallback() {
		public void executeOnRedefinition(final Class redefinedClass, final ByteArrayInputStream class_data) {
			// NOOP implementation
		}

		public void executeOnUnsupportedOperation(final UnsupportedDIOperationException cause, final Class candidateClass, final ByteArrayInputStream class_data) {
			// NOOP implementation
		}
	};

	/**
	 * Supplies the loaded-class lists and performs every redefineClasses call made here.
	 */
	Instrumentation fInstrumentation;

	/**
	 * Gives access to feedback logging, the string localizer and the dynamic instrumentation
	 * filter that is consulted before each redefinition.
	 */
	IAgent fAgent;

	/**
	 * Only its class file size limit is read, and it is passed to ByteClassUtil when class bytes
	 * are fetched.
	 */
	ADynamicInstrumentationPropertyDelegate fProperties;

	/**
	 * Receives the bytes of each class just before redefineClasses is called on it.
	 */
	private final ClassRedefinitionWriter fClassRedefinitionWriter;

	// Own modules, so that debug output of this class can be enabled separately
	private final static Module kModule = new Module("AClassRedefinitionDelegate");

	/**
	 * Separate module for timing output, so performance lines can be enabled apart from kModule.
	 */
	private final static Module kPerformanceModule = new Module("DynamicInstrumentation.Performance");

	// Dynamic Instrumentation Performance profiling is active when the
	// "introscope.agent.remoteagentdynamicinstrumentation.performancedata.enabled" system property is set
	private final static boolean fIsPerformanceDebugEnabled = System.getProperty("introscope.agent.remoteagentdynamicinstrumentation.performancedata.enabled") != null;

	/**
	 * Constructor
	 * 
	 * @param instrumentation
	 * @param agent
	 */
	public AClassRedefinitionDelegate(final Instrumentation instrumentation, final IAgent agent) {
		// The writer is obtained from ClassRedefinitionWriter for this agent, and a fresh property
		// delegate is created for this instance.
		super();
		fInstrumentation = instrumentation;
		fAgent = agent;
		fProperties = new ADynamicInstrumentationPropertyDelegate();
		fClassRedefinitionWriter = ClassRedefinitionWriter.getClassRedefinitionWriter(agent);
	}

	public boolean isClassRedefinitionEnabled() {
		// Reflects only whether the JVM supports redefinition, not whether the transformer is
		// currently registered.
		return fInstrumentation.isRedefineClassesSupported();
	}

	public Instrumentation getInstrumentation() {
		return fInstrumentation;
	}

	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback) {
		return IClassRedefinitionDelegate_redefineAllAsynchronously(callback, null, kEmptyCallback);
	}

	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback, final IClassRedefinitionCallback classCallback) {
		return IClassRedefinitionDelegate_redefineAllAsynchronously(callback, null, classCallback);
	}

	/**
	 * Returns true as soon as the worker thread starts, before any class is processed, so
	 * completion is signalled only through callback. A null repository makes the worker build a
	 * fresh filtered one.
	 */
	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback, final IRedefinedClassRepository classes, final IClassRedefinitionCallback classCallback) {
		IClassRedefinitionDelegate delegate;
		delegate = this;
		Thread t = new Thread(new Runnable() {
			public void run() {
				// The helper is bound to this delegate for the worker thread only and is cleared
				// after the sweep, so it is not left attached to the thread.
				ThreadLocalClassHelper.setInstrumentationHelper(delegate);
				if (classes == null) {
					AClassRedefinitionDelegate.this.IClassRedefinitionDelegate_redefineAll(classCallback);
				} else {
					AClassRedefinitionDelegate.this.IClassRedefinitionDelegate_redefineAll(classes, classCallback);
				}
				if (callback != null) {
					// Always reports true, however many classes were actually redefined.
					callback.executeOnComplete(true);
				}
				ThreadLocalClassHelper.setInstrumentationHelper(null);
			}
		});
		t.start();
		return true;
	}

	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final int batchInterval, final int batchAmount) {
		return IClassRedefinitionDelegate_redefineAllAsynchronously(batchInterval, batchAmount, kEmptyCallback);
	}

	/**
	 * Sweeps one repository in batches, sleeping batchInterval milliseconds between them.
	 * batchAmount limits how many classes are actually redefined per batch, not how many are
	 * visited.
	 */
	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final int batchInterval, final int batchAmount, final IClassRedefinitionCallback callback) {
		final int sleep = batchInterval;
		final int batch = batchAmount;
		IClassRedefinitionDelegate delegate;
		delegate = this;
		Thread t = new Thread(new Runnable() {
			public void run() {
				ThreadLocalClassHelper.setInstrumentationHelper(delegate);
				// One repository is shared across all batches, so the snapshot taken on first
				// access stays fixed while the index advances through it.
				final IRedefinedClassRepository repository = AClassRedefinitionDelegate.this.getRedefinableClassRepository();
				IRedefinedClassCounter classCounter = new IRedefinedClassCounter() {

					int count = 0;
					int index = 0;

					public void increaseCount() {
						count++;
					}

					// A batch ends when every class has been visited or when batch classes have
					// actually been redefined; classes that are skipped or fail do not count.
					// Example with batch 2 and classes A (refused by the filter), B, C and D: the
					// first batch visits A, B and C and stops with count 2; after the sleep and
					// reset, the next batch visits D.
					public boolean isLimitReached() {
						if (index < repository.getAllClassInVM().length && count < batch) {
							return false;
						} else {
							return true;
						}
					}

					public int getIndex() {
						// Post-increment returns the current position and then advances, so each
						// class is visited once across all batches.
						return index++;
					}

					public void resetCount() {
						count = 0;
					}

					public boolean isCounterFinished() {
						if (index >= repository.getAllClassInVM().length) {
							return true;
						} else {
							return false;
						}
					}

					public void debug_printStats() {
						AClassRedefinitionDelegate.this.fAgent.IAgent_getModuleFeedback().debug(kModule, new StringBuilder("Processed classes = ").append(index).toString());
						AClassRedefinitionDelegate.this.fAgent.IAgent_getModuleFeedback().debug(kModule, new StringBuilder("Modified classes = ").append(count).toString());
					}

					public void debug_printStats(final long time) {
						AClassRedefinitionDelegate.this.fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule,
								new StringBuilder("Time: ").append(time).append(" ms; Processed classes = ").append(index).append("; Modified classes = ").append(count).toString());
					}

				};

				// Each pass runs one batch. Between passes the thread sleeps, resets the per-batch
				// count and stops once the index has passed the end of the repository. An
				// interrupt during the sleep is logged and abandons the remaining classes.
				while (AClassRedefinitionDelegate.this.IClassRedefinitionDelegate_redefineAll(classCounter, repository, callback)) {
					try {
						Thread.sleep(sleep);
						classCounter.resetCount();
						if (classCounter.isCounterFinished()) {
							break;
						}
					} catch (InterruptedException e) {
						AClassRedefinitionDelegate.this.fAgent.IAgent_getModuleFeedback().error(kModule,
								new StringBuilder("Unable to process classes in background: ").append(e.getMessage()).toString());
						AClassRedefinitionDelegate.this.fAgent.IAgent_getModuleFeedback().debug(kModule,
								new StringBuilder("Unable to process classes in background: ").append(e.getMessage()).toString());
						break;
					}
				}
				// Here index is the total number of classes visited, while count was already reset
				// after the last batch.
				classCounter.debug_printStats();
				ThreadLocalClassHelper.setInstrumentationHelper(null);
			}
		});
		t.start();
		return true;
	}

	public boolean IClassRedefinitionDelegate_redefineAll() {
		return IClassRedefinitionDelegate_redefineAll(kEmptyCallback);
	}

	public boolean IClassRedefinitionDelegate_redefineAll(final IClassRedefinitionCallback callback) {
		// Builds a fresh filtered repository, so the classes swept are whatever is loaded at the
		// moment of this call.
		return IClassRedefinitionDelegate_redefineAll(getRedefinableClassRepository(), callback);
	}

	public boolean IClassRedefinitionDelegate_redefineAll(final IRedefinedClassRepository repository) {
		return IClassRedefinitionDelegate_redefineAll(repository, kEmptyCallback);
	}

	public boolean IClassRedefinitionDelegate_redefineAll(final IRedefinedClassRepository repository, final IClassRedefinitionCallback callback) {
		// RedefineAllCounter has no batch limit, so this sweeps the whole repository in one call.
		IRedefinedClassCounter counter = new RedefineAllCounter(repository);
		return IClassRedefinitionDelegate_redefineAll(counter, repository, callback);
	}

	/**
	 * Asks the counter for the next index until it reports its limit, so the same loop serves both
	 * a full sweep and one batch of the background sweep. An IOException or
	 * UnsupportedDIOperationException for one class is logged as a warning, and the loop moves on
	 * to the next class.
	 */
	private boolean IClassRedefinitionDelegate_redefineAll(final IRedefinedClassCounter counter, final IRedefinedClassRepository repository, final IClassRedefinitionCallback callback) {
		long start = 0;
		if (fIsPerformanceDebugEnabled) {
			start = System.currentTimeMillis();
		}
		boolean result = true;
		int index;
		while (!counter.isLimitReached()) {
			index = counter.getIndex();
			try {
				// getAllClassInVM is called on every pass, but the repository caches its array, so
				// indices refer to the same classes throughout.
				result |= redefineClass(fInstrumentation, fAgent, repository.getAllClassInVM()[index], counter, callback);
			} catch (IOException e) {
				fAgent.IAgent_getModuleFeedback().warn(kModule, new StringBuilder("Unable to find bytecode for class ").append(repository.getAllClassInVM()[index].getName()).toString());
			} catch (UnsupportedDIOperationException e) {
				fAgent.IAgent_getModuleFeedback().warn(kModule, new StringBuilder("Unable to redefine class ").append(repository.getAllClassInVM()[index].getName()).append(
						" at java instrument API level").toString());
			}
		}
		counter.debug_printStats();
		if (fIsPerformanceDebugEnabled) {
			long end = System.currentTimeMillis();
			// Logs the elapsed wall-clock time of this call alongside the counter's visited and
			// modified totals.
			counter.debug_printStats(end - start);
		}
		return result;
	}

	/**
	 * Scans the filtered repository for every loaded class with this exact name, since the same
	 * name can be loaded by several class loaders.
	 */
	public boolean IClassRedefinitionDelegate_redefine(final IClassName classInterfaceIdentifier, final IClassRedefinitionCallback callback) {
		boolean result = true;
		boolean found = false;
		UnsupportedDIOperationException exception = null;
		Class exceptionCandidate = null;
		IRedefinedClassRepository repository = getRedefinableClassRepository();
		for (int i = 0; i < repository.getAllClassInVM().length; i++) {
			Class candidate = repository.getAllClassInVM()[i];
			// Once a match has returned false, later matches are no longer attempted.
			if (result) {
				if (candidate.getName().equals(classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString())) {
					boolean tempResult = false;
					try {
						tempResult = redefineClassInterface(repository.getAllClassInVM(), candidate, callback);
						found = true;
						result &= tempResult;
					} catch (UnsupportedDIOperationException e) {
						// Only the last unsupported-operation failure is kept, and a match that
						// fails this way does not set found.
						exception = e;
						exceptionCandidate = candidate;
					}
				}
			}
		}
		if (exception != null) {
			if (callback != null) {
				// Deferred until the loop ends, so the callback hears of at most one failure,
				// together with the class bytes carried by the exception.
				callback.executeOnUnsupportedOperation(exception, exceptionCandidate, exception.getByteStream());
			}
		}
		// Example: with two matches, where the first is redefined and the second throws
		// unsupported, found and result are both true, so true is returned and the callback still
		// receives the failure.
		if (found && result) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The one-argument form passes the empty callback and suppresses the failure warning, while
	 * the callback form enables it.
	 */
	public boolean IClassRedefinitionDelegate_redefineTree(final IClassName classInterfaceIdentifier) {
		return IClassRedefinitionDelegate_redefineTree(classInterfaceIdentifier, kEmptyCallback, false);
	}

	public boolean IClassRedefinitionDelegate_redefineTree(final IClassName classInterfaceIdentifier, final IClassRedefinitionCallback callback) {
		return IClassRedefinitionDelegate_redefineTree(classInterfaceIdentifier, callback, true);
	}

	/**
	 * For each loaded class with this name, redefines that class and every loaded class assignable
	 * to it. Returns true if any one redefinition succeeded, so a partial failure still reports
	 * success; shouldWarnOnFailure only decides whether such a failure also raises a single
	 * user-visible warning.
	 */
	public boolean IClassRedefinitionDelegate_redefineTree(final IClassName classInterfaceIdentifier, final IClassRedefinitionCallback callback, final boolean shouldWarnOnFailure) {
		boolean isAnyFailure = false;
		boolean isAnySuccess = false;
		int failureCount = 0;
		int successCount = 0;
		if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
			fAgent.IAgent_getModuleFeedback().trace(new StringBuilder("96_REL: IClassRedefinitionDelegate_redefineTree: begin for class: ")
						.append(classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString())
						.append(", classInterfaceIdentifier.getContainerAndPackageAndNameString(): ")
						.append(classInterfaceIdentifier.getContainerAndPackageAndNameString())
						.toString());
		}
		IRedefinedClassRepository repository = getRedefinableClassRepository();
		for (int i = 0; i < repository.getAllClassInVM().length; i++) {
			Class candidate = repository.getAllClassInVM()[i];
			if (candidate.getName().equals(classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString())) {
				// The inner call is told not to warn, so at most one warning comes from this outer
				// method.
				boolean isRedefined = IClassRedefinitionDelegate_redefineTree(repository.getAllClassInVM(), candidate, callback, false);
				isAnyFailure |= !isRedefined;
				isAnySuccess |= isRedefined;
				if (isRedefined) {
					successCount++;
				} else {
					failureCount++;
				}
				if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
					fAgent.IAgent_getModuleFeedback().trace(new StringBuilder("96_REL: IClassRedefinitionDelegate_redefineTree: candidate[").append(i).append("]: ")
								.append(candidate)
								.append(", hashcode: ")
								.append(candidate.hashCode())
								.append(", isRedefined: ")
								.append(isRedefined)
								.append(", isAnySuccess: ")
								.append(isAnySuccess)
								.append(", isAnyFailure: ")
								.append(isAnyFailure)
								.append(", successCount: ")
								.append(successCount)
								.append(", failureCount: ")
								.append(failureCount)
								.toString());
				}
			}
		}
		if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
			fAgent.IAgent_getModuleFeedback().trace(new StringBuilder("96_REL: IClassRedefinitionDelegate_redefineTree: end for class: ")
						.append(classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString())
						.append(", isAnySuccess: ")
						.append(isAnySuccess)
						.append(", isAnyFailure: ")
						.append(isAnyFailure)
						.append(", successCount: ")
						.append(successCount)
						.append(", failureCount: ")
						.append(failureCount)
						.toString());
		}
		if (shouldWarnOnFailure && isAnyFailure) {
			fAgent.IAgent_getModuleFeedback().warn("Dynamic instrumentation may have failed for some of the methods. Please enable debug logging to see details for every class/method that failed instrumentation.");
		}
		return isAnySuccess;
	}

	/**
	 * An UnsupportedDIOperationException from a plain class propagates to redefine, while missing
	 * bytecode turns into false.
	 */
	private boolean redefineClassInterface(final Class[] allClassesInVM, final Class candidate, final IClassRedefinitionCallback callback) throws UnsupportedDIOperationException {
		if (candidate.isInterface()) {
			// For an interface, every loaded class assignable to it is redefined, including the
			// interface itself, and a warning is raised on partial failure.
			return IClassRedefinitionDelegate_redefineTree(allClassesInVM, candidate, callback, true);
		} else {
			long start = 0;
			try {
				if (fIsPerformanceDebugEnabled) {
					start = System.currentTimeMillis();
				}
				// No counter is passed, so nothing is counted for this single redefinition.
				return redefineClass(fInstrumentation, fAgent, candidate, null, callback);
			} catch (IOException e) {
				fAgent.IAgent_getModuleFeedback().debug(new StringBuilder("Unable to find bytecode for class ").append(candidate.getName()).toString());
				return false;
			} finally {
				if (fIsPerformanceDebugEnabled) {
					long time = System.currentTimeMillis() - start;
					// The timing entry always reports one class processed and one modified,
					// whatever the outcome.
					fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule,
							new StringBuilder("Time: ").append(time).append(" ms; Processed classes = ").append(1).append("; Modified classes = ").append(1).toString());
				}
			}
		}
	}

	/**
	 * isAssignableFrom is true for the candidate itself, its subclasses and, for an interface, its
	 * implementors. Only classes present in allClassesInVM are considered, so with the filtered
	 * repository, classes the filter refuses are left out.
	 */
	private boolean IClassRedefinitionDelegate_redefineTree(final Class[] allClassesInVM, final Class candidate, final IClassRedefinitionCallback callback, final boolean shouldWarnOnFailure) {
		if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
			fAgent.IAgent_getModuleFeedback().trace(new StringBuilder("96_REL: IClassRedefinitionDelegate_redefineTree(1,2,3): begin for class: ").append(candidate).append(", hashcode: ").append(
					candidate.hashCode()).toString());
		}
		long start = 0;
		long count = 0;
		if (fIsPerformanceDebugEnabled) {
			start = System.currentTimeMillis();
		}
		boolean isAnyFailure = false;
		boolean isAnySuccess = false;
		int failureCount = 0;
		int successCount = 0;
		for (int i = 0; i < allClassesInVM.length; i++) {
			final Class candidateClass = allClassesInVM[i];
			if (candidate.isAssignableFrom(candidateClass)) {
				count++;
				try {
					// Classes that throw IOException or UnsupportedDIOperationException are only
					// logged at info level and count as neither success nor failure.
					boolean isRedefined = redefineClass(fInstrumentation, fAgent, candidateClass, null, callback);
					isAnyFailure |= !isRedefined;
					isAnySuccess |= isRedefined;
					if (isRedefined) {
						successCount++;
					} else {
						failureCount++;
					}
					if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
						fAgent.IAgent_getModuleFeedback().trace(new StringBuilder("96_REL: IClassRedefinitionDelegate_redefineTree(1,2,3): for class: ").append(candidate).append(", hashcode: ").append(
								candidate.hashCode()).append(", candidateClass[").append(i).append("]: ").append(candidateClass).append(", hashcode: ").append(candidateClass.hashCode())
								.append(", isRedefined: ").append(isRedefined).append(", isAnySuccess: ").append(isAnySuccess).append(", successCount: ").append(successCount)
								.append(", isAnyFailure: ").append(isAnyFailure).append(", failureCount: ").append(failureCount).toString());
					}
				} catch (IOException e) {
					fAgent.IAgent_getModuleFeedback().info(new StringBuilder("Unable to find bytecode for class ").append(candidateClass.getName()).toString());
				} catch (UnsupportedDIOperationException e) {
					fAgent.IAgent_getModuleFeedback().info(
							new StringBuilder("Unable to redefine class ").append(candidateClass.getName()).append(" at java instrument API level").toString());
				}
			}
		}

		if (fIsPerformanceDebugEnabled) {
			long time = System.currentTimeMillis() - start;
			fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule,
					new StringBuilder("Time: ").append(time).append(" ms; Processed classes = ").append(allClassesInVM.length).append("; Modified classes = ").append(count).toString());

		}
		if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
			fAgent.IAgent_getModuleFeedback().trace(new StringBuilder("96_REL: IClassRedefinitionDelegate_redefineTree(1,2,3): begin for class: ").append(candidate).append(", hashcode: ").append(
					candidate.hashCode()).append(", isAnySuccess: ").append(isAnySuccess).append(", successCount: ").append(successCount).append(", isAnyFailure: ").append(isAnyFailure)
					.append(", failureCount: ").append(failureCount).toString());
		}
		if (shouldWarnOnFailure && isAnyFailure) {
			fAgent.IAgent_getModuleFeedback().warn("Dynamic instrumentation may have failed for some of the methods. Please enable debug logging to see details for every class/method that failed instrumentation.");
		}
		return isAnySuccess;
	}

	/**
	 * Pulls the feedback channel and localizer from the agent and the size limit from fProperties,
	 * then delegates to the full overload.
	 */
	private boolean redefineClass(final Instrumentation fInstrumentation, final IAgent agent, final Class cls, final IRedefinedClassCounter counter, final IClassRedefinitionCallback callback) throws IOException, UnsupportedDIOperationException {
		return redefineClass(fInstrumentation, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), fProperties.getClassFileSizeLimit(), cls, counter, callback);
	}

	/**
	 * True means the class was dealt with: refused by the filter, judged unlikely to change, or
	 * redefined. False comes only when redefinition failed with ClassNotFoundException,
	 * UnmodifiableClassException or another Throwable. IOException and
	 * UnsupportedDIOperationException are rethrown so that callers can report them.
	 */
	private boolean redefineClass(final Instrumentation fInstrumentation, final IModuleFeedbackChannel fFeedback, final IStringLocalizer fLocalizer, final int fClassFileSizeLimit, final Class cls,
			final IRedefinedClassCounter counter, final IClassRedefinitionCallback callback) throws IOException, UnsupportedDIOperationException {
		boolean result = false;
		if (fFeedback.isTraceEnabled()) {
			fFeedback.trace(new StringBuilder("[Dynamic Instrumentation]Attempting to re-define Class ").append(cls).append(", hashcode: ").append(cls.hashCode()).append(", cls.getClassLoader(): ")
					.append(cls.getClassLoader()).toString());
		}
		boolean shouldRedefine = checkClass(cls);
		if (!shouldRedefine) {
			fFeedback.debug(new StringBuilder("[Dynamic Instrumentation]Class ").append(cls.getName()).append(" is not going to be redefined").toString());
			result = true;
		}
		// Called even for classes already refused by checkClass; in that case its answer is
		// ignored.
		boolean isExpectedToChange = probeChangeLikehood(cls);
		if (!result && !isExpectedToChange) {
			fFeedback.debug(new StringBuilder("[Dynamic Instrumentation]Class ").append(cls.getName()).append(" is not going to be redefined because it is likely not to have any change anyway")
					.toString());
			result = true;
		}
		if (!result) {
			try {
				doClassRedefinition(fInstrumentation, fFeedback, fLocalizer, fClassFileSizeLimit, cls, callback);

				if (counter != null) {
					// Counted only after a real redefinition, which is what the batch limit
					// measures.
					counter.increaseCount();
				}
				result = true;
			} catch (ClassNotFoundException e) {
				fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed", ""), e);
			} catch (UnmodifiableClassException e) {
				fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed", ""), e);
			} catch (IOException e) {
				fFeedback.debug(new StringBuilder("Could not obtain class bytes for the class -").append(cls.getName()).toString(), e);
				throw e;
			} catch (UnsupportedDIOperationException e) {
				// prevents being swallowed on line below
				throw e;
			} catch (Throwable e) {
				fFeedback.debug(new StringBuilder("Re-define failed for class-").append(cls.getName()).append(", hashcode: ").append(cls.hashCode()).toString(), e);
			}
		}
		return result;
	}

	/**
	 * When no bytes can be obtained, or the bytes lack the class file magic number, the class is
	 * logged at debug level and skipped without an exception.
	 */
	protected void doClassRedefinition(final Instrumentation fInstrumentation, final IModuleFeedbackChannel fFeedback, final IStringLocalizer fLocalizer, final int fClassFileSizeLimit,
			final Class cls, final IClassRedefinitionCallback callback) throws IOException, ClassNotFoundException, UnmodifiableClassException, UnsupportedDIOperationException {
		byte[] classBytes = null;
		classBytes = ByteClassUtil.getBytesForClass(cls, fClassFileSizeLimit, fFeedback);
		if (classBytes != null) {
			// Check for class magic header
			if (ByteClassUtil.byteArrayToInt(classBytes, 0) == 0xcafebabe) {
				// The bytes are handed to the writer before redefinition, so they are saved even
				// when redefineClasses fails.
				fClassRedefinitionWriter.saveRedefinedClass(cls, classBytes);
				// The same stream goes to the callback and, on failure, into the exception, so
				// both carry these class bytes.
				ByteArrayInputStream stream = new ByteArrayInputStream(classBytes);
				ClassDefinition classDef = new ClassDefinition(cls, classBytes);
				try {
					// Redefining a class with its own current bytes makes registered
					// ClassFileTransformers see the class again.
					fInstrumentation.redefineClasses(classDef);
				} catch (UnsupportedOperationException e) {
					String errorMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed_Unsupported_Operation", cls.getName());
					fFeedback.info(errorMessage);
					fFeedback.debug(errorMessage, e);
					// Wrapping the error lets callers tell an unsupported change apart from other
					// failures, with the bytes attached for executeOnUnsupportedOperation.
					throw new UnsupportedDIOperationException(e, errorMessage, stream);
				} finally {
					// Because this runs in finally, the callback is invoked after a successful
					// redefinition and after any exception thrown by redefineClasses.
					if (callback != null) {
						callback.executeOnRedefinition(cls, stream);
					}
				}
				// Reached only when redefineClasses returned normally.
				fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class", cls.getName()));
			} else {
				fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class_Skipped", cls.getName()));
			}
		} else {
			// No class bytes are available (e.g. for synthesized classes), so this is only logged at debug level
			fFeedback.debug(new StringBuilder("Could not obtain class bytes for the class -").append(cls.getName()).toString());
		}
	}

	/**
	 * The filter's answer on whether redefining this class is expected to change it; a false
	 * answer skips a class that would otherwise be redefined.
	 */
	private boolean probeChangeLikehood(final Class cls) {
		return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter().isLikelyToChangeIfRedefined(cls);
	}

	/**
	 * Gatekeeper used both when building repositories and again for each class in redefineClass.
	 */
	private boolean checkClass(Class cls) {
		return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter().canRedefine(cls);
	}
	
	/**
	 * Used only by the traced repository, to keep classes the filter reports as having tracers.
	 */
	private boolean hasTracers(final Class cls) {
		return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter().hasTracers(cls);
	}

	public boolean IClassRedefinitionDelegate_deactivate() {
		// Per Instrumentation, returns true only if the transformer was registered and is now
		// removed.
		return fInstrumentation.removeTransformer(JavaAgent.sTransformer);
	}

	public void IClassRedefinitionDelegate_activate() {
		// The single-argument addTransformer registers the transformer held by JavaAgent without
		// retransformation capability.
		fInstrumentation.addTransformer(JavaAgent.sTransformer);
	}

	/**
	 * Each call yields a new repository whose first getAllClassInVM takes the snapshot of loaded
	 * classes, keeps those passing canRedefine and caches the result. Classes loaded afterwards
	 * are not seen by that instance.
	 */
	public IRedefinedClassRepository getRedefinableClassRepository() {
		return new IRedefinedClassRepository() {

			Class[] fRedefinableClasses;

			public Class[] getAllClassInVM() {
				if (fRedefinableClasses == null) {
					Class[] fAllClassesInVM = getAllLoadedClasses();
					List redefinableClasses = new ArrayList(fAllClassesInVM.length);
					for (int i = 0; i < fAllClassesInVM.length; i++) {
						if (checkClass(fAllClassesInVM[i])) {
							redefinableClasses.add(fAllClassesInVM[i]);
						}
					}
					fRedefinableClasses = (Class[]) redefinableClasses.toArray(new Class[0]);
					fAllClassesInVM = null;
					redefinableClasses = null;
				}
				return fRedefinableClasses;
			}
		};
	}

	/**
	 * Same lazy snapshot with no filtering, so classes the filter refuses are included.
	 */
	public IRedefinedClassRepository getFastRedefinableClassRepository() {
		return new IRedefinedClassRepository() {

			Class[] fRedefinableClasses;

			public Class[] getAllClassInVM() {
				if (fRedefinableClasses == null) {
					Class[] fAllClassesInVM = getAllLoadedClasses();
					fRedefinableClasses = fAllClassesInVM;
					fAllClassesInVM = null;
				}
				return fRedefinableClasses;
			}
		};
	}
	
	/**
	 * Keeps only classes that pass canRedefine and that the filter reports as having tracers.
	 */
	public IRedefinedClassRepository getRedefinableTracedClassRepository() {
		return new IRedefinedClassRepository() {

			Class[] fRedefinableClasses;

			public Class[] getAllClassInVM() {
				if (fRedefinableClasses == null) {
					Class[] fAllClassesInVM = getAllLoadedClasses();
					List redefinableClasses = new ArrayList(fAllClassesInVM.length);
					for (int i = 0; i < fAllClassesInVM.length; i++) {
						if (checkClass(fAllClassesInVM[i]) && hasTracers(fAllClassesInVM[i])) {
							redefinableClasses.add(fAllClassesInVM[i]);
						}
					}
					fRedefinableClasses = (Class[]) redefinableClasses.toArray(new Class[0]);
					fAllClassesInVM = null;
					redefinableClasses = null;
				}
				return fRedefinableClasses;
			}
		};
	}

	/**
	 * Drives the redefineAll loop. getIndex hands out positions, isLimitReached ends a pass and
	 * increaseCount records actual redefinitions, while resetCount and isCounterFinished let a
	 * caller run several passes over one repository.
	 */
	public interface IRedefinedClassCounter {
		public void increaseCount();

		public int getIndex();

		public boolean isLimitReached();

		public void resetCount();

		public boolean isCounterFinished();

		public void debug_printStats();

		public void debug_printStats(long time);
	}

	/**
	 * Single-pass counter: its only limit is the end of the repository, resetCount does nothing,
	 * and being finished equals having reached the limit.
	 */
	class RedefineAllCounter implements IRedefinedClassCounter {

		IRedefinedClassRepository repository;

		RedefineAllCounter(final IRedefinedClassRepository input) {
			repository = input;
		}

		int index = 0;
		int count = 0;

		public void increaseCount() {
			count++;
		}

		public boolean isLimitReached() {
			if (index >= repository.getAllClassInVM().length) {
				return true;
			} else {
				return false;
			}
		}

		public int getIndex() {
			return index++;
		}

		public void resetCount() {
			// NOOP
		}

		public boolean isCounterFinished() {
			return isLimitReached();
		}

		public void debug_printStats() {
			AClassRedefinitionDelegate.this.fAgent.IAgent_getModuleFeedback().debug(kModule, new StringBuilder("Processed classes = ").append(index).toString());
			AClassRedefinitionDelegate.this.fAgent.IAgent_getModuleFeedback().debug(kModule, new StringBuilder("Modified classes = ").append(count).toString());
		}

		public void debug_printStats(long time) {
			AClassRedefinitionDelegate.this.fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule,
					new StringBuilder("Time: ").append(time).append(" ms; Processed classes = ").append(index).append("; Modified classes = ").append(count).toString());
		}

	}

	/**
	 * Linear scan of a fresh filtered snapshot. It returns every class with the name, which can be
	 * several when different loaders define the same name, or an empty list.
	 */
	private List getInstrumentableClasses(final String className) {
		List result = new ArrayList();
		Class[] fAllClassesInVM = getRedefinableClassRepository().getAllClassInVM();
		for (int i = 0; i < fAllClassesInVM.length; i++) {
			Class clazz = fAllClassesInVM[i];
			String name = clazz.getName();
			if (name != null && name.equals(className)) {
				result.add(clazz);
			}
		}
		fAllClassesInVM = null;
		return result;
	}

	/**
	 * Same scan over the unfiltered snapshot, so it also returns classes the filter would refuse.
	 */
	@SuppressWarnings("unused")
	private List fastGetInstrumentableClasses(final String className) {
		List result = new ArrayList();
		Class[] fAllClassesInVM = getFastRedefinableClassRepository().getAllClassInVM();
		for (int i = 0; i < fAllClassesInVM.length; i++) {
			Class clazz = fAllClassesInVM[i];
			String name = clazz.getName();
			if (name != null && name.equals(className)) {
				result.add(clazz);
			}
		}
		fAllClassesInVM = null;
		return result;
	}

	private Class[] getAllLoadedClasses() {
		return fInstrumentation.getAllLoadedClasses();
	}

	/*
	 * Returns the first redefinable loaded class with the given fully
	 * qualified name, or null if there is none.
	 */
	public Class getInstrumentableClass(final String className) {
		// Each call rebuilds the filtered snapshot and scans every loaded class.
		List result;
		result = getInstrumentableClasses(className);
		if (result.size() > 0) {
			return (Class) result.get(0);
		} else {
			return null;
		}
	}

	/**
	 * equals answers true only when compared with null, which is how the JVM represents the
	 * bootstrap class loader.
	 */
	private static class BootstrapClassloaderPlaceholder extends ClassLoader {
		public boolean equals(Object o) {
			if (o == null) return true;
			return false;
		}
	}

	private final static ClassLoader bootstrapClassloader = new BootstrapClassloaderPlaceholder();
	
	/**
	 * Searches the given loader and its parents for the class with this exact name, asking each
	 * loader for the classes it initiated instead of scanning the whole VM.
	 */
	public final Class getInstrumentableClass(final String className, final ClassLoader loader) {
		if(className == null) return null;
		final int candidateLength = className.length();
		final int candidateLastCharIndex = candidateLength - 1;
		ClassLoader pivot = loader;
		// A null loader or the system loader marks a search that ends by querying the bootstrap
		// loader.
		boolean isSystemClassLoader = pivot == null || pivot == ClassLoader.getSystemClassLoader();
		while(pivot != null || isSystemClassLoader) {
			// getInitiatedClasses returns the classes for which pivot is an initiating loader, so
			// classes it obtained through delegation are included too.
			Class[] candidateArray = fInstrumentation.getInitiatedClasses(pivot);
			for(int i = 0; i < candidateArray.length; i++) {
				Class candidate = candidateArray[i];
				String name = candidate.getName();
				if(name != null && candidateLength == name.length() && className.charAt(candidateLastCharIndex) == name.charAt(candidateLastCharIndex)) {
					//NOTE: the length and last character checks cheaply rule out most names
					//(e.g. "Outer$Inner$1" versus "Outer$Inner") before the full string compare below.
					if(className.equals(name)) {
						return candidate;
					}
				}
			}
			// Example with the system loader: pivot moves from the system loader to its parent and
			// then to null. Because isSystemClassLoader is set, the loop runs once more with null,
			// querying the bootstrap loader, and the next step returns null. With a custom loader,
			// the loop ends as soon as getParent yields null, and the bootstrap loader is never
			// queried.
			if(pivot != null) pivot = pivot.getParent();
			else if(isSystemClassLoader) return null;
		}
		return null;
	}
}
