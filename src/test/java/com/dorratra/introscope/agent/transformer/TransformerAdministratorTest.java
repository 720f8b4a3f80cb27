package com.dorratra.introscope.agent.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class TransformerAdministratorTest {

	private final Map fClasses = new HashMap();
	private final List fWarnings = new ArrayList();
	private File fFile;

	/** Serves the generated classes as resources, as a loader does for its class files. */
	private final ClassLoader fLoader = new ClassLoader(getClass().getClassLoader()) {
		public InputStream getResourceAsStream(String name) {
			// Cuts the ".class" suffix to get the key, e.g. demo/Base.class becomes demo/Base;
			// names that were not generated go to the parent loader.
			byte[] bytes = (byte[]) fClasses.get(name.substring(0, name.length() - ".class".length()));
			return bytes != null ? new ByteArrayInputStream(bytes) : super.getResourceAsStream(name);
		}
	};

	@After
	public void tearDown() {
		if (fFile != null)
			fFile.delete();
		agent.main.AgentShim.kAgent = null;
	}

	private byte[] define(String name, String superName) {
		// COMPUTE_MAXS lets visitMaxs(0, 0) stand, because ASM works out the stack and local sizes
		// itself.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, superName, null);
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(0, 0);
		mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "work", "()I", null, null);
		mv.visitInsn(Opcodes.ICONST_1);
		mv.visitInsn(Opcodes.IRETURN);
		mv.visitMaxs(0, 0);
		byte[] bytes = cw.toByteArray();
		// Registered so that fLoader can serve this class by name.
		fClasses.put(name, bytes);
		return bytes;
	}

	private TransformerAdministrator administrator(String directives) throws Exception {
		// Each call replaces fFile, so tearDown deletes only the last file written.
		fFile = File.createTempFile("directives", ".pbd");
		FileWriter w = new FileWriter(fFile);
		w.write(directives);
		w.close();
		final IndexedProperties properties = new IndexedProperties();
		properties.setProperty(TransformerAdministrator.kDirectivesFileProperty, fFile.getPath());
		final IModuleFeedbackChannel feedback = (IModuleFeedbackChannel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IModuleFeedbackChannel.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("warn"))
					fWarnings.add(args[0]);
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		IAgent agent = (IAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IAgent.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("IAgent_getIndexedProperties"))
					return properties;
				return method.getName().equals("IAgent_getModuleFeedback") ? feedback : null;
			}
		});
		return new TransformerAdministrator(agent);
	}

	private byte[] transform(TransformerAdministrator administrator, String name, byte[] bytes) {
		return administrator.transformClass(true, fLoader, name, null, null, bytes);
	}

	@Test
	public void skipDirectivesAndFlagsDecideWhichClassesAreRewritten() throws Exception {
		byte[] base = define("demo/Base", "java/lang/Object");
		byte[] mid = define("demo/Mid", "demo/Base");
		byte[] leaf = define("demo/Leaf", "demo/Mid");
		byte[] other = define("demo/Other", "demo/Base");
		byte[] skipped = define("demo/Skipped", "demo/Base");
		TransformerAdministrator administrator = administrator("# test\n"
				+ "TurnOn: Work\n"
				+ "IdentifyInheritedAs: demo.Base Work\n"
				+ "SkipIfInheritedForFlag: demo.Mid Work\n"
				+ "TraceAllMethodsIfFlagged: Work MethodTimer \"Work:Average Response Time (ms)\"\n"
				+ "TraceOneMethodOfClass: demo.Skipped work MethodTimer \"Skipped:Time\"\n"
				+ "SkipClass: demo.Skipped\n"
				+ "NoSuchKeyword: x\n");
		// Only the NoSuchKeyword line draws a warning while loading.
		assertEquals(1, fWarnings.size());

		// Other extends Base, which carries the Work flag, and Work is turned on, so its methods
		// get the MethodTimer.
		assertNotNull(transform(administrator, "demo/Other", other));
		// The dotted form of the name is accepted as well as the slash form.
		assertNotNull(transform(administrator, "demo.Other", other));
		assertTrue(administrator.wasInstrumented("demo.Other"));
		// Base, Mid, Leaf and Skipped all come back null. Mid and Leaf fall under
		// SkipIfInheritedForFlag on Mid, and for Skipped the SkipClass line outweighs its trace
		// line.
		assertNull(transform(administrator, "demo/Base", base));
		assertNull(transform(administrator, "demo/Mid", mid));
		assertNull(transform(administrator, "demo/Leaf", leaf));
		assertNull(transform(administrator, "demo/Skipped", skipped));

		// Without TurnOn: Work, the flagged rule rewrites nothing, so Other stays untouched.
		assertNull(transform(administrator("IdentifyInheritedAs: demo.Base Work\nTraceAllMethodsIfFlagged: Work MethodTimer \"W:T\"\n"), "demo/Other", other));
	}

	@Test
	public void brokenClassesAreLeftAsTheyAre() throws Exception {
		TransformerAdministrator administrator = administrator("TraceOneMethodOfClass: demo.Broken work MethodTimer \"B:T\"\n");
		// These bytes start like a class file but stop after four bytes; the failure comes back as
		// null with one warning instead of an exception.
		assertNull(transform(administrator, "demo/Broken", new byte[] { (byte) 0xCA, (byte) 0xFE, 0, 1 }));
		assertEquals(1, fWarnings.size());
	}
}
