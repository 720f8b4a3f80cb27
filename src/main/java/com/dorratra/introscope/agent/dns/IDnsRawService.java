package com.dorratra.introscope.agent.dns;

import java.net.InetAddress;

/**
 * The interface for DNS Related services. In particular, for processing components
 * that need to get a DNS name from an IP address or IP address from a DNS name
 */

public interface IDnsRawService {



  /**
   * Returns the DNS host name. If input is
   * already a DNS host name, simply return the
   * same string.
   * 
   * @param ipAddress The IP Address
   * @return The DNS host name
   */
  public String getDnsHostNameByIPAddr(String ipAddress);

  /**
   * Returns the DNS host name. 
   * 
   * @param inetAddress The InetAddress
   * @return The DNS host name
   */
  public String getDnsHostNameByIPAddr(InetAddress inetAddress);

  /**
   * Returns the IP address for the given host name
   * or IP string.
   * 
   * @param dnsHostName The Dns host name
   * @return IP Address
   */
  public InetAddress getIPAddressByDnsHostName(String dnsHostName);

  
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
  public String trimDomain(String fqdn);

}
