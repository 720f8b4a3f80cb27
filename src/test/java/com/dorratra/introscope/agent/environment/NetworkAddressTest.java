/*
 * Checks how UnsignedByteArray.format renders IPv4, IPv6 and MAC addresses, and how SubNetworks
 * parses a descriptor list and matches addresses on prefix bits.
 */
package com.dorratra.introscope.agent.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class NetworkAddressTest {

	@Test
	public void formatsIpAndMacAddresses() {
		assertEquals("10.0.200.1", new UnsignedByteArray(new byte[] { 10, 0, (byte) 200, 1 }).format(1, 1, ".", true, false));
		byte[] v6 = new byte[16];
		v6[0] = (byte) 0xfe;
		v6[1] = (byte) 0x80;
		v6[15] = 0x1a;
		// Bytes go in pairs, in hex, with leading zeros dropped: fe,80 gives "fe80" and 00,1a
		// gives "1a".
		assertEquals("fe80:0:0:0:0:0:0:1a", new UnsignedByteArray(v6).format(2, 1, ":", false, false));
		assertEquals("00-1A-FF-03", new UnsignedByteArray(new byte[] { 0, 0x1a, (byte) 0xff, 3 }).format(1, 2, "-", false, true));
	}

	@Test
	public void subNetworksMatchOnPrefixBits() throws Exception {
		String text = "# private\nPrivateIPv4 172.16.0.0/12\nPrivateIPv4 not-an-address/8\nUnknown 10.0.0.0/8\nIPv6Tunneling 2002::/16\n";
		SubNetworks subNetworks = new SubNetworks(new ByteArrayInputStream(text.getBytes("UTF-8")));
		assertEquals(1, subNetworks.getPrivateIPv4SubNets().size());
		assertEquals(0, subNetworks.getPrivateIPv6SubNets().size());
		SubNetworkDescriptor net = (SubNetworkDescriptor) subNetworks.getPrivateIPv4SubNets().get(0);
		// /12 keeps the top four bits of the second byte: 16 and 31 are 0001xxxx and match, while
		// 32 is 0010 0000 and does not.
		assertTrue(net.isInSubNet(new UnsignedByteArray(new byte[] { (byte) 172, 31, (byte) 255, 1 })));
		assertFalse(net.isInSubNet(new UnsignedByteArray(new byte[] { (byte) 172, 32, 0, 1 })));
		// A 16-byte address never falls inside the IPv4 subnet.
		assertFalse(net.isInSubNet(new UnsignedByteArray(new byte[16])));
	}
}
