/*
 * Tests the single-metric tracer factory's accumulator caching and shut-off reporting, and the
 * default name formatter's placeholder filling. Counter is a factory subclass that counts each
 * accumulator it is asked to create and hands back whatever accumulator the test placed in fNext.
 * Flags builds dynamic proxies of the accumulator interface whose removed and shut-off answers the
 * test flips between calls. The static agent() and listing() build the constructor arguments that
 * other tests in this package reuse.
 */
package com.dorratra.introscope.agent.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class ASingleMetricTracerFactoryTest {

	/** Accumulator stand-in whose removed and shut-off flags the test sets. */
	static final class Flags implements InvocationHandler {
		/**
		 * Returned by the proxy's isRemoved, and shutOff by its IDataAccumulator_isShutOff, so a
		 * change here shows on the next call to any proxy this handler backs.
		 */
		boolean removed;
		boolean shutOff;

		IDataAccumulator accumulator() {
			// Each call makes a new proxy, but every proxy is backed by this same handler and so
			// shares its two flags.
			return (IDataAccumulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IDataAccumulator.class}, this);
		}

		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getName().equals("isRemoved")) {
				return removed;
			}
			if (method.getName().equals("IDataAccumulator_isShutOff")) {
				return shutOff;
			}
			// Other boolean methods answer false, because a null answer for a primitive return
			// type makes the proxy throw NullPointerException; every other method answers null.
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		}
	}

	static final class Counter extends ASingleMetricTracerFactory {
		int fCreated;
		String fLastName;
		IDataAccumulator fNext;

		Counter(String parameters, ProbeIdentification probe) {
			super(agent(), listing(parameters), probe, null);
		}

		/**
		 * The count lets the test tell a cached accumulator from a fresh one; the staged fNext is
		 * returned as is, null if nothing was staged.
		 */
		protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
			fCreated++;
			fLastName = formattedMetricName;
			return fNext;
		}

		public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		}

		public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		}
	}

	static IAgent agent() {
		// Primitive returns answer false or zero so unboxing inside the proxy cannot fail;
		// reference returns answer null.
		return (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class[] {IAgent.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				Class type = method.getReturnType();
				if (type == boolean.class) {
					return Boolean.FALSE;
				}
				if (type == int.class) {
					return Integer.valueOf(0);
				}
				return type == long.class ? (Object) Long.valueOf(0) : null;
			}
		});
	}

	static AttributeListing listing(String parameters) {
		AttributeListing listing = new AttributeListing();
		listing.load(parameters);
		return listing;
	}

	@Test
	public void fixedNameIsFormattedOnceAndItsAccumulatorKeptUntilRemoved() {
		Counter counter = new Counter("name=Shop|{classname}|{method}:Responses Per Interval", new ProbeIdentification("demo.Base", "checkout", "(I)I", "demo.Shop"));
		Flags first = new Flags();
		counter.fNext = first.accumulator();
		// With this probe, {classname} takes the simple name of the runtime class demo.Shop and
		// {method} takes checkout, giving the asserted name; the second call must reuse the
		// accumulator without creating another.
		IDataAccumulator cached = counter.getDataAccumulator(null);
		assertSame(cached, counter.getDataAccumulator(null));
		assertEquals(1, counter.fCreated);
		assertEquals("Shop|Shop|checkout:Responses Per Interval", counter.fLastName);

		assertFalse(counter.ITracerFactory_isShutoff());
		first.shutOff = true;
		assertTrue(counter.ITracerFactory_isShutoff());

		// Marking the cached accumulator removed makes the next getDataAccumulator build a new
		// one, so fCreated reaches 2 and the shut-off answer now follows the new, not shut-off
		// accumulator.
		first.removed = true;
		counter.fNext = new Flags().accumulator();
		assertSame(counter.fNext, counter.getDataAccumulator(null));
		assertEquals(2, counter.fCreated);
		assertFalse(counter.ITracerFactory_isShutoff());
	}

	@Test
	public void defaultFormatterFillsClassPackageAndMethod() {
		DefaultNameFormatter formatter = new DefaultNameFormatter();
		ProbeIdentification probe = new ProbeIdentification("a.b.Base", "run", "()V", "a.b.Impl");
		// {packageandclassname} takes the runtime class a.b.Impl whole and {classname} its simple
		// name Impl, while {method} becomes run.
		assertEquals("X|a.b.Impl|Impl:run", formatter.ICachedNameFormatter_format("X|{packageandclassname}|{classname}:{method}", probe, null));
		// a missing runtime class falls back to the class the probe is in; other braces stay
		assertEquals("Base|{0}", formatter.ICachedNameFormatter_format("{classname}|{0}", new ProbeIdentification("a.b.Base", "run", "()V", null), null));
	}
}
