package com.dorratra.introscope.api.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * The agent's class file transformer registered with the JVM: hands every class (new or being
 * redefined) to the agent, which returns the rewritten bytes or null to keep them.
 */
public class ClassFileTransformerImpl implements ClassFileTransformer {

	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		// The JVM keeps the original class when this returns null. This transformer always passes
		// true as the first argument.
		return com.dorratra.introscope.agent.AgentShim.ProbeBuilderEntryPoint_transformClass(true, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
	}
}
