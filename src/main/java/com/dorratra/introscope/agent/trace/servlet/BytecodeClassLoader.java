/*
 * Copies class bytes, read once in the constructor through the class loader given for them, into a
 * name-keyed map, then defines those classes in this loader under the given parent. Standard
 * delegation asks the parent first, so the copied bytes are defined here only for names the parent
 * cannot load.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class BytecodeClassLoader extends ClassLoader {
	private final Map repository;
	public BytecodeClassLoader(ClassLoader parent, ClassLoader classClassLoader, String[] classNames, IModuleFeedbackChannel feedback) {
		super(parent);
		repository = new HashMap<>();
		if (null != classNames) {
			for (int i = 0; i < classNames.length; i++) {
				try {
					byte[] code = ByteClassUtil.getBytesForClass(classClassLoader, classNames[i], Integer.MAX_VALUE, feedback);
					repository.put(classNames[i], code);
				} catch (IOException e) {
					// A class whose bytes cannot be read is reported and left out of the map, so a
					// later request for it goes to the superclass lookup instead.
					StringWriter stack = new StringWriter();
					PrintWriter stackPrinter = new PrintWriter(stack);
					e.printStackTrace(stackPrinter);
					feedback.error(stack.toString());
				}
			}
		}
	}
	
	protected Class findClass(String name) throws ClassNotFoundException {		
		if (repository.containsKey(name)) {
			byte[] code = (byte [])repository.get(name);
			return defineClass(name, code, 0, code.length);
		}
		return super.findClass(name);
	}	
}
