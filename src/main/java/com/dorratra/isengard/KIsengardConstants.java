package com.dorratra.isengard;

/** Constants of the messaging layer. */
public class KIsengardConstants {
	/** SSL protocols in order of preference; the first one the JVM supports is used. */
	public static String[] kSSLProtocols = { "TLSv1.3", "TLSv1.2", "TLS" };

	/** Magic number opening each direction of a link ("ISNG"). */
	public static final int kLinkMagic = 0x49534E47;

	/** Version of the link protocol. */
	public static final int kProtocolVersion = 1;
}
