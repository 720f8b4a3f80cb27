/*
 * Turns a JDBC connection, or its URL, into a short display name for the database behind it, used
 * by the SQL tracing agent. The URL comes from the connection's metadata through getSafeURL, and
 * getSafeCachedURL can cache it per connection when that is turned on. parseVendor matches the URL
 * against a set of lower-case vendor prefixes, and the text after the prefix goes to the formatter
 * stored under that prefix in fDispatchTable. Finished names are cached per connection, both per
 * thread and shared, or by URL string in an agent-supplied capped map. Metadata calls that keep
 * failing are counted per thread and per class and stop being made after ten in a row. For Oracle
 * RAC URLs, reflection reads the connected instance's host from driver internals and appends it
 * after "&server=", so each instance gets its own name.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.sql.PooledConnection;

/** 
 * This class takes a java.sql.Connection (or its JDBC URL) and returns a friendly string
 * describing the database backend behind that connection.
 * The exact form depends on the database vendor recognized from the URL prefix.
 */
public class SQLNameFormatterUtilities {
  /**
   * Module identity passed when the cache property is registered with the agent's configuration
   * manager.
   */
  private static final Module kModule = new Module("SQLNameFormatterUtilities");
  /**
   * Name of the agent property that turns connection-to-URL caching on; it is read through
   * CacheConnectionsURLsProperty.
   */
  private static final String kCacheConnectionsURLs = "introscope.agent.sqlagent.cacheConnectionsURLs";
  /**
   * Maps each vendor prefix to the formatter for URLs with that prefix. The constructor fills it,
   * then loadGenericDatabasePlugins adds to it, both during class initialization.
   * formatNameFromURL casts the entry for "jdbc:oracle" to IOracleDBNameFormatter and every other
   * entry to IDBNameFormatter, so each value must implement the matching interface. Every key also
   * has to be in sKnownDBTypes, because only prefixes found there are looked up here.
   */
  protected static final Map fDispatchTable = new HashMap(23);

  /**
   * Lower-case key text. It only matches because callers lower-case the URL first. Used by the DB2
   * and SQL Server formatters.
   */
  private static final String kDBNameEquals = "databasename=";

  /**
   * DB2 alternative to "databasename=" for naming the database in the parameter list.
   */
  private static final String kLocEquals = "location=";

  /**
   * Separator that getSafeURL appends before the connected RAC host. OracleFormatter reads the
   * host back from the text after its last occurrence.
   */
  private static final String kServerNameEquals = "&server=";

  private static final String kRealApplicationCluster = "Real Application Cluster";
		  
  /**
   * Null when AgentShim reports the agent as unavailable. In that case no caches are created, no
   * config property is registered, and URL caching can never be enabled.
   */
  private static final IAgent kAgent;

  /**
   * Prefixes that parseVendor tests URLs against. A prefix added here with no entry under the same
   * key in fDispatchTable leaves formatNameFromURL with a null formatter for matching URLs.
   */
  private static final Set sKnownDBTypes;

  /* Oracle RAC helper */
   private static Field fOracleRacConnection = null;
   
   /**
    * The "connection" field of oracle.jdbc.OracleConnectionWrapper, which holds the wrapped
    * connection. It is resolved once by setConnectionFieldfromWLConnPool and reused for every
    * LogicalConnection after that.
    */
   private static Field fWLConnection = null;
   
   /**
    * Public no-argument getUnderlyingConnection method of the first JBoss JDK6 wrapped connection
    * class seen. It is resolved once and reused for later wrappers.
    */
   private static Method getUnderlyingConnectionMethod = null;
   
   /* JDBC 4.0 helper */
   private static final String kWrappedConnectionJDK6ClassName 	= "org.jboss.resource.adapter.jdbc.jdk6.WrappedConnectionJDK6";
   
   /**
    * Compared with a connection's runtime class name to route it to getRACHostFromLogicalConn,
    * both directly and after unwrapping a JBoss wrapper.
    */
   private static final String kLogicalConnectionClassName 	= "oracle.jdbc.driver.LogicalConnection";
   
   /**
    * Appears only in the debug message written when getUnderlyingConnection cannot be found.
    */
   private static final String kWrappedConnectionClassName 	= "org.jboss.resource.adapter.jdbc.WrappedConnection";

   private static final String kGetUnderlyingConnectionMethodName   = "getUnderlyingConnection";

	/* Consecutive error throttling helper */
	private static final int sConsecutiveErrorThreshold = 10;

	/**
	 * Per-thread map from a Connection or DatabaseMetaData class to a one-element int array that
	 * counts that class's consecutive failures. Each thread owns its map, so no locking is needed.
	 * The array lets the count change in place without putting it back. WeakHashMap keys let an
	 * unloaded class drop out.
	 */
	private static final ThreadLocal sConsecutiveFailuresThreadLocal;

  /**
   * Static initializers run in textual order, so this instance is built before the static block
   * below. The constructor needs only fDispatchTable, which is already set at this point. Plugin
   * formatters added at the end of the static block therefore go in afterwards and replace any
   * built-in formatter with the same prefix.
   */
  private static final SQLNameFormatterUtilities sInstance = new SQLNameFormatterUtilities();

  /**
   * Read on every cache lookup from any thread, hence volatile. Its initializer must stay above
   * the static block, because an initializer placed below would run later and overwrite whatever
   * the property registration in the block had stored.
   */
  private static volatile boolean fCacheConnectionsUrls = false;

  static {
      // parseVendor stops at the first prefix that matches, in the HashSet's unspecified iteration
      // order. A new prefix should therefore not start with a prefix already listed, and no listed
      // prefix should start with the new one.
      sKnownDBTypes = new HashSet(24);
      sKnownDBTypes.add("jdbc:oracle");
      sKnownDBTypes.add("jdbc:db2");
      sKnownDBTypes.add("jdbc:as400");
      sKnownDBTypes.add("jdbc:bea:db2");
      sKnownDBTypes.add("jdbc:datadirect:db2");
      // Unlike the others it has no "jdbc:" in front, so it matches URLs that begin with the bare
      // word.
      sKnownDBTypes.add("sqlserver");
      sKnownDBTypes.add("jdbc:microsoft:sqlserver");
      sKnownDBTypes.add("jdbc:datadirect:sqlserver");
      sKnownDBTypes.add("jdbc:nwmss:sqlserver");
      sKnownDBTypes.add("jdbc:ibm:sqlserver");
      sKnownDBTypes.add("jdbc:bea:sqlserver");
	  sKnownDBTypes.add("jdbc:weblogic:sqlserver");
      sKnownDBTypes.add("jdbc:sqlserver");
      sKnownDBTypes.add("jdbc:bea:oracle");
      sKnownDBTypes.add("jdbc:introscope:net");
      sKnownDBTypes.add("jdbc:sapdb");
      sKnownDBTypes.add("jdbc:informix-sqli");
      sKnownDBTypes.add("jdbc:pointbase");
      sKnownDBTypes.add("jdbc:derby");
      sKnownDBTypes.add("jdbc:sybase:tds");
      sKnownDBTypes.add("jdbc:neon");
      sKnownDBTypes.add("jdbc:clarity:oracle");
      sKnownDBTypes.add("jdbc:clarity:sqlserver");
      sKnownDBTypes.add("jdbc:tibcosoftwareinc");
      sKnownDBTypes.add("jdbc:wm");
      sKnownDBTypes.add("jdbc:mysql");
      sKnownDBTypes.add("jdbc:hsqldb");
      sKnownDBTypes.add("jdbc:mongodb");
      
      // Shared connection-to-name cache. Every access synchronizes on the map itself.
      sNameCache = new WeakIdentityHashMap();
      // Each thread gets its own map on first use and reads it without locking before falling back
      // to the shared map.
      sNameCacheThreadLocal = new ThreadLocal() {
  		 protected Object initialValue() {
  			 return new WeakIdentityHashMap();
  		 }
      };
      
	   sConsecutiveFailuresThreadLocal = new ThreadLocal() {
		   protected Object initialValue() {
				return new WeakHashMap();
		   }	
	   };
	   
	  // The agent lookup throws when no agent is available. The class must still load, so the
	  // exception is dropped and kAgent stays null.
	  IAgent workingAgent = null;
	  try {
		workingAgent = AgentShim.getAgent();
	  } catch (AgentNotAvailableException e1) {
		//do nothing...
	  }
	  kAgent = workingAgent;
	  
	  Map workingUrlCache = null;
	  IWeakIdentityMap workingUrlConnectionCache = null;
	  
	  if (kAgent != null)
	  {
		// Both caches come from the agent's factory. With no agent or no factory they stay null,
		// which turns off URL-keyed name caching and keeps the connection-to-URL cache from ever
		// being enabled.
		IConcurrentMapFactory factory = kAgent.IAgent_getConcurrentMapFactory();
		if (factory != null)
		{
		  // Keyed by the URL string (lower-cased when it comes from getSafeCachedURL, with
		  // "&server=host" for RAC instances) and holds the display name. The cap is set by the
		  // factory.
		  workingUrlCache = factory.getConcurrentCappedMap("urlToFormatString");
		  // Connection-to-URL cache. It is consulted only while fCacheConnectionsUrls is true.
		  workingUrlConnectionCache = factory.getConcurrentCappedWeakIdentityMap("connectionToURL");
		}
	  }
	  
	  sUrlCache = workingUrlCache;
	  sUrlCacheMap = workingUrlConnectionCache;

	  if (kAgent != null) {
		  // Registers the hot property that sets fCacheConnectionsUrls. This only happens when an
		  // agent exists.
		  kAgent.IAgent_getConfigurationManager().add(new CacheConnectionsURLsProperty(kAgent), true);
	  }
	  
	  // Runs last, after the built-in prefixes and formatters are in place, so a plugin whose
	  // prefix equals a built-in one replaces that built-in formatter.
	  loadGenericDatabasePlugins();
  }
   
  /**
   * Private, so sInstance is the only instance. Several prefixes share a formatter type but each
   * gets its own object. The formatters are inner classes and need this enclosing instance to be
   * created.
   */
  private SQLNameFormatterUtilities() {
      fDispatchTable.put("jdbc:oracle", new OracleFormatter());
      fDispatchTable.put("jdbc:db2", new DB2Formatter());
      fDispatchTable.put("jdbc:as400", new DB2Formatter());
      fDispatchTable.put("jdbc:bea:db2", new DB2Formatter());
      fDispatchTable.put("jdbc:datadirect:db2", new DB2Formatter());
      fDispatchTable.put("sqlserver", new SQLServerFormatter());
      fDispatchTable.put("jdbc:microsoft:sqlserver", new SQLServerFormatter());
      fDispatchTable.put("jdbc:datadirect:sqlserver", new SQLServerFormatter());
      fDispatchTable.put("jdbc:nwmss:sqlserver", new SQLServerFormatter());
      fDispatchTable.put("jdbc:sqlserver", new SQLServerFormatter());
      fDispatchTable.put("jdbc:bea:oracle", new BEAOracleFormatter());
      fDispatchTable.put("jdbc:introscope:net", new IntroscopeDataSourceFormatter());
      fDispatchTable.put("jdbc:sapdb", new SAPMaxDBFormatter());
      fDispatchTable.put("jdbc:ibm:sqlserver", new SQLServerFormatter());
      fDispatchTable.put("jdbc:bea:sqlserver", new SQLServerFormatter());
	  fDispatchTable.put("jdbc:weblogic:sqlserver", new SQLServerFormatter());
      fDispatchTable.put("jdbc:informix-sqli", new InformixSQLiFormatter());
      fDispatchTable.put("jdbc:pointbase", new JDBCPointbaseFormatter());
      fDispatchTable.put("jdbc:derby", new DerbyFormatter());
      fDispatchTable.put("jdbc:sybase:tds", new SybaseFormatter());
      fDispatchTable.put("jdbc:neon", new NeonDB2Formatter());
      fDispatchTable.put("jdbc:clarity:oracle", new ClarityOracleFormatter());
      fDispatchTable.put("jdbc:clarity:sqlserver", new SQLServerFormatter());
      // true selects the Tibco templates and also accepts Sybase as a vendor. The false instance
      // under "jdbc:wm" uses the WebMethods templates and rejects Sybase.
      fDispatchTable.put("jdbc:tibcosoftwareinc", new TibcoAndWebmethodsFormatter(true));
      fDispatchTable.put("jdbc:wm", new TibcoAndWebmethodsFormatter(false));
      fDispatchTable.put("jdbc:mysql", new MySQLFormatter());
      fDispatchTable.put("jdbc:hsqldb", new HypersonicFormatter());
      fDispatchTable.put("jdbc:mongodb", new MongoDBFormatter());
  }


  /**
   * The static helpers reach the same object, for example getSafeURL calls getMetaData and getURL
   * through it.
   */
  public static final SQLNameFormatterUtilities getInstance() {
    return sInstance;
  }

  /**
   * Takes the statement's connection and its URL from getSafeCachedURL, so the name is cached by
   * URL string rather than by connection object. An SQLException from getConnection reaches the
   * caller.
   */
  public String getFormattedString(Statement stmt, IModuleFeedbackChannel feedback, IStringLocalizer localizer) throws SQLException {
    Connection c = stmt.getConnection();
    return getFormattedString(c, getSafeCachedURL(feedback, c), feedback, localizer);
  }

  public String getFormattedString(Connection conn, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
    String formattedName = null;
    // The calling thread's own map is checked first because it needs no lock.
    formattedName = (String) getThreadLocalNameCache().get(conn);
    if( formattedName == null )
    {
	    // The shared cache is guarded by its own monitor. A hit is copied into this thread's map
	    // so the next call on this thread skips the lock.
	    synchronized(sNameCache) {
	    	formattedName = (String) sNameCache.get(conn);
	    	if(formattedName != null)
	    		getThreadLocalNameCache().put(conn, formattedName);
	    }
    }

    if( formattedName == null )
    {
	    // On a miss the URL is read from metadata, subject to the per-class failure throttling in
	    // getMetaData and getURL.
	    DatabaseMetaData md = getMetaData(conn, feedback);
	    if(md != null)
	    {
	        // getURL falls back to the connection's class name when the URL can't be read, so this
	        // is not null for a non-null connection.
	        String url = getURL(conn, md, feedback);
	        if(url != null)
	        {
				// Lower-cased before matching, because the known prefixes are lower case and
				// startsWith is case-sensitive.
				String lcURL = url.toLowerCase();
	        	// formatNameFromURL returns the URL itself when no prefix matches, so unknown
	        	// vendors get cached under their URL. It returns null only when a formatter can't
	        	// parse its part, for example BEAOracleFormatter without "//".
	        	formattedName = formatNameFromURL(lcURL, conn, localizer);
	        	if(formattedName != null)
	        	{
	        		// Only names built from the URL are cached. The driver-name and raw-URL
	        		// fallbacks below are worked out again on every call.
	        		synchronized(sNameCache) 
	        		{
	        			sNameCache.put(conn, formattedName);
	        		}
	        		getThreadLocalNameCache().put(conn, formattedName);
	        	}
	        	else
				{
		        	formattedName = getDriverName(md, feedback);
		        	if(formattedName == null)
		        	{
		        		// With no driver name either, the lower-cased URL itself becomes the name.
		        		formattedName = lcURL;
		        	}
	        	}
	        }
	        else
	        {
		        formattedName = getDriverName(md, feedback);
		    }
	    }
    }
    if(formattedName != null)
    {
    	// Applied on every return, cache hit or not, because the caches hold names with their ':'
    	// still in place. Example: the unknown URL "jdbc:foo:bar" is cached as is and returned as
    	// "jdbc%foo%bar".
    	formattedName = formattedName.replace(':','%');
    }
    return formattedName;
  }

  /**
   * URL-keyed variant. The cache is the agent's capped map, shared by all threads and keyed by the
   * URL string exactly as passed. Callers that pass the lower-cased form from getSafeCachedURL
   * share entries with each other and with OracleFormatter's RAC lookup. Without an agent cache,
   * every call recomputes.
   */
  public String getFormattedString(Connection conn, String url, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {

	  // Set when the name is built in this call rather than read from the cache. Only then is ':'
	  // replaced below, so a cache hit is returned exactly as it was stored.
	  boolean hasBeenComputed = false;
    String formattedName = (sUrlCache == null? null : (String) sUrlCache.get(url));
    if(formattedName == null)
    {
    	// The URL goes to formatNameFromURL as given, so the prefix match only works if it is
    	// already lower case.
    	formattedName = formatNameFromURL(url, conn, localizer);
    	hasBeenComputed = true;
    	if(formattedName != null)
    	{
    		formattedName = formattedName.replace(':','%');
    	}
    	else
    	{
    		// Fallback when no formatter produced a name: the driver name first, then the URL
    		// itself. getMetaData returns null for a null connection, getDriverName then returns
    		// null, and the URL is used.
    		formattedName = getDriverName(getMetaData(conn, feedback), feedback);
        	if(formattedName == null)
        	{
        		formattedName = url;
        	}
    	}
    	// The cache may be null when the agent gave no factory. The name is then computed but not
    	// kept.
    	if(sUrlCache != null)
    	{
    	  sUrlCache.put(url, formattedName);
    	}
    }
    if(formattedName != null && hasBeenComputed)
    {
    	// Turns ':' into '%' on both the formatter result and the fallback built in this call.
    	formattedName = formattedName.replace(':','%');
    }
    return formattedName;
  }

  /**
   * Computes formatted string without caching it
   * @param conn	Database connection
   * @param url		Connection URL of DB Connection
   * @param feedback	Logging channel
   * @param localizer	Localizer
   * @return returns formatted string without placing it in cache.
   */
  public String computeFormattedString(Connection conn, String url, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {	
    	// Same lookup order as the URL-keyed getFormattedString, but it reads and writes no cache.
    	// Only a formatter result has ':' turned into '%'; the driver-name or URL fallback is
    	// returned as is.
    	String formattedName = formatNameFromURL(url, conn, localizer);
    	
    	if(formattedName != null)
    	{
    		formattedName = formattedName.replace(':','%');
    	}
    	else
    	{
    		formattedName = getDriverName(getMetaData(conn, feedback), feedback);
        	if(formattedName == null)
        	{
        		formattedName = url;
        	}
    	}
    return formattedName;
  }
  
  // shared connection-to-name cache, fronted by a per-thread copy
  private static final WeakIdentityHashMap sNameCache;
  
  /**
   * Gives each thread its own connection-to-name map; the initial value is supplied in the static
   * block.
   */
  private static final ThreadLocal sNameCacheThreadLocal;

  /**
   * Always a WeakIdentityHashMap, since that is what initialValue creates. The map belongs to the
   * calling thread, so no lock is taken.
   */
  private WeakIdentityHashMap getThreadLocalNameCache() {
	return (WeakIdentityHashMap)sNameCacheThreadLocal.get();
  }
  
  /**
   * Returns the JDBC driver name, or null when md is null, the call fails, or this thread has seen
   * ten failures in a row for md's class. A success resets the count to zero and each failure adds
   * one. Example: nine failures followed by a success leave the count at 0.
   */
  private String getDriverName(DatabaseMetaData md, IModuleFeedbackChannel feedback)
  {
  	String result = null;
  	if(md != null)
  	{
		/*
		Getting the driver name can throw an exception, so we check whether we've incurred too many
		consecutive errors and if so, we give up trying for this class of DatabaseMetaData.
		*/
  		Map consecutiveErrorMap = (Map)sConsecutiveFailuresThreadLocal.get();
  		// Counter keyed by md's runtime class, so all metadata objects from one driver share a
  		// count on this thread.
  		int[] consecutiveErrors = (int[])consecutiveErrorMap.get(md.getClass());
  		if (consecutiveErrors == null) {
  			consecutiveErrors = new int[1];
  			consecutiveErrorMap.put(md.getClass(), consecutiveErrors);  			
  		}
  		// Once the count reaches ten, the driver is no longer called for this class on this
  		// thread, and result stays null.
  		if (consecutiveErrors[0] < sConsecutiveErrorThreshold) {
		  try
		  {
		    result = md.getDriverName();
		    consecutiveErrors[0] = 0;
		  }
		  catch (SQLException e)
		  {
		  	consecutiveErrors[0] += 1;
		  	// The warning is logged by the failure that brings the count to ten. After that no
		  	// further calls are made, so it appears once per class per thread.
		  	if (consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
		  		this.giveMetadataErrorThrottlingWarning(md, feedback);
		  	}
		  }
		  catch (ThreadDeath td)
		  {
		  	// ThreadDeath is rethrown unchanged so that a stopping thread is not turned into a
		  	// counted failure.
		  	throw td;
		  }
		  catch(Throwable t)
		  {
		  	// Counting and logging are guarded as well, so an error raised by the feedback channel
		  	// never escapes from a name lookup.
		  	try {
			  	consecutiveErrors[0] += 1;
			  	if (consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
					giveMetadataErrorThrottlingWarning(md, feedback);
			  	}
  				// Only unexpected throwables are logged here. SQLExceptions are counted without a
  				// message.
  				feedback.debug("A non-fatal exception was thrown while retrieving database driver name: " + t);
		  	}
		  	catch (ThreadDeath td) {
		  		throw td;
		  	}
		  	catch (Throwable newT) {
		  		//just bury this
		  	}
		  }
  		}
  	}
  	return(result);
  }
  
  /**
   * Returns connection.getMetaData(), or null for a null connection, a failure, or a class that
   * has failed ten times in a row on this thread. The counter is keyed by the connection's class
   * and is the same one getURL uses, so failures of either call add up and a success of either
   * resets it.
   */
  public DatabaseMetaData getMetaData(Connection connection, IModuleFeedbackChannel feedback)
  {
  	DatabaseMetaData result = null;
  	if(connection != null)
  	{
	  	Map consecutiveErrorMap = (Map)sConsecutiveFailuresThreadLocal.get();
	  	int[] consecutiveErrors = (int[])consecutiveErrorMap.get(connection.getClass());
	  	if (consecutiveErrors == null) {
		  consecutiveErrors = new int[1];
		  consecutiveErrorMap.put(connection.getClass(), consecutiveErrors);
	  	}
	  	if (consecutiveErrors[0] < sConsecutiveErrorThreshold) {
		try
		{
		    result = connection.getMetaData();
		    // Reset only after getMetaData returns, so a class that fails now and then never
		    // reaches the threshold.
		    consecutiveErrors[0] = 0;
		}
		  catch (SQLException e)
		{
			consecutiveErrors[0] += 1;
			if (consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
		      // Shares the URL warning text, since both calls use the same counter and reaching it
		      // stops both.
		      this.giveErrorThrottlingWarning(connection, feedback);
			}
		}
		  catch (ThreadDeath td)
		{
		  throw td;
		}
		  catch (Throwable t)
		{
		  try {
			consecutiveErrors[0] += 1;
			if (consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
			  this.giveErrorThrottlingWarning(connection, feedback);
			}
			feedback.debug("A non-fatal exception was thrown while retrieving database metadata: " + t);
		  }
		  catch (ThreadDeath td) {
				throw td;
		  }
		  catch (Throwable newT) {
				//just bury this.
		  }
		}
	  	}
  	}
  	return(result);
  }

  /**
   * The result starts as the connection's class name and is replaced only by a non-null URL. So
   * the method returns the class name when the URL is null, fails or is throttled, and returns
   * null only for a null connection. Callers pass a non-null md; getFormattedString and getSafeURL
   * check it first.
   */
  public String getURL(Connection connection, DatabaseMetaData md, IModuleFeedbackChannel feedback)
  {
  	String result = null;
  	if(connection != null)
  	{
  	  result = connection.getClass().getName(); //falls back to the class name if the URL can't be retrieved
	  	Map consecutiveErrorMap = (Map)sConsecutiveFailuresThreadLocal.get();
	  	int[] consecutiveErrors = (int[])consecutiveErrorMap.get(connection.getClass());
	  	if (consecutiveErrors == null) {
		  consecutiveErrors = new int[1];
		  consecutiveErrorMap.put(connection.getClass(), consecutiveErrors);
	  	}
	  	if (consecutiveErrors[0] < sConsecutiveErrorThreshold) {
      try
      {
		String url = md.getURL();
		if(url != null)
      	{
			result = url;
		}
		// A successful call resets the count even when the driver returned a null URL.
		consecutiveErrors[0] = 0;	
      }
      catch (UnsupportedOperationException e)
      {
			// UnsupportedOperationException is counted like SQLException and is likewise not
			// logged.
			consecutiveErrors[0] += 1;
		  if (consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
		    this.giveErrorThrottlingWarning(connection, feedback);
		  }
	  }
      catch (SQLException e)
      {
		consecutiveErrors[0] += 1;
		if (consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
		  this.giveErrorThrottlingWarning(connection, feedback);
		}
	  }
      catch (ThreadDeath td)
      {
      	throw td;
      }
      catch(Throwable t)
      {
      	try {
			consecutiveErrors[0] += 1;
			if (consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
			  this.giveErrorThrottlingWarning(connection, feedback);
			}
        	// Unexpected throwables are logged at debug level together with the throwable itself.
        	feedback.debug("A non-fatal exception was thrown while retrieving a JDBC URL: ", t);
		  }
		catch (ThreadDeath td) {
			throw td;
		}		
		catch (Throwable newT) {
			//bury this
		}
      }
	  	}
  	}
  	
  	return(result);
  }

  /**
   * Used for both getMetaData and getURL failures, because they share one counter per connection
   * class.
   */
  private void giveErrorThrottlingWarning(Connection connectionObj, IModuleFeedbackChannel feedback) {
	feedback.warn("Too many consecutive exceptions thrown for Connection class " + connectionObj.getClass().getName() + ", giving up trying to get JDBC URL for that class");  
  }
 
  /**
   * Written once per DatabaseMetaData class per thread, when driver-name failures reach the
   * threshold.
   */
  private void giveMetadataErrorThrottlingWarning(DatabaseMetaData md, IModuleFeedbackChannel feedback) {
	  feedback.warn("Too many consecutive exceptions thrown for DatabaseMetaData class " + md.getClass().getName() + ", giving up trying to get driver name for that class");
  }
  
  /**
   * Picks the formatter by prefix and passes it only the text after the prefix and its separator.
   * Only Oracle's formatter also receives the connection. Returns the URL unchanged when no prefix
   * matches, and null for a null URL. The URL must already be lower case.
   */
  String formatNameFromURL(String url, Connection conn, IStringLocalizer localizer) {
    String realFormat = url;
    if (url != null)
		{
		  URLParseInfo inf = parseVendor(url);
	    if (inf != null)
			{
			  // Example: "jdbc:oracle:thin:@h:1521:orcl" matches "jdbc:oracle" with offset 12,
			  // leaving "thin:@h:1521:orcl".
			  String source = url.substring(inf.infoPastVendorStart);
			  if(inf.vendor.equalsIgnoreCase("jdbc:oracle"))
			  {
			    IOracleDBNameFormatter oracleformatter = (IOracleDBNameFormatter)fDispatchTable.get(inf.vendor);
	        realFormat = oracleformatter.format(source, conn, localizer);
			  }
			  else
			  {
			    IDBNameFormatter formatter = (IDBNameFormatter) fDispatchTable.get(inf.vendor);
	        realFormat = formatter.format(source, localizer);
			  }
			}
		}
    return realFormat;
  }

  /**
   * Appends the marker directly, with no space, to whatever follows the prefix. Example: "//h/db"
   * becomes "//h/db(POINTBASE DB)".
   */
  private class JDBCPointbaseFormatter implements IDBNameFormatter {
    public String format(String inString, IStringLocalizer localizer) {
      return inString + "(POINTBASE DB)";
    }
  }

  /**
   * Tests the URL against every known prefix and returns the first match, or null when none
   * matches. The offset points one character past the prefix so the ':' after it is skipped.
   */
  protected URLParseInfo parseVendor(String url) {
    URLParseInfo result = null;
    Iterator prefixIt = sKnownDBTypes.iterator();
    while(prefixIt.hasNext())
		{
      String prefix = (String) prefixIt.next();
      if(url.startsWith(prefix))
			{
        //found it
        int leftOverIndex = prefix.length()+1;
        result = new URLParseInfo(prefix, leftOverIndex);
        break;
      }
		}
  return result;
  }

   private class OracleFormatter implements IOracleDBNameFormatter
   {
     private static final String kOracleDB = "Oracle DB";

     public String format(String inString, Connection conn, IStringLocalizer localizer) {
	     String formatted = kOracleDB;
	     String host = "";
	     String port = "";
	     String sid = "";
	     StringBuffer distinctUrl = null;
	     
	     // With no '@' none of the forms apply, and the default name is returned.
	     int atIndex = inString.indexOf('@');
	     // check for TNS names...
	     if(atIndex >= 0)
	     {
	     	//check for URLs
	     	int firstColonIndex = inString.indexOf(':', atIndex+1);
	     	// A ':' after the '@' means one of the host:port forms. Otherwise the host/sid and
	     	// descriptor forms below are tried.
	     	if(firstColonIndex > atIndex)
	     	{
	     		boolean doubleSlashAfterAt = (inString.charAt(atIndex+1) == '/') && (inString.charAt(atIndex + 2) == '/');
	     		//if they're talking about a ServiceName, there will be an extra slash
	     		int hostStart = (!doubleSlashAfterAt)? atIndex + 1 : atIndex + 3;
	     		// Example: "thin:@db:1521:orcl" has '@' at 5, a first ':' at 8 and a second at 13,
	     		// giving host "db", port "1521" and sid "orcl".
	     		int hostEnd = firstColonIndex;
	     		int portStart = firstColonIndex + 1;
	     		int portEnd = -1;
	     		int sidStart = -1;
	     		int secondColonIndex = inString.indexOf(':', firstColonIndex + 1);
	     		int slashIndex = -1;
	     		// Check for RAC Service Name URL
	     		if (secondColonIndex == -1)
	     		{
	     			// Only searched when there is no second ':'. Example: "thin:@//db:1521/svc"
	     			// skips the two slashes, so the host starts at 8, giving host "db", port
	     			// "1521" and service "svc".
	     			slashIndex = inString.indexOf('/', firstColonIndex + 1);
	     		} 
	     		if((secondColonIndex > firstColonIndex) || (slashIndex > firstColonIndex))
	     		{
	     			// host:port:sid or host:port/servicename
	     			portEnd = (secondColonIndex != -1) ? secondColonIndex : slashIndex;
	     			sidStart = (secondColonIndex != -1) ? secondColonIndex + 1: slashIndex + 1;
	     		}
	     		else
	     		{
	     			// For "host:port;...sid=name" the port ends at the ';' and the SID runs from
	     			// after "sid=" to the end of the string.
	     			int semiColonIndex = inString.indexOf(';', firstColonIndex);
	     			if(semiColonIndex > firstColonIndex)
	     			{
	     				portEnd = semiColonIndex;
	     				sidStart = inString.indexOf("sid=", portEnd);
	     				if(sidStart != -1)
	     					sidStart += 4;
	     			}
	     		}
	     		// All three parts are set only when both the port end and the SID start were
	     		// found. Otherwise they stay empty and the default name is returned.
	     		if( (portEnd != -1) && (sidStart != -1) )
	     		{
	     			host = inString.substring(hostStart, hostEnd);
	     			port = inString.substring(portStart, portEnd);
	     			sid = inString.substring(sidStart);
	     		}
	     	}
	     	else
	     	{
	     		// Check for host/sid form
	     		int slashIndex = inString.indexOf('/', atIndex);
	     		if(slashIndex >= 0)
	     		{
	     			port = "";
	     			// "@db/orcl" gives host "db" and sid "orcl" with no port. The descriptor
	     			// checks below still run and may overwrite these values.
	     			host = inString.substring(atIndex+1, slashIndex);
	     			sid = inString.substring(slashIndex+1);
	     		}
	     		
				/* Oracle RAC URL Supports:
				 * jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)
				 * 			(ADDRESS=(PROTOCOL=TCP)(HOST=srv_list1.domain)(PORT=1521))
				 * 			(ADDRESS=(PROTOCOL=TCP)(HOST=srv_list2.domain)(PORT=1521))
				 * 			(ADDRESS=(PROTOCOL=TCP)(HOST=srv_list3.domain)(PORT=1521))
				 *			(CONNECT_DATA=(SERVER=dedicated)(SERVICE_NAME=net_service_name_string)))
				 */ 
	     		inString = inString.toLowerCase();
	     		// The text is lower-cased so the keywords match. Two or more "host" entries mean a
	     		// multi-address RAC descriptor.
	     		int fistHostIndex = inString.indexOf("host");
	     		if(fistHostIndex >= 0)
				{
					//checks for multiple host in Oracle RAC url.
					int secondHostIndex = inString.indexOf("host", fistHostIndex + 4);					
					if(secondHostIndex >= 0)
					{
						//Oracle RAC Url.
						distinctUrl = new StringBuffer("jdbc:oracle:");
						// "jdbc:oracle:" plus the remainder rebuilds the full lower-cased URL,
						// including any "&server=host" suffix. That is the key
						// getFormattedString(Connection, String, ...) uses in sUrlCache, so a name
						// already built for this instance is found here.
						distinctUrl.append(inString);
						if (sUrlCache != null)
						{
							// Return the cached formatted string if one already exists
							formatted = (String)sUrlCache.get(distinctUrl.toString());
							if (formatted != null)
							{
								// A cached name is returned as stored, skipping both the parse and
								// the template.
								return(formatted);
							}
							// Reset because a cache miss left formatted null, and the default must
							// hold if nothing is parsed.
							formatted = kOracleDB;
						}
					   	// The host is whatever getSafeURL appended after the last "&server=".
					   	// Without that suffix, host keeps its earlier value. An empty host is
					   	// found at 0, which the test below rejects.
					   	int lastServerIndex = inString.lastIndexOf(kServerNameEquals, inString.length()-1);
					   	if(lastServerIndex != -1)
					   	{
						   	host = inString.substring(lastServerIndex+kServerNameEquals.length());		  
					   	}

					   	//Look for all other parameters before end of this oracle URL
					   	int hostNameIndex = inString.indexOf(host);
					   	if(hostNameIndex > 0)
					   	{
							// The "address" keywords just before and after the connected host
							// bound the port search, so the port comes from that host's own
							// ADDRESS entry. service_name, or else sid, is searched from there to
							// the end.
							int currentAddress = inString.lastIndexOf("address", hostNameIndex);
							int nextAddress = inString.indexOf("address", hostNameIndex);
							port = parseParameter(currentAddress, nextAddress, inString, "port");

							sid = parseParameter(currentAddress, -1, inString, "service_name");
						   	
						   	if( sid.equals("") ){
						   		sid = parseParameter(currentAddress, -1, inString, "sid");
								}   		   	
					   	}
					}
	     			else
	     			{
						// A descriptor with a single HOST entry. The host comes from an appended
						// "&server=" when present, otherwise from its HOST=value entry. Port and
						// service_name, or sid, are read by parseParameter from the '@' onward.
						if(inString.indexOf(kServerNameEquals) != -1)//Oracle RAC url.
						{
						  	int lastServerIndex = inString.lastIndexOf(kServerNameEquals, inString.length()-1);
						  	if(lastServerIndex != -1)
						   	{
						   		host = inString.substring(lastServerIndex + kServerNameEquals.length());
						   	}
						}
						else
						{
						  	host = parseParameter(atIndex, -1, inString, "host");
						}
					  	port = parseParameter(atIndex, -1, inString, "port");
					  	
						sid = parseParameter(atIndex, -1, inString, "service_name");
					   	
					   	if( sid.equals("") ){
					   		sid = parseParameter(atIndex, -1, inString, "sid");
					   	}
					   }
				}
			  }
			}
		// One non-empty part is enough to use the template. Missing parts are passed as "".
		if(!host.equals("") || !port.equals("") || !sid.equals(""))
		{
	   	formatted = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template", sid, host, port);			   	
		}
     	return formatted;
     }
     
   }
     
		 
  /**
   * It takes the query to be parsed, start and end Index and does a parsing 
   * for the pre-defined "parameter"
   * 
   * @param startIndex Index to the beginning of the search string
   * @param endIndex Index to the end of the search string
   * @param query String to be parsed
   * @param parameter pre-defined parameter for ex: "port" , "host" etc.,
   * @return returns a string containing the value of the search.
   */
  private String parseParameter(int startIndex, int endIndex, String query, String parameter){
	  // Searches query between startIndex and endIndex for parameter, then returns the text from
	  // the next '=' up to the next ')'. It returns "" when the name does not occur in that range.
	  // A negative endIndex becomes the last index, so the range stops one character short of the
	  // end. Example: query "(port=1521))" with parameter "port" gives "1521".
	  if(endIndex < 0)
		  endIndex = query.length() - 1;
	  
	  int beginIndex = query.indexOf(parameter, startIndex);
	  int subStringBeginIndex = query.substring(startIndex, endIndex).indexOf(parameter);
	  // The match is limited to the range, so a parameter that appears only after endIndex is
	  // treated as absent.
	  beginIndex = (subStringBeginIndex >=0) ? startIndex + subStringBeginIndex: -1;
	  
	  int equalIndex = query.indexOf('=', beginIndex);
	  if(equalIndex >0 && beginIndex >=0){
	  	// The value ends at the first ')' after the '=', which closes the descriptor entry.
	  	int finishIndex = query.indexOf(')', equalIndex);
	  	return query.substring(equalIndex + 1, finishIndex);
	  }
	  else 
		  return "";
  }
/**
   * Finds the host name of the Oracle RAC instance the connection is attached to,
   * unwrapping known pooled and wrapped connection types.
   *
   * @param conn Database Connection Object
   * 
   * @return the host name, or null if it could not be determined
   * 
   */
 private static String getConnectedRACHost(Connection conn){

	  		// Dispatches on the runtime class name, because the driver and pool classes are not
	  		// referenced directly here. A T4CConnection is read directly; the other types are
	  		// unwrapped first through cached reflection. Any exception is logged at debug level
	  		// and gives null.
	  		try{
		  		Class connClass = conn.getClass();
		  		
				if (connClass.getName().equals("oracle.jdbc.driver.T4CConnection"))
				{
					return getRACHostFromPhyConn(conn);				
				}
				else if (connClass.getName().equals("org.apache.commons.dbcp.cpdsadapter.ConnectionImpl"))
		  		{
		  			// The field is resolved once, from the first DBCP connection seen, and reused
		  			// for all later ones.
		  			if(fOracleRacConnection == null){
		  				
						setConnectionFieldfromApacheConnPool(connClass, conn);
						
		  			}
		  			if(fOracleRacConnection != null){						
		  		  	Connection contn = (Connection) fOracleRacConnection.get(conn);
		  		  	
					return getRACHostFromPhyConn(contn);		
		  			}
		  		}
		  		else if (conn instanceof PooledConnection)
		  		{
		  			// Asks the pooled connection for a connection and reads the host from that
		  			// one.
		  			Connection actualConn = ((PooledConnection)conn).getConnection();
		  			return getRACHostFromPhyConn(actualConn);
		  		}
		  		else if (connClass.getName().equals(kLogicalConnectionClassName))
		  		{
		  			return getRACHostFromLogicalConn(conn);
		  		}		  		
				else if (connClass.getName().equals(kWrappedConnectionJDK6ClassName))
		  		{
					return getRACHostFromWrappedConnection(conn);
		  		}
		  		else
		  		{
					// Connection types not listed above give null, logged only when debug is on.
					if(kAgent.IAgent_getModuleFeedback().isDebugEnabled())
					{
						kAgent.IAgent_getModuleFeedback().debug("Unable to handle Connection class by name : " + conn.getClass().getName());
					}
					return null;
		  		}
	  		}
	  		catch(Exception e)
	  		{
		  		kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname");
	  		}
	  	
	  	return null;
  }   

 /**
  * Reads the wrapped physical connection out of a LogicalConnection through the cached
  * fWLConnection field, resolving the field on first use. Returns null if the field can't be found
  * or any step fails.
  */
 private static String getRACHostFromLogicalConn(Object conn){
 
	 try{
		 if(fWLConnection == null)
		 {
			 setConnectionFieldfromWLConnPool(conn.getClass());
		 }
		 // Still null means the lookup failed. Because it stays null, the lookup is tried again
		 // for the next LogicalConnection.
		 if(fWLConnection == null)
		 {
			 return null;
		 }

		  	Connection contn = (Connection) fWLConnection.get(conn);
		  		  	
			return getRACHostFromPhyConn(contn);	 
	  		
	} catch(Exception e){
  		kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname");
	}
	
	return null;
	}

/**
 * Calls getUnderlyingConnection on a JBoss JDK6 wrapped connection. It continues with
 * getRACHostFromLogicalConn only when the result is an Oracle LogicalConnection; any other result
 * gives null. The method handle is taken from the first wrapper's class and reused.
 */
private static String getRACHostFromWrappedConnection(Object conn){
	 
	 try{
		 if(getUnderlyingConnectionMethod == null)
		 {
			 setUnderLyingConnfromWrappedConn(conn.getClass());
		 }
		 if(getUnderlyingConnectionMethod == null)
		 {
			 return null;
		 }
		  	// A null argument array is accepted for a method that takes no parameters.
		  	Object contn = getUnderlyingConnectionMethod.invoke(conn, null);
		  	
		  	if(contn != null && contn.getClass().getName().equals(kLogicalConnectionClassName))
		  	{		  		
		  		return getRACHostFromLogicalConn(contn);
		  	}		  	
		  	
	} catch(Exception e){
  		kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname");
	}
	
	return null;
	}
/**
 * Cached reflective handle to T4CConnection's "auth" field, stored after the first read in
 * getConnPropsfromAuth succeeds.
 */
private static Field fAuth;
/**
 * Cached handle to PhysicalConnection's "sessionProperties" field, stored by
 * getConnPropsfromSession.
 */
private static Field fSessionProps;

/**
 * Finds the server host name from two internal property sets of an Oracle connection: first the
 * auth object's connectionValues, then sessionProperties. The first non-blank name wins. When
 * neither gives one, the exceptions are logged (only with debug on) and the last value looked up,
 * null or blank, is returned.
 */
private static String getRACHostFromPhyConn(Connection conn){

	String connHostName = null;
			Properties connectionProperties = null;
			Exception racHostNameFromSessionException = null;
			Exception racHostNameFromAuthException = null;
			
			try{

				connectionProperties = getConnPropsfromAuth(conn);
			
				if (connectionProperties != null)
				{
				  connHostName = getHostName(connectionProperties);
				  if(connHostName != null && !"".equals(connHostName.trim()))
				  {
				  	return connHostName;				  
				  }
				}
			}catch(Exception e){
					racHostNameFromAuthException = e;
			}
			// Tried even after an exception on the auth route, because the two routes fail
			// independently.
			try
			{
				connectionProperties = getConnPropsfromSession(conn);			
				if (connectionProperties != null)
				{				  
				  connHostName = getHostName(connectionProperties);
				  if(connHostName != null && !"".equals(connHostName.trim()))
				  {
				  	return connHostName;				  
				  }
				}
			}
			catch (Exception exp)
			{
				racHostNameFromSessionException = exp;
			}	  		
	  		if(kAgent.IAgent_getModuleFeedback().isDebugEnabled())
	  		{
	  			kAgent.IAgent_getModuleFeedback().debug("Unable to retrieve HOSTNAME of connected RAC Instance : " + connHostName);
	  			if(racHostNameFromAuthException != null)
				{
	  				kAgent.IAgent_getModuleFeedback().error("Unable to retrieve HOSTNAME from T4CConnection AUTH: ", racHostNameFromAuthException);	  				
				}
	  			if(racHostNameFromSessionException != null)
				{
	  				kAgent.IAgent_getModuleFeedback().error("Unable to retrieve HOSTNAME from PhysicalConnection sessionProperties: ", racHostNameFromSessionException);	  				
				}
	  		}
	  	return connHostName;
}
	 

/**
 * Uses the cached field when there is one. If reading it fails, for example because this
 * connection's class differs from the one the field was resolved from, the field is looked up
 * again for this connection and replaces the cached one. Other failures propagate to
 * getRACHostFromPhyConn, which records them.
 */
private static Properties getConnPropsfromSession(Connection conn) throws Exception{
	Properties connProperties = null;
	
	Field sessionProps = fSessionProps ;
	if(fSessionProps == null){
		sessionProps = getFieldFromPhysicalConnection("sessionProperties",conn);
	
		sessionProps.setAccessible(true);
	}
	try{
		connProperties = (Properties) sessionProps.get(conn);
	}catch(Exception e){
		// the cached field may not fit this connection class, look it up again
		sessionProps = getFieldFromPhysicalConnection("sessionProperties",conn);
		
		sessionProps.setAccessible(true);
		connProperties = (Properties) sessionProps.get(conn);
	}
	fSessionProps =sessionProps;
	
	return connProperties;
}
	

/**
 * Same two-step lookup for T4CConnection's "auth" field. It then reads "connectionValues" declared
 * on the auth object's own class; getDeclaredField does not search superclasses.
 */
private static Properties getConnPropsfromAuth(Connection conn) throws Exception{


	Properties connProperties = null;
	
	Field auth = fAuth ;
	if(fAuth == null){
		auth = getFieldFromT4CConnection("auth",conn);
	
	}
	Object authObj = null;
	try{
		auth.setAccessible(true);
		authObj = auth.get(conn);
	}catch(Exception e){
		// the cached field may not fit this connection class, look it up again
		auth = getFieldFromT4CConnection("auth",conn);
		
		auth.setAccessible(true);
		authObj = auth.get(conn);
	}
	Field connValues = authObj.getClass().getDeclaredField("connectionValues");
	connValues.setAccessible(true);
	connProperties = (Properties)connValues.get(authObj);
	
	// The cached field is replaced only after the whole read succeeds.
	fAuth = auth;
	return connProperties;
}
	 
	  

/**
 * Null properties give null. Properties without either key also give null, which is logged at
 * debug level.
 */
private static String getHostName(Properties connProperties){
	// The host name is looked up under "SERVER_HOST", then under "AUTH_SC_SERVER_HOST".
	String connHostName = null;	

	if(connProperties != null)
	{
	
	  connHostName = connProperties.getProperty("SERVER_HOST");
	
	  if (connHostName == null)
	  {
	  	connHostName = connProperties.getProperty("AUTH_SC_SERVER_HOST");
	  } 
	  if (connHostName == null)
	  {
		if(kAgent.IAgent_getModuleFeedback().isDebugEnabled())
	  	kAgent.IAgent_getModuleFeedback().debug("SERVER HOST not found in Session Properties: " + connProperties);
	  }
	}
  
  return connHostName;
  
}
/**
 * Loads PhysicalConnection through the connection's own class loader without running its static
 * initializers, and returns its declared field of that name, made accessible. If the class or
 * field is missing, it walks the connection's class and its superclasses instead, and returns null
 * if no class declares the field.
 */
public static Field getFieldFromPhysicalConnection(String fieldName, Connection conn) {
	Field field =null;
	try{
		Class phyConn = Class.forName("oracle.jdbc.driver.PhysicalConnection",false,conn.getClass().getClassLoader());
		
			field = phyConn.getDeclaredField(fieldName);
			field.setAccessible(true);
	}catch(Exception e){
		
	}
	if(field == null){
	// trying in class hierarchy if not found in oracle.jdbc.driver.PhysicalConnection
			
    field = getFieldInClassHierarchy(fieldName,conn);
			
		}
	
	return field;
	}

/**
 * Same lookup as getFieldFromPhysicalConnection, starting from T4CConnection.
 */
public static Field getFieldFromT4CConnection(String fieldName, Connection conn) {
	Field field =null;
	try{
		Class phyConn = Class.forName("oracle.jdbc.driver.T4CConnection",false,conn.getClass().getClassLoader());
		
			field = phyConn.getDeclaredField(fieldName);
			field.setAccessible(true);
	}catch(Exception e){
		
	}
	if(field == null){
	// trying in class hierarchy if not found in oracle.jdbc.driver.T4CConnection
			
    field = getFieldInClassHierarchy(fieldName,conn);
			
		}
	
	return field;
	}

/**
 * Walks from the object's runtime class up to Object and returns the first declared field with
 * that name, so a subclass field shadows one in a superclass. Any exception for one class just
 * moves the search to its superclass. Returns null when no class declares the name.
 */
public static Field getFieldInClassHierarchy(String fieldName,Object object){
	Field field = null;
	Class theClass = object.getClass();
	while(null != theClass) {
		try{
			field = theClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			break;
		} catch (NoSuchFieldException e) {
			// do nothing
		} catch (IllegalArgumentException e) {
			// do nothing
		} catch (Exception e) {
			//do nothing
		}
		theClass = theClass.getSuperclass();        
	}
	return field;	
}


 
/**
 * Resolves the "connection" field of oracle.jdbc.OracleConnectionWrapper through the connection
 * class's own loader. On failure fWLConnection stays null and a debug message is logged.
 */
private static void setConnectionFieldfromWLConnPool(Class connClass){	 
	 
	 try{	 
	  	Class websphereConnImpl = Class.forName("oracle.jdbc.OracleConnectionWrapper", false, connClass.getClassLoader());	  	
		Field connectn = websphereConnImpl.getDeclaredField("connection");
		connectn.setAccessible(true);		
		fWLConnection = connectn;
	 }catch(Exception e){
	 	kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname from WebLogicConnPool");
	 }
}

/**
 * Chooses the field by DBCP generation. If BasicManagedDataSource can be loaded from the
 * connection's class loader, DelegatingConnection's "_conn" field is used; otherwise
 * ConnectionImpl's "connection" field. On any failure fOracleRacConnection stays null and the host
 * lookup gives up for this connection.
 */
private static void setConnectionFieldfromApacheConnPool(Class connClass, Connection conn){
	Field connectn = null;
	try{	 
  	Class apacheConnImpl = Class.forName("org.apache.commons.dbcp.cpdsadapter.ConnectionImpl", false, connClass.getClassLoader());
  	if (!isApacheCommonDBCP14(conn))
  	{	  		
		connectn = apacheConnImpl.getDeclaredField("connection");
  	}
  	else
  	{
  		apacheConnImpl = Class.forName("org.apache.commons.dbcp.DelegatingConnection", false, connClass.getClassLoader());
  		connectn = apacheConnImpl.getDeclaredField("_conn");				  	  
  	}
	connectn.setAccessible(true);
	fOracleRacConnection = connectn;
  }
  catch(Exception e){
	kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname from ApacheConnPool");
  }
}

/**
 * Checks if the given connection class is from Apache Common DBCP1.4 or not
 * @param conn 	Connection whose class loader is searched
 * @return	Returns true if org.apache.commons.dbcp.managed.BasicManagedDataSource can be loaded
 */
private static boolean isApacheCommonDBCP14(Connection conn) {
	// Class.forName with initialize set to false only tests whether the class is present; its
	// static initializers are not run.
	try
	{
		Class.forName("org.apache.commons.dbcp.managed.BasicManagedDataSource", false, conn.getClass().getClassLoader());
		
		return true;
	}
	catch (ClassNotFoundException e)
	{
		return false;
	}
	
}

/**
 * getMethod finds public methods, including inherited ones. On failure
 * getUnderlyingConnectionMethod stays null, so the next wrapped connection tries the lookup again.
 */
private static void setUnderLyingConnfromWrappedConn(Class connClass){
	try{
		Class[] noparams = new Class[0];		
		Method method = connClass.getMethod(kGetUnderlyingConnectionMethodName, noparams);
		method.setAccessible(true);
		getUnderlyingConnectionMethod = method;				
	  }
	  catch(Exception e){
		kAgent.IAgent_getModuleFeedback().debug("Unable to getgetUnderlyingConnection from " + kWrappedConnectionClassName);
	  }
}
   /**
    * Handles "//host[:port]/name", "//host[:port];databasename=name" and
    * "//host[:port];location=name". It uses the full template (name, host, port) when a port is
    * present and the host template (name, host) otherwise. Text without "//" goes whole into the
    * minimal template. Any IndexOutOfBoundsException leaves "DB2 DB".
    */
   private class DB2Formatter implements IDBNameFormatter
   {
     public String format(String inString, IStringLocalizer localizer) {
	     String formattedURL = "DB2 DB";
	     try
	     {
		     int doubleSlashIndex = inString.indexOf("//");
		     if (doubleSlashIndex >= 0) {
			     int startIndex = doubleSlashIndex + 2;
			     int slashIndex = inString.indexOf('/', startIndex);
			     int semiColonIndex = inString.indexOf(';', startIndex);
			     int colonIndex = inString.indexOf(':', startIndex);
			     // Example: "//h:50000/sample" has '/' at 9 and ':' at 3, so the full template
			     // gets "sample", "h" and "50000".
			     if(slashIndex > startIndex) {
				      int otherSlashIndex = inString.indexOf('/', slashIndex + 1);
				      // The name runs to the next '/' after the database slash, or to the end of
				      // the text.
				      int len = otherSlashIndex;
				      if(otherSlashIndex <= slashIndex)
				      {
					      len = inString.length();
				      }
				      if(colonIndex > startIndex){
					      //host:port/databasename
					      formattedURL = formatFromHostPortAndName(inString, startIndex, colonIndex, slashIndex, slashIndex + 1, len, localizer);
				      }
				      else
				      {
					      //host/databasename
						  if(semiColonIndex >= 0 )
						  {
							  // Without a port, a ';' also ends the name.
							  len = semiColonIndex;
						  }
					      formattedURL = formatFromHostAndName(inString, startIndex, slashIndex, slashIndex + 1, len, localizer);
				      }
			     }
			     else
			     {
				      if(semiColonIndex > startIndex)
				      {
					      int dbNameIndex = inString.indexOf(kDBNameEquals);
					      // "databasename=" counts only when it appears after the first ';'.
					      if(dbNameIndex > semiColonIndex) //host;databasename=dbname
					      {
						        int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
						        int otherSemiColonIndex = inString.indexOf(';',dbNameEndIndex+1);
						        int len = otherSemiColonIndex;
						        if(otherSemiColonIndex <= dbNameEndIndex)
						        {
							        len = inString.length();
						        }
						        // A ':' after the host start supplies the port, which ends at the
						        // first ';'.
						        if(colonIndex > startIndex) //host:port;databasename=dbname
						        {
							        formattedURL = formatFromHostPortAndName(inString, startIndex, colonIndex, semiColonIndex, dbNameEndIndex, len, localizer);
						        }
						        else
						        {
							        formattedURL = formatFromHostAndName(inString, startIndex, semiColonIndex, dbNameIndex, len, localizer); 
						        }
					      }
					      else
					      {
						        int locIndex = inString.indexOf(kLocEquals);
						        // "location=" is tried only when no "databasename=" follows the
						        // first ';'.
						        if(locIndex > semiColonIndex) //host;location=dbname
						        {
							        int locEndIndex = locIndex + kLocEquals.length();
							        int otherSemiColonIndex = inString.indexOf(';', locEndIndex + 1);
							        int len = otherSemiColonIndex;
							        if(otherSemiColonIndex <= locEndIndex)
							        {
								        len = inString.length();
							        }
							        if(colonIndex > startIndex) //host:port;location=dbname
							        {
								        formattedURL = formatFromHostPortAndName(inString, startIndex, colonIndex, semiColonIndex, locEndIndex, len, localizer);
							        }
							        else
							        {
								        formattedURL = formatFromHostAndName(inString, startIndex, semiColonIndex, locEndIndex, len, localizer); 
							        }
						        }						      
					      }
				      }
				      else
				      {
					      // With neither '/' nor ';', everything after the slashes, port included,
					      // goes into the minimal template.
					      formattedURL = formatMinimal(inString, startIndex, localizer);
				      }
			     }
		     }
		     else
		     {
			     // Example: "jdbc:db2:sample" arrives as "sample" and is passed whole.
			     formattedURL = formatMinimal(inString, 0, localizer);
		     }
	     }
	     catch(IndexOutOfBoundsException e)
	     {
		     // use default
	     }
	     return(formattedURL);
     } 
     /**
      * The single template argument is everything from startIndex to the end.
      */
     private String formatMinimal(String inString, int startIndex, IStringLocalizer localizer)
     {
	     return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Minimal_Template", inString.substring(startIndex));
     }
     /**
      * Template arguments are the name (dbNameDelimIndex to len), then the host (startIndex to
      * hostEndIndex).
      */
     private String formatFromHostAndName(String inString, int startIndex, int hostEndIndex, int dbNameDelimIndex, int len, IStringLocalizer localizer)
     {
	     return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Host_Template", inString.substring(dbNameDelimIndex, len), inString.substring(startIndex, hostEndIndex));
     }
     /**
      * Template arguments are name, host and port. The port runs from after the ':' to
      * portEndIndex.
      */
     private String formatFromHostPortAndName(String inString, int startIndex, int colonIndex, int portEndIndex, int dbNameDelimIndex, int len, IStringLocalizer localizer)
     {
	     return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Full_Template", inString.substring(dbNameDelimIndex, len), inString.substring(startIndex, colonIndex), inString.substring(colonIndex + 1, portEndIndex));
     }
   }
   
   /**
    * Reads host and port from "//host:port", then an optional "\instance" and a "databasename="
    * parameter, and chooses among four templates according to which parts are present. With no ':'
    * after the host, or on an IndexOutOfBoundsException, the default "MS SQL Server DB" is
    * returned.
    */
   private class SQLServerFormatter implements IDBNameFormatter
   {
     public String format(String inString, IStringLocalizer localizer) {
	     String formattedURL = "MS SQL Server DB";
	     try
	     {
				int startIndex = inString.indexOf("//") + 2;
		     if (startIndex > 0) {
		     	int colonIndex = inString.indexOf(':', startIndex);
			     if(colonIndex > startIndex)
			     {
				      int semiColonIndex = inString.indexOf(';', colonIndex + 1);
				      // The literal is a single backslash character, which separates the port from
				      // a named instance.
				      int doubleBackSlashIndex = inString.indexOf("\\", colonIndex + 1);
				      if (doubleBackSlashIndex > colonIndex) {
					       // The instance ends at the first ';' after the port when that ';' comes
					       // after the backslash. Otherwise the instance runs to the end.
					       if ( (semiColonIndex  >= 0) && (semiColonIndex >= doubleBackSlashIndex) ) {
					         int dbNameIndex = inString.indexOf(kDBNameEquals, semiColonIndex);
					         // Example: "//h:1433\inst;databasename=db" has '\' at 8 and ';' at
					         // 13, and the value starts at 27. The full template gets "db",
					         // "inst", "h" and "1433".
					         if(dbNameIndex > semiColonIndex) //host:port\instanceName;databaseName=dbname
					         {
						           int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
						           int otherSemiColonIndex = inString.indexOf(';',dbNameEndIndex);
						           int len = otherSemiColonIndex;
						           if(otherSemiColonIndex <= dbNameEndIndex)
						           {
							           len = inString.length();
						           }
						           formattedURL = formatInstanceAndDBName(inString, startIndex, colonIndex, doubleBackSlashIndex, doubleBackSlashIndex+1, semiColonIndex, dbNameEndIndex, len, localizer);
					         }
					         else //host:port\instanceName
					         {
									formattedURL = formatInstanceOnly(inString, startIndex, colonIndex, doubleBackSlashIndex, doubleBackSlashIndex+1, semiColonIndex, localizer);
								 }
					       }
					       else //host:port\instanceName
			         {
								formattedURL = formatInstanceOnly(inString, startIndex, colonIndex, doubleBackSlashIndex, doubleBackSlashIndex+1, inString.length(), localizer);
							 }
				      }
				      else if(semiColonIndex > colonIndex) //host:port;databaseName=dbname
				      {
					      int dbNameIndex = inString.indexOf(kDBNameEquals, semiColonIndex);
					      if(dbNameIndex > semiColonIndex) //host:port;databaseName=dbname
					      {
						        int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
						        int otherSemiColonIndex = inString.indexOf(';',dbNameEndIndex);
						        // The value ends at the next ';' or at the end. An empty value,
						        // with ';' directly after "=", matches neither branch and leaves
						        // the default name.
						        if(otherSemiColonIndex > dbNameEndIndex) //host:port;databasename=dbname;...
						        {
							        formattedURL = formatDBNameOnly(inString, startIndex, colonIndex, semiColonIndex, dbNameEndIndex, otherSemiColonIndex, localizer);
						        }
						        else if (otherSemiColonIndex != dbNameEndIndex)
						        {
							         //host:port;databasename=dbname
							         formattedURL = formatDBNameOnly(inString, startIndex, colonIndex, semiColonIndex, dbNameEndIndex, inString.length(), localizer);
						        }
					      }
					      else
					      {
							    // A parameter list without a database name: the host, and the port
							    // up to the ';', go into the minimal template.
							    formattedURL = formatMinimal(inString, startIndex, colonIndex, semiColonIndex, localizer);
						    }
				      }
				      else 
				      {
			  	      // No ';' at all: the port runs to the end.
			  	      formattedURL = formatMinimal(inString, startIndex, colonIndex, inString.length(), localizer);
					    }
			     }
			  }
	   	}
	    catch(IndexOutOfBoundsException e)
	    {
		    // use default
	    }
			return formattedURL;
     }
     
     private String formatMinimal(String inString, int startIndex, int colonIndex, int lastIndex, IStringLocalizer localizer)
     {
	    return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_Minimal_Template", inString.substring(startIndex, colonIndex), inString.substring(colonIndex + 1, lastIndex));	
     }
     
     /**
      * Template arguments in order: database name, instance, host, port. The port ends at the
      * backslash.
      */
     private String formatInstanceAndDBName(String inString, int startIndex, int colonIndex, int portEndIndex, int instanceBeginIndex, int semiColonIndex, int dbNameIndex, int lastIndex, IStringLocalizer localizer)
     {
       return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_Full_Info_Name_Template", inString.substring(dbNameIndex, lastIndex), inString.substring(instanceBeginIndex, semiColonIndex), inString.substring(startIndex, colonIndex), inString.substring(colonIndex + 1, portEndIndex));
	   } 
	   
	   /**
	    * Template arguments: instance, host, port.
	    */
	   private String formatInstanceOnly(String inString, int startIndex, int colonIndex, int portEndIndex, int instanceBeginIndex, int lastIndex, IStringLocalizer localizer)
	   {
       return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_Instance_Name_Template", inString.substring(instanceBeginIndex, lastIndex), inString.substring(startIndex, colonIndex), inString.substring(colonIndex + 1, portEndIndex));  
     }
     
     /**
      * Template arguments: database name, host, port. The port ends at the first ';'.
      */
     private String formatDBNameOnly(String inString, int startIndex, int colonIndex, int semiColonIndex, int dbNameIndex, int lastIndex, IStringLocalizer localizer)
     {
       return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_DBName_Template", inString.substring(dbNameIndex, lastIndex), inString.substring(startIndex, colonIndex), inString.substring(colonIndex + 1, semiColonIndex));	
     }
   }

   /**
    * Builds the name with MessageFormat and the fixed English templates below, not with the
    * localizer. It handles "//host:port/db[?params]", "//host/db[?params]", "//host:port" and
    * "//host". Any IndexOutOfBoundsException leaves "MySQL DB".
    */
   private class MySQLFormatter implements IDBNameFormatter
   {
    private String kMySQLFullTemplate = "{0} on {1}-{2} (MySQL DB)"; 
    private String kMySQLHostPortTemplate = "{0}-{1} (MySQL DB)";
    private String kMySQLInstanceHostTemplate = "{0} on {1} (MySQL DB)";
    private String kMySQLHostTemplate = "{0}(MySQL DB)";
    
    public String format(String inString, IStringLocalizer localizer)
    {
	   String formattedURL = "MySQL DB";
	   try
     {
       int startIndex = inString.indexOf("//") + 2;
       if(startIndex > 0)
       {
	       int slashIndex = inString.indexOf('/', startIndex);
	       if(slashIndex > startIndex)
	       {
		      int questionMarkIndex = inString.indexOf('?', slashIndex);	     	     
		      // The ':' counts as the port separator only when it lies between the host start and
		      // the first '/', so a ':' inside the parameters is ignored.
		      int semicolonIndex = inString.indexOf(':', startIndex);
		      
		      if(semicolonIndex < slashIndex && semicolonIndex > startIndex) //host:port/instanceName?parameters
		      {
			      //host:port/instanceName
			      if(questionMarkIndex > slashIndex)
			      {
			        //host:port/instanceName?parameters
	            String[] arguments = {inString.substring(slashIndex+1, questionMarkIndex), 
	                                inString.substring(startIndex, semicolonIndex), 
	                                inString.substring(semicolonIndex + 1, slashIndex)};
	            // Example: "//db1:3306/shop?ssl=true" gives "shop on db1-3306 (MySQL DB)".
	            formattedURL = MessageFormat.format(kMySQLFullTemplate, arguments);
				   }
				   else
				   {
				     //host:port/instanceName
	            String[] arguments = {inString.substring(slashIndex+1), 
	                                inString.substring(startIndex, semicolonIndex), 
	                                inString.substring(semicolonIndex + 1, slashIndex)};
	            formattedURL = MessageFormat.format(kMySQLFullTemplate, arguments);				     
				   }
			    }
			    else if(questionMarkIndex > slashIndex) //host/instanceName?parameters
			    {
			      //host/instanceName
            String[] arguments = {inString.substring(slashIndex+1, questionMarkIndex), 
                                inString.substring(startIndex, slashIndex)};
            formattedURL = MessageFormat.format(kMySQLInstanceHostTemplate, arguments);				     
				   }
				   else //host/instanceName
				   {
            String[] arguments = {inString.substring(slashIndex+1), 
                                inString.substring(startIndex, slashIndex)};
            formattedURL = MessageFormat.format(kMySQLInstanceHostTemplate, arguments);	   
				   }
   			}
	       else
	       {
			    // No '/' after the host leaves either "host:port", giving "db1-3306 (MySQL DB)",
			    // or a bare host.
			    int semicolonIndex = inString.indexOf(':', startIndex);
			    if(semicolonIndex > startIndex) //host:port
			    {
            String[] arguments = {inString.substring(startIndex, semicolonIndex), inString.substring(semicolonIndex+1)};
            formattedURL = MessageFormat.format(kMySQLHostPortTemplate, arguments);
			    }
			    else //host
			    {
            String[] arguments = {inString.substring(startIndex)};
            formattedURL = MessageFormat.format(kMySQLHostTemplate, arguments);				     
			    }
		    }
      }
     }
     catch(IndexOutOfBoundsException e)
     {
       //use the default
     }
	   return formattedURL;
    } 
   }
   
   /**
    * Reads "//host[:port]/db[:...]" URLs, using port 1530 when none is given. Without "//" it
    * reads a parameter list containing INFORMIXSERVER= and optionally DATABASE=, in either upper
    * or lower case. Any other shape, or any exception, leaves "Informix DB"; exceptions are logged
    * only with debug on.
    */
   private class InformixSQLiFormatter implements IDBNameFormatter
   {
	   private static final String kDefaultPort = "1530";
	   public String format(String inString, IStringLocalizer localizer)
	   {
		   String result = "Informix DB";
		   int doubleSlashIndex = inString.indexOf("//");
		   try
		   {
			   if(doubleSlashIndex >= 0)
			   {
//				 Supporting for below mentioned URLs only. Other wise default result can be sent back.
//				 jdbc:informix-sqli://<ipaddress>:<port>/<dbname>:INFORMIXSERVER=<server_name>
//				 jdbc:informix-sqli://<ipaddress>/<dbname>:INFORMIXSERVER=<server_name>
//				 jdbc:informix-sqli://<ipaddress>/<dbname>:informixserver=<server_name>  
				   int hostStart = doubleSlashIndex + 2;
				   int colonIndex = inString.indexOf(':', hostStart + 1);
				   int slashIndex = inString.indexOf('/', hostStart + 1);
				   if(slashIndex > 0)
				   {
					   int hostEnd = colonIndex;
					   String port = kDefaultPort;
					   // Add the check here for the values of hostEnd and slashIndex
					   // In case of 'jdbc:informix-sqli://<host>//<dbname>', the values of colonIndex and slashIndex will be same.
					   if(colonIndex > doubleSlashIndex && colonIndex < slashIndex)
					   {
						   int portStart = hostEnd + 1;
						   int portEnd = slashIndex;
						   port = inString.substring(portStart, portEnd);
					   }
					   else
					   {
						   hostEnd = slashIndex;
					   }
					   String host = inString.substring(hostStart, hostEnd);
					   String dbname = null;
					   int dbnameStart = slashIndex + 1;
					   // The database name ends at the next ':' or at the end.
					   int dbnameEnd = inString.indexOf(':', dbnameStart) ;
					   if(dbnameEnd == -1)
					   {
						   dbname = inString.substring(dbnameStart);
					   }
					   else 
					   {
						   dbname = inString.substring(dbnameStart, dbnameEnd);
					   }
					   result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Informix_Template", dbname, host, port);
				   }
			   }
			   else
			   {
				   if(inString.indexOf("INFORMIXSERVER=") != -1 ||
						   inString.indexOf("informixserver=") != -1)
				   {
					   // Reused as the start of the server key, with the upper-case spelling
					   // looked up first.
					   doubleSlashIndex = inString.indexOf("INFORMIXSERVER=");
					   if (doubleSlashIndex < 0)
					   {
						   doubleSlashIndex = inString.indexOf("informixserver=");
					   }
					   int srvrIndex = inString.indexOf('=', doubleSlashIndex);
					   String srvrName = null;
					   String dbName = "";
					   int srvrEnd = inString.indexOf(';', srvrIndex + 1);
					   // The server name needs a ';' after it and must not be empty. Otherwise
					   // srvrName stays null and the default is kept.
					   if(doubleSlashIndex >= 0 && srvrIndex > 0 && srvrEnd > 0 && srvrIndex + 1 < srvrEnd)
					   {
						   srvrName = inString.substring(srvrIndex + 1, srvrEnd);
						   if(inString.indexOf("DATABASE=") != -1 ||
								   inString.indexOf("database=") != -1)
						   {
							   doubleSlashIndex = inString.indexOf("DATABASE=");
							   if (doubleSlashIndex < 0)
							   {
								   doubleSlashIndex = inString.indexOf("database=");
							   }
							   int dbnameStart = inString.indexOf('=', doubleSlashIndex);
							   if(doubleSlashIndex >= 0 && dbnameStart > 0)
							   {
								   int dbnameEnd = inString.indexOf(';', dbnameStart + 1);
								   int inStrLen = inString.length();
								   // DATABASE= counts only when a ';' closes a non-empty value.
								   // Otherwise dbName stays "" and the host template still gets
								   // the server name.
								   if(inStrLen > dbnameStart + 1 && inStrLen >= dbnameEnd && dbnameStart + 1 < dbnameEnd)
								   {
									   dbName = inString.substring(dbnameStart + 1, dbnameEnd);
								   }
							   }
						   }
					   }
					   if(srvrName != null)
					   {
						   result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Informix_Host_Template", dbName, srvrName);
					   }
				   }
			   }
		   }
		   catch(Exception ex)
		   {
			   if(kAgent.IAgent_getModuleFeedback().isDebugEnabled())
			   {
				   kAgent.IAgent_getModuleFeedback().debug("An Exception occured in formatting name from URL : " + inString);
				   kAgent.IAgent_getModuleFeedback().error(ex);
			   }
		   }
		   return result;
	   }
   }
  
   /**
    * Parses "//host:port[;...sid=name;...]" into the Oracle template (sid, host, port), or into
    * the no-SID template (host, port) when there is no "sid=". Returns null without "//" or a ':'
    * after it, which sends getFormattedString to its driver-name fallback.
    */
   private class BEAOracleFormatter implements IDBNameFormatter
   {
     public String format(String inString, IStringLocalizer localizer) 
	    {
		    String result = null;
		    int doubleSlashIndex = inString.indexOf("//");
		    if(doubleSlashIndex >= 0)
		    {
		    	int colonIndex = inString.indexOf(':', doubleSlashIndex+1);
		    	if(colonIndex > doubleSlashIndex)
		    	{
		    		int hostStart = doubleSlashIndex + 2;
		    		int hostEnd = colonIndex;
		    		int portStart = hostEnd + 1;
		    		// The port ends at the first ';' after it, or at the end, and "sid=" is
		    		// searched only after that ';'. Example: "//h:1521;sid=orcl" gives port "1521"
		    		// and sid "orcl".
		    		int portEnd = inString.indexOf(';', portStart+1);
		    		String host = inString.substring(hostStart, hostEnd);
		    		String port = null;
		    		String sid = null;
		    		if(portEnd == -1)
		    		{
		    			port = inString.substring(portStart);
		    		}
		    		else
		    		{
		    			port = inString.substring(portStart, portEnd);
				    int sidStart = inString.indexOf("sid=", portEnd+1);
				    if(sidStart >= 0)
				    {
				    	sidStart += 4;
				    	int sidEnd = inString.indexOf(';', sidStart);
				    	if(sidEnd == -1)
				    	{
				    		sid = inString.substring(sidStart);
				    	}
				    	else
				    	{
				    		sid = inString.substring(sidStart, sidEnd);
				    	}
				    }
		    		}
					if(sid != null)
					{
						result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template", sid, host, port);
					}
					else
					{
						result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template_No_SID", host, port);
					}
				}
		    }
		    return result;
     } 
    }

   /**
    * Turns "...@host:port" into "host-port (Introscope DS)". The '@' must not be the first
    * character and a ':' must follow it; otherwise the result is null.
    */
   private class IntroscopeDataSourceFormatter implements IDBNameFormatter
   {
     public String format(String inString, IStringLocalizer localizer) 
	    {
	  	    String result = null;
	  	    int atIndex = inString.indexOf('@');
	  	    if(atIndex > 0)
	  	    {
	  	    	int colonIndex = inString.indexOf(':', atIndex);
	  	    	if(colonIndex > atIndex)
	  	    	{
	  	            String host = inString.substring(atIndex + 1, colonIndex);
	  	            String port = inString.substring(colonIndex + 1);
	  	            StringBuffer sb = new StringBuffer(host);
	  	            sb.append("-");
	  	            sb.append(port);
	  	            sb.append(" (Introscope DS)");
	  	            result = sb.toString();
	  	    	}
	  	    }
	  	    return result;
     } 
    }

   /**
    * Parses "//host[:port]/db[?params]" into the MaxDB template (db, host, port), with port 7210
    * when none is given. Returns null without "//" or without a '/' after the host.
    */
   private class SAPMaxDBFormatter implements IDBNameFormatter
   {
	   private static final String kDefaultPort = "7210";
	   public String format(String inString, IStringLocalizer localizer)
	   {
		   String result = null;
		    int doubleSlashIndex = inString.indexOf("//");
		    if(doubleSlashIndex >= 0)
		    {
		      int hostStart = doubleSlashIndex + 2;
			  int colonIndex = inString.indexOf(':', hostStart + 1);
			  int slashIndex = inString.indexOf('/', hostStart + 1);
			  if(slashIndex > 0)
			  {
				  int hostEnd = colonIndex;
				  String port = kDefaultPort;
				  // A ':' is the port separator only when it comes before the database '/'.
				  // Otherwise the host runs up to the '/'.
				  if(colonIndex > doubleSlashIndex && colonIndex < slashIndex)
				  {
					  int portStart = hostEnd + 1;
					  int portEnd = slashIndex;
					  port = inString.substring(portStart, portEnd);
				  }
				  else
				  {
					  hostEnd = slashIndex;
				  }
				  String host = inString.substring(hostStart, hostEnd);
			      String dbname = null;
				  int dbnameStart = slashIndex + 1;
				  int dbnameEnd = inString.indexOf('?', dbnameStart) ;
				  if(dbnameEnd == -1)
				  {
					  dbname = inString.substring(dbnameStart);
				  }
				  else 
				  {
					  dbname = inString.substring(dbnameStart, dbnameEnd);
				  }
				  result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_MaxDB_Template", dbname, host, port);
			  }
		    }
		    return result;
	    } 
    }

   private class PointbaseFormatter implements IDBNameFormatter
   {
     public String format(String inString, IStringLocalizer localizer) 
	    {
	  	    String result = null;
	  	    if(inString != null)
	  	    {
	  	    	int startOfHost = inString.indexOf("//") + 2;
	  	    	if(startOfHost >= 0)
	  	    	{
	  	    		int nextSlash = inString.indexOf('/', startOfHost+1);
	  	    		if(nextSlash > startOfHost)
	  	    		{
	  	    			String host = inString.substring(startOfHost, nextSlash);
	  	    			String name = inString.substring(nextSlash+1);
	  	    			result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Pointbase_Template", name, host);
	  	    		}
	  	    	}
	  	    }
	  	    return result;
     } 
    }

   /**
    * Appends " (Hypersonic)" to the text after the prefix. The result is null only for null input.
    */
   private class HypersonicFormatter implements IDBNameFormatter
   {
     public String format(String inString, IStringLocalizer localizer) 
	    {
	  	    String result = null;
	  	   
	  	    if(inString != null)
	  	    {
	  	    	 result = inString + " (Hypersonic)";
	  	    }
	  	    return result;
     } 
    }

   /**
    * Handles network URLs of the form "//host/db[;attrs]" and "//host:port/db[;attrs]", giving
    * "host (db instance)" or "host on port (db instance)". Other text after "//" is used as is,
    * and text without "//", such as an embedded database path, is used whole. " (Derby DB)" is
    * appended in every case. Example: "//h:1527/mydb;create=true" gives "h on 1527 (mydb instance)
    * (Derby DB)".
    */
   private class DerbyFormatter implements IDBNameFormatter
   {
    public String format(String inString, IStringLocalizer localizer) 
    {
  	    String result = null;
  	       
  	    if(inString != null)
  	    {
      		int startOfHost = inString.indexOf("//");
      		if(startOfHost >= 0)
      		{
      			String host;
      			startOfHost = startOfHost + 2;
      			int nextColon = inString.indexOf(':',startOfHost+1);
         		int nextSlash = inString.indexOf('/',startOfHost+1);
         		// A ':' anywhere after the host start sends the text to the port branch or, if the
         		// ':' follows the '/', to the raw-text branch.
         		if(nextSlash > startOfHost && nextColon < 0)
         		{
         		    host = inString.substring(startOfHost, nextSlash);
				    result = host;
         			int startOdDatabaseName = nextSlash + 1;
                	int nextSemicolon = inString.indexOf(';',startOdDatabaseName);
                	// Attributes after the first ';' are dropped from the database name.
                	if(nextSemicolon > startOdDatabaseName)
                	{
                		String databasename = inString.substring(startOdDatabaseName, nextSemicolon);
					    result = result + " (" + databasename + " instance)";  
                	}
                	else
                	{
                		 String databasename = inString.substring(startOdDatabaseName, inString.length());
   					     result = result + " (" + databasename + " instance)";  
                	}	
         		}
         		else if(nextSlash > startOfHost && nextColon < nextSlash)
         		{
         		    host = inString.substring(startOfHost, nextColon);
         		    result = host;
         		    String port = inString.substring(nextColon + 1, nextSlash);
					result = result + " on " + port; 
         			int startOdDatabaseName = nextSlash + 1;
                	int nextSemicolon = inString.indexOf(';',startOdDatabaseName);
                	if(nextSemicolon > startOdDatabaseName)
                	{
                		String databasename = inString.substring(startOdDatabaseName, nextSemicolon);
					    result = result + " (" + databasename + " instance)";  
                	}
                	else
                	{
                		 String databasename = inString.substring(startOdDatabaseName, inString.length());
   					     result = result + " (" + databasename + " instance)";  
                	}	
         		}
         		else
         		{
         			result = inString.substring(startOfHost, inString.length());
         		}
      		}
      		else
      		{
      			result = inString;
      		}
  	    }
  	    result = result + " (Derby DB)";
  	    return result;
     } 
    }

   /**
    * The "jdbc:sybase:tds:" prefix is already gone, so the text starts with "host:port". It may
    * continue with "/service", "?...servicename=...", both, or neither, and the service or
    * no-service template is chosen accordingly. A missing or leading ':', or any
    * IndexOutOfBoundsException, gives the default template. Example: "h:5000/pubs" gives service
    * "pubs", host "h" and port "5000".
    */
   private class SybaseFormatter implements IDBNameFormatter
   {
     public String format(String inString, IStringLocalizer localizer) 
	    {
	  	    String result = null;
	  	    String host;
	    	String port;
	    	int endOfHostName = inString.indexOf(':');
	    	try
	    	{
		    	if(endOfHostName > 0)
		    	{ 
		    		host = inString.substring(0, endOfHostName); // host name
		    		// ip address : port # : server name => jdbc:sybase://<ipAddress>:<port Number>:<serverName>
		    		// ip address : port # ? tags => jdbc:jtds:sybase://<ipAddress>:<port Number>?<tags>
		    		//                                           : <server Name>=<serverName>
		    		int forwardSlashIndex = inString.indexOf('/', endOfHostName + 1);
		    		int questionMarkIndex = inString.indexOf('?', endOfHostName + 1);
		    		if(forwardSlashIndex == -1 && questionMarkIndex == -1)
		    		{
						port = inString.substring(endOfHostName + 1);
						result =  localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);
		    			
		    		}
		    		else if (forwardSlashIndex == -1 && questionMarkIndex != -1)
		    		{
		    			port = inString.substring(endOfHostName + 1, questionMarkIndex);
		    			int serviceNameIndex = inString.indexOf("servicename=", questionMarkIndex + 1);
		    			if(serviceNameIndex == -1) {
		    			  result =  localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);
		    			} else {
		    			  String servicename;
		    				// 12 is the length of "servicename=". The value ends at the next '&'
		    				// or at the end.
		    				int ampersandIndex = inString.indexOf('&', serviceNameIndex + 12);
		    				if (ampersandIndex != -1) {
		    					servicename = inString.substring(serviceNameIndex + 12, ampersandIndex);
		    				} else {
		    					servicename = inString.substring(serviceNameIndex + 12);
		    				}
		    				result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);
		    			}
		    		}
		    		else if(forwardSlashIndex != -1 && questionMarkIndex == -1)
		    		{
						port = inString.substring(endOfHostName + 1, forwardSlashIndex);
						String servicename = inString.substring(forwardSlashIndex + 1);
						// Only a blank service name selects the no-service template.
						if(servicename == null | servicename.trim().length() == 0)
						{
							result =  localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);
						}
						else
						{
							result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);
						}
		    		}
		    		else if(forwardSlashIndex !=-1 && questionMarkIndex!=-1)
		    		{
		    			// With both present, the service name lies between '/' and '?'. A '?'
		    			// before the '/' makes substring throw, and the default template is
		    			// returned.
		    			port = inString.substring(endOfHostName + 1, forwardSlashIndex);
		    			String servicename = inString.substring(forwardSlashIndex + 1, questionMarkIndex);
		    			result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);
		    		}
		    	}
		    	else 
		    	{
		    		result = localizer.IStringLocalizer_getLocalizedString("Agent_SQL_Backend_Sybase_Default_Template");		    		
		    	}
	    	}
	    	catch(IndexOutOfBoundsException e)
	    	{
		    result = localizer.IStringLocalizer_getLocalizedString("Agent_SQL_Backend_Sybase_Default_Template");
	    	}
	    	
	  	    return result;
     } 
    }

   /**
    * Pulls the "port=", "host=" and "apna=" values, each up to ';' or the end and from the first
    * occurrence only. It records which were found as bits (port 4, host 2, apna 1) and appends
    * that number to the template key. The arguments are always apna, host, port, with null for
    * missing ones, so each key suffix from 0 to 7 needs a template.
    */
   private class NeonDB2Formatter implements IDBNameFormatter
   {
	   static final String portEq = "port=";
	   static final String hostEq = "host=";
	   static final String apnaEq = "apna=";
	   public String format(String inString, IStringLocalizer localizer)
	   {
		   String result = null;
		    String host = null;
			String port = null;
			String apna = null;
			int formatIndex = 0;
		    if(inString != null)
		    {
		    	int startOfPort = inString.indexOf(portEq);
		    	if(startOfPort != -1)
		    	{
		    		startOfPort += portEq.length();
		    		int endOfPort = inString.indexOf(';', startOfPort);
		    		if(endOfPort == -1)
		    		{
		    			endOfPort = inString.length();
		    		}
		    		port = inString.substring(startOfPort, endOfPort);
		    		formatIndex |= 4;
		    	}
		    	
		    	int startOfHost = inString.indexOf(hostEq);
		    	if(startOfHost != -1)
		    	{
		    		startOfHost += hostEq.length();
		    		int endOfHost = inString.indexOf(';', startOfHost);
		    		if(endOfHost == -1)
		    		{
		    			endOfHost = inString.length();
		    		}
		    		host = inString.substring(startOfHost, endOfHost);
		    		formatIndex |= 2;
		    	}     
		    	
		    	int startOfApna = inString.indexOf(apnaEq);
		    	if(startOfApna != -1)
		    	{
		    		startOfApna += apnaEq.length();
		    		int endOfApna = inString.indexOf(';', startOfApna);
		    		if(endOfApna == -1)
		    		{
		    			endOfApna = inString.length();
		    		}
		    		apna = inString.substring(startOfApna, endOfApna);
		    		formatIndex |= 1;
		    	} 
		    }
		   
		    // Example: host and port without apna give formatIndex 6 and the key
		    // "Agent_SQL_Backend_NeonDB2_Template6".
		    result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_NeonDB2_Template" + formatIndex, apna, host, port);
		    return result;
	    } 
    }

   /**
    * Takes the host and optional port from "//host[:port][;...]" and returns "host on port
    * (Clarity/Oracle DB)" or "host (Clarity/Oracle DB)". Returns null without "//".
    */
   private class ClarityOracleFormatter implements IDBNameFormatter
   {
    public String format(String inString, IStringLocalizer localizer) 
    {
  	    String result = null;

        int slashes = inString.indexOf("//");
	    if (slashes >= 0)
	    {
	    	int hostStart = slashes + 2;
	    	int colonSeparatingNameAndPort = inString.indexOf(':',hostStart);
	    	String host =null;
	    	String port =null;
	    	if (colonSeparatingNameAndPort >= 0)
	    	{
	    		host = inString.substring(hostStart,colonSeparatingNameAndPort);
	    		int semicolonAfterPort = inString.indexOf(';',colonSeparatingNameAndPort);
	    		if (semicolonAfterPort >= 0)
	    		{
	    			port = inString.substring(colonSeparatingNameAndPort + 1, semicolonAfterPort);
	    		}
	    		else
	    		{
	    			port = inString.substring(colonSeparatingNameAndPort + 1);
	    		}
	    	}
	    	else
	    	{
	    		int semicolonAfterHost = inString.indexOf(';',hostStart);
	    		if (semicolonAfterHost >= 0)
	    		{
	    			host = inString.substring(hostStart,semicolonAfterHost);
	    		}
	    		else
	    		{
	    			host = inString.substring(hostStart);
	    		}
	    	}
	    	
	    	if (port != null)
	    	{
	    		result = host + " on " + port + " (Clarity/Oracle DB)";  
	    	}
	    	else
	    	{
	    		result = host + " (Clarity/Oracle DB)";  
	    	}
	    }
	    return result;
    }
   }

   
   private class TibcoAndWebmethodsFormatter implements IDBNameFormatter
   {
	   final private String ORACLE = "oracle";
	   final private String DB2 = "db2";
	   final private String SQLSERVER = "sqlserver";
	   final private String SYBASE = "sybase";
	   
	   final private String SERVICENAME_PARM = "servicename";
	   final private String SID_PARM = "sid";
	   final private String DATABASENAME_PARM = "databasename";
	   final private String LOCATIONNAME_PARM = "locationname";
	  
	   private boolean isTibco = true;

	   public TibcoAndWebmethodsFormatter(boolean isTibco) {
	      this.isTibco = isTibco;
	   }

     public String format(String inString, IStringLocalizer localizer) 
	    {
	  	  String databaseVendor = null;
	  	  String host = null;
	  	  String port = null;
	  	  String databaseName = null;
	  	  
	  	  if (inString != null)
	  	  {
	  	  	
	  	  	StringTokenizer st = new StringTokenizer(inString, ":");
	  	  	if (st.countTokens() < 3)
	  	  	{
	  	  		return inString;
	  	  	}
	  	  	
	  	  	databaseVendor = st.nextToken();
	  	  	
	  	  	if (databaseVendor.equalsIgnoreCase(ORACLE))
	  	  	{
	  	  		databaseVendor = "Oracle";	  	  		
	  	  	}
	  	  	else if (databaseVendor.equalsIgnoreCase(DB2))
	  	  	{
	  	  		databaseVendor = "Db2";	  	  		
	  	  	}
	  	  	else if (databaseVendor.equalsIgnoreCase(SQLSERVER))
	  	  	{
	  	  		databaseVendor = "SqlServer";	  	  		
	  	  	}
	  	  	else if (isTibco)
	  	  	{
		  	  	if (databaseVendor.equalsIgnoreCase(SYBASE))
		  	  	{
		  	  		databaseVendor = "Sybase";	  	  		
		  	  	}
	  	  		else
	  	  		{
	  	  			//not a url we handle
	  	  			return inString;
	  	  		}	  	  		
	  	  	}	  	  	
	  	  	else
	  	  	{
	  	  		//not a url we handle
	  	  		return inString;
	  	  	}
	  	  	
	  	  	//now check for host
	  	  	host = st.nextToken();
	  	  	// The host piece must be "//" followed by at least one character.
	  	  	if (host.startsWith("//") && host.length() > 2)
	  	  	{
	  	  		host = host.substring(2);
	  	  	}
	  	  	else
	  	  	{
	  	  		//not a url we handle
	  	  		return inString;
	  	  	}
	  	  	
	  	  	String remainingString = st.nextToken();
	  	  	int portEnd = remainingString.indexOf(';');
	  	  	// A ';' at position 0 means an empty port, and the text is returned as is. With no ';'
	  	  	// the whole remainder is the port.
	  	  	if (portEnd > 0)
	  	  	{
	  	  		port = remainingString.substring(0, portEnd);
	  	  		StringTokenizer strT = new StringTokenizer(remainingString.substring(portEnd), ";");
  	  			String keyValue = null;
  	  			int equalsIndex;
  	  			String parmName = null;
	  	  		while (strT.hasMoreTokens())
	  	  		{
	  	  			keyValue = strT.nextToken();
	  	  			equalsIndex = keyValue.indexOf('=');
	  	  			// Pairs without '=' or with an empty value are skipped. The vendor tests still
	  	  			// match after the display renaming above because they ignore case.
	  	  			if (equalsIndex > 0 && keyValue.length() > (equalsIndex + 1))
	  	  			{
	  	  				parmName = keyValue.substring(0, equalsIndex);
	  	  				if (databaseVendor.equalsIgnoreCase(ORACLE))
	  	  				{
	  	  					if (parmName.equalsIgnoreCase(SERVICENAME_PARM) ||
	  	  						parmName.equalsIgnoreCase(SID_PARM))
		  	  				{
	  	  						databaseName = keyValue.substring(equalsIndex + 1);
	  	  						break;	  	  							
	  	  					}
	  	  				}
	  	  				else if (databaseVendor.equalsIgnoreCase(DB2))
	  	  				{
	  	  					if (parmName.equalsIgnoreCase(DATABASENAME_PARM) ||
	  	  						parmName.equalsIgnoreCase(LOCATIONNAME_PARM))
		  	  				{
	  	  						databaseName = keyValue.substring(equalsIndex + 1);
	  	  						break;	  	  							
	  	  					}
	  	  					
	  	  				}
	  	  				else
	  	  				{
	  	  					if (parmName.equalsIgnoreCase(DATABASENAME_PARM))
		  	  				{
	  	  						databaseName = keyValue.substring(equalsIndex + 1);
	  	  						break;	  	  							
	  	  					}	  	  					
	  	  				}	  	  				
	  	  			}	  	  			
	  	  		}
	  	  	}
	  	  	else if (portEnd == -1)
	  	  	{
	  	  		//guess there is no other info
	  	  		port = remainingString;
	  	  	}
	  	  	else
	  	  	{
	  	  		return inString;
	  	  	}
	  	  	
	  	  	if (isTibco)
	  	  	{
	  	  		return (databaseName != null ?
	  	  			localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Tibco_Full_Template", databaseName, host, port, databaseVendor) :
		            localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Tibco_Template_NoDatabasename",host, port, databaseVendor));
	  	  	}
	  	  	else
	  	  	{
	  	  		return (databaseName != null ?
	  	  			localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_WebMethods_Full_Template", databaseName, host, port, databaseVendor) :
		            localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_WebMethods_Template_NoDatabasename",host, port, databaseVendor));	  	  		
	  	  	}
	  	  }
	  	  else
	  	  {
	  	  	return inString;
	  	  }
     } 
    }
   
   
   /**
    * Parses "//host[:port]/db[?options]" into the MongoDB template (db, host, port), with port
    * 27017 when no port comes before the '/'. Returns null without "//" or without a '/' after the
    * host.
    */
   private class MongoDBFormatter implements IDBNameFormatter
   {
	   private static final String kDefaultPort = "27017";
	   public String format(String inString, IStringLocalizer localizer)
	   {
		   String result = null;
		   int doubleSlashIndex = inString.indexOf("//");
		    if(doubleSlashIndex >= 0)
		    {
			   int hostStart = doubleSlashIndex + 2;
			   int colonIndex = inString.indexOf(':', hostStart + 1);
			   int slashIndex = inString.indexOf('/', hostStart + 1);
			   if(slashIndex > 0)
			   {
				   int hostEnd = colonIndex;
				   String port = kDefaultPort;
				   if(colonIndex > doubleSlashIndex && colonIndex < slashIndex)
				   {
					   int portStart = hostEnd + 1;
					   int portEnd = slashIndex;
					   port = inString.substring(portStart, portEnd);
				   }
				   else
				   {
					   hostEnd = slashIndex;
				   }
			   String host = inString.substring(hostStart, hostEnd);
				   String dbname = null;
				   int dbnameStart = slashIndex + 1;
				   int dbnameEnd = inString.indexOf('?', dbnameStart) ;
				   if(dbnameEnd == -1)
				   {
					   dbname = inString.substring(dbnameStart);
				   }
				   else 
				   {
					   dbname = inString.substring(dbnameStart, dbnameEnd);
				   }
				   result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_MongoDB_Template", dbname, host, port);
			   }
		    }
		    return result;
	    } 
    }

   
   

  /**
   * Result of parseVendor: the matched prefix, which is also the fDispatchTable key, and the
   * position in the URL where the vendor-specific text starts.
   */
  private static class URLParseInfo {
    String vendor;
    int infoPastVendorStart;

    URLParseInfo(String dbVendor, int theRest) {
      vendor = dbVendor;
      infoPastVendorStart = theRest;
    }
  }

  // utilities

	public static String getSafeCachedURL(IModuleFeedbackChannel feedback, Connection c)
	{
  	// Returns the cached URL when caching is on. Otherwise it computes the URL with getSafeURL and
  	// lower-cases it, which also lower-cases the class-name fallback. putInUrlCacheMap does
  	// nothing while caching is off, so every call then recomputes.
  	String result = (String)getFromUrlCacheMap(c);
  	if(result == null)
  	{
  		result = getSafeURL(feedback, c);

      if ( result != null) {
        result = result.toLowerCase();
      }
  		putInUrlCacheMap(c, result);
  	}
		return result;
	}



    /**
     * Returns the lower-cased JDBC URL of the connection, with the connected host appended
     * for Oracle RAC URLs. Any exception is swallowed and the connection's class name is
     * returned instead.
     */
	public static String getSafeURL(IModuleFeedbackChannel feedback, Connection c)
  {
  	try
  	{
      SQLNameFormatterUtilities utilities = SQLNameFormatterUtilities.getInstance();
      if (c != null) {
        // Both calls go through the throttled instance methods, so a connection class that keeps
        // failing falls through to its class name.
        DatabaseMetaData md = utilities.getMetaData(c, feedback);
        if (md != null)
        {
          String result = utilities.getURL(c, md, feedback);
          if(result != null)
          {
						// Only Oracle URLs whose first "host" keyword follows '(' or a space count
						// as RAC. The test runs before lower-casing, so the "jdbc:oracle" prefix
						// must already be lower case here.
						if ((result.startsWith("jdbc:oracle")) && (isRacURL(result, md)))
            {
            	String host = getConnectedRACHost(c);
            	if(!((host == null) || (host.trim().length() == 0))) 
            	{
	              StringBuffer server = new StringBuffer(result);
	              // Example: "...(service_name=x)))" becomes "...(service_name=x)))&server=node2".
	              // Each instance thus gets its own cache key and name, and OracleFormatter reads
	              // the host back after the last "&server=".
	              result = server.append("&server=").append(host).toString();    //distinct url per RAC instance
            	}
            }
				result = result.toLowerCase();
				return(result);
          }
        }
      }

    }
    catch (ThreadDeath td)
    {
      throw td;
    }
    catch(Throwable t)
    {
      //just let this go and return the class name...
    }
  	// Reached when the metadata or URL is missing or when any step throws. The class name is
  	// returned as is here and lower-cased by getSafeCachedURL.
  	return(c.getClass().getName());
  }

/* Oracle RAC URL Supports:
 * jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)
 * 			(ADDRESS=(PROTOCOL=TCP)(HOST=srv_list1.domain)(PORT=1521))
 * 			(ADDRESS=(PROTOCOL=TCP)(HOST=srv_list2.domain)(PORT=1521))
 * 			(ADDRESS=(PROTOCOL=TCP)(HOST=srv_list3.domain)(PORT=1521))
 *			(CONNECT_DATA=(SERVER=dedicated)(SERVICE_NAME=net_service_name_string)))
 */  
	private static boolean isRacURL(String url, DatabaseMetaData md) throws SQLException
	{
		// Only the first "host" in the URL is examined. Example:
		// "@(description=(address=(host=a)..." has '(' before it and counts, while
		// "@myhost:1521:orcl" has 'y' before it and does not.
		int hostStrIndex = url.toLowerCase().indexOf("host");
		if (hostStrIndex != -1 &&
				(url.charAt(hostStrIndex-1) == '(' || url.charAt(hostStrIndex-1) == ' '))
		{
			return true;
		}
		return false;
		
	}
	 
	/**
	 * Returns null whenever caching is off, and callers treat that as a miss.
	 */
	public static Object getFromUrlCacheMap(Object connection) {
		if (fCacheConnectionsUrls) {
			return sUrlCacheMap.getWeak(connection);
		}
		return null;
	}
	
	/**
	 * Stores only while caching is on and returns whatever putWeak returns, or null otherwise.
	 */
	public static Object putInUrlCacheMap(Object connection, Object urlString) {
		if (fCacheConnectionsUrls) {
			return sUrlCacheMap.putWeak(connection, urlString);
		}
		return null;
	}
	
	/**
	 * May be null when no agent or map factory was available at class load.
	 */
	public static IWeakIdentityMap getConnectionsToURLCache() {
		return sUrlCacheMap;
	}
	
	public static Map getURLToFormattedNameCache() {
		return sUrlCache;
	}
	
	public static boolean isCacheConnectionsUrls() {
		return fCacheConnectionsUrls;
	}
	
	/**
	 * URL-to-display-name cache from the agent's factory. It is null without one, and the
	 * URL-keyed lookups then always recompute.
	 */
	private static final Map sUrlCache;

	/**
	 * Connection-to-URL cache. It is null without an agent factory, which keeps
	 * fCacheConnectionsUrls false.
	 */
	private static final IWeakIdentityMap sUrlCacheMap;

	// config via agent property
	static final class CacheConnectionsURLsProperty extends BooleanConfigurationProperty {
		/**
		 * Defaults to false, so connection URL caching stays off until the property turns it on.
		 */
		private CacheConnectionsURLsProperty(IAgent agent) {
			super(kCacheConnectionsURLs, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		}
		
		/**
		 * The flag can only become true when the connection-to-URL map exists, which lets
		 * getFromUrlCacheMap and putInUrlCacheMap use the map without a null check.
		 */
		public void set(Object newValue) {
			fCacheConnectionsUrls = ( (Boolean)newValue ).booleanValue() && (sUrlCacheMap != null);
		}
	}
	
	private static final String JDBC_DRIVER_NAME_PREFIX_WEBLOGIC_SQLSERVER_10_3_3 = "jdbc:weblogic:sqlserver";
	/**
	 * Adds each plugin's prefix to sKnownDBTypes and its formatter to fDispatchTable under the
	 * same key. It runs at the end of class initialization, after the built-ins, so a plugin can
	 * replace a built-in formatter. Its formatter must implement the interface that
	 * formatNameFromURL casts to.
	 */
	private static void loadGenericDatabasePlugins() {
		DBNameFormatterLoader fdatabaseExtensionLoader = new DBNameFormatterLoader(kAgent);
		
		List<IGenericDBNameFormatter> dbPlugins = fdatabaseExtensionLoader.getDatabaseNameFormatterPlugins();

		for (IGenericDBNameFormatter dbPlugin : dbPlugins) {
			sKnownDBTypes.add(dbPlugin.getDBPrefix());
			fDispatchTable.put(dbPlugin.getDBPrefix(), dbPlugin.getNameFormatter());
		}
	}

  }
