package com.dorratra.introscope.agent.dns;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class uses a thread pool executor to obtain DNS name and IP address
 */
public class DnsServiceExecutor implements IDnsService {


  /**
   * Module name used for logging
   */
  public static final Module kDnaServiceExecutor_LogName = new Module("DnsServiceExecutor");

  /**
   * Default wait of 200 ms, used for each lookup and as the grace period when stopping the pool.
   */
  public static final int kDnsServiceExecutor_WaitInMs_Default = 200;



  /**
   *  introscope agent instance
   */
  private final IAgent fAgent;

  /** Feedback channel */
  private final IModuleFeedbackChannel fFeedback;

  /**
   * executor
   */
  private final ExecutorService fExecutor;
  /**
   * Stored for reference only; the cached pool below grows with demand and is not bounded by this
   * size.
   */
  private final int fThreadPoolSize;

  /**
   * dnsQueryProvider
   */
  private final IDnsRawService fDnsQueryProvider;

  /**
   * time in milliseconds for waiting an answer
   */
  private volatile int fWaitInMillisecondsMax;

  /**
   * flag for activation
   */
  private volatile boolean fActive;

  /**
   * timeout logged
   */
  private volatile boolean fTimeoutLogged;



  /** Creates daemon threads of normal priority for the lookups */
  static class DnsServiceThreadFactory implements ThreadFactory {
    final ThreadGroup group;
    final AtomicInteger threadNumber = new AtomicInteger(1);

    DnsServiceThreadFactory() {
      // Under a security manager its thread group is used, so new threads are created where the
      // manager permits.
      SecurityManager s = System.getSecurityManager();
      group = (s != null)? s.getThreadGroup() :  Thread.currentThread().getThreadGroup();
    }

    public Thread newThread(Runnable r) {
      Thread t = new Thread(group, r,
          "Agent DNS Service "+ threadNumber.getAndIncrement(),
          0);
      // Daemon threads keep a stuck lookup from holding the JVM open at exit.
      t.setDaemon(true);
      // Threads inherit the creator's priority; this resets them so lookups neither starve nor
      // crowd out other work.
      if (t.getPriority() != Thread.NORM_PRIORITY)
        t.setPriority(Thread.NORM_PRIORITY);
      return t;
    }
  }



  /**
   * Constructor
   * 
   * @param agent               The agent
   * @param threadPoolSize      Thread Pool size
   */  
  public DnsServiceExecutor(IAgent agent, Integer threadPoolSize) {

    fAgent = agent;
    fFeedback = fAgent.IAgent_getModuleFeedback();

    fThreadPoolSize = threadPoolSize;

    ThreadFactory tf = new DnsServiceThreadFactory();
     
    fExecutor = Executors.newFixedThreadPool(fThreadPoolSize, tf);

    // The executor has already been created by this point, so a null channel throws after its
    // threads' factory is set up; no threads exist yet because none are started until a task is
    // submitted.
    if (fFeedback == null) {
      throw new NullPointerException("fFeedback is null");
    }

    fDnsQueryProvider = new DnsQueryProviderDefault();
    fWaitInMillisecondsMax = kDnsServiceExecutor_WaitInMs_Default;
    fActive = false;

    // Must run last: registering with the configuration manager may call set at once, overwriting
    // the default wait set above.
    configureParameters();
  }

  /**
   * Gets configuration properties
   */
  private void configureParameters() {
    if (fAgent != null) {
      ConfigurationManager configurationManager = fAgent.IAgent_getConfigurationManager();

      PositiveIntegerConfigurationProperty waitTimeProperty =
        new PositiveIntegerConfigurationProperty(
            DnsServiceLoader.kDnsServiceWaitInMillisecondsConfigName,
            new Integer(kDnsServiceExecutor_WaitInMs_Default), "Agent_DNS_WaitTime", fFeedback,
            kDnaServiceExecutor_LogName, fAgent.IAgent_getStringLocalizer() ) {
          @Override
          public void set(Object value) {
            setWaitInMillisecondsMax(((Integer) value).intValue());
          }
      };

      // The listener keeps fWaitInMillisecondsMax in step with later configuration changes without
      // a restart.
      configurationManager.add(waitTimeProperty, true);
    }
  }

  /**
   * Indicates whether the service is on.
   * @return True if active, or false otherwise.
   */
  public boolean isActive() {
    return fActive;
  }



  /**
   * Starts the service. 
   */
  @Override
  public void start() {
    fActive = true;
  }

  /**
   * Stops the service and shuts down the lookup threads, forcing them
   * down if they do not finish in time.
   */
  @Override
  public void stop() {
    // A second stop only clears the flag, since a shut down executor cannot be shut down again
    // usefully.
    if (fExecutor.isShutdown()) {
      fActive = false;
      return;
    }
    boolean timeOutHappened = false;
    try {
      // Cleared before shutdown so new lookups return their fallback at once instead of submitting
      // to a closing pool.
      fActive = false;
      fExecutor.shutdown();
      // Waits at most the lookup wait time, e.g. 200 ms, before forcing remaining threads to stop.
      timeOutHappened = !fExecutor.awaitTermination(fWaitInMillisecondsMax, TimeUnit.MILLISECONDS);
      if (timeOutHappened) {
        fExecutor.shutdownNow();
        fFeedback.warn(kDnaServiceExecutor_LogName, 
            "timeout during normal DNS thread shut down. The DNS threads are forced to shut down");
      }
    } catch (InterruptedException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, ex.getMessage());
    } catch (Exception ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, ex.getMessage());
    }
  }



  public int getWaitInMillisecondsMax() {
    return fWaitInMillisecondsMax;
  }

  public void setWaitInMillisecondsMax(int inValue) {
    fWaitInMillisecondsMax = inValue;
  }

  /**
   * Returns the DNS host name. If input is
   * already a DNS host name, simply return the
   * same string.
   * 
   * @param ipAddress The IP Address
   * @return The DNS host name
   * @throws TimeoutException if the lookup does not complete in time
   */
  @Override
  public String getDnsHostNameByIPAddr(String ipAddress) throws TimeoutException {

    // When inactive no lookup is made and the input string is returned as the name.
    if (!fActive) {
      return ipAddress;
    }

    final String inIpAddress = ipAddress;

    Callable<String> dnsQuery = new Callable<String>() {
      public String call() {
        String dnsName = fDnsQueryProvider.getDnsHostNameByIPAddr(inIpAddress);
        return dnsName; 
      }
    };

    Future<String> future = fExecutor.submit(dnsQuery);

    try {
      String returnedDnsName = future.get(fWaitInMillisecondsMax, TimeUnit.MILLISECONDS);
      return returnedDnsName;
    } catch (TimeoutException ex) {
      // The timeout warning is logged only once for the life of the service, to avoid flooding the
      // log under a slow DNS server.
      if (!fTimeoutLogged) {
        fFeedback.warn(kDnaServiceExecutor_LogName, 
            "Failed to obtain host name in " + fWaitInMillisecondsMax + " ms. Consider changing property " + DnsServiceLoader.kDnsServiceWaitInMillisecondsConfigName);
        fTimeoutLogged = true;
      }
      // The timed out task is left running; only failed or interrupted lookups reach the cancel
      // below.
      throw ex;
    } catch (InterruptedException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, "get DNS name by IP address string " + ex.getMessage());
    } catch (ExecutionException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, "get DNS name by IP address string " + ex.getMessage());
    }

    // Reached only after an interrupt or a failure in the lookup; cancelling frees the thread and
    // the input is returned as the name.
    future.cancel(true);

    return ipAddress;
  }


  /**
   * Returns the DNS host name. If input is
   * already a DNS host name, simply return the
   * same string.
   * 
   * @param ipAddress The ipAddress
   * @return The DNS host name
   * @throws TimeoutException if the lookup does not complete in time
   */
  @Override
  public String getDnsHostNameByIPAddr(InetAddress ipAddress) throws TimeoutException {

    if (!fActive) {
      // Falls back to the numeric address text; a null address throws here.
      return ipAddress.getHostAddress();
    }

    final InetAddress inIpAddress = ipAddress;

    Callable<String> dnsQuery = new Callable<String>() {
      public String call() {
        String dnsName = fDnsQueryProvider.getDnsHostNameByIPAddr(inIpAddress);
        return dnsName;
      }
    };

    Future<String> future = fExecutor.submit(dnsQuery);


    try {
      String returnedDnsName = future.get(fWaitInMillisecondsMax, TimeUnit.MILLISECONDS);
      return returnedDnsName;
    } catch (TimeoutException ex) {
      if (!fTimeoutLogged) {
        fFeedback.warn(kDnaServiceExecutor_LogName, 
            "Failed to obtain host name in " +fWaitInMillisecondsMax + " ms. Consider changing property " + DnsServiceLoader.kDnsServiceWaitInMillisecondsConfigName);
        fTimeoutLogged = true;
      }
      throw ex;
    } catch (InterruptedException ex) {
      fFeedback.warn(kDnaServiceExecutor_LogName, "get DNS name by IP address  " + ex.getMessage());
    } catch (ExecutionException ex) {
      fFeedback.warn(kDnaServiceExecutor_LogName, "get DNS name by IP address " + ex.getMessage());
    }

    future.cancel(true);

    return ipAddress.getHostAddress();
  }

  /**
   * Returns the IP address for the given host name
   * or IP string.
   * 
   * @param dnsHostName The Dns host name
   * @return IP Address; null if inactive, timed out or failed
   */
  @Override
  public InetAddress getIPAddressByDnsHostName(String dnsHostName) {
    if (!fActive) {
      return null;
    }

    final String inDnsName = dnsHostName;

    Callable<InetAddress> ipQuery = new Callable<InetAddress>() {
      public InetAddress call() {
        InetAddress ipAddress = fDnsQueryProvider.getIPAddressByDnsHostName(inDnsName);
        return ipAddress; 
      }
    };

    Future<InetAddress> future = fExecutor.submit(ipQuery);

    try {
      InetAddress returnedIpAddress = future.get(fWaitInMillisecondsMax, TimeUnit.MILLISECONDS);
      return returnedIpAddress;
    } catch (TimeoutException ex) {
      return null;
    } catch (InterruptedException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, "get IP address by DNS name " + ex.getMessage());
    } catch (ExecutionException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, "get IP address by DNS name" + ex.getMessage());
    }
    future.cancel(true);
    return null;
  }

  /**
   * Returns the basic dns host name portion of the hostname.
   * If input is
   * already a DNS host name, returns the host part of the DNS name,
   * Note: fqqn may be a simple hostname or an FQDN or an IP address.
   * 
   * If an IP is passed, the IP is returned unchanged.  If an FQDN is passed, only the first label is returned.
   * @param fqdn The fqdn,
   * @return First component of a fully qualified domain name if hostname is an fqdn, or hostname.
   */
  public String trimDomain(String fqdn) {
    return fDnsQueryProvider.trimDomain(fqdn);
  }

}
