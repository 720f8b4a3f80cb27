/*
 * Creates blame stacks from an extension class registered at runtime, wrapping each one in a
 * DuplicateHandlingBlameStack. Three agent properties configure it: an enable flag, a clamp, and a
 * cache flush frequency given in days and stored in milliseconds. registerExtensionBlameStack has
 * to run first, because it reads these properties, registers a configuration listener that later
 * calls checkAndUpdate, and stores the class. Until then fTraceEnabled keeps its default of false,
 * so allocateBlameStack returns a NullBlameStack. Each allocated stack gets the feedback channel,
 * the localizer, the listener and the current clamp and flush values.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.DuplicateHandlingBlameStack;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.agent.blame.NullBlameStack;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

/**
 * An allocator for the extensions blame stack.
 */
public class ExtensionsBlameStackAllocator implements IBlameStackAllocator {
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final ITransactionTraceListener fListener;

    /**
     * Holds at most one listener; addAllocatorChangeListener sets it.
     */
    private IAllocatorChangeListener fChangeListener;
    private Class fRegisteredExtensionBlameStack;
	/**
	 * Stays 0 until registerExtensionBlameStack reads the clamp property, which defaults to 10000.
	 */
	private int fTraceClamp;
    /**
     * Kept in milliseconds, so the default of 30 days is stored as 2,592,000,000.
     */
    private long fCacheFlushFrequency;
	private boolean fTraceEnabled;
	private IAgent fAgent;
	private IConfigurationListener fConfigListener;
	
	public static final String kBundledTraceEnablingProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.enable";
	public static final String kBundledTraceClampProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.clamp";
	public static final String kBundledTraceCacheFlushFrequency = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.cacheFlushFrequency";
	public static final int kBundledTraceSizeDefaultValue = 1000;
	public static final int kBundledTraceClampDefaultValue = 10000;

    // Cache flush frequency is in days. Default is 30 days.
    public static final long kBundledTraceCacheFlushDefaultValue = 30;
    /**
     * This equals 86,400,000. It is computed in int arithmetic, which fits, and it is widened to
     * long when multiplied by the day count.
     */
    private static final long kNumberOfMillisecsInOneDay = 1000 * 60 * 60 * 24;
    
    /**
	 * Create an allocator with a given feedback channel
	 * for reporting. Allocated stacks report to the
	 * argument supplied listener
	 *
	 * @param feedback a feedback channel to report information about 
	 * this class to the Introscope administrator during operation
	 * @param listener a listener for extensions tracer operations.
	 */
	public ExtensionsBlameStackAllocator(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ITransactionTraceListener listener, IAgent agent) {
		fFeedback = feedback;
		fLocalizer = localizer;
		fListener = listener;
       
        fChangeListener = null;
		fAgent = agent;
	}
	
	/**
	 * The property is converted to milliseconds before the comparison so that it is compared in
	 * the same unit as the stored field. If the values are unchanged, for example 30 days giving
	 * 2,592,000,000 again, nothing is written and nothing is logged.
	 */
	private void checkAndUpdate(IndexedProperties props) {
		int newTraceClamp = props.getIntProperty(kBundledTraceClampProperty,kBundledTraceClampDefaultValue);
		boolean newTraceEnabled = props.getBooleanProperty(kBundledTraceEnablingProperty,true);
        long newFlushFrequency = props.getLongProperty(kBundledTraceCacheFlushFrequency, kBundledTraceCacheFlushDefaultValue);

        newFlushFrequency = newFlushFrequency * kNumberOfMillisecsInOneDay;
        
		// All three fields are replaced together when any one of them differs, and a single info
		// message is logged for the change.
		if ((newTraceClamp != fTraceClamp) || (newTraceEnabled != fTraceEnabled) || (fCacheFlushFrequency != newFlushFrequency)) {
			fTraceClamp = newTraceClamp;
			fTraceEnabled = newTraceEnabled;
            fCacheFlushFrequency = newFlushFrequency;
			fFeedback.info("DependencyMap properties were changed and reconfigured");
		}
	}

	public boolean isTraceExtensionEnabled() { return fTraceEnabled; }

	public void registerExtensionBlameStack(Class extensionBlameStack) {
		// Reads the current settings directly at registration time, with defaults of clamp 10000,
		// tracing enabled, and a flush frequency of 30 days.
		fTraceClamp = fAgent.IAgent_getIndexedProperties().getIntProperty(kBundledTraceClampProperty,kBundledTraceClampDefaultValue);
		fTraceEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kBundledTraceEnablingProperty,true);
		fCacheFlushFrequency = fAgent.IAgent_getIndexedProperties().getLongProperty(kBundledTraceCacheFlushFrequency, kBundledTraceCacheFlushDefaultValue);
		//convert the multiple of days to millisec.
		fCacheFlushFrequency = fCacheFlushFrequency * kNumberOfMillisecsInOneDay;
		
		// The listener holds a reference back to this allocator, so later configuration changes go
		// through checkAndUpdate.
		fConfigListener = new ExtensionStackConfigurationListener(this);

		fAgent.addConfigurationListener(fConfigListener);

		// The class is stored last. Calling this again adds another configuration listener and
		// replaces the class.
		fRegisteredExtensionBlameStack = extensionBlameStack;
	}

	/**
	 * @return a new instance of the registered extension blame stack, wrapped in a
	 * DuplicateHandlingBlameStack, or a NullBlameStack if tracing is disabled or
	 * allocation fails
	 */
	public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy snapshotPolicy) {		
		if (fTraceEnabled) {
			try {
				// The registered class needs a public constructor that takes exactly these five
				// parameter types. If it is missing, getConstructor throws NoSuchMethodException,
				// which the catch below handles.
				Constructor ctor = fRegisteredExtensionBlameStack.getConstructor(new Class [] {IModuleFeedbackChannel.class, IStringLocalizer.class, ITransactionTraceListener.class, Integer.class, Long.class});

				// The clamp and the flush frequency are passed boxed, and the flush frequency is
				// already in milliseconds.
				return new DuplicateHandlingBlameStack((IBlameStack) ctor.newInstance(new Object[] { fFeedback, fLocalizer, fListener, new Integer(fTraceClamp), new Long(fCacheFlushFrequency)}));
			} catch (Exception e) {
				// Any failure, whether a missing constructor, an exception from the constructor or
				// a failed cast to IBlameStack, is logged as an error and then at debug, and the
				// caller gets a NullBlameStack instead of an exception.
				fAgent.IAgent_getModuleFeedback().error("ExtensionsBlameStackAllocator: allocate blame stack failed with "+e.getMessage());
				fAgent.IAgent_getModuleFeedback().debug(e);
				return new NullBlameStack();
			}
		} else {
			if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) fAgent.IAgent_getModuleFeedback().debug("ExtensionsBlameStackAllocator: allocating a NullBlameStack since BundleTrace was disabled");
			return new NullBlameStack();
		}
	}

    /**
	 * Add an allocator change listener. Only one listener is supported.
	 *
	 * @param listener a change listener
	 */
	public void addAllocatorChangeListener(IAllocatorChangeListener listener) {
		// Locking on this makes the check and the assignment a single step when two threads add
		// listeners at the same time.
		synchronized(this) {
			if (fChangeListener != null) {
				Assertion.wilyFail("Error: only one listener currently supported");
			}
			fChangeListener = listener;
		}
	}

	/**
	 * A static nested class keeps no hidden reference to the outer object; it reaches the
	 * allocator through the explicit parent field.
	 */
	private static class ExtensionStackConfigurationListener implements IConfigurationListener {
		ExtensionsBlameStackAllocator parent;
		
		public ExtensionStackConfigurationListener(ExtensionsBlameStackAllocator p) {
			parent = p;
		}
		
		public void onChange(IndexedProperties props) {
			parent.checkAndUpdate(props);
		}
	}
}
