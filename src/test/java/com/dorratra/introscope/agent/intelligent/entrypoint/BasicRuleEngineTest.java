/*
 * Tests BasicRuleEngine on a six-frame stack of proxy elements. Two rules form a chain: one marks
 * frames under com.shop. as candidates, and the next unmarks classes whose names end in Dao. Each
 * rule passes control on through the chain. The expected lists show the engine walking from the
 * outermost frame and collecting marked frames in that order, bounded by the candidate and depth
 * limits passed to its constructor.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BasicRuleEngineTest {

	/** Marks the application's own frames, then lets the next rule veto. */
	private static final Rule kApplicationFrames = new Rule() {
		// Forwarding to the chain is what lets later rules run; a rule that skips it ends the
		// chain.
		public void execute(int index, IndexAwareTraceElement[] trace, ExecutionStatus status, RuleChain chain) {
			if (trace[index].getClassName().startsWith("com.shop."))
				status.markAsCandidate();
			chain.doExecuteNextRule(index, trace, status);
		}
	};
	/**
	 * Registered after kApplicationFrames, so it can take back the mark that rule set.
	 */
	private static final Rule kNoDataAccess = new Rule() {
		public void execute(int index, IndexAwareTraceElement[] trace, ExecutionStatus status, RuleChain chain) {
			if (trace[index].getClassName().endsWith("Dao"))
				status.unMarkAsCandidate();
			chain.doExecuteNextRule(index, trace, status);
		}
	};

	/**
	 * AgentShim is forced to report no agent while this class runs, and agentAgain restores that
	 * after the last test.
	 */
	@BeforeClass
	public static void noAgent() {
		((AgentShim) AgentShim.getAgentShim()).debug_forceAgentNotAvailable(true);
	}

	@AfterClass
	public static void agentAgain() {
		((AgentShim) AgentShim.getAgentShim()).debug_forceAgentNotAvailable(false);
	}

	private static IndexAwareTraceElement frame(final String className, final String method) {
		// Only getClassName, getMethodName and toString get an answer. Every other call returns
		// null, which throws NullPointerException if the method returns a primitive.
		return (IndexAwareTraceElement) Proxy.newProxyInstance(IndexAwareTraceElement.class.getClassLoader(), new Class[] { IndexAwareTraceElement.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				return m.getName().equals("getClassName") ? className : m.getName().equals("getMethodName") ? method : m.getName().equals("toString") ? className + "." + method : null;
			}
		});
	}

	/**
	 * Reduces the result to method names so that a whole list can be compared as a single string.
	 */
	private static List names(List elements) {
		List names = new ArrayList();
		for (int i = 0; i < elements.size(); i++)
			names.add(((IndexAwareTraceElement) elements.get(i)).getMethodName());
		return names;
	}

	/** Index 0 is the innermost call, the last one the thread's start. */
	private static final IndexAwareTraceElement[] kTrace = { frame("com.shop.OrderDao", "insert"), frame("com.shop.Orders", "place"), frame("com.shop.Checkout", "pay"),
			frame("com.shop.CartServlet", "doPost"), frame("org.server.Dispatcher", "dispatch"), frame("java.lang.Thread", "run") };

	@Test
	public void acceptsTheOutermostMarkedFramesUpToTheCandidateLimit() {
		// The limit of two candidates stops the walk at doPost and pay. Thread.run and
		// Dispatcher.dispatch are passed over because they are not marked.
		BasicRuleEngine engine = new BasicRuleEngine(2, 100);
		engine.registerRule(kApplicationFrames);
		engine.registerRule(kNoDataAccess);
		assertEquals("[doPost, pay]", names(engine.execute(kTrace)).toString());
		engine.setMaxInitialCandidates(5);
		// With room for five, place is added. insert stays out because kNoDataAccess unmarks
		// OrderDao.
		assertEquals("[doPost, pay, place]", names(engine.execute(kTrace)).toString());
	}

	@Test
	public void looksNoDeeperThanTheDepthLimit() {
		// Only the marking rule is registered, so insert would qualify, and only the depth limit
		// keeps place and insert out.
		BasicRuleEngine engine = new BasicRuleEngine(5, 3);
		engine.registerRule(kApplicationFrames);
		// run, dispatch, doPost and pay are looked at (depth 3 is passed after the fourth)
		assertEquals("[doPost, pay]", names(engine.execute(kTrace)).toString());
	}
}
