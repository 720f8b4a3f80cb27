/*
 * Starts ExampleApplication with target/Agent-mini.jar as its -javaagent and an option string. It
 * then checks the agent's printed diagnostics: the options echoed first, the JVM's retransform and
 * redefine abilities, the request to add a retransforming transformer, and a copy line for the
 * main class and its nested Journal class.
 */
package com.dorratra.introscope.api.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The diagnostic agent as its own -javaagent (target/Agent-mini.jar) under the example application. */
public class MiniJavaAgentIT {
	@Test
	public void registersARetransformingCopyTransformerThatSeesTheExampleClasses() throws Exception {
		Program program = new Program(Program.kJava,
				"-javaagent:" + new File("target/Agent-mini.jar").getAbsolutePath() + "=addTransformer,enableRetransformForTransformer=true,verbose=true",
				"-cp", Program.kTestClasses, "com.dorratra.example.ExampleApplication", "0");
		String out;
		try {
			assertEquals(0, program.awaitExit(60));
		} finally {
			// destroyForcibly runs in finally, so a child that fails the exit check is still
			// killed.
			program.destroy();
		}
		// Output is read only after the exit, once awaitExit's short pause has let the pump thread
		// take the last bytes.
		out = program.output();
		assertTrue(out, out.startsWith("Just called the agent. Parameters = addTransformer,enableRetransformForTransformer=true,verbose=true"));
		// The JVM can retransform and redefine; the agent must see that (not only with --add-exports).
		assertTrue(out, out.contains("fCanRetransform = true\nfCanRedefine = true\n"));
		assertTrue(out, out.contains("Try and add transformer that can retransform classes"));
		assertTrue(out, out.contains("copying the bytes of class com/dorratra/example/ExampleApplication\n"));
		// The nested class is logged by its internal name, with slashes and a dollar sign.
		assertTrue(out, out.contains("copying the bytes of class com/dorratra/example/ExampleApplication$Journal\n"));
		assertTrue(out, out.contains("ExampleApplication: 1 rounds"));
	}
}
