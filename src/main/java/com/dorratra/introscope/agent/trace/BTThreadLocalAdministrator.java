/*
 * Holds the browser agent's settings and a per-thread key/value store behind one lazily created
 * singleton. The constructor gets the agent. Unless the agent runs in old mode,
 * initializeProperties reads the settings from the agent's indexed properties. When sustainability
 * metrics are on, it publishes them through startMetricsReporting. It also registers hot
 * configuration properties whose set methods overwrite the same fields at runtime. Most settings
 * are static fields, so the getters, the property callbacks and the metric code all share one
 * copy; the include and exclude URL lists are also parsed into compiled regex arrays and into a
 * reformatted string for the JavaScript side.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.LongConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Only one instance exists, built by the nested holder class on the first getInstance call. Its
 * instance state is the agent handle, the manifest attribute strings, the per-thread map and the
 * heartbeat handle; every other setting is static.
 */
public final class BTThreadLocalAdministrator
{
    /**
     * Assigned once in the constructor. It stays null when AgentShim throws
     * AgentNotAvailableException; then no property is read, no hot property is registered, and
     * every static keeps the initial value written at its declaration.
     */
    private IAgent fAgent;
    /**
     * Module tag passed to every feedback call and to every configuration property constructor, so
     * all messages from this class are grouped under one module name.
     */
    private static final Module kModule = new Module("BrowserAgent");

    /**
     * Prefix of every sustainability metric name. Each metric is this prefix, a colon and the
     * matching property key, so a metric and the property it mirrors always share a key.
     */
    public static final String kSustainabilityBaseMetricName = "Agent Stats|Sustainability|Browser Agent Business Transaction";
    /**
     * Separator used to split the include and exclude URL lists and the exclude tag pattern list;
     * the split is literal, so no list item can itself contain a comma.
     */
    public static final char kBrowserAgentCommaChar = ',';
    /**
     * Every URL list item must begin with this character, and the parser strips the item's first
     * and last characters to get the raw regex.
     */
    public static final char kBrowserAgentQuotesChar = '\"';

    /**
     * Manifest attribute name for browser agent jar
     */
    private String fBRTMJarManifestAttributeName = null;

    /**
     * Manifest attribute value for browser agent jar
     */
    private String fBRTMJarManifestAttributeValue = null;

    /**
     * true if Browers Agent is enabled; false otherwise
     */
    private static volatile boolean fBRTMFeatureOn = false;

    /**
     * true is snippet insertion is enabled; false otherwise
     */
    private static volatile boolean fBRTMSnippetInsertionEnabled = true;

    /**
     * this is the location to the snippet file
     */
    private static String fBRTMSnippetLocation = null;

    /**
     * this is the location to the jsExtension file
     */
    private static String fBRTMJSExtensionLocation = null;

    /**
     * switch for sustainability metrics
     */
    private static boolean fSustainabilityMetricsOn = true;

    /**
     * this is the default maximum of error messages allowed for the spcified duration
     */
    public static int fMaxErrorMessageCountPerDurationTime = 20;

    /**
     * this is the Heartbeat interval (in seconds) to reset the error message counter
     */
    private static int fErrorMessageResetTimeInSeconds = 3600;

    /**
     * Number of messages logged at error level in the current period. logErrorMessages compares it
     * with fMaxErrorMessageCountPerDurationTime, and the heartbeat behaviour added in
     * startMetricsReporting sets it back to 0 every fErrorMessageResetTimeInSeconds seconds.
     */
    private static int fErrorMessageCounter = 0;

    /**
     * this is the current resource limit
     */
    private static int fBRTMResourceLimit = 100;

    /**
     * this is the current resource counter
     */
    private static int fBRTMResourceCounter = 0;

    /**
     * this is the switch to control whether metrics are in use
     */
    private static boolean fBRTMURLMetricOff = false;

    /**
     * this is the wily url
     */
    private static String fBRTMWilyURL = null;

    /**
     * this is the limit for throttle the response
     */
    private static int fBRTMThrottleResponseLimit = 1000;

    /**
     * true if AJAX monitoring is enabled; false otherwise
     */
    private static boolean fBRTMAJAXEnabled = true;

    /**
     * this is the threshold for AJAX monitoring
     */
    private static int fBRTMAJAXThreshold = 100;

    /**
     * true if JavaScript Function monitoring is enabled; false otherwise
     */
    private static boolean fBRTMJSFunctionEnabled = false;

    /**
     * this is the threshold for JavaScript Function monitoring
     */
    private static int fBRTMJSFunctionThreshold = 100;

    /**
     * true if PageLoad monitoring is enabled; false otherwise
     */
    private static boolean fBRTMPageLoadEnabled = true;

    /**
     * this is the threshold for PageLoad monitoring
     */
    private static int fBRTMPageLoadThreshold = 100;

    /**
     * true if BrowserAgent logging is enabled; false otherwise
     */
    private static boolean fBRTMBrowserLogging = false;

    /**
     * true if GeoLocation is enabled; false otherwise
     */
    private static boolean fBRTMGeoEnabled = false;

    /**
     * this is the max age for geolocation
     */
    private static int fBRTMGeoMaxAge = 10000;

    /**
     * this is the time out interval for geolocation
     */
    private static int fBRTMGeoTimeout = 5000;

    /**
     * true if high accuracy is enabled for GeoLocation; false otherwise
     */
    private static boolean fBRTMGeoHghAccur = false;

    /**
     * this is the Metric Frequency for browser metric send back
     */
    private static int fBRTMMetricFreq = 0;

    /**
     * true if the presence of the head filter should be checked; false otherwise
     */
    private static volatile boolean fBRTMHeadFilterPresenceCheckEnabled = true;

    /**
     * true if the presence of the tail filter should be checked; false otherwise
     */
    private static volatile boolean fBRTMTailFilterPresenceCheckEnabled = true;

    /**
     * this is the maximum limit of the content length we will search for snippet
     */
    private static long fMaxResponseContentLengthForSearching = 32768;

    /**
     * this counts how often the maximum searching length was reached
     */
    private static volatile int fMaxSearchCounter = 0;

    /**
     * URLs for which the search limit was reached. As a set it holds each URL once, while
     * fMaxSearchCounter counts every call; three hits on one URL give a count of 3 and one entry.
     */
    private static volatile HashSet fMaxSearchReachedUrls = new HashSet();

    /**
     * this is the maximum hierarchy level searched up for the target methods for javascript
     */
    private static int fBRTMSearchingMethodHierarchyMaxDepth = 3;
    
    // Property for content encoding
    private static boolean encodingEnabled = false;
    
    /**
     * Default 1. It is read from its property during initialization and can be replaced later by
     * AutoskipInstrumentclassDepthProperty.
     */
    private static int autoskipInstrumentClassDepth = 1;

    /**
     * Holds this list of URLs to be included for Browser Agent
     */
    private static String fIncludeURLList = null;

    /**
     * Holds this list of URLs to be excluded for Browser Agent
     */
    private static String fExcludeURLList = null;

    /**
     * Holds the list of regular expression pattern converted from fExcludeURLList
     */
    private static Pattern[] fExcludeURLPatternList = null;

    /**
     * Holds the list of regular expression pattern converted from fIncludeURLList
     */
    private static Pattern[] fIncludeURLPatternList = null;

    /**
     * Holds this list of Tag Patterns to be excluded for Browser Agent
     */
    private static String fBRTMExcludeTagPattern = null;
    /**
     * Holds the list of regular expression pattern
     */
    private static String[] fBRTMExcludeTagPatternList = null;
    /**
     * Holds this formatetted list of URLs to be included for Browser Agent
     */
    private static String fBrowserIncludeURLList = null;

    /**
     * Holds this formatetted list of URLs to be excluded for Browser Agent
     */
    private static String fBrowserExcludeURLList = null;

    /**
     * Guards the metric block in startMetricsReporting. It becomes true only after every
     * accumulator in that block was set without an exception, so a failed attempt is retried on
     * the next call.
     */
    private static boolean metricsCreated = false;

    /**
     * Raised by most hot property callbacks before they change a JavaScript-related setting; this
     * class only ever sets it to true, and it also starts as true.
     */
    public static boolean sJavaScriptConfigReset = true;

    private static int sErrorMessageCounter;

    /**
     * Gives each thread its own HashMap. The map is created on that thread's first get, so get,
     * insert, remove and flush on one thread never see another thread's entries.
     */
    private ThreadLocal stackData =
       new ThreadLocal()
       {
           // Called once per thread on first access; returning a fresh map rather than a shared
           // one is what keeps the threads apart.
           public Object initialValue()
           {
               return new HashMap();
           }
       };

    /**
     * Registration handle returned by the common heartbeat when startMetricsReporting adds the
     * counter-reset behaviour; each call to that method stores the newest handle.
     */
    private IRegisteredBehavior fBRTMResetErrorMessageCounterBehavior;
    
    /**
     * Looks the key up in the calling thread's map only. Because insert refuses null keys and
     * values, a null result always means the key is absent, and get(null) returns null.
     */
    public Object get(String key)
    {
        Map dataInstance = (HashMap) stackData.get();
        return dataInstance.get(key);
    }

    public void insert(String key, Object value)
    {
        // Null keys and null values are dropped silently, which keeps the map free of nulls; an
        // existing key is overwritten by the new value.
        if(key == null || value == null)
            return;
        Map dataInstance = (HashMap) stackData.get();
        dataInstance.put(key, value);
    }

    public void remove(String key)
    {
        // A null key is ignored, and removing an absent key leaves the map unchanged.
        if(key == null)
            return;
        Map dataInstance = (HashMap) stackData.get();
        dataInstance.remove(key);
    }

    public void flush()
    {
        // Empties the calling thread's map but keeps the map object, so the next insert on this
        // thread reuses it instead of calling initialValue again.
        Map dataInstance = (HashMap) stackData.get();
        dataInstance.clear();
    }

    /**
     * Private, so the only instance is the one built by the holder class.
     */
    private BTThreadLocalAdministrator()
    {
        try
        {
        	// The agent may be unavailable at this point; the catch below returns early, leaving
        	// fAgent null and every setting at its declared default.
        	fAgent = AgentShim.getAgent();
        }
        catch(AgentNotAvailableException e)
        {
            //without an agent nothing is initialized
            return;
        }
        // In old mode initializeProperties is skipped entirely. The fields then keep their
        // declared defaults, and no hot property is registered, so none of them can change at
        // runtime.
        boolean isUsingOldConfig = fAgent.IAgent_getComponentTracer().isAgentOldMode();
        if(!isUsingOldConfig)
        {
            initializeProperties();
        }
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so runs the constructor, on the
     * first access from getInstance, and class initialization guarantees a single instance even
     * when several threads call getInstance at once.
     */
    private static final class BTThreadLocalAdministratorInstance
    {
        public static final BTThreadLocalAdministrator kInstance = new BTThreadLocalAdministrator();
    }

    public static BTThreadLocalAdministrator getInstance()
    {
        return BTThreadLocalAdministratorInstance.kInstance;
    }

    /**
     * Null until initializeProperties runs with the feature enabled; afterwards it holds the
     * property value or the built-in default name.
     */
    public String getBRTMJarManifestAttributeName()
    {
        return fBRTMJarManifestAttributeName;
    }

    /**
     * Like the attribute name, this is null unless the feature was enabled at initialization, and
     * it then falls back to a default value.
     */
    public String getBRTMJarManifestAttributeValue()
    {
        return fBRTMJarManifestAttributeValue;
    }
    
    /**
     * Reads a volatile flag that is set from the enabled property during initialization and by
     * BRTMFeatureOnProperty.
     */
    public boolean isBRTMEnabled()
    {
        return fBRTMFeatureOn;
    }

    /**
     * True by default, and set again only during initialization; BRTMSustOnProperty ignores
     * runtime changes.
     */
    public boolean isBRTMSustEnabled()
    {
        return fSustainabilityMetricsOn;
    }

    public boolean isSnippetInsertionEnabled()
    {
        return fBRTMSnippetInsertionEnabled;
    }

    /**
     * Null when the snippet location property is absent, because the property lookup uses null as
     * its default.
     */
    public String getSnippetLocation()
    {
        return fBRTMSnippetLocation;
    }

    public String getJSExtensionLocation()
    {
        return fBRTMJSExtensionLocation;
    }

    /**
     * Returns the JavaScript-side list built by convertIncludeURLToPatternList, with each item
     * anchored, for example ["^abc.*$"]. It is null when the list is unset or was rejected.
     */
    public String getBrowserIncludeURLList()
    {
        return fBrowserIncludeURLList;
    }

    public String getBrowserExcludeURLList()
    {
        return fBrowserExcludeURLList;
    }

    /**
     * One compiled pattern per comma-separated item, in input order. These patterns carry no
     * anchors, unlike the JavaScript-side string; the array is null when the list is unset or
     * invalid.
     */
    public Pattern[] getIncludeURLPatternList()
    {
        return fIncludeURLPatternList;
    }

    /*
     * Given the include URL list property of the form [\"abc.*\",\"xyz[^/]+\"],
     * where items enclosed by (\" and \") are underlying regex pattern strings,
     * convert this property string to a list of compiled regex pattern objects.
     * If any pattern is not a valid regex pattern, both fIncludeURLList and fIncludeURLPatternList
     * variables will be reset.
     *
     * @return  True if all string representation of regex pattern are converted to regex
     *      pattern successfully; False otherwise.
     *
     */
    public boolean convertIncludeURLToPatternList()
    {
        // Work variables for the loop. The formatted string is built in list and only published to
        // fBrowserIncludeURLList once every item has passed.
        String item = null;
        Pattern pattern = null;
        StringBuffer list = null;

        // An empty or missing value clears both derived fields and reports failure, but it leaves
        // fIncludeURLList itself unchanged, unlike the format-error branches below.
        if((fIncludeURLList == null) || (fIncludeURLList.length() == 0))
        {
            fIncludeURLPatternList = null;
            fBrowserIncludeURLList = null;
            return false;
        }
        else if(fIncludeURLList.indexOf("[") != 0 || fIncludeURLList.indexOf("]") <= 0)
        {
            // Reached when the value does not start with '[' or holds no ']' after the first
            // position. For example, "\"a.*\"" without brackets fails here, and the raw list and
            // both derived fields are cleared.
            logDebugMessages(new StringBuffer().append("Browser Agent Include URL List Property ").append("introscope.agent.browseragent.includeURLList").append(" is not in the correct format.  Please follow the correct documentation").toString());
            fIncludeURLList = null;
            fIncludeURLPatternList = null;
            fBrowserIncludeURLList = null;
            return false;
        }
        // Drops the first and last characters, then splits on commas. For [\"abc.*\",
        // \"xyz[^/]+\"] this gives "\"abc.*\"" and " \"xyz[^/]+\"". The value "[]" yields one
        // empty item, which the quote check below rejects.
        String[] pl = fIncludeURLList.substring(1, fIncludeURLList.length() - 1).split(String.valueOf(kBrowserAgentCommaChar));
        // Sized to the item count and filled in order. Any later failure discards the whole array,
        // so callers never see a partly filled one.
        fIncludeURLPatternList = new Pattern[pl.length];
        list = new StringBuffer();
        list.append("[");
        for(int i = 0; i < pl.length; i++)
        {
            // Trimming removes the space after a comma, which would otherwise put something before
            // the opening quote and fail the check below.
            pl[i] = pl[i].trim();
            // An item passes when it starts with a quote and holds another quote later on;
            // "\"abc.*\"" passes, while "abc.*" without quotes goes to the else branch.
            if(pl[i].indexOf(kBrowserAgentQuotesChar) == 0 && pl[i].lastIndexOf(kBrowserAgentQuotesChar) > 0)
            {
                // Keeps everything between the first and last characters, so "\"abc.*\"" becomes
                // the regex abc.*.
                item = pl[i].substring(1, pl[i].length() - 1);
                // Returns null on a regex syntax error after logging a warning, so an invalid
                // pattern such as "(" rejects the whole list.
                pattern = getRegexPattern(item);
                if(pattern == null)
                {
                    logDebugMessages(new StringBuffer().append("Browser Agent Include List Property ").append("introscope.agent.browseragent.includeURLList").append(" not in the correct format.  Please follow the correct documentation").toString());
                    fIncludeURLList = null;
                    fIncludeURLPatternList = null;
                    fBrowserIncludeURLList = null;
                    return false;
                }
                // The index matches the item's position, so the i-th pattern always comes from the
                // i-th item.
                fIncludeURLPatternList[i] = pattern;

                //construct URL list for all JS agent
                list.append("\"^").append(item).append("$\"");
                // Adds a comma only between items. Two items produce ["^abc.*$","^xyz[^/]+$"],
                // with the ^ and $ anchors added for the JavaScript side only.
                if(i < pl.length - 1)
                {
                    list.append(",");
                }
            }
            else
            {
                // Reached for an item without the leading quote. The raw list and both derived
                // forms are cleared, so a single bad item disables URL filtering for the whole
                // list.
                logDebugMessages(new StringBuffer().append("Browser Agent Include URL List Property ").append("introscope.agent.browseragent.includeURLList").append(" is not in the correct format.  Please follow the correct documentation").toString());
                fIncludeURLList = null;
                fIncludeURLPatternList = null;
                fBrowserIncludeURLList = null;
                return false;
            }
        }
        list.append("]");
        // Published only after every item passed, so a rejected list never leaves an old or
        // partial JavaScript string behind.
        fBrowserIncludeURLList = list.toString();
        return true;
    }

    /**
     * Same shape as the include array: one unanchored compiled pattern per item, or null when
     * unset or rejected.
     */
    public Pattern[] getExcludeURLPatternList()
    {
        return fExcludeURLPatternList;
    }

    /*
     * Given the exclude URL list property of the form [\"abc.*\",\"xyz[^/]+\"],
     * where items enclosed by (\" and \") are underlying regex pattern strings,
     * convert this property string to a list of compiled regex pattern objects.
     * If any pattern is not a valid regex pattern, both fExcludeURLList and fExcludeURLPatternList
     * variables will be reset. Configuration for excluded tag filters will not be touched.
     *
     * @return  True if all string representation of regex pattern are converted to regex
     *      pattern successfully; False otherwise.
     *
     */
    public boolean convertExcludeURLToPatternList()
    {
        // Parses the exclude list with exactly the steps of convertIncludeURLToPatternList,
        // writing only the exclude fields; the tag exclusion settings are never read or written
        // here.
        String item = null;
        Pattern pattern = null;
        StringBuffer list = null;

        // A missing or empty list clears the derived fields but keeps fExcludeURLList, just as the
        // include parser does.
        if((fExcludeURLList == null) || (fExcludeURLList.length() == 0))
        {
            fExcludeURLPatternList = null;
            fBrowserExcludeURLList = null;
            return false;
        }
        else if(fExcludeURLList.indexOf("[") != 0 || fExcludeURLList.indexOf("]") <= 0)
        {
            // The leading '[' is missing or no ']' follows it, so the raw value and both derived
            // fields are dropped.
            logDebugMessages(new StringBuffer().append("Browser Agent Exclude List Property ").append("introscope.agent.browseragent.excludeURLList").append(" not in the correct format.  Please follow the correct documentation").toString());
            fExcludeURLList = null;
            fExcludeURLPatternList = null;
            fBrowserExcludeURLList = null;
            return false;
        }
        // Drops the outer characters and splits on commas, so a regex that needs a comma, such as
        // a{1,3}, cannot be given in this list.
        String[] pl = fExcludeURLList.substring(1, fExcludeURLList.length() - 1).split(String.valueOf(kBrowserAgentCommaChar));
        // A failure on any later item replaces this array with null.
        fExcludeURLPatternList = new Pattern[pl.length];
        list = new StringBuffer();
        list.append("[");
        for(int i = 0; i < pl.length; i++)
        {
            // Trimming lets items be written with spaces after the commas.
            pl[i] = pl[i].trim();
            // The item needs a leading quote and a later one; otherwise the else branch rejects
            // the whole list.
            if(pl[i].indexOf(kBrowserAgentQuotesChar) == 0 && pl[i].lastIndexOf(kBrowserAgentQuotesChar) > 0)
            {
                // Keeps the text between the first and last characters as the regex.
                item = pl[i].substring(1, pl[i].length() - 1);
                // A null pattern means the regex did not compile, and the warning has already been
                // logged.
                pattern = getRegexPattern(item);
                if(pattern == null)
                {
                    // One invalid regex clears the raw list and both derived forms.
                    logDebugMessages(new StringBuffer().append("Browser Agent Exclude List Property ").append("introscope.agent.browseragent.excludeURLList").append(" not in the correct format.  Please follow the correct documentation").toString());
                    fExcludeURLList = null;
                    fExcludeURLPatternList = null;
                    fBrowserExcludeURLList = null;
                    return false;
                }
                fExcludeURLPatternList[i] = pattern;
                
                //construct URL list for all JS agent
                list.append("\"^").append(item).append("$\"");
                // Adds a separator only between items, so the last item is followed directly by
                // the closing bracket.
                if(i < pl.length - 1)
                {
                    list.append(",");
                }
            }
            else
            {
                // Reached for an item without the leading quote.
                logDebugMessages(new StringBuffer().append("Browser Agent Exclude List Property ").append("introscope.agent.browseragent.excludeURLList").append(" not in the correct format.  Please follow the correct documentation").toString());
                fExcludeURLList = null;
                fExcludeURLPatternList = null;
                fBrowserExcludeURLList = null;
                return false;
            }
        }
        list.append("]");
        // Set only on success, after the closing bracket.
        fBrowserExcludeURLList = list.toString();
        return true;
    }

    /*
     * Returns the pattern list we want to exclude from the JS tagging. The
     * list is split from fBRTMExcludeTagPattern on first use and cached
     * afterwards.
     * 
     * @return  Returns a list of pattern strings, or null if none are configured.
     * 
     */
    public String[] getExcludeTagPatternList()
    {
        // Reuses the cached split when it holds at least one entry. A split never returns an empty
        // array, so once built the cache is always reused; fBRTMExcludeTagPattern is assigned only
        // in initializeProperties.
        if((fBRTMExcludeTagPatternList != null) && (fBRTMExcludeTagPatternList.length > 0))
        {
            return fBRTMExcludeTagPatternList;
        }
        else if(fBRTMExcludeTagPattern == null)
        {
            // With no pattern configured the result is null, not an empty array, so callers must
            // check for null.
            return null;
        }

        // Items are not trimmed: "a, b" yields "a" and " b", and an empty configured string yields
        // one empty item.
        fBRTMExcludeTagPatternList = fBRTMExcludeTagPattern.split(String.valueOf(kBrowserAgentCommaChar));
        return fBRTMExcludeTagPatternList;
    }

    /**
     * Convert the regex input in string form to compiled pattern object
     * @param regex regex in string form
     * @return compiled regex in pattern object
     */
    public Pattern getRegexPattern(String regex)
    {
        // A null input returns null without a warning. An invalid regex logs a warning and returns
        // null, and a valid one returns the compiled Pattern.
        Pattern pattern = null;
        if(regex != null)
        {
            try
            {
                // Compiled with no flags, so matching is case-sensitive and the pattern is not
                // anchored unless the regex says so.
                pattern = Pattern.compile(regex);
            }
            catch(PatternSyntaxException pex)
            {
                // Logged at warn level, so it appears even when debug output is off; the caller
                // then sees null.
                fAgent.IAgent_getModuleFeedback().warn(kModule, new StringBuilder().append("Regex pattern: ").append(regex).append(" is illegal.").toString());
            }
        }

        // Logs the outcome in both cases; a rejected regex prints as null.
        logDebugMessages(new StringBuffer().append("getRegexPattern(String regex)::pattern: ").append(pattern).toString());
        return pattern;
    }

    /**
     * Default 1000, or the throttle property value read during initialization; no hot property
     * changes it.
     */
    public int getThrottleLimit()
    {
        return fBRTMThrottleResponseLimit;
    }

    /**
     * Default 3; a negative runtime value is replaced by 3 in
     * SearchingMethodHierarchyMaxDepthProperty.
     */
    public int getSearchingMethodHierarchyMaxDepth()
    {
        return fBRTMSearchingMethodHierarchyMaxDepth;
    }

    public boolean isAJAXEnabled()
    {
        return fBRTMAJAXEnabled;
    }

    /**
     * Never negative after a runtime change, because AJAXThresholdConfigProperty replaces
     * negatives with 100; the initial read has no such check.
     */
    public int getAJAXThreshold()
    {
        return fBRTMAJAXThreshold;
    }

    public boolean isPageLoadEnabled()
    {
        return fBRTMPageLoadEnabled;
    }

    public int getPageLoadThreshold()
    {
        return fBRTMPageLoadThreshold;
    }

    public boolean isJSFunctionEnabled()
    {
        return fBRTMJSFunctionEnabled;
    }

    public int getJSFunctionThreshold()
    {
        return fBRTMJSFunctionThreshold;
    }

    /**
     * Default 32768. A negative runtime value is replaced by 32768 in
     * MaxResponseContentLengthForSearchingProperty.
     */
    public long getMaxResponseContentLengthForSearching()
    {
        return fMaxResponseContentLengthForSearching;
    }

    public boolean isGeoLocationEnabled()
    {
        return fBRTMGeoEnabled;
    }

    public boolean getGeoHghAccur()
    {
        return fBRTMGeoHghAccur;
    }

    public int getGeoMaxAge()
    {
        return fBRTMGeoMaxAge;
    }

    public int getGeoTimeout()
    {
        return fBRTMGeoTimeout;
    }

    /**
     * Null when the URL property is absent, because it is read without a default. A blank value
     * set at runtime is stored unchanged, although the metric reports it as the default agent URL.
     */
    public String getWilyURL()
    {
        return fBRTMWilyURL;
    }

    /**
     * True means URL metrics are switched off; the flag is inverted compared with the other
     * feature flags.
     */
    public boolean isURLMetricOff()
    {
        return fBRTMURLMetricOff;
    }

    /**
     * Default 0; a negative runtime value is reset to 0.
     */
    public int getMetricFreq()
    {
        return fBRTMMetricFreq;
    }

    public boolean isBrowserLogging()
    {
        return fBRTMBrowserLogging;
    }

    /**
     * Volatile, so a change made through the setter or the hot property on one thread is seen at
     * once by threads that check it.
     */
    public boolean shouldCheckForHeadFilterPresence()
    {
        return fBRTMHeadFilterPresenceCheckEnabled;
    }

    /**
     * Writes the same volatile field as HeadFilterPresenceCheckProperty; whichever write happens
     * last wins.
     */
    public void setHeadFilterPresenceCheckEnabled(boolean status)
    {
        fBRTMHeadFilterPresenceCheckEnabled = status;
    }

    public boolean shouldCheckForTailFilterPresence()
    {
        return fBRTMTailFilterPresenceCheckEnabled;
    }

    /**
     * Shares its field with TailFilterPresenceCheckProperty, so the last writer wins.
     */
    public void setTailFilterPresenceCheckEnabled(boolean status)
    {
        fBRTMTailFilterPresenceCheckEnabled = status;
    }

    public void increaseMaxSearchCountAndRecordUrl(String url)
    {
        // Counts every call, including repeated calls for one URL, while the set below keeps each
        // URL once.
        ++fMaxSearchCounter;
        fMaxSearchReachedUrls.add(url);
    }

    public void resetMaxSearchCountAndUrl()
    {
        // The counter and the URL set are cleared together, so after a reset both start from an
        // empty window.
        fMaxSearchCounter = 0;
        fMaxSearchReachedUrls.clear();
    }

    public int getMaxSearchCount()
    {
        return fMaxSearchCounter;
    }

    /**
     * Uses the collection's string form, for example "[/a, /b]", or "[]" when empty; HashSet
     * iteration order is not defined, so the order of URLs can vary.
     */
    public String getMaxSearchUrls()
    {
        return fMaxSearchReachedUrls.toString();
    }
    
    public boolean isEncodingSupport()
    {
    	return encodingEnabled;
    }
    
    /**
     * Default 1, replaced at runtime by AutoskipInstrumentclassDepthProperty.
     */
    public int getAutoskipInstrumentClassDepth()
    {
        return autoskipInstrumentClassDepth;
    }

    public void startMetricsReporting()
    {
        // The three caught exceptions come from the accumulator factory calls. If one is thrown,
        // the remaining metrics are not set, metricsCreated stays false and the heartbeat
        // behaviour is not added; the error is logged through the limited error logger instead.
        try
        {
            // Runs the metric block only on the first call made while the feature is on. A later
            // call skips straight to the heartbeat registration.
            if(!metricsCreated && fBRTMFeatureOn)
            {
                //Set fluctuating counter
                if(fBRTMFeatureOn)
                {
                    // Boolean settings are published as 1 or 0 on fluctuating counters, so the
                    // metric can change when a hot property flips the flag later.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.enabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.enabled").IIntegerCounterDataAccumulator_setValue(0);
                }

                // The snippet flag is reported as 1 when enabled and 0 otherwise.
                if(fBRTMSnippetInsertionEnabled)
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.snippetInsertionEnabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.snippetInsertionEnabled").IIntegerCounterDataAccumulator_setValue(0);
                }

                //Set constant counter
                fAgent.IAgent_getDataAccumulatorFactory().createIntegerConstantDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.resourceLimit", fBRTMResourceLimit);
                // Resource limit and resource count are published as separate metrics, the limit
                // as a constant and the count from fBRTMResourceCounter.
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.resource.count").IIntegerCounterDataAccumulator_setValue(fBRTMResourceCounter);

                // 1 means URL metrics are off, following the flag's inverted sense.
                if(fBRTMURLMetricOff)
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.urlMetricOff").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.urlMetricOff").IIntegerCounterDataAccumulator_setValue(0);
                }

                //Set constant counter
                fAgent.IAgent_getDataAccumulatorFactory().createIntegerConstantDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.throttleResponseLimit", fBRTMThrottleResponseLimit);

                //Set Long fluctuating counter
                fAgent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.snippet.maxSearchingLength").ILongCounterDataAccumulator_setValue(fMaxResponseContentLengthForSearching);

                //Set fluctuating counter for AJAX monitoring
                if(fBRTMAJAXEnabled)
                {
                    // Later changes arrive through AJAXFeatureOnProperty, which writes the same
                    // metric name.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.ajaxMetricsEnabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.ajaxMetricsEnabled").IIntegerCounterDataAccumulator_setValue(0);
                }

                //Set fluctuating counter for AJAX threshold
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.ajaxMetricsThreshold").IIntegerCounterDataAccumulator_setValue(fBRTMAJAXThreshold);

                //Set fluctuating counter for JS Function monitoring
                if(fBRTMJSFunctionEnabled)
                {
                    // JSFunctionFeatureOnProperty keeps this metric current when the flag changes
                    // at runtime.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.jsFunctionMetricsEnabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.jsFunctionMetricsEnabled").IIntegerCounterDataAccumulator_setValue(0);
                }

                //Set fluctuating counter for Browser Logging 
                if(fBRTMBrowserLogging)
                {
                    // Browser logging defaults to off, so this metric normally starts at 0.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.browserLoggingEnabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.browserLoggingEnabled").IIntegerCounterDataAccumulator_setValue(0);
                }
                
                //Set fluctuating counter for GeoLocation 
                if(fBRTMGeoEnabled)
                {
                    // The geolocation flag and its tuning values below are published as four
                    // separate metrics.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.enabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.enabled").IIntegerCounterDataAccumulator_setValue(0);
                }
                //Set fluctuating counter for GeoLocation max age
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.maximumAge").IIntegerCounterDataAccumulator_setValue(fBRTMGeoMaxAge);

                //Set fluctuating counter for GeoLocation timeout
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.timeout").IIntegerCounterDataAccumulator_setValue(fBRTMGeoTimeout);
                
                //Set fluctuating counter for Geo High Accuracy Enable
                if(fBRTMGeoHghAccur)
                {
                    // 1 when the high-accuracy flag is on, 0 otherwise.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.highAccuracyEnabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.highAccuracyEnabled").IIntegerCounterDataAccumulator_setValue(0);
                }
                
                //Set fluctuating counter for Metric Frequency
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.metricFrequency").IIntegerCounterDataAccumulator_setValue(fBRTMMetricFreq);
                
                //Set the Agent URL
                if(fBRTMWilyURL == null || fBRTMWilyURL.trim().length() == 0)
                {
                    // A missing or blank URL is reported as the fixed text "Default Agent URL"
                    // rather than as an empty string.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.wilyURL").IStringEveryEventDataAccumulator_addString("Default Agent URL");
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.wilyURL").IStringEveryEventDataAccumulator_addString(fBRTMWilyURL);
                }
                
                //Exclude JS agent URL list
                if(fExcludeURLList == null || fExcludeURLList.length() == 0)
                {
                    // An absent list is recorded as an empty string, so the metric always receives
                    // a value.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.excludeURLList").IStringEveryEventDataAccumulator_addString("");
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.excludeURLList").IStringEveryEventDataAccumulator_addString(fExcludeURLList);
                }
                
                //Include JS agent URL list
                if(fIncludeURLList == null || fIncludeURLList.length() == 0)
                {
                    // Like the exclude list, an absent include list is recorded as an empty
                    // string.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.includeURLList").IStringEveryEventDataAccumulator_addString("");
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.includeURLList").IStringEveryEventDataAccumulator_addString(fIncludeURLList);
                }
                
                //Set fluctuating counter for PageLoad threshold
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.pageLoadMetricsThreshold").IIntegerCounterDataAccumulator_setValue(fBRTMPageLoadThreshold);
                
                //Set fluctuating counter for JS Function Monitoring threshold
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.jsFunctionMetricsThreshold").IIntegerCounterDataAccumulator_setValue(fBRTMJSFunctionThreshold);
                
                //Set fluctuating counter for PageLoad Monitoring
                if(fBRTMPageLoadEnabled)
                {
                    // PageLoadFeatureOnProperty later writes the same metric name.
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.pageLoadMetricsEnabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.pageLoadMetricsEnabled").IIntegerCounterDataAccumulator_setValue(0);
                }
                
                //Set counter for content encoding support
                if(encodingEnabled)
                {
                	// Reports the encodingEnabled field as it is at the time of this call.
                	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {                	
                	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled").IIntegerCounterDataAccumulator_setValue(0);
                }
                
                // Set only after every accumulator call above has succeeded, so an exception
                // leaves the flag false and the block runs again on the next call.
                metricsCreated = true;
            }

            //Reset Error Counter
            fBRTMResetErrorMessageCounterBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() 
                {
                    public void ITimestampedRunnable_execute(long nowInMillis) 
                    {
                    	// Zeroing the counter restores the error-level budget. With a maximum of
                    	// 20, the 21st error in a period goes to debug, and after this runs the
                    	// next error is logged at error level again.
                    	fErrorMessageCounter = 0;
                    }
                }, "BRTMBizDefBTLogging", true, fErrorMessageResetTimeInSeconds, false);                
        }
        catch(AccumulatorAlreadyExistsException aae)
        {
            // The error loggers share the same capped budget, so repeated failures here cannot
            // flood the log.
            logErrorMessages(new StringBuilder().append("Accumulator Exists: ").append(aae.getMessage()).toString());
        }
        catch(ConflictingTypesException cte)
        {
            logErrorMessages(new StringBuilder().append("Conflicting type exception: ").append(cte.getMessage()).toString());
        }
        catch(BadlyFormedNameException bfne)
        {
            logErrorMessages(new StringBuilder().append("Badly formed name: ").append(bfne.getMessage()).toString());
        }
    }

    /**
     * Default 100, or the resource limit property when the feature was enabled at initialization.
     */
    public int getResourceLimit()
    {
        return fBRTMResourceLimit;        
    }

    /**
     * Counts error-level messages since the last heartbeat reset.
     */
    public int getErrorMessageCounter()
    {
        return fErrorMessageCounter;
    }

    public void incrementErrorMessageCounter()
    {
        // Uses the same counter as logErrorMessages, so increments made by callers use up the same
        // per-period budget of error-level messages.
        ++fErrorMessageCounter;
    }

    public int getErrorMessageMaxLimit()
    {
        // Never zero or negative when it comes from the property, because initialization replaces
        // such values with 20.
        return fMaxErrorMessageCountPerDurationTime;
    }

    // Initialize the internal validation data structure based on these
    // properties
    private void initializeProperties()
    {
        resetBRTM();

        // initialize Browser Agent Feature
        fBRTMFeatureOn = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.enabled", false);
        // Every setting below is read only when the feature is enabled. When it is disabled, the
        // fields keep their declared defaults and no hot properties are registered.
        if(fBRTMFeatureOn)
        {
            logInfoMessages("Browser Agent Feature is enabled");

            // initialize the jar manifest attribute
            fBRTMJarManifestAttributeName = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.browseragent.jarManifestAttributeName", "com-wily-Extension-Name");
            // Both manifest attribute settings fall back to built-in defaults when their
            // properties are absent.
            fBRTMJarManifestAttributeValue = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.browseragent.jarManifestAttributeValue", "Introscope Browser Agent Extension");
            // initialize sustainability flag
            fSustainabilityMetricsOn = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.sustainabilityMetrics.enabled", true);

            // initialize snippet insertion
            fBRTMSnippetInsertionEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.snippetInsertionEnabled", true);
            // Read with a null default, so an absent property leaves the location null.
            fBRTMSnippetLocation = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.browseragent.snippetLocation", null);

            // initialize JavaScript extension
            fBRTMJSExtensionLocation = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.browseragent.jsExtensionLocation", null);

            // initialize resource limit
            fBRTMResourceLimit = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.resourceLimit", 100);

            // initialize exclude/include URL list
            fIncludeURLList = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.browseragent.includeURLList", null);
            // fSustainabilityMetricsOn is read above, before this call, because setIncludeURLValue
            // checks it to decide whether to publish the list metric.
            if(fIncludeURLList != null)
            {
                // Trims, parses and validates the list. An invalid list is logged and cleared, so
                // fIncludeURLList may be null after this returns.
                setIncludeURLValue(fIncludeURLList);
            }

            // Read with a null default; an absent property skips parsing entirely.
            fExcludeURLList = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.browseragent.excludeURLList", null);
            if(fExcludeURLList != null)
            {
                // Same parse as the include list. A malformed value clears fExcludeURLList and
                // both derived fields.
                setExcludeURLValue(fExcludeURLList);
            }
            
            //exclude patterns
            fBRTMExcludeTagPattern = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.browseragent.excludePatterns", null);

            // initialize URL Metric flag
            fBRTMURLMetricOff = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.urlMetricOff", false);

            // initialize error message max
            fMaxErrorMessageCountPerDurationTime = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.errorMessages.max", 20);

            //if MaxErrorMessageCount is set to zero or less, set it to the default value of 20
            if( fMaxErrorMessageCountPerDurationTime <= 0)
                fMaxErrorMessageCountPerDurationTime = 20;

            // initialize the Heartbeat period for error message counter reset
            fErrorMessageResetTimeInSeconds = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.external.biz.bt.errormessage.resettime.inseconds", fErrorMessageResetTimeInSeconds);

            // initialize Wily URL when available
            fBRTMWilyURL = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.browseragent.wilyURL");

            //initialize ThrottleResponseLimit
            fBRTMThrottleResponseLimit = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.throttleResponseLimit", 1000);

            //initialize AJAX monitoring
            fBRTMAJAXEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.ajaxMetricsEnabled", true);

            //initialize AJAX threshold
            fBRTMAJAXThreshold = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.ajaxMetricsThreshold", 100);
            
            //initialize JavaScript Function monitoring
            fBRTMJSFunctionEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.jsFunctionMetricsEnabled", false);

            //initialize JavaScript Function Monitoring threshold
            fBRTMJSFunctionThreshold = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.jsFunctionMetricsThreshold", 100);
          
            //initialize Page Load monitoring
            fBRTMPageLoadEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.pageLoadMetricsEnabled", true);

            //initialize Page Load threshold
            fBRTMPageLoadThreshold = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.pageLoadMetricsThreshold", 100);
            
            //initialize JavaScript Logging monitoring
            fBRTMBrowserLogging = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.browserLoggingEnabled", false);

            //initialize GeoLocation monitoring
            fBRTMGeoEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.geolocation.enabled", false);

            //initialize GeoLocation Max Age
            fBRTMGeoMaxAge = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.geolocation.maximumAge", 10000);
            
            //initialize GeoLocation Timeout
            fBRTMGeoTimeout = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.geolocation.timeout", 5000);
            
            //initialize GeoLocation High Accuracy Enabled
            fBRTMGeoHghAccur = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.geolocation.highAccuracyEnabled", false);
            
            //initialize MetricFreq
            fBRTMMetricFreq = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.metricFrequency", 0);
            
            //initialize MaxResponseContentLengthForSearching
            fMaxResponseContentLengthForSearching = fAgent.IAgent_getIndexedProperties().getLongProperty("introscope.agent.browseragent.snippet.maxSearchingLength", 32768);
            
            // The settings above are read before this call because startMetricsReporting publishes
            // the current field values and uses the error-reset interval for its heartbeat
            // behaviour.
            if(fSustainabilityMetricsOn)
            {
                // With sustainability on, the metric block runs at this point, during
                // construction.
                logDebugMessages("Browser Agent Sustainability Metrics is enabled");
                // Register metric reporting
                startMetricsReporting();
            }
            else
            {
                // With sustainability off, no metric is created and the heartbeat behaviour that
                // resets the error counter is not added.
                logDebugMessages("Browser Agent Sustainability Metrics is disabled");
            }
            
            // initialize MaxResponseContentLengthForSearching
            fMaxResponseContentLengthForSearching = fAgent.IAgent_getIndexedProperties().getLongProperty("introscope.agent.browseragent.snippet.maxSearchingLength", 32768);
            
            // initialize brtm.searchingmethodhierarchy.max.depth
            fBRTMSearchingMethodHierarchyMaxDepth = fAgent.IAgent_getIndexedProperties()
            .getIntProperty("introscope.agent.browseragent.searchingmethodhierarchy.max.depth", 3);
          
            // Default false.
            encodingEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.browseragent.contentencoding.enabled", false);  
            
            // initialize instrumentclass autoskip depth
            autoskipInstrumentClassDepth = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.browseragent.instrumentclass.autoskip.depth", 1);
        }

        // Each registered object is an inner class, so its set method writes this singleton's
        // static fields and reports through this instance's fAgent. They are added only while the
        // feature is enabled.
        if(fBRTMFeatureOn)
        {
            // Twenty-two properties are registered, one per line; the order only decides the order
            // of the add calls.
            fAgent.IAgent_getConfigurationManager().add(new AJAXFeatureOnProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new JSFunctionFeatureOnProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new JSLoggingFeatureOnProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new GeoLocationFeatureOnProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new GeoHghAccurFeatureOnProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new URLMetricOffFeatureOnProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new AJAXThresholdConfigProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new MetricFrequencyConfigProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new GeoMaxAgeConfigProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new GeoTimeoutConfigProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new BRTMWilyURLConfigProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new IncludeURLListProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new ExcludeURLListProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new PageLoadFeatureOnProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new PageLoadThresholdConfigProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new JSFunctionThresholdConfigProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new HeadFilterPresenceCheckProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new TailFilterPresenceCheckProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new MaxResponseContentLengthForSearchingProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new SearchingMethodHierarchyMaxDepthProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new EncodingSupportEnabledProperty(fAgent), true);
            fAgent.IAgent_getConfigurationManager().add(new AutoskipInstrumentclassDepthProperty(fAgent), true);
        }
    }

    private void resetBRTM()
    {
        return;
    }

    /**
     * Error messages are capped per period. With the default maximum of 20, the first 20 calls log
     * at error level and each one increments the counter; later calls log at debug level only when
     * debug is enabled, until the heartbeat resets the counter.
     */
    private void logErrorMessages(String message)
    {
        if(fErrorMessageCounter < fMaxErrorMessageCountPerDurationTime)
        {
            fAgent.IAgent_getModuleFeedback().error(kModule, message);
            ++fErrorMessageCounter;
        }
        else
        {
            if(fAgent.IAgent_getModuleFeedback().isDebugEnabled())
            {
                fAgent.IAgent_getModuleFeedback().debug(kModule, message);
            }
        }   
        
    }

    /**
     * Checks the info level for this module before logging.
     */
    private void logInfoMessages(String message)
    {
        if(fAgent.IAgent_getModuleFeedback().isInfoEnabled(kModule))
        {
            fAgent.IAgent_getModuleFeedback().info(kModule, message);
        }
    }

    /**
     * Checks the debug level for this module first. Callers still build the message string before
     * this check.
     */
    private void logDebugMessages(String message)
    {
        if(fAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule))
        {
            fAgent.IAgent_getModuleFeedback().debug(kModule, message);
        }
    }

    /**
     * Its set method overwrites the volatile feature flag.
     */
    final class BRTMFeatureOnProperty extends BooleanConfigurationProperty
    {
        private BRTMFeatureOnProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.enabled", new Boolean(false),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        /**
         * newValue must be a Boolean; any other type fails the cast with ClassCastException.
         */
        public void set(Object newValue)
        {
            fBRTMFeatureOn = ((Boolean)newValue).booleanValue();
            resetBRTM();
            if(fBRTMFeatureOn)
            {
                logDebugMessages("Browser Agent is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent is disabled");
            }
        }
    }

    /**
     * Its set method overwrites the volatile snippet-insertion flag and logs the new state at
     * debug level.
     */
    final class BRTMSnippetInsertionProperty extends BooleanConfigurationProperty
    {
        private BRTMSnippetInsertionProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.snippetInsertionEnabled", new Boolean(true),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            fBRTMSnippetInsertionEnabled = ((Boolean)newValue).booleanValue();
            if(fBRTMSnippetInsertionEnabled)
            {
                logDebugMessages("Browser Agent Snippet Insertion is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent Snippet Insertion is disabled");
            }
        }
    }

    /**
     * Because set ignores the new value, fSustainabilityMetricsOn changes only during
     * initialization.
     */
    final class BRTMSustOnProperty extends BooleanConfigurationProperty
    {
        private BRTMSustOnProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.sustainabilityMetrics.enabled", new Boolean(true),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            //Dynamic setting of this property value is currently not supported
        }
    }

    /**
     * Default "". Setting an empty value trims to "", makes the parser fail, clears the include
     * patterns and records an empty list metric.
     */
    final class IncludeURLListProperty extends ConfigurationProperty
    {
        private IncludeURLListProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.includeURLList", "",
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // The flag is raised before parsing, so it is set even when the new list is rejected.
            sJavaScriptConfigReset = true;
            setIncludeURLValue(newValue);
        }
    }

    /**
     * Mirrors IncludeURLListProperty for the exclude list, with the same empty-value behaviour.
     */
    final class ExcludeURLListProperty extends ConfigurationProperty
    {
        private ExcludeURLListProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.excludeURLList", "",
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Raised before parsing, even if the new exclude list is then rejected.
            sJavaScriptConfigReset = true;
            setExcludeURLValue(newValue);
        }
    }

    /**
     * newValue must be a non-null String, because it is cast and trimmed before parsing. For
     * example, "  [\"a.*\"] " is stored as "[\"a.*\"]", compiled to a.* and published to the
     * JavaScript side as ["^a.*$"].
     */
    public void setIncludeURLValue(Object newValue)
    {
        fIncludeURLList = ((String)newValue).trim();
        // The parser may null out fIncludeURLList on a format error, so the failure branch below
        // does not read it.
        if(convertIncludeURLToPatternList())
        {
            // Logs the trimmed value that was accepted.
            logDebugMessages(new StringBuffer().append("Browser Agent Include URL List is set to ").append(fIncludeURLList).toString());
            //start metric reporting
            if(fSustainabilityMetricsOn)
            	fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.includeURLList").IStringEveryEventDataAccumulator_addString(fIncludeURLList);
        }
        else
        {
            // On failure the metric, when enabled, records an empty string rather than the
            // rejected value.
            logDebugMessages("Browser Agent Include URL List is not set");
            if(fSustainabilityMetricsOn)
            	fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.includeURLList").IStringEveryEventDataAccumulator_addString("");
        }
    }
    
    /**
     * Requires a non-null String, like setIncludeURLValue; the trimmed value is stored before
     * parsing.
     */
    public void setExcludeURLValue(Object newValue)
    {
        fExcludeURLList = ((String)newValue).trim();
        // A false result means the list was empty or malformed, and the derived exclude fields are
        // now null.
        if(convertExcludeURLToPatternList())
        {
            logDebugMessages(new StringBuffer().append("Browser Agent Exclude URL List is set to ").append(fExcludeURLList).toString());
            //start metric reporting
            if(fSustainabilityMetricsOn)
            	fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.excludeURLList").IStringEveryEventDataAccumulator_addString(fExcludeURLList);
        }
        else
        {
            // A rejected list is reported as an empty string to the list metric.
            logDebugMessages("Browser Agent Exclude URL List is not set");
            if(fSustainabilityMetricsOn)
            	fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.excludeURLList").IStringEveryEventDataAccumulator_addString("");
        }
    }

    /**
     * Default true. Its set method raises the JavaScript reset flag, stores the new flag and
     * mirrors it as a 1 or 0 metric when sustainability metrics are on.
     */
    final class AJAXFeatureOnProperty extends BooleanConfigurationProperty
    {
        private AJAXFeatureOnProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.ajaxMetricsEnabled", new Boolean(true),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Raised before the field changes, as in the other JavaScript-related callbacks.
            sJavaScriptConfigReset = true;
            fBRTMAJAXEnabled = ((Boolean)newValue).booleanValue();

            // Without sustainability metrics only the field and the debug log change.
            if(fSustainabilityMetricsOn)
            {
                if(fBRTMAJAXEnabled)
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.ajaxMetricsEnabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.ajaxMetricsEnabled").IIntegerCounterDataAccumulator_setValue(0);
                }
            }

            if(fBRTMAJAXEnabled)
            {
                logDebugMessages("Browser Agent AJAX Monitoring is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent AJAX Monitoring is disabled");
            }
        }
    }
    
    /**
     * Default false, matching the initial value of fBRTMJSFunctionEnabled.
     */
    final class JSFunctionFeatureOnProperty extends BooleanConfigurationProperty
    {
        private JSFunctionFeatureOnProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.jsFunctionMetricsEnabled", new Boolean(false),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMJSFunctionEnabled = ((Boolean)newValue).booleanValue();

            // The two branches together write 1 or 0 only when sustainability metrics are on;
            // otherwise neither branch runs.
            if(fSustainabilityMetricsOn && fBRTMJSFunctionEnabled)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.jsFunctionMetricsEnabled").IIntegerCounterDataAccumulator_setValue(1);
            }
            else if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.jsFunctionMetricsEnabled").IIntegerCounterDataAccumulator_setValue(0);
            }

            if(fBRTMJSFunctionEnabled)
            {
                logDebugMessages("Browser Agent JS Function Monitoring is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent JS Function Monitoring is disabled");
            }
        }
    }
    
    /**
     * Its set method toggles browser logging and mirrors the flag as a metric.
     */
    final class JSLoggingFeatureOnProperty extends BooleanConfigurationProperty
    {
        private JSLoggingFeatureOnProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.browserLoggingEnabled", new Boolean(false),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMBrowserLogging = ((Boolean)newValue).booleanValue();

            // Publishes 1 or 0 only when sustainability metrics are on.
            if(fSustainabilityMetricsOn && fBRTMBrowserLogging)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.browserLoggingEnabled").IIntegerCounterDataAccumulator_setValue(1);
            }
            else if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.browserLoggingEnabled").IIntegerCounterDataAccumulator_setValue(0);
            }

            if(fBRTMBrowserLogging)
            {
                logDebugMessages("Browser Agent Browser Logging is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent Browser Logging is disabled");
            }
        }
    }
    
    /**
     * Its set method toggles geolocation monitoring.
     */
    final class GeoLocationFeatureOnProperty extends BooleanConfigurationProperty
    {
        private GeoLocationFeatureOnProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.geolocation.enabled", new Boolean(false),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMGeoEnabled = ((Boolean)newValue).booleanValue();

            // Publishes 1 or 0 only when sustainability metrics are on.
            if(fSustainabilityMetricsOn && fBRTMGeoEnabled)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.enabled").IIntegerCounterDataAccumulator_setValue(1);
            }
            else if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.enabled").IIntegerCounterDataAccumulator_setValue(0);
            }

            if(fBRTMGeoEnabled)
            {
                logDebugMessages("Browser Agent Geolocation Monitoring is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent Geolocation Monitoring is disabled");
            }
        }
    }
    
    /**
     * Its set method toggles high-accuracy geolocation.
     */
    final class GeoHghAccurFeatureOnProperty extends BooleanConfigurationProperty
    {
        private GeoHghAccurFeatureOnProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.geolocation.highAccuracyEnabled", new Boolean(false),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMGeoHghAccur = ((Boolean)newValue).booleanValue();

            // Publishes 1 or 0 only when sustainability metrics are on.
            if(fSustainabilityMetricsOn && fBRTMGeoHghAccur)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.highAccuracyEnabled").IIntegerCounterDataAccumulator_setValue(1);
            }
            else if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.highAccuracyEnabled").IIntegerCounterDataAccumulator_setValue(0);
            }

            if(fBRTMGeoHghAccur)
            {
                logDebugMessages("Browser Agent Geolocation High Accurracy Monitoring is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent Geolocation High Accuracy Monitoring is disabled");
            }
        }
    }

    /**
     * True here means URL metrics are switched off, so the debug text below reads "disabled" for
     * true.
     */
    final class URLMetricOffFeatureOnProperty extends BooleanConfigurationProperty
    {
        private URLMetricOffFeatureOnProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.urlMetricOff", new Boolean(false),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMURLMetricOff = ((Boolean)newValue).booleanValue();

            // The metric follows the stored flag, so 1 means URL metrics are off.
            if(fSustainabilityMetricsOn && fBRTMURLMetricOff)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.urlMetricOff").IIntegerCounterDataAccumulator_setValue(1);
            }
            else if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.urlMetricOff").IIntegerCounterDataAccumulator_setValue(0);
            }

            if(fBRTMURLMetricOff)
            {
                logDebugMessages("Browser Agent URL Monitoring is disabled");
            }
            else
            {
                logDebugMessages("Browser Agent URL Monitoring is enabled");
            }
        }
    }
    
    /**
     * A negative value is replaced by 100 before it is reported. For example, -5 logs a message,
     * stores 100 and publishes 100; zero is accepted as is.
     */
    final class AJAXThresholdConfigProperty extends IntegerConfigurationProperty
    {
        private AJAXThresholdConfigProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.ajaxMetricsThreshold", new Integer(100),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMAJAXThreshold = ((Integer)newValue).intValue();
            if(fBRTMAJAXThreshold >= 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent AJAX Threshold Monitoring is set to ").append(fBRTMAJAXThreshold).toString());
            }
            else
            {
                logDebugMessages(new StringBuffer().append("Browser Agent AJAX Threshold Monitoring cannot be set to a negative value ").append(fBRTMAJAXThreshold).append(", AJAX Threshold will be set to the default value ").append(100).toString());
                fBRTMAJAXThreshold = 100;
            }

            if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.ajaxMetricsThreshold").IIntegerCounterDataAccumulator_setValue(fBRTMAJAXThreshold);
            }
        }
    }

    /**
     * A negative frequency is replaced by 0; for example, -1 is stored and published as 0.
     */
    final class MetricFrequencyConfigProperty extends IntegerConfigurationProperty
    {
        private MetricFrequencyConfigProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.metricFrequency", new Integer(0),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMMetricFreq = ((Integer)newValue).intValue();
            if(fBRTMMetricFreq >= 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Browser Metric Frequency is set to ").append(fBRTMMetricFreq).toString());
            }
            else
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Browser Metric Frequency cannot be set to a negative value ").append(fBRTMMetricFreq).append(", Browser Metric Frequency will be set to the default value ").append(0).toString());
                fBRTMMetricFreq = 0;
            }

            if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.metricFrequency").IIntegerCounterDataAccumulator_setValue(fBRTMMetricFreq);
            }
        }
    }

    /**
     * A negative maximum age is replaced by 10000 before it is stored in the metric.
     */
    final class GeoMaxAgeConfigProperty extends IntegerConfigurationProperty
    {
        private GeoMaxAgeConfigProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.geolocation.maximumAge", new Integer(10000),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMGeoMaxAge = ((Integer)newValue).intValue();
            if(fBRTMGeoMaxAge >= 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Geo Max Age is set to ").append(fBRTMGeoMaxAge).toString());
            }
            else
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Geo Max Age cannot be set to a negative value ").append(fBRTMGeoMaxAge).append(", Geo Max Age will be set to the default value ").append(10000).toString());
                fBRTMGeoMaxAge = 10000;
            }

            if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.maximumAge").IIntegerCounterDataAccumulator_setValue(fBRTMGeoMaxAge);
            }
        }
    }
    
    /**
     * A negative timeout is replaced by 5000 before it is reported.
     */
    final class GeoTimeoutConfigProperty extends IntegerConfigurationProperty
    {
        private GeoTimeoutConfigProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.geolocation.timeout", new Integer(5000),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMGeoTimeout = ((Integer)newValue).intValue();
            if(fBRTMGeoTimeout >= 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Geo Timeout is set to ").append(fBRTMGeoTimeout).toString());
            }
            else
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Geo Timeout cannot be set to a negative value ").append(fBRTMGeoTimeout).append(", Geo Timeout will be set to the default value ").append(5000).toString());
                fBRTMGeoTimeout = 5000;
            }

            if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.geolocation.timeout").IIntegerCounterDataAccumulator_setValue(fBRTMGeoTimeout);
            }
        }
    }
    
    final class PageLoadFeatureOnProperty extends BooleanConfigurationProperty
    {
        private PageLoadFeatureOnProperty(IAgent agent)
        {
            // The default is the field's current value. Since this object is built after
            // initialization read the property, its default matches the configured value rather
            // than a fixed constant.
            super("introscope.agent.browseragent.pageLoadMetricsEnabled", new Boolean(fBRTMPageLoadEnabled),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMPageLoadEnabled= ((Boolean)newValue).booleanValue();

            // Metrics are written only when sustainability is on, and the flag becomes 1 or 0.
            if(fSustainabilityMetricsOn)
            {
                if(fBRTMPageLoadEnabled)
                {
                	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.pageLoadMetricsEnabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                else
                {
                	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.pageLoadMetricsEnabled").IIntegerCounterDataAccumulator_setValue(0);
                }
            }

            if(fBRTMPageLoadEnabled)
            {
                logDebugMessages("Browser Agent Page Load Monitoring is enabled");
            }
            else
            {
            	logDebugMessages("Browser Agent Page Load Monitoring is disabled");
            }
        }
    }
    
    /**
     * A negative threshold becomes 100; zero and positive values are kept.
     */
    final class PageLoadThresholdConfigProperty extends IntegerConfigurationProperty
    {
        private PageLoadThresholdConfigProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.pageLoadMetricsThreshold", new Integer(100),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMPageLoadThreshold= ((Integer)newValue).intValue();
            if(fBRTMPageLoadThreshold >= 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent PageLoad Threshold Monitoring is set to ").append(fBRTMPageLoadThreshold).toString());
            }
            else
            {
            	logDebugMessages(new StringBuffer().append("Browser Agent PageLoad Threshold Monitoring cannot be set to a negative value ").append(fBRTMPageLoadThreshold).append(", PageLoad Threshold will be set to the default value ").append(100).toString());
            	fBRTMPageLoadThreshold= 100;
            }

            if(fSustainabilityMetricsOn)
            {
            	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.pageLoadMetricsThreshold").IIntegerCounterDataAccumulator_setValue(fBRTMPageLoadThreshold);
            }            
        }
    }

    /**
     * A negative threshold becomes 100 before it is published.
     */
    final class JSFunctionThresholdConfigProperty extends IntegerConfigurationProperty
    {
        private JSFunctionThresholdConfigProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.jsFunctionMetricsThreshold", new Integer(100),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMJSFunctionThreshold = ((Integer)newValue).intValue();
            if(fBRTMJSFunctionThreshold >= 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent JS Function Threshold Monitoring is set to ").append(fBRTMJSFunctionThreshold).toString());
            }
            else
            {
            	logDebugMessages(new StringBuffer().append("Browser Agent JS Function Threshold Monitoring cannot be set to a negative value ").append(fBRTMJSFunctionThreshold).append(", JS Function Threshold will be set to the default value ").append(100).toString());
            	fBRTMJSFunctionThreshold = 100;
            }

            if(fSustainabilityMetricsOn)
            {
            	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.jsFunctionMetricsThreshold").IIntegerCounterDataAccumulator_setValue(fBRTMJSFunctionThreshold);
            }
        }
    }

    /**
     * Default "". newValue must be a non-null String because trim is called on it; a blank value
     * is stored as given but reported as "Default Agent URL".
     */
    final class BRTMWilyURLConfigProperty extends ConfigurationProperty
    {
        private BRTMWilyURLConfigProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.wilyURL", "",
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            sJavaScriptConfigReset = true;
            fBRTMWilyURL = (String)newValue;
            // The check uses the trimmed length, so a value of only spaces counts as empty.
            if(fBRTMWilyURL.trim().length() > 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Wily URL is set to ").append(fBRTMWilyURL).toString());
            }
            else
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Wily URL cannot be set to an empty string ").append(", Browser Metrics will be directed to the default agent ").toString());
            }

            if(fSustainabilityMetricsOn)
            {
                // The same rule as startMetricsReporting, so both paths report a blank URL the
                // same way.
                if(fBRTMWilyURL == null || fBRTMWilyURL.trim().length() == 0)
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.wilyURL").IStringEveryEventDataAccumulator_addString("Default Agent URL");
                }
                else
                {
                    fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.wilyURL").IStringEveryEventDataAccumulator_addString(fBRTMWilyURL);
                }
            }
        }
    }

    /**
     * Uses the longer base constructor that also takes a description and two boolean options. Its
     * set method neither raises the JavaScript reset flag nor writes a metric.
     */
    final class HeadFilterPresenceCheckProperty extends BooleanConfigurationProperty
    {
        private HeadFilterPresenceCheckProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.checkHeadFilterPresence.enabled", new Boolean(true),
                  "Enables/Disables head filter presence check for Browser Agent",
                  true, false, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Writes the volatile field that setHeadFilterPresenceCheckEnabled also writes.
            fBRTMHeadFilterPresenceCheckEnabled = ((Boolean)newValue).booleanValue();

            if(fBRTMHeadFilterPresenceCheckEnabled)
            {
                logDebugMessages("Browser Agent Head Filter Presence Check is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent Head Filter Presence Check is disabled");
            }
        }
    }

    /**
     * Like the head-filter property, it changes only the volatile field and logs at debug level.
     */
    final class TailFilterPresenceCheckProperty extends BooleanConfigurationProperty
    {
        private TailFilterPresenceCheckProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.checkTailFilterPresence.enabled", new Boolean(true),
                  "Enables/Disables tail filter presence check for Browser Agent",
                  true, false, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Writes the same field as setTailFilterPresenceCheckEnabled.
            fBRTMTailFilterPresenceCheckEnabled = ((Boolean)newValue).booleanValue();

            if(fBRTMTailFilterPresenceCheckEnabled)
            {
                logDebugMessages("Browser Agent Tail Filter Presence Check is enabled");
            }
            else
            {
                logDebugMessages("Browser Agent Tail Filter Presence Check is disabled");
            }
        }
    }

    /**
     * The value is a Long. A negative length is replaced by 32768 and published through a long
     * accumulator rather than an integer one.
     */
    final class MaxResponseContentLengthForSearchingProperty extends LongConfigurationProperty
    {
        private MaxResponseContentLengthForSearchingProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.snippet.maxSearchingLength", new Long(32768),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            fMaxResponseContentLengthForSearching= ((Long)newValue).longValue();
            if(fMaxResponseContentLengthForSearching >= 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Snippet Max Searching Length is set to ").append(fMaxResponseContentLengthForSearching).toString());
            }
            else
            {
                logDebugMessages(new StringBuffer().append("Browser Agent Snippet Max Searching Length cannot be set to a negative value ").append(fMaxResponseContentLengthForSearching).append(", Browser Agent Snippet Max Searching Length will be set to the default value ").append(32768L).toString());
                fMaxResponseContentLengthForSearching = 32768;
            }

            if(fSustainabilityMetricsOn)
            {
                fAgent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.snippet.maxSearchingLength").ILongCounterDataAccumulator_setValue(fMaxResponseContentLengthForSearching);
            }
        }
    }

    /**
     * A negative depth is replaced by 3. This property writes no metric and does not raise the
     * JavaScript reset flag.
     */
    final class SearchingMethodHierarchyMaxDepthProperty extends IntegerConfigurationProperty
    {
        private SearchingMethodHierarchyMaxDepthProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.searchingmethodhierarchy.max.depth", new Integer(3),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            fBRTMSearchingMethodHierarchyMaxDepth = ((Integer)newValue).intValue();
            if(fBRTMSearchingMethodHierarchyMaxDepth >= 0)
            {
                logDebugMessages(new StringBuffer().append("Browser Agent SearchingMethodHierarchyMaxDepth is set to ").append(fBRTMSearchingMethodHierarchyMaxDepth).toString());
            }
            else
            {
                logDebugMessages(new StringBuffer().append("Browser Agent SearchingMethodHierarchyMaxDepth cannot be set to a negative value ").append(fBRTMSearchingMethodHierarchyMaxDepth).append(", SearchingMethodHierarchyMaxDepth property will be set to the default value ").append(3).toString());
                fBRTMSearchingMethodHierarchyMaxDepth = 3;
            }
        }
    }
    
    /**
     * Changes the encoding flag at runtime and, when sustainability metrics are on, writes the
     * matching 1 or 0 metric.
     */
    final class EncodingSupportEnabledProperty extends BooleanConfigurationProperty
    {
        private EncodingSupportEnabledProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.contentencoding.enabled", new Boolean(false),
                  "Enables/Disables encoding support property for browser agent",
                  true, false, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
        	encodingEnabled = ((Boolean)newValue).booleanValue();

            if(encodingEnabled)
            {
                logDebugMessages("Browser Agent content encoding support is enabled");
                if(fSustainabilityMetricsOn)
                {
                	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled").IIntegerCounterDataAccumulator_setValue(1);
                }
                    
            }
            else
            {
                logDebugMessages("Browser Agent content encoding support is disabled");
                if(fSustainabilityMetricsOn)
                {
                	fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(kSustainabilityBaseMetricName + ":introscope.agent.browseragent.contentencoding.enabled").IIntegerCounterDataAccumulator_setValue(0);
                }
            }          
        }
    }
    
    /**
     * Stores the value with no range check of its own and writes no metric; it only logs the new
     * depth at debug level.
     */
    final class AutoskipInstrumentclassDepthProperty extends PositiveIntegerConfigurationProperty
    {
        private AutoskipInstrumentclassDepthProperty(IAgent agent)
        {
            super("introscope.agent.browseragent.instrumentclass.autoskip.depth", new Integer(1),
                  agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            autoskipInstrumentClassDepth= ((Integer)newValue).intValue();
            
            logDebugMessages(new StringBuffer().append("Browser Agent autoskipInstrumentClassDepth is set to ").append(autoskipInstrumentClassDepth).toString());
        
        }
    }
}
