package com.dorratra.introscope.agent.transactiontrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.isengard.util.SerializationUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;

/**
 * An incoming correlation header read by the agent (made in this JVM) into the thread's cross
 * process data: optional parameters are copied in when they are a map of strings and lists, and
 * not at all when the map holds an object of another class.
 */
public class CorrelationIdTest {

	/** Counts the instances read back from a stream. */
	static class Marker implements Serializable {
		private static final long serialVersionUID = 1L;
		static int sRead;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			sRead++;
		}
	}

	/**
	 * A header as the sending agent writes it, its optional parameters holding the given value too;
	 * the thread's cross process data is cleared first, as at the end of a transaction.
	 */
	private static String header(Serializable value) throws IOException {
		HashMap params = new HashMap();
		params.put("App", "Shop");
		params.put("Value", value);
		CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
		return "Caller-GUID,1,0,0,Frontends|Apps|Shop,Servlet," + SerializationUtils.serializableObjectToString(params);
	}

	private static SharedCrossProcessData cache() {
		return CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
	}

	@After
	public void tearDown() {
		CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
	}

	/** The reader copies in a map of strings and lists, and nothing of a map holding another class. */
	private static void checkCopiesInOnlyMapsOfStringsAndLists(Consumer<String> reader) throws Exception {
		reader.accept(header(new ArrayList(Arrays.asList(new String[] { "a", "b" }))));
		assertEquals("Shop", cache().getStringParamIn("App"));
		assertEquals(Arrays.asList(new String[] { "a", "b" }), cache().getListParamIn("Value"));

		Marker.sRead = 0;
		reader.accept(header(new Marker()));
		assertNull(cache().getStringParamIn("App"));
		assertEquals(0, Marker.sRead);
	}

	@Test
	public void correlationIdCopiesInOnlyMapsOfStringsAndLists() throws Exception {
		checkCopiesInOnlyMapsOfStringsAndLists(CorrelationId::new);
	}

	@Test
	public void threadCorrelationIdCopiesInOnlyMapsOfStringsAndLists() throws Exception {
		checkCopiesInOnlyMapsOfStringsAndLists(ThreadCorrelationId::new);
	}
}
