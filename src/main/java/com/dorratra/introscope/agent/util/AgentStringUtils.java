package com.dorratra.introscope.agent.util;

/** String helpers of the agent. */
public class AgentStringUtils {

	/** Splits at the first separator: ("web1.corp.net", '.') gives {"web1", "corp.net"}; without one, {s}. */
	public static String[] splitOnIndexOf(String s, char separator) {
		// A trailing separator gives an empty second part: "a." gives {"a", ""}.
		int i = s.indexOf(separator);
		return i < 0 ? new String[] { s } : new String[] { s.substring(0, i), s.substring(i + 1) };
	}
}
