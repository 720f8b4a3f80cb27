/*
 * Tests transaction trace filters in their two phases. ITransactionTraceFilter_passesFilter checks
 * a finished TransactionComponentData, and ITailParameterTransactionTraceFilter_passesFilter or
 * shouldCollect checks a parameter map. Threshold filters are combined through And, Or and Not.
 * Filter trees are written and read back by type through TransactionFilterDeserializer. Finally,
 * the tests read plain and enhanced component trees from data streams.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class TransactionTraceFilterTest {

	/**
	 * A trace of the given duration in milliseconds, with a fixed resource and start time.
	 */
	private static TransactionComponentData trace(long durationMillis) {
		return TransactionComponentData.createMilliSecTransactionComponentData("Servlets|Shop", 1700000000000L, durationMillis);
	}

	/**
	 * A tail parameter map holding only the threshold key, with the duration as a Long.
	 */
	private static Map tail(long durationMillis) {
		Map parameters = new HashMap();
		parameters.put(KTransactionTraceConstants.kThresholdFilterKey, new Long(durationMillis));
		return parameters;
	}

	private static ITransactionTraceFilter[] filters(ITransactionTraceFilter a, ITransactionTraceFilter b) {
		return new ITransactionTraceFilter[] { a, b };
	}

	@Test
	public void thresholdFilterAcceptsFromItsThresholdOnAndRefusesBelow() {
		// The threshold is inclusive: 500 passes and 499 fails. A map without the threshold key
		// fails.
		ThresholdTransactionTraceFilter filter = new ThresholdTransactionTraceFilter(500);
		assertTrue(filter.ITransactionTraceFilter_passesFilter(trace(500)));
		assertFalse(filter.ITransactionTraceFilter_passesFilter(trace(499)));
		assertTrue(filter.ITailParameterTransactionTraceFilter_passesFilter(tail(800)));
		assertFalse(filter.ITailParameterTransactionTraceFilter_passesFilter(tail(10)));
		assertFalse(filter.ITailParameterTransactionTraceFilter_passesFilter(new HashMap()));
		assertFalse(filter.isHeadFilter());
	}

	@Test
	public void andNeedsEveryChildAndOrAnyChild() {
		ITransactionTraceFilter over100 = new ThresholdTransactionTraceFilter(100);
		// The Not of a 1000 threshold passes durations below 1000, so between passes 100 ≤ d <
		// 1000. 500 passes, 50 fails the first child and 2000 fails the second.
		ITransactionTraceFilter under1000 = new NotTransactionTraceFilter(new ThresholdTransactionTraceFilter(1000));
		AndTransactionTraceFilter between = new AndTransactionTraceFilter(filters(over100, under1000));
		assertTrue(between.ITransactionTraceFilter_passesFilter(trace(500)));
		assertFalse(between.ITransactionTraceFilter_passesFilter(trace(50)));
		assertFalse(between.ITransactionTraceFilter_passesFilter(trace(2000)));

		ITransactionTraceFilter over1000 = new ThresholdTransactionTraceFilter(1000);
		// under100 passes d < 100. The Or passes 50 through its first child and 2000 through its
		// second; 500 passes neither.
		ITransactionTraceFilter under100 = new NotTransactionTraceFilter(over100);
		OrTransactionTraceFilter outside = new OrTransactionTraceFilter(filters(under100, over1000));
		assertTrue(outside.ITransactionTraceFilter_passesFilter(trace(50)));
		assertTrue(outside.ITransactionTraceFilter_passesFilter(trace(2000)));
		assertFalse(outside.ITransactionTraceFilter_passesFilter(trace(500)));

		AndTransactionTraceFilter both = new AndTransactionTraceFilter(filters(over100, over1000));
		// 1500 meets both the 100 and the 1000 threshold; 500 fails the 1000 one, so the And
		// refuses it.
		assertTrue(both.ITailParameterTransactionTraceFilter_passesFilter(tail(1500)));
		assertFalse(both.ITailParameterTransactionTraceFilter_passesFilter(tail(500)));
		OrTransactionTraceFilter either = new OrTransactionTraceFilter(filters(over1000, new ThresholdTransactionTraceFilter(5000)));
		// 1500 passes the first child alone; 500 is below both thresholds.
		assertTrue(either.ITailParameterTransactionTraceFilter_passesFilter(tail(1500)));
		assertFalse(either.ITailParameterTransactionTraceFilter_passesFilter(tail(500)));

		// The set holds one type code for each kind of filter in between's tree; the threshold
		// used twice appears once.
		assertEquals(new HashSet(Arrays.asList(new Integer[] { new Integer(3), new Integer(1), new Integer(6) })), between.getFilterTypes());
	}

	@Test
	public void filtersAreWrittenAndReadBackByType() throws Exception {
		// The tree passes 100 ≤ d < 1000 or d ≥ 5000.
		ITransactionTraceFilter filter = new OrTransactionTraceFilter(filters(
				new AndTransactionTraceFilter(filters(new ThresholdTransactionTraceFilter(100), new NotTransactionTraceFilter(new ThresholdTransactionTraceFilter(1000)))),
				new ThresholdTransactionTraceFilter(5000)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TransactionFilterDeserializer.writeFilter(new DataOutputStream(bytes), filter);
		ITransactionTraceFilter read = TransactionFilterDeserializer.readFilter(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(filter, read);
		// 500 passes the And branch. 2000 fails it and is below 5000, so the read filter behaves
		// as written.
		assertTrue(read.ITransactionTraceFilter_passesFilter(trace(500)));
		assertFalse(read.ITransactionTraceFilter_passesFilter(trace(2000)));

		ByteArrayOutputStream unknown = new ByteArrayOutputStream();
		// A stream starting with a type code that readFilter does not accept must end in
		// TransactionTraceException.
		new DataOutputStream(unknown).writeInt(99);
		try {
			TransactionFilterDeserializer.readFilter(new DataInputStream(new ByteArrayInputStream(unknown.toByteArray())));
			fail("read an unknown filter type");
		} catch (TransactionTraceException expected) {
		}
	}

	@Test
	public void cemFilterThatPassedATraceLeavesOtherFiltersToTheirOwnName() {
		CEMBusinessTransactionTraceFilter checkout = new CEMBusinessTransactionTraceFilter("Checkout");
		CEMBusinessTransactionTraceFilter login = new CEMBusinessTransactionTraceFilter("Login");
		TransactionComponentData checkoutTrace = trace(100);
		checkoutTrace.setParameterValue("EUM Business Transaction", "Checkout");
		// The trace's business transaction parameter names Checkout, so the Checkout filter passes
		// it.
		assertTrue(checkout.ITransactionTraceFilter_passesFilter(checkoutTrace));
		Map search = new HashMap();
		search.put("EUM Business Transaction", "Search");
		// Login still judges by its own name and refuses a map naming Search.
		assertFalse(login.shouldCollect(search));
	}

	@Test
	public void typesFilterTakesAnUntypedTraceAsNormalInBothPhases() {
		TransactionTypesTraceFilter normal = new TransactionTypesTraceFilter(new String[] { "Normal" });
		// A map without a Trace Type entry is collected as Normal, and an untyped trace passes
		// too.
		assertTrue(normal.shouldCollect(new HashMap()));
		assertTrue(normal.ITransactionTraceFilter_passesFilter(trace(500)));
		Map sampled = new HashMap();
		sampled.put("Trace Type", "Sampled");
		// An explicit type outside the filter's list is refused.
		assertFalse(normal.shouldCollect(sampled));
	}

	@Test
	public void componentsReadWithoutParametersKeepTheirOwnParameters() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 2; i++) {
			// Each component is laid out as resource, start time, duration, parameter count and
			// called-component count; both counts are 0 here.
			out.writeUTF("Servlets|Shop");
			out.writeLong(1700000000000L);
			out.writeLong(20);
			out.writeInt(0); // parameters
			out.writeInt(0); // called components
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		TransactionComponentData first = TransactionComponentData.read(in);
		TransactionComponentData second = TransactionComponentData.read(in);
		first.setParameterValue("URL", "/shop");
		assertEquals("/shop", first.getParameterValue("URL"));
		// A parameter set on the first read component shows neither on the second nor on a freshly
		// made trace.
		assertNull(second.getParameterValue("URL"));
		assertNull(trace(20).getParameterValue("URL"));
	}

	@Test
	public void enhancedComponentsReadBackTheTreeAsWritten() throws Exception {
		Map parameters = new HashMap();
		parameters.put("URL", "/shop/cart");
		TransactionComponentDataEnhanced[] none = new TransactionComponentDataEnhanced[0];
		// Microsecond times; the tree is root over cart and prices, with the query under cart.
		TransactionComponentDataEnhanced query = TransactionComponentDataEnhanced.createMicroSecTransactionComponentData("Backends|Shop DB", 1700000000300000L, 4000, none);
		TransactionComponentDataEnhanced cart = TransactionComponentDataEnhanced.createMicroSecTransactionComponentData("Servlets|Cart", 1700000000200000L, 9000,
				new TransactionComponentDataEnhanced[] { query });
		TransactionComponentDataEnhanced prices = TransactionComponentDataEnhanced.createMicroSecTransactionComponentData("Servlets|Prices", 1700000000400000L, 2000, none);
		TransactionComponentDataEnhanced root = TransactionComponentDataEnhanced.createMicroSecTransactionComponentData("Frontends|Apps|Shop", 1700000000100000L, 20000,
				parameters, new TransactionComponentDataEnhanced[] { cart, prices });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		root.write(new DataOutputStream(bytes));

		TransactionComponentDataEnhanced read = new TransactionComponentDataEnhanced();
		// readInternal fills an empty instance from the bytes root.write produced.
		read.readInternal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(root, read);
		assertEquals("/shop/cart", read.getParameterValue("URL"));
		// Indexes follow the written order: child 0 of root is cart, whose child 0 is the query.
		assertEquals("Backends|Shop DB", read.getCalledComponent(0).getCalledComponent(0).getResource());
		assertEquals("Servlets|Prices", read.getCalledComponent(1).getResource());
	}
}
