/*
 * Tests ConfigurationManager applying values to configuration properties, both at add and on each
 * onChange. A value is parsed, checked by validate and passed to set only when it differs from the
 * current one. Cold properties ignore later changes, nullable ones receive null when the key
 * disappears, and a ConfigurationPropertySet applies its members together.
 */
package com.dorratra.util.properties.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

public class ConfigurationManagerTest {

	private final ApplicationFeedback fFeedback = new ApplicationFeedback();
	private final Module fModule = new Module("test");

	private static IndexedProperties props(String key, String value) {
		IndexedProperties result = new IndexedProperties();
		result.setProperty(key, value);
		return result;
	}

	/**
	 * Every set call is recorded in heard; validate accepts only null or values below 100, and 5
	 * is the default.
	 */
	private IntegerConfigurationProperty newIntProperty(String key, boolean hot, boolean nullable, final List heard) {
		return new IntegerConfigurationProperty(key, 5, null, null, hot, nullable, fFeedback, fModule, null) {
			public boolean validate(Object value) {
				return value == null || ((Integer) value).intValue() < 100;
			}

			public void set(Object value) {
				heard.add(value);
			}
		};
	}

	@Test
	public void hotPropertyListenerHearsChanges() {
		ConfigurationManager manager = new ConfigurationManager(fFeedback, null, new IndexedProperties());
		List heard = new ArrayList();
		IntegerConfigurationProperty property = newIntProperty("p", true, false, heard);
		manager.add(property, true);
		// The manager's properties have no "p", so registration applies the default 5.
		assertEquals(Integer.valueOf(5), heard.get(0));

		// " 7 " and "7" both parse to 7, so the second is not heard; "abc" fails parsing and 500
		// fails validate, so heard stays [5, 7].
		manager.onChange(props("p", " 7 "));
		manager.onChange(props("p", "7"));
		manager.onChange(props("p", "abc"));
		manager.onChange(props("p", "500"));
		assertEquals(2, heard.size());
		assertEquals(Integer.valueOf(7), property.getValue());

		// removing the value goes back to the default
		manager.onChange(new IndexedProperties());
		assertEquals(Integer.valueOf(5), heard.get(2));
	}

	@Test
	public void registrationAppliesValueButOnlyHotAndNullableRulesAfterwards() {
		ConfigurationManager manager = new ConfigurationManager(fFeedback, null, props("bad", "500"));
		List coldHeard = new ArrayList();
		List nullableHeard = new ArrayList();
		List badHeard = new ArrayList();
		manager.onChange(props("cold", "8"));
		// Hot is false here, so "cold" takes 8 once at add and never hears the later 9.
		manager.add(newIntProperty("cold", false, false, coldHeard));
		manager.add(newIntProperty("nullable", true, true, nullableHeard));
		IndexedProperties both = props("cold", "9");
		both.setProperty("nullable", "3");
		manager.onChange(both);
		// Empty properties give the nullable property null instead of its default 5.
		manager.onChange(new IndexedProperties());
		manager.onChange(props("bad", "500"));
		manager.add(newIntProperty("bad", true, false, badHeard));

		assertEquals("[8]", coldHeard.toString());
		assertEquals(Integer.valueOf(5), nullableHeard.get(0));
		assertEquals(Integer.valueOf(3), nullableHeard.get(1));
		assertNull(nullableHeard.get(2));
		// an invalid value at registration falls back to the default
		assertEquals("[5]", badHeard.toString());
	}

	@Test
	public void positiveRuleSurvivesOverriddenValidateAndSetsApplyTogether() {
		ConfigurationManager manager = new ConfigurationManager(fFeedback, null, props("a", "1"));
		final List sets = new ArrayList();
		final IModuleFeedbackChannel feedback = fFeedback;
		// Although validate accepts anything, the positive rule still rejects 0, so "a" stays at
		// 1.
		PositiveIntegerConfigurationProperty positive = new PositiveIntegerConfigurationProperty("a", 4, feedback, fModule, null) {
			public boolean validate(Object value) {
				return true;
			}
		};
		// set() runs once per applied change for the whole set, reading both members' current
		// values.
		ConfigurationPropertySet set = new ConfigurationPropertySet() {
			public void set() {
				sets.add(getConfigurationProperty("a").getValue() + "/" + getConfigurationProperty("b").getValue());
			}
		};
		set.add(positive);
		set.add(new StringSetConfigurationProperty("b", null, feedback, fModule, null));
		// Registration applies a=1 and the absent "b" as an empty set, giving "1/[]".
		manager.add(set);
		IndexedProperties next = props("a", "0");
		next.setProperty("b", " x , y ,x");
		// Only "b" changes here: " x , y ,x" becomes the two-element set {x, y}. The identical
		// second call sets nothing, so sets ends with 2 entries.
		manager.onChange(next);
		manager.onChange(next);
		assertEquals(2, sets.size());
		assertEquals("1/[]", sets.get(0));
		assertEquals(Integer.valueOf(1), positive.getValue());
		assertEquals(2, ((java.util.Set) set.getConfigurationProperty("b").getValue()).size());
	}
}
