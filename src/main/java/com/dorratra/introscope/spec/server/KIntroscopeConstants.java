package com.dorratra.introscope.spec.server;

/**
 * String constants for Introscope.
 * 
 */
public interface KIntroscopeConstants {
  // Constants for agent connections:
  public static final String kAgentGroup = "Agent";
  /**
   * Each group name is paired with the password constant on the line below it.
   */
  public static final String kAgentPassword = "<AGENT_PASSWORD>";
  public static final String kServerGroup = "Server";
  public static final String kServerPassword = "<SERVER_PASSWORD>";
  public static final String kWorkstationGroup = "Workstation";
  public static final String kWorkstationPassword = "<WORKSTATION_PASSWORD>";
  
  public static final int kDefaultDataPoints = 32;
  
  /**
   * The agent harvesting and polling defaults below are derived from this 15 second period.
   */
  public static final int kMasterClockPeriodInSeconds = 15;
  // Default agent harvesting and polling periods, derived from the 15 second master clock period
  public static final int kAgentDefaultHarvestingPeriodInMillis = 15 * 1000 / 2;
  /**
   * 15000 / 6 gives exactly 2500 ms, so six polls fit in one master clock period.
   */
  public static final int kAgentDefaultPollingPeriodInMillis = 15 * 1000 / 6;

  public static final String kEnterpriseManagerExtensionType = "Introscope-EnterpriseManager";
  public static final String kConsoleExtensionType = "Introscope-Console";

  public static final String kNotAsciiPlatformProperty =
     "platform.notASCII";

  public static final String kFileEncodingProperty =
     "file.encoding";
    
  /**
   * Used as the file encoding when the platform.notASCII property marks a non-ASCII platform.
   */
  public static final String kAsciiFileEncoding = "ISO8859-1";

  public static final String kDefaultFileEncoding = "UTF-8";
  
  /**
   * The four keys below name servlet context attributes; readers and writers must use the same
   * strings.
   */
  public static final String kIntroscopePostOfficeServletContextAttribute = "introscope.postoffice";
  public static final String kIntroscopeConnectionManagerServletContextAttribute = "introscope.connection.manager";
  public static final String kIntroscopeBootstrapSessionTokenServletContextAttribute = "introscope.bootstrap.session.token";
  public static final String kIntroscopeEMServletContextAttribute = "introscope.em";

  // this property indicates the Enterprise Manager host that the Web View can connect to
  public static final String kIntroscopeWebViewEMHostParameter = "introscope.webview.enterprisemanager.tcp.host";
  // this property indicates the Enterprise Manager port that the web view can connect to
  public static final String kIntroscopeWebViewEMPortParameter = "introscope.webview.enterprisemanager.tcp.port";
  // this property indicates the port of Enterprise Manager where its web server is listening
  public static final String kIntroscopeWebViewEMWebServerPortParameter = "introscope.webview.enterprisemanager.webserver.tcp.port";
  // this property indicates the base string to use when generating REST calls to connect to the EM web server
  public static final String kIntroscopeWebViewEMRESTBaseParameter = "introscope.webview.enterprisemanager.rest.base";
  // this property indicates whether the web view retries its connection to EM
  public static final String kIntroscopeWebViewStartupRetryConnectParameter = "introscope.webview.startup.retryconnection";
  // this property indicates how often to connect to EM during startup, if the web view is configured to retry connections to EM
  public static final String kIntroscopeWebViewEmCheckIntervalParameter = "introscope.webview.startup.emcheck.interval";
  /**
   * Seconds between EM checks when no interval parameter is given; applies only when startup retry
   * is enabled.
   */
  public static final int kIntroscopeWebViewEmCheckIntervalInSecondssDefault = 10;

  /**
   * The web view properties file is checked for changes every 180 seconds.
   */
  public static final long kIntroscopeWebViewPropertiesFileWatchdogInSeconds = 180L;
  //SMTP Mail Server address property, used by the webview
  public static final String kWebViewSMTPMailServer = "introscope.webview.smtp.mail.server";

  //Configuration dir
  public static final String kIntroscopeConfirDir = "introscope.config";
  
  /**
   * JDBC property key selecting the newer query type in the Enterprise Manager.
   */
  public static final String kQuerymode = "introscope.enterprisemanager.jdbc.newquerytype";
  
}
