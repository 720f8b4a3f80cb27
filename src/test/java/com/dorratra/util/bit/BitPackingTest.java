/*
 * Checks BitPacking, which writes and reads integer, long and byte fields of any bit width at any
 * bit offset in an int array. Fields are packed back to back across 32-bit word boundaries and
 * read back in the same order and widths.
 */
package com.dorratra.util.bit;

import static org.junit.Assert.*;

import org.junit.Test;

public class BitPackingTest {
	@Test
	public void bitLengthsFitTheValueAndAreAtLeastOne() {
		// Zero still needs 1 bit, negative values need the full width, and Integer.MAX_VALUE needs
		// 31.
		assertEquals(1, BitPacking.bitLengthOfInt(0));
		assertEquals(1, BitPacking.bitLengthOfInt(1));
		assertEquals(3, BitPacking.bitLengthOfInt(5));
		assertEquals(32, BitPacking.bitLengthOfInt(-1));
		assertEquals(31, BitPacking.bitLengthOfInt(Integer.MAX_VALUE));
		assertEquals(64, BitPacking.bitLengthOfLong(-5L));
		assertEquals(40, BitPacking.bitLengthOfLong(1L << 39));
		// Gives the number of ints needed for a bit count: 64 bits fit in 2, and 65 need 3.
		assertEquals(3, BitPacking.getIntBufferSize(65));
		assertEquals(2, BitPacking.getIntBufferSize(64));
	}

	@Test
	public void valuesRoundTripAcrossWordBoundaries() {
		// 0x12 takes 5 bits and the 8 following hex digits 32 more, so bigBits is 37.
		long big = 0x123456789AL;
		int bigBits = BitPacking.bitLengthOfLong(big);
		byte[] bytes = "h\u00e9llo".getBytes();
		// Sums every field width written below; the byte length depends on the platform charset,
		// so it is taken from the array.
		int total = 1 + 6 + bigBits + 32 + 64 + 5 + bytes.length * 8;
		int[] buf = new int[BitPacking.getIntBufferSize(total)];
		int i = 0;
		BitPacking.writeInt(buf, i, 1, 1); i += 1;
		// The width is stored minus 1, so widths 1 to 64 fit in 6 bits as 0 to 63.
		BitPacking.writeInt(buf, i, 6, bigBits - 1); i += 6;
		BitPacking.writeLong(buf, i, bigBits, big); i += bigBits;
		BitPacking.writeInt(buf, i, 32, -123456); i += 32;
		BitPacking.writeLong(buf, i, 64, Long.MIN_VALUE + 7); i += 64;
		BitPacking.writeInt(buf, i, 5, 31); i += 5;
		BitPacking.writeBytes(buf, i, bytes);

		i = 0;
		assertEquals(1, BitPacking.readInt(buf, i, 1)); i += 1;
		assertEquals(bigBits, BitPacking.readInt(buf, i, 6) + 1); i += 6;
		assertEquals(big, BitPacking.readLong(buf, i, bigBits)); i += bigBits;
		assertEquals(-123456, BitPacking.readInt(buf, i, 32)); i += 32;
		assertEquals(Long.MIN_VALUE + 7, BitPacking.readLong(buf, i, 64)); i += 64;
		assertEquals(31, BitPacking.readInt(buf, i, 5)); i += 5;
		assertArrayEquals(bytes, BitPacking.readBytes(buf, i, bytes.length));
	}

	@Test
	public void writingAFieldLeavesNeighboursIntact() {
		int[] buf = new int[2];
		// Sets all 64 bits, then clears bits 30 to 33, a field that straddles the two words. The
		// 2-bit fields on each side must still read 3, binary 11.
		BitPacking.writeLong(buf, 0, 64, -1L);
		BitPacking.writeInt(buf, 30, 4, 0);
		assertEquals(3, BitPacking.readInt(buf, 28, 2));
		assertEquals(0, BitPacking.readInt(buf, 30, 4));
		assertEquals(3, BitPacking.readInt(buf, 34, 2));
	}
}
