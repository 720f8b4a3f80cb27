/*
 * Gathers the shared keys and codes that transaction-trace filters, trace parameters, agent
 * properties and browser-agent settings are looked up by, together with default values for many of
 * those settings. The class is abstract and holds only static final fields, so it is read through
 * its constants rather than instantiated. Most fields are strings or primitives set from constant
 * expressions, which Java copies into each class that reads them when that class is compiled, so a
 * changed value reaches a caller only after the caller is recompiled. The agent filter-type array
 * is filled during this class's static initialization by calling each listed filter class's static
 * getFilterType, so those classes are initialized along with this one.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Constants useful for dealing with transaction trace filters.
 */
public abstract class KTransactionTraceConstants
{
    /**
     * Integer codes for each kind of filter, one distinct value from 1 to 9 per field. A filter's
     * ITransactionTraceFilter_getFilterType result can be compared with these;
     * MagicWorkstationAllErrorsFilter returns -1, which lies outside this range and so equals none
     * of them. Reusing a number here would make two filter kinds indistinguishable to any code
     * that branches on the type.
     */
    public static final int     kThresholdFilterType                    = 1;
    public static final int     kParameterValueFilterType               = 2;
    public static final int     kAndFilterType                          = 3;
    public static final int     kErrorFilterType                        = 4;
    public static final int     kOrFilterType                           = 5;
    public static final int     kNotFilterType                          = 6;
    /**
     * Neither the type filter nor the resource filter has a class in
     * kAgentTransactionTraceFilterTypes below, whose seven entries call the threshold,
     * parameter-value, and, error, or, CEM business transaction and not filter classes.
     */
    public static final int     kTypeFilterType                         = 7;
    public static final int     kResourceFilterType                     = 8;
    public static final int     kCEMBusTransFilterType                  = 9;
    /**
     * These are the transaction trace filters that are acceptable for agents.
     */
    public static final int[]   kAgentTransactionTraceFilterTypes        =
                                                                         { ThresholdTransactionTraceFilter.getFilterType(), ParameterValueTransactionTraceFilter.getFilterType(),
            AndTransactionTraceFilter.getFilterType(), ErrorTransactionTraceFilter.getFilterType(),
            OrTransactionTraceFilter.getFilterType(), CEMBusinessTransactionTraceFilter.getFilterType(),
            NotTransactionTraceFilter.getFilterType()        };

    /**
     * The products are computed in int arithmetic before being widened to long: 10 * 60 * 1000
     * gives 600,000 and 12 * 60 * 60 * 1000 gives 43,200,000, both well under the int limit of
     * 2,147,483,647. A maximum past about 596 hours would overflow the int product without any
     * error, so a larger value needs a long operand such as 1000L.
     */
    public static final long    kDefaultSessionTimeoutPeriodMillis      = 10 * 60 * 1000;                 // 10
                                                                                                           // minutes
    public static final long    kMaxSessionTimeoutPeriodMillis          = 12 * 60 * 60 * 1000;            // 12
                                                                                                           // hours

    public static final String  kCorrelationKeyPrefix                   = "Cor";

    /**
     * These request parameter keys are display-style strings with spaces and mixed case, such as
     * "Remote Address" and "HTTP Status Code"; a key matches only when every character, case and
     * spaces included, is equal, so renaming one loses values stored under the old text.
     */
    public static final String  kRemoteAddressParameterKey              = "Remote Address";               // The
                                                                                                           // host
                                                                                                           // calling
                                                                                                           // the
                                                                                                           // servlet
    public static final String  kAcceptLanguageParameterKey             = "Accept Language";              // The
                                                                                                           // client's
                                                                                                           // preferred
                                                                                                           // language,
                                                                                                           // as
                                                                                                           // designated
                                                                                                           // by
                                                                                                           // the
                                                                                                           // client
                                                                                                           // via
                                                                                                           // an
                                                                                                           // HTTP
                                                                                                           // Header
                                                                                                           // line.
    public static final String  kUserIDParameterKey                     = "User ID";                      // The
                                                                                                           // username
                                                                                                           // of
                                                                                                           // the
                                                                                                           // user
    public static final String  kSessionIDParameterKey                  = "Session ID";                   // The
                                                                                                           // sessionID
                                                                                                           // of
                                                                                                           // the
                                                                                                           // session
    public static final String  kServletContextNameParameterKey         = "Application Name";             // The
                                                                                                           // servlet
                                                                                                           // context
                                                                                                           // name
                                                                                                           // for
                                                                                                           // this
                                                                                                           // trace
    public static final String  kWebXmlParameterKey                     = "web.xml";                      // web.xml
                                                                                                           // deployment
                                                                                                           // descriptor
                                                                                                           // for
                                                                                                           // this
                                                                                                           // trace
    public static final String  kStrutsConfigXmlParameterKey            = "struts-config.xml";            // Struts
                                                                                                           // config
                                                                                                           // xml
                                                                                                           // for
                                                                                                           // this
                                                                                                           // trace
    public static final String  kContextPathParameterKey                = "Context Path";                 // The
                                                                                                           // servlet
                                                                                                           // context
                                                                                                           // path
                                                                                                           // for
                                                                                                           // this
                                                                                                           // trace
    public static final String  kSchemeParameterKey                     = "Scheme";                       // The
                                                                                                           // protocol
                                                                                                           // of
                                                                                                           // the
                                                                                                           // called
                                                                                                           // URL
    public static final String  kCalledUrlParameterKey                  = "Called URL";                   // The
                                                                                                           // resource
                                                                                                           // accessed
                                                                                                           // in
                                                                                                           // the
                                                                                                           // client
                                                                                                           // request
    public static final String  kHttpMethodParameterKey                 = "HTTP Method";                  // The
                                                                                                           // http
                                                                                                           // method
                                                                                                           // of
                                                                                                           // the
                                                                                                           // called
                                                                                                           // URL
    public static final String  kHttpStatusCodeParameterKey             = "HTTP Status Code";             // The
                                                                                                           // status
                                                                                                           // of
                                                                                                           // the
                                                                                                           // http
                                                                                                           // request
    public static final String  kRemotePortParameterKey                 = "Remote Port";                  // The
                                                                                                           // port
                                                                                                           // used
                                                                                                           // by
                                                                                                           // the
                                                                                                           // client
    public static final String  kServerAddressParameterKey              = "Server Address";               // The
                                                                                                           // IP
                                                                                                           // address
                                                                                                           // running
                                                                                                           // the
                                                                                                           // server
    public static final String  kServerNameParameterKey                 = "Server Name";                  // The
                                                                                                           // name
                                                                                                           // of
                                                                                                           // the
                                                                                                           // machine
                                                                                                           // running
                                                                                                           // the
                                                                                                           // server
    public static final String  kServerPortParameterKey                 = "Server Port";                  // The
                                                                                                           // port
                                                                                                           // used
                                                                                                           // by
                                                                                                           // the
                                                                                                           // server
    public static final String  kMessageParameterKey                    = "Message";
    /**
     * Exact matching matters here because "URL Query" begins with "URL": a prefix check on
     * kURLParameterKey would also take the query key. "HTTP Header" is a third, separate key.
     */
    public static final String  kURLParameterKey                        = "URL";                          // URL,
                                                                                                           // only
                                                                                                           // server
                                                                                                           // and
                                                                                                           // path
                                                                                                           // (ie.
                                                                                                           // null
                                                                                                           // is
                                                                                                           // returned
                                                                                                           // for
                                                                                                           // parms)
    public static final String  kURLQueryParameterKey                   = "URL Query";                    // parameters
                                                                                                           // and
                                                                                                           // their
                                                                                                           // values
                                                                                                           // (ie.
                                                                                                           // search?q=1&amp;s=2)
    public static final String  kURLHeaderParameterKey                  = "HTTP Header";
    public static final String  kXWTGParamKey                           = "XWTG";
    /**
     * The five SQL-related keys differ in their leading words; kUnknownSQLParameterKey is just
     * "SQL", which also ends "Dynamic SQL", "Prepared SQL" and "Stored Procedure SQL", so only an
     * exact comparison keeps the unknown kind apart from those three.
     */
    public static final String  kDynamicSQLParameterKey                 = "Dynamic SQL";
    public static final String  kPreparedSQLParameterKey                = "Prepared SQL";
    public static final String  kCallableSQLParameterKey                = "Stored Procedure SQL";
    public static final String  kTableAccessSQLParameterKey             = "Database Table";
    public static final String  kUnknownSQLParameterKey                 = "SQL";
    /**
     * Keys for data about a single method call: the method, an exception, a call parameter, the
     * current object and the return value, each under its own fixed display name.
     */
    public static final String  kMethodParameterKey                     = "Method";
    public static final String  kExceptionParameterKey                  = "Exception";
    public static final String  kParameterParameterKey                  = "Method Call Parameter";
    public static final String  kThisParameterKey                       = "Current Object";
    public static final String  kReturnValueParameterKey                = "Return Value";
    public static final String  kTraceHeaderID                          = "Trace ID";                     // top
                                                                                                           // level
                                                                                                           // TTCD
                                                                                                           // for
                                                                                                           // this
                                                                                                           // Header
    public static final String  kThreadNameParameterKey                 = "Thread Name";
    public static final String  kThreadGroupNameParameterKey            = "Thread Group Name";
    public static final String  kIsUnMonitoredComponent                 = "Is Unmonitored";
    /**
     * kIgnoreParametersWithPrefix is built from this key, kDisplayBrowserParameterKey and
     * kShiftAlignmentParameterKey plus the literal "DataCreationType", so renaming any of the
     * three changes which parameters are ignored. Under the prefix rule stated above that array,
     * "LaunchSessionWithAgents" on the next line starts with "LaunchSession" and falls under the
     * same ignore entry.
     */
    public static final String  kLaunchSessionParameterKey              = "LaunchSession";
    public static final String  kLaunchSessionWithAgentsKey             = "LaunchSessionWithAgents";
    public static final String  kDisplayBrowserParameterKey             = "HotLink";
    public static final String  kShiftAlignmentParameterKey             = "ShiftAlignment";
    // Parameters starting with one of these prefixes are ignored
    public static final String [] kIgnoreParametersWithPrefix           =
                                                                         { kLaunchSessionParameterKey, kDisplayBrowserParameterKey, kShiftAlignmentParameterKey,
            "DataCreationType"                                                                                 };

    public static final String  kSeqNoCrossProcessData                  = "SeqNoCrossProcessData";        // Not
                                                                                                           // confused
                                                                                                           // with
                                                                                                           // SeqNo
                                                                                                           // within
                                                                                                           // a
                                                                                                           // single
                                                                                                           // VM
    public static final String  kTxnTraceId                             = "TxnTraceId";
    /**
     * "CallerTxnTraceId" ends with "TxnTraceId", so a suffix or substring match on kTxnTraceId
     * would also select the caller's ID; only exact matching keeps the two apart.
     */
    public static final String  kCallerTxnTraceId                       = "CallerTxnTraceId";

    public static final String  kErrorMessageParameterKey               = "Error Message";
    public static final String  kExtraErrorMessageParameterKey          = "Extra Error Message";
    /**
     * MagicWorkstationAllErrorsFilter reads the root component's value under this "Trace Type" key
     * and passes a trace only when that value equals "ErrorSnapshot"; kTraceSubTypeParameterKey is
     * a separate key that this check never reads.
     */
    public static final String  kTraceTypeParameterKey                  = "Trace Type";
    public static final String  kTraceSubTypeParameterKey               = "Trace SubType";

    /**
     * One- or two-letter markers, one per trace kind, with "?" held by kUnknownTraceSymbol. "L" is
     * a prefix of "LS", so telling kLeakHunterEventTraceSymbol from
     * kLeakHunterStackSnapshotTraceSymbol needs an exact comparison rather than startsWith.
     */
    public static final String  kNormalTraceSymbol                      = "T";
    public static final String  kSampledTraceSymbol                     = "R";
    public static final String  kErrorSnapshotTraceSymbol               = "E";
    public static final String  kLeakHunterEventTraceSymbol             = "L";
    public static final String  kLeakHunterStackSnapshotTraceSymbol     = "LS";
    public static final String  kStallTraceSymbol                       = "S";
    public static final String  kUnknownTraceSymbol                     = "?";

    /**
     * The two event markers, "WI" and "CL", are two letters each and equal none of the trace
     * symbols above, so both sets can be compared against the same value without a clash.
     */
    public static final String  kWhatsInterestingEventSymbol            = "WI";
    public static final String  kClampingEventSymbol                    = "CL";
    public static final String  kClampingTotalResultsParameterKey       = "Total Results";
    /**
     * Each of these values ends in a dot, so appending a name gives a full key; for example
     * "httprequest.header." + "Accept" yields "httprequest.header.Accept". The request prefixes
     * share "httprequest." and differ after it, while the session prefix starts "httpsession.", so
     * each kind of item keeps its own key space.
     */
    public static final String  kWatchedHttpRequestHeaderParameterKeyPrefix   = "httprequest.header.";
    public static final String  kWatchedHttpRequestParameterParameterKeyPrefix = "httprequest.parameter.";
    public static final String  kWatchedHttpRequestAttributeParameterKeyPrefix = "httprequest.attribute.";
    public static final String  kWatchedHttpSessionAttributeParameterKeyPrefix = "httpsession.attribute.";

    /**
     * "Referer" is the header name in the HTTP standard's own spelling, while
     * kReferingURLParameterKey is the separate key "Refering URL"; both are matched as written, so
     * respelling either one would lose lookups that use the current text.
     */
    public static final String  kReferingURLHeaderKey                         = "Referer";
    public static final String  kReferingURLParameterKey                      = "Refering URL";

    public static final String  kCorGuidAttributeKey                          = "x-wily-guid";
    /**
     * "CorGUID" starts with kCorrelationKeyPrefix, "Cor", and so does the browser correlation key
     * further down, "CorBrowsGUID"; a prefix test on "Cor" therefore takes both, while the
     * attribute key above is a different string altogether.
     */
    public static final String  kCorGuidParameterKey                          = "CorGUID";

    /**
     * These keys carry no prefix of their own, so they share one namespace with every other
     * parameter key in this class; for example "Application" differs from
     * kServletContextNameParameterKey, "Application Name", only by its missing second word.
     */
    public static final String  kWhatsInterestingDetailsParameterKey          = "Details";
    public static final String  kWhatsInterestingScopeParameterKey            = "Scope";
    public static final String  kWhatsInterestingApplicationParameterKey      = "Application";
    public static final String  kWhatsInterestingIsolatedToParameterKey       = "Isolated To";
    public static final String  kWhatsInterestingMetricRegexParameterKey      = "Metric Pattern";
    public static final String  kNormalizedURLParameterKey                    = "Normalized URL";
    
    /**
     * The two business transaction parameter names differ only in their first word, "EUM" against
     * "CEM", and are otherwise the same string.
     */
    public static final String  kCEMBizTransactionTTParamName = "EUM Business Transaction";
    public static final String  kCEMBizTransactionTTBackSupportParamName = "CEM Business Transaction";
    
	// StoragePolicy parameter key
    public static final String  kStoragePolicyParameterKey                    = "StoragePolicy";

	// StoragePolicy values
	public static final String kStoragePolicy_Always = "always";
	/**
	 * The storage policy values are all lower case and "besteffort" has no space or hyphen, so a
	 * value written as "Best Effort" does not equal this constant under String.equals.
	 */
	public static final String kStoragePolicy_BestEffort = "besteffort";
    /**
     * The clamp count key is a display-style name with spaces, and the reached indicator is the
     * single character "*".
     */
    public static final String  kComponentClampCountNotShown                  = "Components Not Shown";
    public static final String  kComponentClampReachedIndicator               = "*";

    /**
     * The HttpServletTracer property names come in pairs, an enabled flag and a list key, for both
     * extra parameters and post parameters, all under the prefix
     * "introscope.agent.HttpServletTracer.".
     */
    public static final String  kExtraParamsEnabledKey                  = "introscope.agent.HttpServletTracer.extraParametersEnabled";
    public static final String  kExtraParamsKey                         = "introscope.agent.HttpServletTracer.extraParameters";

    /**
     * Header and cookie parameters each have only a list key here, with no matching enabled flag.
     */
    public static final String  kHeaderParamsKey                        = "introscope.agent.HttpServletTracer.headerParameters";

    /**
     * HTTP header names are case-insensitive under the HTTP standard, so this lower-case "cookie"
     * equals a received "Cookie" header name only through a case-insensitive comparison such as
     * equalsIgnoreCase.
     */
    public static final String  kCookieHeaderName                       = "cookie";
    public static final String  kCookieParamsKey                        = "introscope.agent.HttpServletTracer.cookieParameters";    
    /**
     * These hold method names as plain strings, so the compiler links them to no method; renaming
     * a method called getName or getValue elsewhere leaves these values unchanged.
     */
    public static final String  kCookieNameMethod                       = "getName";                                                
    public static final String  kCookieValueMethod                      = "getValue";

    public static final String  kPostParamsEnabledKey                   = "introscope.agent.HttpServletTracer.postParametersEnabled";
    public static final String  kPostParamsKey                          = "introscope.agent.HttpServletTracer.postParameters";

    /**
     * The kEP keys are single lower-case words with no separators; "servicename" and
     * "operationname" join two words without a space.
     */
    public static final String  kEPservicename                          = "servicename";
    public static final String  kEPnamespace                            = "namespace";
    public static final String  kEPoperationname                        = "operationname";
    
    /**
     * kBPName and kProcessName hold the same string, "businessprocess", so a map keyed by these
     * values stores both under one entry and no check on the value can tell the two fields apart.
     */
    public static final String  kBPName                                 = "businessprocess";
    public static final String  kMessageServerName                      = "messageserver";
    public static final String  kStateMachine                           = "businessstatemachine";
    public static final String  kProcessName                            = "businessprocess";
    public static final String  kMediationFlow                          = "mediationflow";
    /**
     * "mediationflowoperation" begins with "mediationflow", so a prefix check on kMediationFlow
     * would also match kMediationFlowOp.
     */
    public static final String  kMediationFlowOp                        = "mediationflowoperation";
    public static final String  kAdapterOutBound                        = "adapternode";

    /**
     * Both filter keys are dotted property-style names under "introscope.transactiontrace.",
     * unlike the display-style parameter keys above.
     */
    public static final String  kThresholdFilterKey                     = "introscope.transactiontrace.threshold.key";
    public static final String  kErrorTransactionTraceFilterKey         = "introscope.transactiontrace.errorfilter.key";
    /**
     * "CEM Force Trace" is a display-style key with spaces, like the request parameter keys,
     * rather than a dotted property name.
     */
    public static final String  kCEMForceTrace                          = "CEM Force Trace";

    /**
     * The stored text differs from the field name, "Total Methods" for
     * kTotalTransactionComponentDatas, so lookups depend on the value and not on what the field is
     * called.
     */
    public static final String  kTotalTransactionComponentDatas         = "Total Methods";
    public static final String  kOwnResponseTime                        = "Own Response Time";
    public static final String  kInstrumentationLevelKey                = "Instrumentation Level";

    /**
     * kExternalBTHeaderKey and kBRTMBTHeaderKey both hold "x-apm-bt", so both fields name the same
     * header; changing one without the other would split them.
     */
    public static final String  kExternalBTHeaderKey                    = "x-apm-bt";

    public static final String  kExternalBTPbdParamKey                  = "attributeKey";
    public static final String  kExternalBTPbdParamValue                = "attributeValue";

    /**
     * These properties share the prefix "introscope.agent.external.biz.";
     * kErrorMessageResetTimeInSecondsProp further down sits under it too, with
     * "bt.errormessage.resettime.inseconds" appended.
     */
    public static final String  kExternalBTFeatureOnParam               = "introscope.agent.external.biz.enabled";

    public static final String  kExternalBTHeaderMaxSizeParam           = "introscope.agent.external.biz.header.size.max";

    public static final String  kExternalBTMaxCountParam                = "introscope.agent.external.biz.bt.count.max";

    /**
     * Each key is the header name "x-apm-bt" followed by a dot and a label, as in "x-apm-bt" + "."
     * + "Carrier"; labels can contain spaces, as in "OS Version" and "Application Name", so the
     * whole string must be used exactly as written.
     */
    public static final String  kExternalbtCarrierParamKey              = "x-apm-bt.Carrier";
    public static final String  kExternalbtLocationParamKey             = "x-apm-bt.Location";
    public static final String  kExternalbtDeviceParamKey               = "x-apm-bt.Device";
    public static final String  kExternalbtOSParamKey                   = "x-apm-bt.OS Version";
    public static final String  kExternalbtConnectionParamKey           = "x-apm-bt.Connection";
    public static final String  kExternalbtSDKVersionParamKey           = "x-apm-bt.Identifier Version";
    public static final String  kExternalbtTenantParamKey               = "x-apm-bt.Tenant";
    public static final String  kExternalbtAppNameParamKey              = "x-apm-bt.Application Name";

    /**
     * These short keys are also the endings of kBRTMBTBrowserTypeKey and kBRTMBTBrowserVerKey,
     * "x-apm-brtm-bt-p" and "x-apm-brtm-bt-pv"; "p" is a prefix of "pv", so both pairs need exact
     * matching.
     */
    public static final String  kPlatformKey                            = "p";
    public static final String  kPlatformVersionKey                     = "pv";

    public static final String  kBRTMModule                             = "BrowserAgent";
    public static final String  kBRTMBTHeaderKey                        = "x-apm-bt";
    /**
     * These keys all start with "x-apm-brtm-", unlike the header key above them, which is
     * "x-apm-bt" alone; "x-apm-brtm-response-bt" is itself a prefix of
     * "x-apm-brtm-response-bt-id".
     */
    public static final String  kBRTMBTURLKey                           = "x-apm-brtm-bt-url";
    public static final String  kBRTMBTBrowserTypeKey                   = "x-apm-brtm-bt-p";
    public static final String  kBRTMBTBrowserVerKey                    = "x-apm-brtm-bt-pv";
    public static final String  kBRTMBTResponseCookieKey                = "x-apm-brtm-response-bt";
    public static final String  kBRTMBTResponseCookieIDKey              = "x-apm-brtm-response-bt-id";
    public static final String  kBRTMBTSnippetInsertedKey               = "x-apm-brtm-snippet";
    /**
     * The short keys "url", "bs", "bt" and "btc" are told apart only by exact matching, since "bt"
     * is a prefix of "btc".
     */
    public static final String  kBRTMBTPathKey                          = "url";
    public static final String  kBRTMBSId                               = "bs";
    public static final String  kBRTMBTId                               = "bt";
    public static final String  kBRTMBTCId                              = "btc";

    /**
     * Their defaults are declared further down as kBRTMJarManifestAttributeNameDefaultValue and
     * kBRTMJarManifestAttributeValueDefaultValue.
     */
    public static final String  kBRTMJarManifestAttributeName            = "introscope.agent.browseragent.jarManifestAttributeName";
    public static final String  kBRTMJarManifestAttributeValue           = "introscope.agent.browseragent.jarManifestAttributeValue";

    /**
     * Many browser-agent settings come as a pair, a dotted property name under
     * "introscope.agent.browseragent." and an upper-case name starting "BROWSERAGENT_", and most
     * have a default declared further down; for example kBRTMBTFeatureOnParam pairs with
     * kBRTMBTFeatureOnBrowser, and kBRTMBTFeatureOnDefaultValue is false.
     */
    public static final String  kBRTMBTFeatureOnParam                   = "introscope.agent.browseragent.enabled";
    public static final String  kBRTMBTFeatureOnBrowser                 = "BROWSERAGENT_ENABLED";
    /**
     * The local key inserts "local." before "enabled" and has no upper-case counterpart here.
     */
    public static final String  kBRTMBTFeatureOnParamLocal              = "introscope.agent.browseragent.local.enabled";
    public static final String  kBRTMSustainabilityEnabled              = "introscope.agent.browseragent.sustainabilityMetrics.enabled";
    public static final String  kBRTMBTSnippetInsertionEnabled          = "introscope.agent.browseragent.snippetInsertionEnabled";
    /**
     * The searching-length setting has a long default of 32768, which is 32 * 1024; the ".count"
     * key beside it is a separate name with no default here.
     */
    public static final String  kBRTMMaxResponseContentLengthForSearching          = "introscope.agent.browseragent.snippet.maxSearchingLength";
    public static final String  kBRTMMaxResponseContentLengthForSearchingCount          = "introscope.agent.browseragent.snippet.maxSearchingReached.count";
    
    public static final String  kBRTMJSExtensionLocation                = "introscope.agent.browseragent.jsExtensionLocation";
    public static final String  kBRTMBTSnippetLocation                  = "introscope.agent.browseragent.snippetLocation";
    /**
     * The maximum defaults to 20 through kBRTMBTErrorMsgMaxDefaultValue; kBRTMBTErrorMsgMaxCount
     * further down also holds 20 as a separate field, so changing one leaves the other as it is.
     */
    public static final String  kBRTMBTErrorMsgMax                      = "introscope.agent.browseragent.errorMessages.max";
    public static final String  kBRTMBTErrorMsgCounter                  = "introscope.agent.browseragent.errorMessages.counter";
    /**
     * The resource limit defaults to 100 through kBRTMResourceLimitDefaultValue.
     */
    public static final String  kBRTMResourceLimit                      = "introscope.agent.browseragent.resourceLimit";
    /**
     * Its default, kBRTMErrorMessageResetTimeInSecondsPropDefaultValue, is 3600; read in seconds
     * as the key name says, that is 60 * 60, one hour.
     */
    public static final String  kErrorMessageResetTimeInSecondsProp     = "introscope.agent.external.biz.bt.errormessage.resettime.inseconds";
    public static final String  kBRTMResourceCounter                    = "introscope.agent.browseragent.resource.count";
    /**
     * The URL-metric-off setting defaults to false through kBRTMURLMetricOffDefaultValue.
     */
    public static final String  kBRTMURLMetricOff                       = "introscope.agent.browseragent.urlMetricOff";
    public static final String  kBRTMURLMetricOffBrowser                = "BROWSERAGENT_URLMETRICOFF";
    public static final String  kBRTMWilyURL                            = "introscope.agent.browseragent.wilyURL";
    public static final String  kBRTMWilyURLBrowser                      = "BROWSERAGENT_WILYURL";
    /**
     * The throttle response limit defaults to 1000; the ".count" key after it has no default here.
     */
    public static final String  kBRTMThrottleResponseLimit              = "introscope.agent.browseragent.throttleResponseLimit";
    public static final String  kBRTMThrottleResponseCount              = "introscope.agent.browseragent.throttleResponse.count";
    /**
     * The AJAX, JS function and page load settings each take four fields, an enabled flag and a
     * threshold, each as a property name and a BROWSERAGENT_ name; their enabled defaults below
     * are true, false and true, and every threshold default is 100.
     */
    public static final String  kBRTMAJAXEnabled                        = "introscope.agent.browseragent.ajaxMetricsEnabled";
    public static final String  kBRTMAJAXEnabledBrowser                 = "BROWSERAGENT_AJAXMETRICSENABLED";
    public static final String  kBRTMAJAXThreshold                      = "introscope.agent.browseragent.ajaxMetricsThreshold";
    public static final String  kBRTMAJAXThresholdBrowser               = "BROWSERAGENT_AJAXMETRICSTHRESHOLD";
    public static final String  kBRTMJSFunctionEnabled                  = "introscope.agent.browseragent.jsFunctionMetricsEnabled";
    public static final String  kBRTMJSFunctionEnabledBrowser           = "BROWSERAGENT_JSFUNCTIONMETRICSENABLED";
    public static final String  kBRTMJSFunctionThreshold                = "introscope.agent.browseragent.jsFunctionMetricsThreshold";
    public static final String  kBRTMJSFunctionThresholdBrowser         = "BROWSERAGENT_JSFUNCTIONMETRICSTHRESHOLD";
    public static final String  kBRTMPageLoadEnabled                    = "introscope.agent.browseragent.pageLoadMetricsEnabled";
    public static final String  kBRTMPageLoadEnabledBrowser             = "BROWSERAGENT_PAGELOADMETRICSENABLED";
    public static final String  kBRTMPageLoadThreshold                  = "introscope.agent.browseragent.pageLoadMetricsThreshold";
    public static final String  kBRTMPageLoadThresholdBrowser           = "BROWSERAGENT_PAGELOADMETRICSTHRESHOLD";
    /**
     * Browser logging defaults to false through kBRTMBrowserLoggingDefaultValue.
     */
    public static final String  kBRTMBrowserLogging                     = "introscope.agent.browseragent.browserLoggingEnabled";
    public static final String  kBRTMBrowserLoggingBrowser              = "BROWSERAGENT_BROWSERLOGGINGENABLED";
    /**
     * The geolocation defaults below are enabled false, maximum age 10000, timeout 5000 and high
     * accuracy false; the names give no unit for the two numbers.
     */
    public static final String  kBRTMGeoEnabled                         = "introscope.agent.browseragent.geolocation.enabled";
    public static final String  kBRTMGeoEnabledBrowser                  = "BROWSERAGENT_GEOENABLED";
    public static final String  kBRTMGeoMaxAge                          = "introscope.agent.browseragent.geolocation.maximumAge";
    public static final String  kBRTMGeoMaxAgeBrowser                   = "BROWSERAGENT_GEOMAXIMUMAGE";
    public static final String  kBRTMGeoTimeout                         = "introscope.agent.browseragent.geolocation.timeout";
    public static final String  kBRTMGeoTimeoutBrowser                  = "BROWSERAGENT_GEOTIMEOUT";
    public static final String  kBRTMGeoHghAccur                        = "introscope.agent.browseragent.geolocation.highAccuracyEnabled";
    public static final String  kBRTMGeoHghAccurBrowser                 = "BROWSERAGENT_GEOHIGHACCURACYENABLED";
    /**
     * The metric frequency defaults to 0 through kBRTMMetricFreqDefaultValue.
     */
    public static final String  kBRTMMetricFreq                         = "introscope.agent.browseragent.metricFrequency";
    public static final String  kBRTMMetricFreqBrowser                  = "BROWSERAGENT_METRICFREQUENCY";
    /**
     * The include and exclude URL lists each pair a property name with a BROWSERAGENT_ name whose
     * upper-case form drops "URL" and ends in "LIST"; kBRTMExcludePatternList has a property name
     * only.
     */
    public static final String  kBRTMIncludeURLList                     = "introscope.agent.browseragent.includeURLList";
    public static final String  kBRTMIncludeURLListBrowser              = "BROWSERAGENT_INCLUDELIST";
    public static final String  kBRTMExcludeURLList                     = "introscope.agent.browseragent.excludeURLList";
    public static final String  kBRTMExcludeURLListBrowser              = "BROWSERAGENT_EXCLUDELIST";
    public static final String  kBRTMExcludePatternList                 = "introscope.agent.browseragent.excludePatterns";
    /**
     * Both presence checks default to true through the matching default-value fields further down.
     */
    public static final String  kBRTMHeadFilterPresenceCheckEnabled     = "introscope.agent.browseragent.checkHeadFilterPresence.enabled";
    public static final String  kBRTMTailFilterPresenceCheckEnabled     = "introscope.agent.browseragent.checkTailFilterPresence.enabled";
    public static final String  kBRTMUnsupportedBrowsersCount           = "introscope.agent.browseragent.unsupportedBrowsers.count";
    /**
     * The method hierarchy search depth defaults to 3 through
     * kBRTMSearchingMethodHierarchyMaxDepthDefaultValue.
     */
    public static final String  kBRTMSearchingMethodHierarchyMaxDepth   = "introscope.agent.browseragent.searchingmethodhierarchy.max.depth";
    /**
     * "BrowserAgentExcludeURL" is a plain camel-case name, neither a dotted property nor a
     * BROWSERAGENT_ name.
     */
    public static final String  kBRTMExcludeURL                         = "BrowserAgentExcludeURL";
    /**
     * These two keys have their defaults declared right after them: content encoding false and an
     * auto-skip depth of 1.
     */
    public static final String kBrowserAgentContentEncodingEnabled = "introscope.agent.browseragent.contentencoding.enabled";
    public static final String kBrowserAgentInstrumentClassAutoSkipDepth = "introscope.agent.browseragent.instrumentclass.autoskip.depth";
    public static final boolean kBrowserAgentContentEncodingEnabledDefaultValue = false;
    public static final int kBrowserAgentInstrumentClassAutoSkipDepthDefaultValue = 1;
    /**
     * These two names use the shorter prefix "browseragent." rather than
     * "introscope.agent.browseragent.".
     */
    public static final String  BROWSERAGENT_TRACER_RESET               = "browseragent.tracer.reset";
    public static final String  BROWSERAGENT_APPREQUEST_PROCESSED       = "browseragent.apprequest.processed";
    
    public static final String kBRTMJarManifestAttributeNameDefaultValue = "com-wily-Extension-Name";
    public static final String kBRTMJarManifestAttributeValueDefaultValue = "Introscope Browser Agent Extension";
    /**
     * The three script paths are root-relative strings under "/js/".
     */
    public static final String kBrowserAgentJsPathDefaultValue = "/js/apmbrowseragent.js";
    public static final String kBrowserAgentExtJsPathDefaultValue = "/js/apmbrowseragentextensibility.js";
    public static final String kBrowserAgentSnippetJsPathDefaultValue = "/js/snippet.js";
    /**
     * The feature itself defaults to off, while sustainability metrics and snippet insertion
     * default to on.
     */
    public static final boolean kBRTMBTFeatureOnDefaultValue = false;
    public static final boolean kBRTMSustainabilityEnabledDefaultValue = true;
    public static final boolean kBRTMBTSnippetInsertionEnabledDefaultValue = true;
    public static final int kBRTMBTErrorMsgMaxDefaultValue = 20;
    public static final int kBRTMResourceLimitDefaultValue = 100;
    public static final int kBRTMErrorMessageResetTimeInSecondsPropDefaultValue = 3600;
    public static final boolean kBRTMURLMetricOffDefaultValue = false;
    public static final int kBRTMThrottleResponseLimitDefaultValue = 1000;
    public static final boolean kBRTMAJAXEnabledDefaultValue = true;
    public static final int kBRTMAJAXThresholdDefaultValue = 100;
    public static final boolean kBRTMJSFunctionEnabledDefaultValue = false;
    public static final int kBRTMJSFunctionThresholdDefaultValue = 100;
    public static final boolean kBRTMPageLoadEnabledDefaultValue = true;
    public static final int kBRTMPageLoadThresholdDefaultValue = 100;
    public static final boolean kBRTMBrowserLoggingDefaultValue = false;
    public static final boolean kBRTMGeoEnabledDefaultValue = false;
    public static final int kBRTMGeoMaxAgeDefaultValue = 10000;
    public static final int kBRTMGeoTimeoutDefaultValue = 5000;
    public static final boolean kBRTMGeoHghAccurDefaultValue = false;
    public static final int kBRTMMetricFreqDefaultValue = 0;
    public static final boolean kBRTMHeadFilterPresenceCheckEnabledDefaultValue = true;
    public static final boolean kBRTMTailFilterPresenceCheckEnabledDefaultValue = true;
    /**
     * The only long default in this block; 32768 is 2 to the 15th power.
     */
    public static final long kBRTMMaxResponseContentLengthForSearchingDefaultValue = 32768;
    public static final int kBRTMSearchingMethodHierarchyMaxDepthDefaultValue = 3;
    public static final int kBRTMBTErrorMsgMaxCount       = 20;
    /**
     * Written as 15 * 1000, giving 15000; the name states no unit.
     */
    public static final int kMetricPollingDelay         = 15 * 1000;
    /**
     * "w" is a one-letter key, like "p", so it is matched only by its exact value.
     */
    public static final String kWilyBrtmBTNameKey         = "w";
    public static final String kCEMIDKey                  = "CEM_ID";
    public static final String kWilyBRTMCorID             = "CorBrowsGUID";
    /**
     * "BRTM_REQ_URI" uses capitals and underscores, unlike the dotted or hyphenated keys around
     * it.
     */
    public static final String kRequestURI                = "BRTM_REQ_URI";
    /**
     * "x-apm-brtm-tt-starttime" follows the "x-apm-brtm-" form of the browser agent keys above.
     */
    public static final String kTTStartTime               = "x-apm-brtm-tt-starttime";
}
