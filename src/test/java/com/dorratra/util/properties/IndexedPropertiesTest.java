/*
 * Tests IndexedProperties' typed getters and numbered-key helpers, MultiPropertyKeyAdapter's key
 * mapping and AttributeListing's parsing. Values come from a temporary profile file or from
 * setProperty. Each assertion pins what a call returns on padded, malformed, missing or
 * out-of-range input.
 */
package com.dorratra.util.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;

import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.resource.FileBasedResource;

public class IndexedPropertiesTest {

	@Test
	public void profileValuesAreReadWithTheirDefaults() throws Exception {
		File profile = File.createTempFile("test", ".profile");
		profile.deleteOnExit();
		FileOutputStream out = new FileOutputStream(profile);
		out.write(("a.int= 42 \na.badint=4x2\na.bool=TRUE \na.badbool=yes\na.long=9000000000\na.zero=0\n").getBytes("ISO-8859-1"));
		out.close();
		IndexedProperties props = new IndexedProperties();
		props.load(new FileBasedResource(profile));

		// " 42 " reads as 42, so spaces are trimmed; "4x2" and a missing key both give the default
		// 7, and the one-argument form defaults to 0.
		assertEquals(42, props.getIntProperty("a.int", 7));
		assertEquals(7, props.getIntProperty("a.badint", 7));
		assertEquals(7, props.getIntProperty("a.missing", 7));
		assertEquals(0, props.getIntProperty("a.missing"));
		// "TRUE " counts as true, while "yes" is not a boolean, so the given default true is
		// returned.
		assertTrue(props.getBooleanProperty("a.bool", false));
		assertTrue(props.getBooleanProperty("a.badbool", true));
		assertFalse(props.getBooleanProperty("a.missing"));
		// 9000000000 exceeds Integer.MAX_VALUE (2147483647), so the long getter must not parse
		// through int.
		assertEquals(9000000000L, props.getLongProperty("a.long", 1));
		SimpleModuleFeedbackChannel feedback = new SimpleModuleFeedbackChannel("test");
		// 0 fails the positive rule and yields the default 5, but passes the non-negative rule and
		// is returned as is.
		assertEquals(5, props.safeGetPositiveIntProperty("a.zero", 5, feedback, null));
		assertEquals(0, props.safeGetNonNegativeIntProperty("a.zero", 5, feedback, null));
		assertEquals("dflt", props.getTrimmedProperty("a.missing", "dflt"));
	}

	@Test
	public void indexedPropertiesFillAndCondenseInIndexOrder() {
		IndexedProperties props = new IndexedProperties();
		// With no k.* keys at all the result is null, not an empty array.
		assertNull(props.getAndCondenseAllTrimmedIndexedProperties("k"));
		props.setProperty("k.10", " ten ");
		props.setProperty("k.2", "two");
		props.setProperty("k.3", "  ");
		// The added values land at k.0 and k.1, as the getIndexedProperty call below shows.
		props.addIndexedProperty("k", "zero");
		props.addIndexedProperty("k", "one");
		props.addIndexedProperty("k", null);
		assertEquals("one", props.getIndexedProperty("k", 1));
		// Values come in numeric index order (2 before 10), trimmed, with the blank k.3 and the
		// null dropped and the gaps closed.
		assertArrayEquals(new String[] { "zero", "one", "two", "ten" }, props.getAndCondenseAllTrimmedIndexedProperties("k"));
	}

	@Test
	public void adapterTakesTheFirstMappedSourceWithAValue() {
		IndexedProperties props = new IndexedProperties();
		props.setProperty("old.host", "oldhost");
		props.setProperty("old.port", "5001");
		MultiPropertyKeyAdapter adapter = new MultiPropertyKeyAdapter(props);
		// Sources mapped to one target are tried in the order they were set; a DerivedProperty
		// supplies its own value, so "newhost" beats old.host.
		adapter.setKeyMapping(new DerivedProperty() {
			public String getPropertyName() {
				return "new.host";
			}

			public String getValue() {
				return "newhost";
			}
		}, "host");
		adapter.setKeyMapping("old.host", "host");
		// new.port has no value, so port falls through to old.port's "5001"; a target with no
		// valued source is left out of the map.
		adapter.setKeyMapping("new.port", "port");
		adapter.setKeyMapping("old.port", "port");
		adapter.setKeyMapping("nothing", "absent");
		Map adapted = adapter.getAdaptedProperties();
		assertEquals("newhost", adapted.get("host"));
		assertEquals("5001", adapted.get("port"));
		assertFalse(adapted.containsKey("absent"));
	}

	@Test
	public void attributeListingParsesTracerParameters() {
		AttributeListing attributes = new AttributeListing();
		// Pairs split on '&' and names split from values at '='; the value may hold '|', braces,
		// ':', spaces and parentheses, and a bare name maps to "".
		attributes.load("name=Servlets|{classname}:Average Response Time (ms)&useblame=true&flag");
		assertEquals("Servlets|{classname}:Average Response Time (ms)", attributes.get("name"));
		assertEquals("true", attributes.get("useblame"));
		assertEquals("", attributes.get("flag"));
		assertEquals(3, attributes.newMap().size());
	}
}
