# Agent profile (plainest working form). Start the agent with
#   java -javaagent:target/Agent.jar -Dcom.dorratra.introscope.agentProfile=config/IntroscopeAgent.profile ...
# Without this system property (or with a path that does not exist) the agent warns and runs
# with its defaults. Relative file names below are resolved as noted per key.

# Agent name; the system property com.dorratra.introscope.agent.agentName takes precedence.
introscope.agent.agentName=ExampleAgent

# Logging: log4j 1.2 keys. The log4j classes inside Agent.jar are relocated under
# com.dorratra.org.apache.log4j. The log file is relative to the working directory.
log4j.logger.IntroscopeAgent=INFO, console, logfile
log4j.additivity.IntroscopeAgent=false
log4j.appender.console=com.dorratra.org.apache.log4j.ConsoleAppender
log4j.appender.console.layout=com.dorratra.org.apache.log4j.PatternLayout
log4j.appender.console.layout.ConversionPattern=%d{M/dd/yy hh:mm:ss a} [%p] [%c] %m%n
log4j.appender.logfile=com.dorratra.org.apache.log4j.RollingFileAppender
log4j.appender.logfile.File=logs/IntroscopeAgent.log
log4j.appender.logfile.MaxFileSize=2MB
log4j.appender.logfile.MaxBackupIndex=2
log4j.appender.logfile.layout=com.dorratra.org.apache.log4j.PatternLayout
log4j.appender.logfile.layout.ConversionPattern=%d{M/dd/yy hh:mm:ss a} [%p] [%c] %m%n

# Manager server: tried in the connection order; each name has a host and a port.
introscope.agent.enterprisemanager.connectionorder=DEFAULT
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=127.0.0.1
introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=5001

# Directive files (comma separated; relative to this profile; a directory stands for its *.pbd files).
# Also shipped: servlet.pbd (servlet frontends, HTTP error codes), ejb.pbd (EJB 2 beans) and jdbc.pbd
# (SQL statement metrics); they need the extensions from the directory below.
introscope.autoprobe.directivesFile=example.pbd,io.pbd,nio.pbd

# Agent extensions (plugin jars; relative to this profile; built by mvn package): Agent-helpers.jar,
# the servlet and EJB helpers that the servlet and EJB tracers define over each application's class
# loader, and Agent-jdbc.jar, the JDBC tracers and name formatter.
introscope.agent.extensions.directory=../target/ext

# Stalls: a method running longer than the threshold is a stall (the example has one such call).
introscope.agent.stalls.thresholdseconds=2
introscope.agent.stalls.resolutionseconds=1

# Errors: a transaction counts (Errors Per Interval) and sends snapshots of at most this many distinct
# errors (default 10); the example's main method is one transaction for its whole run. Snapshots are
# also throttled: at most introscope.agent.errorsnapshots.throttle (default 10) per 15 seconds.
introscope.agent.errors.maxcount=1000

# I/O (io.pbd): the application's sockets, server sockets, datagram sockets and file streams are the
# agent's managed classes. Bytes read and written on sockets are reported (as bandwidth) when
# reportRateMetrics is true. Socket clamp: once more socket end points (address and port) are traced
# than the level, no further end point is traced (no new socket metrics).
introscope.agent.sockets.reportRateMetrics=true
com.dorratra.introscope.agent.sockets.clamp.level=100

# Agent sustainability metrics: the time each probed call spends in the agent's tracers, under
# "Agent Stats|Sustainability|Tracer Overhead|<class>|<method>" (the "Configuration" times are always sent).
com.dorratra.introscope.agent.sustainabilitymetrics.enabled=true
com.dorratra.introscope.agent.sustainabilitymetrics.metrics.enabled=true

# Server commands (stand-in manager server): the configuration files the server may send, and the
# directory (relative to this profile) where directives sent at run time are written.
introscope.agent.remoteagentconfiguration.allowedFiles=remote.properties
introscope.autoprobe.dynamicinstrument.directivesDirectory=dynamic
