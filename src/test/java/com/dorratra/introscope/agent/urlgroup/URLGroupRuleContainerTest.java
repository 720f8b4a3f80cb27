/*
 * Builds containers of path patterns paired with group-name templates. It checks that
 * matchFirstRule returns the filled-in name of the first matching rule, or null when no rule
 * matches.
 */
package com.dorratra.introscope.agent.urlgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class URLGroupRuleContainerTest {

	/**
	 * The query goes through TomcatUtil.parseParameters into the URL's parameter map, the same way
	 * a request's query would.
	 */
	private static URLComponents url(String path, String query) throws Exception {
		Map params = new HashMap();
		TomcatUtil.parseParameters(params, query, "UTF-8");
		return new URLComponents("http", "shop.example", 8080, path, params);
	}

	@Test
	public void firstMatchingRuleNamesTheRequestsGroup() throws Exception {
		URLGroupRuleContainer groups = new URLGroupRuleContainer();
		groups.add("/shop/*/cart?step=pay", "Pay|{host}:{port}|{path_delimited:/:3:4}|{query_param:step}");
		// The template keeps path characters from index 1 up to one before the end: /shop/eu/cart
		// gives shop/eu/car.
		groups.add("/shop", "Shop|{path_substring:1:-1}");
		groups.add("*", "Other");

		// path with a wildcard and a required parameter value
		assertEquals("Pay|shop.example:8080|eu|pay", groups.matchFirstRule(url("/shop/eu/cart", "step=pay&x=1")));
		// the parameter is missing: the prefix rule takes it
		assertEquals("Shop|shop/eu/car", groups.matchFirstRule(url("/shop/eu/cart", "step=view")));
		// a prefix only matches on a '/' boundary
		assertEquals("Other", groups.matchFirstRule(url("/shopping", "")));

		URLGroupRuleContainer none = new URLGroupRuleContainer();
		none.add("/admin", "Admin");
		assertNull(none.matchFirstRule(url("/shop", "")));
	}

	@Test
	public void ruleWithAnEmptyPathMatchesEveryPath() throws Exception {
		URLGroupRuleContainer groups = new URLGroupRuleContainer();
		groups.add("", "All");
		assertEquals("All", groups.matchFirstRule(url("/shop/eu/cart", "")));
	}
}
