/*
 * Finishes setting up an agent after it is constructed. The constructor stores whether the agent
 * started from premain and passes that flag to AInstrumentationHelper at once.
 * onPostConstructionInitialize then gives the agent to the socket and channel configuration and
 * fills in atomic counter, number and nano time providers for Java2EnterpriseAgent instances.
 * Unless the old blame property is true, it also wires the transaction structure, a virtual blame
 * stack allocator, the correlation listener and the servlet parameter loader.
 */
package com.dorratra.introscope.agent.internal;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationCallBack;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.io.SocketConfiguration;
import com.dorratra.introscope.agent.trace.nio.ChannelConfiguration;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.adt.AAtomicCounter;
import com.dorratra.util.adt.AAtomicNumber;
import com.dorratra.util.adt.INanoTimeProvider;

/**
 * <p>
 * Java based Agents post construction initialization call back
 * </p>
 */
public class Java15AgentInitializationCallBack implements Java2PostConstructionInitializationCallBack {
	private boolean fDidStartFromPreMain = true;

	/**
	 * Constructs a Java 1.5 agent initialization call back.
	 * 
	 * @param didStartFromPreMain true if started from premain otherwise false.
	 */
	public Java15AgentInitializationCallBack(boolean didStartFromPreMain) {

		fDidStartFromPreMain = didStartFromPreMain;

		AInstrumentationHelper.setAgentStartedFromPremain(fDidStartFromPreMain);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationCallBack
	 * #onPostConstructionInitialize(com.dorratra.introscope.agent.IAgent)
	 */
	public void onPostConstructionInitialize(final IAgent agent) {

		SocketConfiguration.setAgent(agent);
		ChannelConfiguration.setAgent(agent);

		if (agent instanceof Java2EnterpriseAgent) {
			Java2EnterpriseAgent jeeAgent = (Java2EnterpriseAgent) agent;

			jeeAgent.fCounterFactory = new AAtomicCounter();
			jeeAgent.fNumberFactory = new AAtomicNumber();
			jeeAgent.fNanoTimeProvider = new INanoTimeProvider() {
				public long getNanoTime() {
					// System.nanoTime gives elapsed-time readings, not wall-clock time.
					return System.nanoTime();
				}
			};
		}

		/*
		 * If the configured blame technology is NOT the old one, initialize
		 * the WilyTransactionStructure and the virtual blame stacks.
		 */
		if (!(Boolean)(((ACommonAgent)agent).fAgentBlameConfigurationOldProperty.getValue())) {
			// Reached only when the old-blame property value is false. The cast above requires an
			// ACommonAgent and a non-null Boolean; otherwise a ClassCastException or
			// NullPointerException is thrown before any blame setup.
			WilyTransactionStructure txnStructure = WilyTransactionStructure.getInstance();
			txnStructure.setAgent(agent);

			agent.IAgent_getComponentTracer().addBlameStackAllocator(
				new IBlameStackAllocator() {
					// The snapshot policy is ignored; every request gets a new VirtualStack tied
					// to this agent.
					public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
						return new VirtualStack(agent);
					}

					// Listeners are not stored, so this allocator never reports changes.
					public void addAllocatorChangeListener(IAllocatorChangeListener listener) {
						// Do nothing
					}
				}
			);
		
			// register WTS to be used by the correlation plugin
			CrossProcessCorrelationAdmin.registerEventListenerToTxnStructure(txnStructure);
		
			// Runs last, after the transaction structure is registered for correlation.
			HttpServletTracer.initializeParameterLoader(agent);
		}
	}
}
