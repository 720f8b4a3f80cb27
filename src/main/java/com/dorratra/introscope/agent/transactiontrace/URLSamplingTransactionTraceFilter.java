/*
 * Decides, per request thread, whether a transaction trace is kept, so that each normalized URL
 * yields at most one collected trace per sampling period. shouldCollect reads the "Normalized URL"
 * parameter, can let only about one call in ten through, and records the URL in one of sixteen
 * static sets shared by every instance. The result goes into a thread-local flag that
 * ITransactionTraceFilter_passesFilter later reads on the same thread. One static heartbeat task
 * empties all sets each period, and a configuration listener turns sampling on or off and changes
 * the period at run time.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * This class implements URL Sampling - it ensures that only one trace per Normalized URL makes it
 * to the backend during a given time interval.
 * 
 */
public class URLSamplingTransactionTraceFilter extends ASamplingFilter
{
	/**
	 * Period in milliseconds, derived as configured seconds times 1000; the default 3600 seconds
	 * gives 3,600,000 ms.
	 */
	private long fSamplingPeriodInMillis;

	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	
	/**
	 * When true, shouldCollect drops about nine of ten calls before looking at the URL sets.
	 */
	private boolean fUseRandomization;
    private boolean fSamplingEnabled;

    private final Random random = new Random();
    /**
     * Per-thread answer of the last shouldCollect call; starts as FALSE, so a thread that never
     * called shouldCollect never passes the filter.
     */
    private ThreadLocal fCollect =  new ThreadLocal()
        {
            public Object initialValue()
            {
                return Boolean.FALSE;
            }
        };
	// we're breaking our single vector into several, one for each partition of the URLs
		// should help with lock contention
    private static Set []urlSet = new Set [16];
    /**
     * Must stay a power of two, because the index is taken by masking the hash with size minus
     * one.
     */
    private static final int kUrlSetListSize = 16;
    private static final int kUrlSetListBitField = kUrlSetListSize - 1;

    /**
     * Shared by all instances and guarded by the class lock; only one cleaner is created while the
     * reference is non-null.
     */
    private static URLMapCleaner fURLMapCleaner;
    public static final int kDefaultSamplingPeriodInSeconds = 3600;
    private IAgent fAgent;
    static
    {
    	int i;
    	for (i = 0; i < kUrlSetListSize; i ++)
    		urlSet[i] = new HashSet();

    }

    private IConfigurationListener fChangeListener;

	public URLSamplingTransactionTraceFilter( IModuleFeedbackChannel feedback, IStringLocalizer localizer, IAgent agent )
	{
		fFeedback = feedback;
		fLocalizer = localizer;
		fAgent = agent;

        // Sampling defaults to enabled when the property is absent.
        IndexedProperties indexedProperties = agent.IAgent_getIndexedProperties();

		fSamplingEnabled = indexedProperties.safeGetBooleanProperty(
            "introscope.agent.transactiontracer.sampling.enabled",
            true,
            fFeedback,
            fLocalizer);
        
        if (fSamplingEnabled)
        {
            initialize(indexedProperties);
        }
        // On every configuration change the enabled flag is checked first, so a newly enabled
        // filter reads its period in initialize before the period check compares against it.
        fChangeListener = new IConfigurationListener()
        {
            public void onChange(IndexedProperties props)
            {
                checkForSamplingEnablingChanges(props);
                checkForSamplingPeriodChanges(props);
            }
        };

        agent.addConfigurationListener(fChangeListener);
	}
    
    private void checkForSamplingEnablingChanges(IndexedProperties props)
    {
        boolean samplingEnabled = props.safeGetBooleanProperty(
            "introscope.agent.transactiontracer.sampling.enabled",
            true,
            fFeedback,
            fLocalizer);
        // Acts only on a real change, so repeated notifications with the same value do not create
        // cleaners or log again.
        if (samplingEnabled != fSamplingEnabled)
        {
            fSamplingEnabled = samplingEnabled;
            if (samplingEnabled)
            {
                initialize(props);
                fAgent.IAgent_getModuleFeedback().info("Url Sampling has been enabled");
            }
            else {    // drop the class reference to the cleaner
                // Clearing the shared reference lets a later re-enable create a fresh cleaner in
                // initialize.
                synchronized (getClass()) {
                    fURLMapCleaner = null; 
                } 
                fAgent.IAgent_getModuleFeedback().info("Url Sampling has been disabled");
            }
        }
    }
    
    private void checkForSamplingPeriodChanges(IndexedProperties props)
    {
        // Seconds are turned into milliseconds here; for example 60 becomes 60,000 and is compared
        // with the current period.
        long newSamplingPeriod = 1000*(props.safeGetPositiveIntProperty(
            "introscope.agent.transactiontracer.sampling.periodinseconds",
            kDefaultSamplingPeriodInSeconds,
            fAgent.IAgent_getModuleFeedback(),
            fAgent.IAgent_getStringLocalizer()));
        if (fSamplingPeriodInMillis != newSamplingPeriod)
        {
            fSamplingPeriodInMillis = newSamplingPeriod;
            // The new period is pushed to the running heartbeat behavior only if a cleaner exists,
            // that is, while sampling is enabled.
            synchronized (getClass()) {
                if (fURLMapCleaner != null) {
                    fURLMapCleaner.fBehavior.IRegisteredBehavior_setPeriod(fSamplingPeriodInMillis);
                }
            }
            fAgent.IAgent_getModuleFeedback().info("Url Sampling period has been updated to "+fSamplingPeriodInMillis);
        }
    }
    
    /**
     * Reads the randomization flag and period, then creates the shared cleaner if none exists yet.
     */
    private void initialize(IndexedProperties indexedProperties)
    {
        fUseRandomization = indexedProperties.safeGetBooleanProperty(
            "introscope.agent.transactiontracer.sampling.randomize",
            true,
            fFeedback,
            fLocalizer);

        fSamplingPeriodInMillis = 1000*(indexedProperties.safeGetPositiveIntProperty(
            "introscope.agent.transactiontracer.sampling.periodinseconds",
            kDefaultSamplingPeriodInSeconds,
            fFeedback,
            fLocalizer));

        synchronized (getClass()) {
            if (fURLMapCleaner == null) {
                fURLMapCleaner = new URLMapCleaner(fAgent, fSamplingPeriodInMillis); 
            }
        }
    }
	/**
	 * Returns an index to the right Set, given an object. First check for null and return 0
	 * if it is so. Otherwise use the hashcode
	 */
	private int getIndex(Object key)
	{
		// A null key always maps to set 0; otherwise the low four bits of the hash choose the set,
		// so even a negative hash code gives an index from 0 to 15.
		int index = 0;
		if (key != null)
			index = key.hashCode() & (kUrlSetListBitField);		
		
		return index;
	}
	
	private Set getURLSet(Object key)
	{	
		return urlSet[getIndex(key)];
	}
    public int ITransactionTraceFilter_getFilterType()
    {
        // not used
        return -1;
    }

    /**
     * True only when sampling is enabled and shouldCollect on this same thread last returned true.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
        if(fSamplingEnabled && ((Boolean)fCollect.get()).booleanValue()) 
        {
            return true;
        }
        return false;
    }


    /**
     * Each early return also writes FALSE into the thread-local flag, except the disabled case,
     * where passesFilter already fails on the enabled check.
     */
    public boolean shouldCollect(Map parameters)
    {
        if (!fSamplingEnabled) {
            return false;
        }
        
        String URLName = (String)parameters.get(
			"Normalized URL");

		// Null URL names don't constitute sampling
		if(URLName == null)
		{
            fCollect.set(Boolean.FALSE);
            return false;
		}

		// If randomization isn't on, let it go; otherwise only about one in ten passes
		int rand = random.nextInt(10);
		// With randomization on, only a draw of 3 from 0 to 9 continues, so about one call in ten
		// reaches the URL check; with it off every call continues.
		if( !fUseRandomization || (rand == 3) )
		{
			;
            
		}
		else 
		{
            fCollect.set(Boolean.FALSE);
			return false;
		}
		
		// In order to avoid locking the entire structure, use pointers and sync on
		// the vector. This way, the only thing that needs to wait is traces that
		// come from the same vector.
		Set vector = getURLSet(URLName);

        // Locking only the one set that owns this URL lets threads with URLs in other sets proceed
        // at the same time.
        synchronized(vector)
            {
                // The first trace for a URL in a period is collected; later ones are refused until
                // the cleaner or clearSingleEntry removes the URL.
                if(vector.contains(URLName)) {
                    fCollect.set(Boolean.FALSE);
                    return false;
                }
                else {
                    vector.add(URLName);
                    fCollect.set(Boolean.TRUE);                   
                    return true;
                }
            }


    }

    /**
     * Heartbeat task, run on its own thread at the sampling period, that forgets every recorded
     * URL so each URL can be collected again.
     */
    private static class URLMapCleaner implements ITimestampedRunnable
    {
        public IRegisteredBehavior fBehavior;
        private IAgent fAgent;

        public URLMapCleaner(IAgent agent, long samplingPeriod)
        {
            fAgent = agent;
            fBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(
                this,
                "URLMapCleaner",
                true, // needs its own thread
                samplingPeriod,
                true); // respond to hiccup
        }

        /**
         * Replaces the heartbeat registration with a new one at the given period instead of
         * changing the existing one.
         */
        public void setNewSamplingPeriod( long samplingPeriod )
        {
            fAgent.IAgent_getCommonHeartbeat().removeBehavior(fBehavior);
            fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
                    this,
                    "URLMapCleaner",
                    true, // needs its own thread
                    samplingPeriod,
                    true); // respond to hiccup
        }

        public void ITimestampedRunnable_execute(long nowInMillis)
        {
        	// Must hold locks to clear the vectors, so go through each one
        	int i;
        	// Each set is cleared under its own lock, matching the lock shouldCollect takes, so no
        	// add happens while that set is being cleared.
        	for (i = 0; i < urlSet.length; i++)
        	{
        		synchronized (urlSet[i])
        		{
        			urlSet[i].clear();
        		}
        	}
        }
    }

    /**
     * Reports this as a head filter to the surrounding trace machinery.
     */
    public boolean isHeadFilter() 
    {
        return true;
    }
    
    /**
     * Forgets one URL so its next trace in the current period can be collected; nothing happens
     * while sampling is disabled.
     */
    public void clearSingleEntry(String URLName) {
        if(fSamplingEnabled) {
        	Set localUrlSet = getURLSet(URLName);
        	synchronized (localUrlSet) {
        		localUrlSet.remove(URLName);
        	}
        }
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException
    {
        
    }

    /**
     * Sets the default sampling period (in milliseconds), overriding whatever
     * was in the properties.
     * 
     * @param samplingPeriodInMillis
     */
    public void setDefaultSamplingPeriod(long samplingPeriodInMillis)
    {
    	// Does nothing while no cleaner exists, such as when sampling is disabled.
    	if (fURLMapCleaner != null)
    		fURLMapCleaner.setNewSamplingPeriod(samplingPeriodInMillis);
    }
    /**
     * Clears all URLs recorded
     * 
     */
    public void debug_clearAll() {
    	// Same per-set clearing as the cleaner, callable directly.
    	int i;
    	for (i = 0; i < urlSet.length; i++)
    	{
    		synchronized (urlSet[i])
    		{
    			urlSet[i].clear();
    		}
    	}
    }

    /**
     * Overrides the configured randomization flag until initialize reads the property again.
     */
    public void debug_setRandomization(boolean b) {
        fUseRandomization = b;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
    {
        // N/A
        return null;
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
    {
        // N/A
        return null;
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
    {
        // N/A
        return null;
    }


}
