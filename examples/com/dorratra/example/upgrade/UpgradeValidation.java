package com.dorratra.example.upgrade;

import com.dorratra.introscope.api.instrument.JavaAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * An agent upgrade tool, as short as it gets: merges the new configuration (update directory) with
 * the current one into the merge directory and lets the agent validate the merged profile, through
 * JavaAgent.validate. Prints the status file that validate wrote and exits 0 on success, 1 otherwise.
 * Usage: UpgradeValidation updateDir configDir mergeDir statusFile
 */
public class UpgradeValidation {
	public static void main(String[] args) throws Exception {
		// Exit code 2 is kept for wrong usage, apart from 0 for valid and 1 for invalid.
		if (args.length != 4) {
			System.out.println("Usage: UpgradeValidation <updateDir> <configDir> <mergeDir> <statusFile>");
			System.exit(2);
		}
		// The validating agent reads the merged profile, unless a profile is named already.
		if (System.getProperty("com.dorratra.introscope.agentProfile") == null) {
			// Absolute, so the profile path does not depend on the working directory.
			System.setProperty("com.dorratra.introscope.agentProfile", new File(args[2], "IntroscopeAgent.profile").getAbsolutePath());
		}
		// A validation run builds the agent but applies no instrumentation, so none is passed.
		boolean valid = JavaAgent.validate(null, null, args[0], args[1], args[2], args[3]);
		System.out.println("validate returned " + valid);
		// Read only after validate returns, since validate writes it; a missing file throws here,
		// before any exit code is set.
		BufferedReader in = new BufferedReader(new FileReader(args[3]));
		for (String line; (line = in.readLine()) != null;) {
			System.out.println("status: " + line);
		}
		in.close();
		// The agent's own threads would keep the tool alive.
		System.exit(valid ? 0 : 1);
	}
}
