/*
 * Rewrites the bytes of small nested classes with ProbeInserter.instrument, defines the result in
 * a child loader that serves only that class name, and runs it. installRecordingAgent puts a proxy
 * into the static agent.main.AgentShim.kAgent. That proxy logs each tracer load, and every call on
 * the tracer it hands back, into fCalls, so one expected list checks both the shim protocol and
 * its order. The other tests cover ReplaceClass rewriting and repeatable output.
 */
package com.dorratra.introscope.agent.transformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ProbeInserterTest {

	/**
	 * Target of kDirectives: checkout throws when asked for more than the stock, and total adds
	 * the truncated factor twice to the price. refund has no directive, so it must add no calls.
	 */
	public static class Shop {
		private int fStock;

		public Shop(int stock) {
			super();
			fStock = stock;
		}

		public int checkout(int items) {
			if (items > fStock)
				throw new IllegalStateException("out of stock");
			fStock -= items;
			return fStock;
		}

		public static long total(long price, double factor, String note) {
			long sum = price;
			for (int i = 0; i < 2; i++)
				sum += (long) factor;
			return sum;
		}

		public void refund(int items) {
			fStock += items;
		}
	}

	/** Replacement of ArrayList: declares every public constructor of ArrayList. */
	public static class CountingList extends ArrayList {
		public CountingList() {
		}

		public CountingList(int capacity) {
			super(capacity);
		}

		public CountingList(java.util.Collection c) {
			super(c);
		}
	}

	/** Makes lists directly and, as a subclass of ArrayList, through its super(...) call. */
	public static class Basket extends ArrayList {
		public Basket() {
			// Nested new ArrayList expressions feed the super call; the test checks that the
			// superclass stays ArrayList and that the built instance is empty.
			super(new ArrayList(new ArrayList(3)));
		}

		public static List make(boolean big) {
			return big ? new ArrayList(10) : new ArrayList();
		}
	}

	static final String kName = Shop.class.getName();
	static final String kDirectives = "SetTracerClassMapping: Errors com.dorratra.introscope.agent.errors.MethodThrewErrorReportingTracer\n"
			+ "TraceOneMethodOfClass: " + kName + " checkout BlamePointTracer \"Shop|{classname}|{method}\"\n"
			+ "TraceOneMethodOfClass: " + kName + " checkout(I)I Errors \"Shop:Errors Per Interval\" useblame=false\n"
			+ "TraceOneMethodOfClass: " + kName + " total MethodTimer \"Shop:Total\"\n"
			+ "TraceOneMethodOfClass: " + kName + " <init> PerIntervalCounter \"Shop:Created\"\n";

	private final List fCalls = new ArrayList();

	@After
	public void tearDown() {
		// kAgent is static, so it is reset after each test to keep a recording proxy from leaking
		// into later tests.
		agent.main.AgentShim.kAgent = null;
	}

	static byte[] bytesOf(Class c) throws Exception {
		InputStream in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class");
		byte[] bytes = new byte[in.available()];
		new java.io.DataInputStream(in).readFully(bytes);
		return bytes;
	}

	static Directives directives(String text) throws Exception {
		Directives d = new Directives();
		d.load(new StringReader(text), "test", null);
		return d.finish();
	}

	/** Records every call of the shim and of the tracer it hands out. */
	private void installRecordingAgent() {
		final InvocationHandler tracer = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Drops the prefix up to '_', e.g. IMethodTracer_finishTrace logs as finishTrace.
				// A trailing Throwable argument logs as its simple class name, and other arguments
				// log as a list such as [0, 10].
				String name = method.getName().substring(method.getName().indexOf('_') + 1);
				Object arg = args == null ? "" : args[args.length - 1] instanceof Throwable ? args[args.length - 1].getClass().getSimpleName() : Arrays.asList(args).toString();
				fCalls.add(name + arg);
				// Methods returning primitive boolean need a non-null result, since null cannot be
				// unboxed.
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		};
		agent.main.AgentShim.kAgent = (agent.main.IAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { agent.main.IAgent.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (!method.getName().equals("IAgent_loadParameterizedTracer"))
					return null;
				// Logs the class, method, descriptor, this and the parameter string. For this, the
				// class name is cut at kName's length minus 4, so it keeps the last four
				// characters, giving Shop, or the word null for static calls.
				fCalls.add("load " + args[1] + "." + args[2] + args[3] + " this=" + (args[4] == null ? "null" : args[4].getClass().getName().substring(kName.length() - 4)) + " " + args[5]);
				// The parameter string handed to the shim must already be the interned instance.
				assertSame(((String) args[5]).intern(), args[5]);
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { com.dorratra.introscope.agent.trace.IParameterizedMethodTracer.class }, tracer);
			}
		});
	}

	@Test
	public void rewrittenMethodsCallTheShimAndTracerInOrder() throws Exception {
		final byte[] rewritten = ProbeInserter.instrument(bytesOf(Shop.class), getClass().getClassLoader(), directives(kDirectives));
		Class shop = new ClassLoader(getClass().getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				return name.equals(kName) ? defineClass(name, rewritten, 0, rewritten.length) : super.loadClass(name, resolve);
			}
		}.loadClass(kName);
		installRecordingAgent();
		String blame = ",com.dorratra.introscope.agent.trace.BlamePointTracer,name=Shop|{classname}|{method}";
		String errors = ",com.dorratra.introscope.agent.errors.MethodThrewErrorReportingTracer,name=Shop:Errors Per Interval&useblame=false";

		// The <init> directive fires first: load, setParameter[0, 10], startTrace and finishTrace.
		Object instance = shop.getConstructor(int.class).newInstance(Integer.valueOf(10));
		assertEquals(Integer.valueOf(7), shop.getMethod("checkout", int.class).invoke(instance, Integer.valueOf(3)));
		try {
			shop.getMethod("checkout", int.class).invoke(instance, Integer.valueOf(50));
		} catch (InvocationTargetException e) {
			assertEquals("out of stock", e.getCause().getMessage());
		}
		// 100 + (long) 2.5 + (long) 2.5 = 100 + 2 + 2 = 104. total is static, so the load shows
		// this=null, followed by three setParameter calls.
		assertEquals(Long.valueOf(104), shop.getMethod("total", long.class, double.class, String.class).invoke(null, Long.valueOf(100), Double.valueOf(2.5), "x"));
		shop.getMethod("refund", int.class).invoke(instance, Integer.valueOf(1));

		assertEquals(Arrays.asList(new String[] {
				"load " + kName + ".<init>(I)V this=Shop ,com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Shop:Created",
				"setParameter[0, 10]", "startTrace", "finishTrace",
				"load " + kName + ".checkout(I)I this=Shop " + blame + errors,
				"setParameter[0, 3]", "startTrace", "setReturnValue[7]", "finishTrace",
				"load " + kName + ".checkout(I)I this=Shop " + blame + errors,
				"setParameter[0, 50]", "startTrace", "setThrownExceptionIllegalStateException", "finishTrace",
				"load " + kName + ".total(JDLjava/lang/String;)J this=null ,com.dorratra.introscope.agent.trace.MethodTimer,name=Shop:Total",
				"setParameter[0, 100]", "setParameter[1, 2.5]", "setParameter[2, x]", "startTrace", "setReturnValue[104]", "finishTrace" }), fCalls);
	}

	@Test
	public void replacedClassIsMadeByNewButNotBySuperCalls() throws Exception {
		final String name = Basket.class.getName();
		final byte[] rewritten = ProbeInserter.instrument(bytesOf(Basket.class), getClass().getClassLoader(),
				directives("ReplaceClass: java.util.ArrayList " + CountingList.class.getName()));
		Class basket = new ClassLoader(getClass().getClassLoader()) {
			protected Class loadClass(String n, boolean resolve) throws ClassNotFoundException {
				return n.equals(name) ? defineClass(n, rewritten, 0, rewritten.length) : super.loadClass(n, resolve);
			}
		}.loadClass(name);
		// Only new expressions are swapped for CountingList; the super type of Basket stays
		// ArrayList.
		assertSame(ArrayList.class, basket.getSuperclass());
		assertEquals(CountingList.class, basket.getMethod("make", boolean.class).invoke(null, Boolean.TRUE).getClass());
		assertEquals(CountingList.class, basket.getMethod("make", boolean.class).invoke(null, Boolean.FALSE).getClass());
		assertEquals(0, ((List) basket.newInstance()).size());
		// A replacement class that is not a HashMap subtype yields no directive.
		assertEquals(0, directives("ReplaceClass: java.util.HashMap " + Shop.class.getName()).size());
	}

	@Test
	public void sameInputGivesSameBytesAndUnpickedClassesStayUntouched() throws Exception {
		byte[] bytes = bytesOf(Shop.class);
		byte[] first = ProbeInserter.instrument(bytes, getClass().getClassLoader(), directives(kDirectives));
		// A cloned input with a freshly built Directives gives byte-for-byte the same output.
		assertArrayEquals(first, ProbeInserter.instrument(bytes.clone(), getClass().getClassLoader(), directives(kDirectives)));
		// When no directive matches any method, instrument returns null instead of bytes.
		assertNull(ProbeInserter.instrument(bytes, getClass().getClassLoader(), directives("TraceOneMethodOfClass: " + kName + " absent MethodTimer \"X:Y\"")));
	}
}
