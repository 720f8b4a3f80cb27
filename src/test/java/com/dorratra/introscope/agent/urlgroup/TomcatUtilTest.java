/*
 * Checks that parseParameters decodes percent escapes with the given charset and gathers repeated
 * names into one array.
 */
package com.dorratra.introscope.agent.urlgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TomcatUtilTest {

	@Test
	public void collectsDecodedValuesPerName() throws Exception {
		Map map = new HashMap();
		// a gets 1 then 2, and a bare flag gets "". The pair with an empty name and the empty pair
		// are dropped, so four names remain.
		TomcatUtil.parseParameters(map, "a=1&b=x%20y&a=2&flag&=skipped&&c=%C3%A9", "UTF-8");
		assertArrayEquals(new String[] { "1", "2" }, (String[]) map.get("a"));
		assertArrayEquals(new String[] { "x y" }, (String[]) map.get("b"));
		assertArrayEquals(new String[] { "" }, (String[]) map.get("flag"));
		assertArrayEquals(new String[] { "\u00e9" }, (String[]) map.get("c"));
		assertEquals(4, map.size());
	}
}
