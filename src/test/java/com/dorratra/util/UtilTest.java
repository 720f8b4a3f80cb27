/*
 * Exercises small utilities with worked inputs: Glob whole-string wildcard matching, StringUtils
 * list splitting and text edits, HashCodeUtils incremental hashing, Base64 encoding with
 * compression options, and WilyStringBuilder placeholder replacement.
 */
package com.dorratra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class UtilTest {

	@Test
	public void globMatchesWholeStringWithWildcards() {
		// A * spans any run of characters, including none, and ? matches exactly one; a match must
		// cover the whole string, case counts, and a null pattern does not match x.
		final Glob glob = new Glob("Frontends|Apps|*:Average Response Time (ms)");
		assertTrue(glob.matches("Frontends|Apps|Shop:Average Response Time (ms)"));
		assertFalse(glob.matches("Frontends|Apps|Shop:Responses Per Interval"));
		assertTrue(new Glob("*").matches(""));
		assertTrue(new Glob("a*b*c").matches("aXbYbc"));
		assertTrue(new Glob("en-??").matches("en-us"));
		assertFalse(new Glob("en-??").matches("en-u"));
		assertFalse(new Glob("abc").matches("ABC"));
		assertFalse(new Glob(null).matches("x"));
	}

	@Test
	public void stringUtilsListsAndReplacement() {
		// Adjacent separators give an empty element unless the third argument is true, and null
		// input gives an empty array.
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtils.parseAndTrimList(" a ,, b", ","));
		assertArrayEquals(new String[] { "a", "b" }, StringUtils.parseAndTrimList(" a ,, b", ",", true));
		assertEquals(0, StringUtils.parseAndTrimList(null, ",", true).length);
		assertEquals("x-y-", StringUtils.replace("x{p}y{p}", "{p}", "-"));
		// A string of only spaces trims to null, not to an empty string.
		assertNull(StringUtils.trim("   "));
		assertEquals("a_b_c", StringUtils.replaceIllegalChars("a%b|c", new char[] { '%', '|' }, '_'));
		assertTrue(StringUtils.containsTrailingSpaces("name "));
		assertEquals("name", StringUtils.removeTrailingSpaces("name  "));
	}

	@Test
	public void appendHashCodeEqualsHashOfConcatenation() {
		final String prefix = "SuperDomain|host|process";
		final String path = "Frontends|Apps";
		// String.hashCode of a+b equals hash(a) * 31^len(b) + hash(b). Passing the hash and length
		// of path extends the prefix's hash without its characters, matching the hash of the
		// joined string.
		int hash = HashCodeUtils.appendHashCode(prefix.hashCode(), "|");
		hash = HashCodeUtils.appendHashCode(hash, path.hashCode(), path.length());
		assertEquals((prefix + "|" + path).hashCode(), hash);
	}

	@Test
	public void base64RoundTripsWhateverCompressionTheSenderUsed() {
		final byte[] data = "correlation data correlation data correlation data".getBytes(StandardCharsets.UTF_8);
		// Each option is encoded, then decoded with the COMPRESS flag. This shows decode recovers
		// the bytes whichever option was used, and that the encoded text has no line breaks.
		final int[] options = { Base64.NO_OPTIONS, Base64.GZIP, Base64.COMPRESS };
		for (int i = 0; i < options.length; i++) {
			final String text = Base64.encodeBytes(data, options[i]);
			assertFalse(text.contains("\n"));
			assertArrayEquals(data, Base64.decode(text, Base64.COMPRESS));
		}
	}

	@Test
	public void wilyStringBuilderReplacesPlaceholder() {
		final WilyStringBuilder builder = new WilyStringBuilder();
		builder.setString("Biz|{bizdef}|x");
		final char[] placeholder = "{bizdef}".toCharArray();
		// After "Biz|" the placeholder starts at index 4; replacing indexes 4 to 12 with Order
		// gives "Biz|Order|x", and after that the placeholder can no longer be found.
		final int at = builder.indexOf(placeholder);
		assertEquals(4, at);
		assertEquals("Biz|Order|x", builder.replace(at, at + placeholder.length, "Order").toString());
		assertEquals(-1, builder.indexOf(placeholder));
	}
}
