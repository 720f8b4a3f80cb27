package com.dorratra.introscope.agent.environment;

/** A byte array read as unsigned values, formatted as addresses (IP, MAC). */
public class UnsignedByteArray {
	private final byte[] fBytes;

	public UnsignedByteArray(byte[] bytes) {
		fBytes = bytes;
	}

	public int length() {
		return fBytes.length;
	}

	public int get(int index) {
		// Masked so bytes 128..255 read as positive, e.g. (byte) 0xFE gives 254.
		return fBytes[index] & 0xFF;
	}

	/**
	 * Joins groups of bytesPerGroup bytes with separator. Each group is written in decimal or in
	 * hex (upper or lower case), left-padded with zeros to minDigits digits. E.g.
	 * (1,1,".",true,false) gives "10.0.0.1", (2,1,":",false,false) gives "fe80:0:0:0:1:2:3:4" and
	 * (1,2,"-",false,true) gives "00-1A-2B-3C-4D-5E".
	 */
	public String format(int bytesPerGroup, int minDigits, String separator, boolean decimal, boolean upperCase) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fBytes.length; i += bytesPerGroup) {
			long value = 0;
			// The last group is shorter when the length is not a multiple of bytesPerGroup.
			int n = Math.min(bytesPerGroup, fBytes.length - i);
			for (int j = 0; j < n; j++) {
				// Big-endian: the bytes 0xFE, 0x80 give 0xfe80.
				value = (value << 8) | get(i + j);
			}
			String s = decimal ? Long.toString(value) : Long.toHexString(value);
			if (upperCase) {
				s = s.toUpperCase();
			}
			if (i > 0) {
				sb.append(separator);
			}
			// Padding only lengthens the text; longer values are never cut.
			for (int pad = minDigits - s.length(); pad > 0; pad--) {
				sb.append('0');
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
