package com.dorratra.introscope.spec.server.transactiontrace;

import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * Makes keys unique across JVMs and hosts: 32 upper-case hex digits made of the host address, a
 * random number drawn once per JVM, the time and a counter.
 */
public class GUIDGenerator
{
	private static final GUIDGenerator kInstance = new GUIDGenerator();
	private static final char[] kHexDigits = "0123456789ABCDEF".toCharArray();

	private final int fHostPart;
	private final int fJvmPart;
	private int fCounter;

	private GUIDGenerator()
	{
		int host;
		try
		{
			host = InetAddress.getLocalHost().hashCode();
		}
		catch (Exception e)
		{
			// no address: the random part alone keeps keys apart
			host = 0;
		}
		fHostPart = host;
		// The identity hash is mixed into the random draw, and the result is fixed for the life of
		// the JVM.
		fJvmPart = new SecureRandom().nextInt() ^ System.identityHashCode(this);
	}

	public static GUIDGenerator getInstance()
	{
		return kInstance;
	}

	public String generateKey()
	{
		int count;
		synchronized (this)
		{
			// Taken under the lock so two threads never get the same count; it wraps after 2^32
			// keys.
			count = ++fCounter;
		}
		char[] key = new char[32];
		appendHex(key, 0, fHostPart);
		appendHex(key, 8, fJvmPart);
		// Only the low 32 bits of the time are kept, which wrap about every 49.7 days.
		appendHex(key, 16, (int) System.currentTimeMillis());
		appendHex(key, 24, count);
		return new String(key);
	}

	private static void appendHex(char[] buffer, int offset, int value)
	{
		// Fills right to left, eight digits with leading zeros: 0x1A becomes 0000001A.
		for (int i = 7; i >= 0; i--)
		{
			buffer[offset + i] = kHexDigits[value & 0xF];
			value >>>= 4;
		}
	}
}
