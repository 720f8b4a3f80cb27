package com.dorratra.util.bit;

/**
 * Packs values of a given bit width into an int array. Bit index 0 is the most significant bit of
 * buf[0]; values are written most significant bit first and read back zero-extended, so a field
 * of 32 (int) or 64 (long) bits returns any value exactly, negatives included.
 */
public class BitPacking {
	private BitPacking() {
	}

	/** Bits needed to hold value: 32 for a negative value, at least 1. */
	public static int bitLengthOfInt(int value) {
		// Example: 5 needs 3 bits; 0 still needs 1, so a field is never zero-width.
		return value < 0 ? 32 : Math.max(1, 32 - Integer.numberOfLeadingZeros(value));
	}

	/** Bits needed to hold value: 64 for a negative value, at least 1. */
	public static int bitLengthOfLong(long value) {
		return value < 0 ? 64 : Math.max(1, 64 - Long.numberOfLeadingZeros(value));
	}

	/** Number of ints that hold bitCount bits. */
	public static int getIntBufferSize(int bitCount) {
		// Rounds up: 33 bits need (33 + 31) >>> 5 = 2 ints, and 0 bits need 0.
		return (bitCount + 31) >>> 5;
	}

	private static int mask(int numBits) {
		// Java takes shift counts mod 32, so 1 << 32 is 1; a full-width mask needs its own case.
		return numBits == 32 ? -1 : (1 << numBits) - 1;
	}

	/** Writes the low numBits (0..64) bits of value at bitIndex. */
	public static void writeLong(int[] buf, int bitIndex, int numBits, long value) {
		int remaining = numBits;
		while (remaining > 0) {
			int word = bitIndex >>> 5;
			int offset = bitIndex & 31;
			// A field may straddle two ints; each pass writes only what fits in the current int.
			int chunk = Math.min(32 - offset, remaining);
			int shift = 32 - offset - chunk;
			// Takes the next chunk from the high end of the remaining bits, e.g. 12 bits at offset
			// 28 go as 4 bits, then 8.
			int bits = (int) (value >>> (remaining - chunk)) & mask(chunk);
			// Clears only the target bits, so neighbouring fields in the same int stay intact.
			buf[word] = (buf[word] & ~(mask(chunk) << shift)) | (bits << shift);
			bitIndex += chunk;
			remaining -= chunk;
		}
	}

	/** Reads numBits (0..64) bits at bitIndex, zero-extended. */
	public static long readLong(int[] buf, int bitIndex, int numBits) {
		long result = 0;
		int remaining = numBits;
		while (remaining > 0) {
			int word = bitIndex >>> 5;
			int offset = bitIndex & 31;
			int chunk = Math.min(32 - offset, remaining);
			int bits = (buf[word] >>> (32 - offset - chunk)) & mask(chunk);
			// Widened through 0xFFFFFFFFL so a 32-bit chunk with its top bit set is not
			// sign-extended.
			result = (result << chunk) | (bits & 0xFFFFFFFFL);
			bitIndex += chunk;
			remaining -= chunk;
		}
		return result;
	}

	/** Writes the low numBits (0..32) bits of value at bitIndex. */
	public static void writeInt(int[] buf, int bitIndex, int numBits, int value) {
		// Only the low numBits bits are written, so passing the int zero-extended keeps those bits
		// as they are.
		writeLong(buf, bitIndex, numBits, value & 0xFFFFFFFFL);
	}

	/** Reads numBits (0..32) bits at bitIndex, zero-extended. */
	public static int readInt(int[] buf, int bitIndex, int numBits) {
		// The cast keeps the low 32 bits, so a 32-bit field returns a negative int unchanged.
		return (int) readLong(buf, bitIndex, numBits);
	}

	/** Writes the bytes, 8 bits each, starting at bitIndex. */
	public static void writeBytes(int[] buf, int bitIndex, byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			writeLong(buf, bitIndex + i * 8, 8, bytes[i] & 0xFF);
		}
	}

	public static byte[] readBytes(int[] buf, int bitIndex, int numBytes) {
		byte[] result = new byte[numBytes];
		for (int i = 0; i < numBytes; i++) {
			// Casting to byte turns values 128..255 back into the negative bytes they were written
			// from.
			result[i] = (byte) readLong(buf, bitIndex + i * 8, 8);
		}
		return result;
	}
}
