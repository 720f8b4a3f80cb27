/*
 * Checks that NameUtilities reduces dotted or slashed class names to their simple name, with null
 * giving null, and that it joins class, method and descriptor into a dotted full method name.
 */
package com.dorratra.util.classfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NameUtilitiesTest
{
	@Test
	public void namesAreShortenedAndJoined()
	{
		assertEquals("C", NameUtilities.parseSimpleClassName("a.b.C"));
		assertEquals("C", NameUtilities.parseSimpleClassName("a/b/C"));
		assertEquals("C", NameUtilities.parseSimpleClassName("C"));
		assertNull(NameUtilities.parseSimpleClassName(null));
		// Slashes become dots, then the method name and descriptor are appended after a dot.
		assertEquals("a.b.C.m(I)V", NameUtilities.generateFullMethodName("a/b/C", "m", "(I)V"));
	}
}
