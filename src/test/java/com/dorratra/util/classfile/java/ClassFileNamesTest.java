/*
 * Checks parsing and validation of JVM names. ClassName accepts dotted or slashed class names and
 * gives both forms back. ClassFileMethodDescriptor splits a descriptor into parameter and return
 * signatures, and MethodName parses a name with or without a descriptor or builds one from
 * reflection. Bad input fails with a specific exception type.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ClassFileNamesTest
{
	@Test
	public void classNameAcceptsDottedAndSlashedForms() throws Exception
	{
		// Both spellings parse to the same name; the reflection form uses dots, the container form
		// slashes, and a top-level class has an empty package name.
		IClassName dotted = ClassName.getClassName("a.b.C$D");
		IClassName slashed = ClassName.getClassName("a/b/C$D");
		assertEquals("a.b.C$D", slashed.getReflectionFriendlyQualifiedNameString());
		assertEquals("a/b/C$D", dotted.getContainerAndPackageAndNameString());
		assertEquals("a/b", dotted.getPackageName().getNameString());
		assertEquals("", ClassName.getClassName("Top").getPackageName().getNameString());
	}

	@Test
	public void classNameRejectsBadInput()
	{
		// Each is rejected: null, empty, an empty segment, a leading or trailing separator, mixed
		// separators, an array descriptor and a space.
		String[] bad = { null, "", "a..b", ".a", "a/", "a.b/C", "[Ljava.lang.String;", "a b" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				ClassName.getClassName(bad[i]);
				fail("accepted " + bad[i]);
			}
			catch (InvalidClassNameException expected)
			{
			}
		}
	}

	@Test
	public void descriptorSplitsParametersAndReturn()
	{
		// Covers a primitive, a nested array, an object type and a boolean, then an array of
		// objects as the return type.
		IMethodSignature sig = new ClassFileMethodDescriptor("(I[[JLjava/lang/String;Z)[Ljava/lang/Object;");
		assertEquals(4, sig.getParameterCount());
		assertEquals("I", sig.getParameterSignatureByIndex(0));
		assertEquals("[[J", sig.getParameterSignatureByIndex(1));
		assertEquals("Ljava/lang/String;", sig.getParameterSignatureByIndex(2));
		assertEquals("Z", sig.getParameterSignatureByIndex(3));
		assertEquals("[Ljava/lang/Object;", sig.getReturnSlotSignature());
		IMethodSignature empty = new ClassFileMethodDescriptor("()V");
		assertEquals(0, empty.getParameterCount());
		assertEquals("V", empty.getReturnSlotSignature());
	}

	@Test
	public void descriptorRejectsBadInput()
	{
		// Each is rejected: missing parentheses or return type, a void parameter, an unknown
		// letter, a missing semicolon, an empty class name, a dotted class name, two return types
		// and an array of void.
		String[] bad = { null, "", "I)V", "(I", "(I)", "(V)V", "(Q)V", "(Ljava/lang/String)V", "(L;)V", "(Ljava.lang.String;)V", "()VV", "(I)[V" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				new ClassFileMethodDescriptor(bad[i]);
				fail("accepted " + bad[i]);
			}
			catch (InvalidMethodDescriptorException expected)
			{
			}
		}
	}

	@Test
	public void methodNameParsesNameWithOrWithoutDescriptor()
	{
		// A bare name such as <init> has no descriptor, so its signature is null.
		IMethodName withDescriptor = MethodName.getMethodName("checkout(I)I");
		assertEquals("checkout(I)I", withDescriptor.getNameAndSignatureString());
		assertEquals(1, withDescriptor.getSignature().getParameterCount());
		IMethodName bare = MethodName.getMethodName("<init>");
		assertEquals("<init>", bare.getNameAndSignatureString());
		assertNull(bare.getSignature());
		try
		{
			// A dotted name fails with InvalidMethodNameException, while a broken descriptor fails
			// with InvalidMethodDescriptorException.
			MethodName.getMethodName("a.b(I)V");
			fail("accepted a dotted method name");
		}
		catch (InvalidMethodNameException expected)
		{
		}
		try
		{
			MethodName.getMethodName("m(I");
			fail("accepted a broken descriptor");
		}
		catch (InvalidMethodDescriptorException expected)
		{
		}
	}

	@Test
	public void methodNameFromReflectionBuildsJvmDescriptor() throws Exception
	{
		// Reflection types map to descriptor letters: Integer.TYPE to I, char[] to [C, void to V,
		// and String to Ljava/lang/String;.
		MethodName name = MethodName.getMethodName(String.class.getMethod("getChars", new Class[] { Integer.TYPE, Integer.TYPE, char[].class, Integer.TYPE }), true);
		assertEquals("getChars(II[CI)V", name.getNameAndSignatureString());
		name = MethodName.getMethodName(String.class.getMethod("split", new Class[] { String.class }), true);
		assertEquals("(Ljava/lang/String;)[Ljava/lang/String;", name.getMethodDescriptor().toString());
	}
}
