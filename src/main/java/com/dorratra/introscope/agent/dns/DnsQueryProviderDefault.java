package com.dorratra.introscope.agent.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides direct query to the DNS services.
 */
public class DnsQueryProviderDefault implements IDnsRawService {

  /**
   * Returns the DNS host name in lower case. If the
   * address cannot be resolved, the input is returned unchanged.
   *  
   * @param ipAddress The IP Address
   * @return The DNS host name; the input if not found.
   * Does not throw exception.
   */
  public String getDnsHostNameByIPAddr(String ipAddress) {
    try {
      // A literal IP string is parsed without a lookup; the reverse lookup happens in getHostName,
      // which returns the address text when no name is found.
      InetAddress inetAddr = InetAddress.getByName(ipAddress);
      if (inetAddr == null) {
        return ipAddress;
      } else {
        return convertToLower(inetAddr.getHostName());
      }
    } catch (UnknownHostException e) {
      return ipAddress;
    }
  }


  /**
   * Returns the DNS host name. Does not throw exception
   *
   * @param inetAddress The InetAddress
   * @return The DNS host name; null if the address is null
   */
  public String getDnsHostNameByIPAddr(InetAddress inetAddress) {
    if (inetAddress != null) {
      return convertToLower(inetAddress.getHostName());
    }
    return null;
  }

  /**
   * Returns the IP address
   * 
   * @param dnsHostName The Dns host name 
   * @return IP Address; null if the host is unknown
   * Does not throw exception.
   */
  public InetAddress getIPAddressByDnsHostName(String dnsHostName) {
    try {
      return InetAddress.getByName(dnsHostName);
    } catch (UnknownHostException e) {
      return null;
    }
  }

  
  public String trimDomain(String fqdn) {
    return TrimDomain(fqdn);
  }

  /**
   * Static so callers can trim names without an instance; null in gives null out.
   */
  public static String TrimDomain(String inDnsName) {
    if (inDnsName == null) {
      return null;
    }
    int indexDomain = inDnsName.indexOf('.');
    // A dot at index 0 or no dot at all returns the input unchanged, so ".local" and "host" both
    // pass through.
    if (indexDomain > 0) {
      String firstComponent = inDnsName.substring(0, indexDomain);
      if (inDnsName.matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$" ) ) {
        // it's a dotted-quad - return without change.
        return inDnsName;
      } else {
        return firstComponent;
      }
    } 
    return inDnsName;
  }

  
  /** Change to lower case */
  private String convertToLower(String hostName) {
    // Keeps null as null so callers get null rather than an exception.
    return hostName != null ? hostName.toLowerCase() : null;
  }
  
  
}
