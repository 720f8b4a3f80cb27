/*
 * Parses a server connection string once, in the constructor, into host, port and a scheme; the
 * getters only return those stored results. The inner parser writes the enclosing object's fields
 * and logs each step to the feedback channel. Null or empty input, or a failed parse, leaves host
 * null, so hasValue reports false.
 */
package com.dorratra.introscope.agent.server.property;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * Composite property describing the EM server connection.
 * The value is parsed as <scheme>://<host>:<port> or <host>:<port>;
 * the scheme selects the socket factory, defaulting to tcp.
 */
public class ServerUrlProperty implements ServerUrlCompositeProperty {

	private String propertyKey = null;
	private IModuleFeedbackChannel feedbackChannel;
	/**
	 * Tag attached to every debug message the parser sends.
	 */
	private final Module module = new Module("AgentManagerUrl");
	
	//ServerUrlComposite delegate
	private String host = null;
	private String port = null;
	private Scheme scheme = null;
	private String value = null;
		
	/**
	 * Each scheme pairs its name with a socket factory class name, kept only as a string.
	 */
	private static final Scheme httpsScheme = new Scheme("https","com.dorratra.isengard.postofficehub.link.net.HttpsTunnelingSocketFactory");
	private static final Scheme httpScheme = new Scheme("http","com.dorratra.isengard.postofficehub.link.net.HttpTunnelingSocketFactory");
	private static final Scheme sslScheme = new Scheme("ssl","com.dorratra.isengard.postofficehub.link.net.SSLSocketFactory");
	private static final Scheme tcpScheme = new Scheme("tcp","com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory");
	/**
	 * feedbackChannel is assigned before the parser runs because parse logs even when the value is
	 * null or empty.
	 */
	public ServerUrlProperty(String key, String value, IModuleFeedbackChannel feedbackChannel) {
		this.propertyKey = key;
		this.value = value;
		this.feedbackChannel = feedbackChannel;
		ServerUrlParser parser = new ServerUrlParser(value);
		parser.parse();
		
	}

	public String getPropertyName() {
		return propertyKey;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public boolean hasValue() {
		if(this.host != null)
			return true;
		return false;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Null when no scheme was chosen, which happens only for null or empty input.
	 */
	public String getSocketFactory() {
	
		if(scheme != null)
			return scheme.getSocketFactory();
		return null;
	}

	private class ServerUrlParser {

		private static final String portSeparator = ":";
		private static final String hostSeparator = "://";
		private String url;		

		public ServerUrlParser(String url) {
					
			this.url = url;
		}
		
		public void parse() {
			if(url == null || url.length() == 0) {
				feedbackChannel.debug(module, "Unable to determine EM server connection details from property"+propertyKey);
				return;
			}
			// This index also decides the scheme: without "://" the scheme is tcp, otherwise the
			// url's leading text is matched, checking https before http because any "https" url
			// also starts with "http".
			int hostSepIndex = url.indexOf(hostSeparator);
			int portSepIndex = url.lastIndexOf(portSeparator);

			//Determine scheme
			if(hostSepIndex == -1)
				scheme = tcpScheme;
			else if(url.startsWith("https"))
				scheme = httpsScheme;
			else if(url.startsWith("http"))
				scheme = httpScheme;
			else if(url.startsWith("ssl"))
				scheme = sslScheme;
			else if(url.startsWith("tcp"))
				scheme = tcpScheme;
			else {
				// Default to simple tcp
                feedbackChannel.debug(module, "No scheme found or couldn't understand the scheme after parsing the url "+url+",so defaulting to TCP");
				scheme = tcpScheme;
			}		
			//Determine host and port
			feedbackChannel.debug(module, "Parsing agentManager URL: "+url);
			feedbackChannel.debug(module, "Scheme in conenction URL "+url+" is: "+scheme.getScheme());
			try {
				
				if ((hostSepIndex) !=-1 ) {
					// Url is of the form <scheme>://<hostname>:<port>
					getHostandPort(hostSepIndex + hostSeparator.length(),portSepIndex);
										
				}
				else {
					// source is of the type <hostname>:<port>
					getHostandPort(0,portSepIndex);
					
				}
				feedbackChannel.debug(module, "Host in connection URL "+url+" is: "+host);
				feedbackChannel.debug(module, "Port in connection URL "+url+" is: "+port);
			} catch(IndexOutOfBoundsException ex) {
				// The failure is only logged; fields set before it keep their values.
				feedbackChannel.debug(module, "Out of bounds Exception seen while parsing server url "+url);
			}
			
		}
		
		private void getHostandPort(int hostSepIndex, int portSepIndex) {
			
			int ipv6Start = url.indexOf("[");
			int ipv6End = url.lastIndexOf("]");
						
			if(hostSepIndex < portSepIndex 
					&& portSepIndex != -1
					&& ipv6End <= portSepIndex) {
				//Ipv6 address may not have port number in it.				
				port = url.substring(portSepIndex + portSeparator.length(),url.length());//get port number from the URI
						
			} 
			else {
				//no port
				portSepIndex = url.length();
								
			}

			String parsedhost = url.substring(hostSepIndex, portSepIndex);
			if((ipv6Start != -1) && (ipv6End != -1) && (ipv6Start < ipv6End))
			{
				// For "[::1]:8080" the port is "8080", and the bracketed host "[::1]" loses its
				// first and last characters, giving "::1".
				parsedhost = parsedhost.substring(1, parsedhost.length() - 1);
			}

			host = parsedhost;			
			
		}
	}

	private static class Scheme {
		private String socketFactory = null;
		private String scheme = null;
		
		public Scheme(String scheme, String socketFactory) {
			this.scheme = scheme;
			this.socketFactory = socketFactory;
		}
		
		public String getSocketFactory() {
			return socketFactory;
		}
		
		public String getScheme() {
			return scheme;
		}
	}
}
