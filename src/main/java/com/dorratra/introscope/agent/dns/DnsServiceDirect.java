package com.dorratra.introscope.agent.dns;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.InetAddress;

/**
 * A direct way to query for DNS data
 */
public class DnsServiceDirect implements IDnsService {


  /**
   * Module name used for logging
   */
  public static final Module kDnaServiceDirect_LogName = new Module("DnsServiceDirect");

  /** Feedback channel */
  private final IModuleFeedbackChannel fFeedback;

  /**
   * dnsQueryProvider
   */
  private final IDnsRawService fDnsQueryProvider;

  /**
   * flag for activation
   */
  private volatile boolean fActive;



  /**
   * Constructor
   * 
   * @param feedbackChannel	Feedback channel
   */
  public DnsServiceDirect(IModuleFeedbackChannel feedbackChannel) {
    fFeedback = feedbackChannel;
    // Fails fast on a null channel, before any other field is set, so a half-built instance is
    // never returned to the loader.
    if (fFeedback == null) {
      throw new NullPointerException("fFeedback is null");
    }
    fDnsQueryProvider = new DnsQueryProviderDefault();
    // Starts inactive; unlike the executor, these lookups ignore the flag and always query on the
    // calling thread.
    fActive = false;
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
  public void start() {
    fActive = true;
  }

  /**
   * Stops the service.
   */
  public void stop() {
    fActive = false;
  }



  /**
   * Returns the DNS host name. If input is
   * already a DNS host name, simply return the
   * same string.
   * 
   * @param ipAddress The IP Address
   * @return The DNS host name
   */
  public String getDnsHostNameByIPAddr(String ipAddress) {
    // Runs on the caller's thread with no time limit, so a slow DNS server blocks the caller for
    // as long as the lookup takes.
    String dnsName = fDnsQueryProvider.getDnsHostNameByIPAddr(ipAddress);
    return dnsName;
  }


  /**
   * Returns the DNS host name. 
   * 
   * @param ipAddress The ipAddress
   * @return The DNS host name
   */
  public String getDnsHostNameByIPAddr(InetAddress ipAddress) {
    String dnsName = fDnsQueryProvider.getDnsHostNameByIPAddr(ipAddress);
    return dnsName; 
  }


  /**
   * Returns the IP address for the given host name
   * or IP string.
   * 
   * @param dnsHostName The Dns host name
   * @return IP Address
   */
  public InetAddress getIPAddressByDnsHostName(String dnsHostName) {
    InetAddress ipAddress = fDnsQueryProvider.getIPAddressByDnsHostName(dnsHostName);
    return ipAddress;
  }

  /**
   * Returns the basic dns host name without any domain
   * If input is
   * already a DNS host name, returns the host part of the DNS name,
   * Note: fqqn may be a simple hostname or an FQDN or an IP address.
   * 
   * If an IP is passed, the IP is returned unchanged.  If an FQDN is passed, only the first label is returned.
   * @param fqdn The fqdn,
   * @return First component of a fully qualified domain name if hostname is an fqdn, or hostname.
   */
  public String trimDomain(String fqdn) {
    // Pure string work, no DNS traffic, so it works whether or not the service is active.
    return fDnsQueryProvider.trimDomain(fqdn);
  }


}
