package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks every registered stall feature for stalls once per resolution period, on the agent's
 * common heartbeat. Features register while their stack holds a transaction.
 */
public class StallSweeper implements ITimestampedRunnable {
	/**
	 * Both static fields are guarded by the class lock, like every static method here.
	 */
	private static StallSweeper sInstance;
	private static int sNextSlotValue;

	private final IAgent fAgent;
	private final Set fFeatures;
	private IRegisteredBehavior fBehavior;

	private StallSweeper(IAgent agent, int resolutionInMillis, Set features) {
		fAgent = agent;
		fFeatures = features;
		// The constructor joins the heartbeat, so a new instance starts sweeping at once.
		fBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(this, "Stall Sweeper", true, resolutionInMillis, true);
	}

	public static synchronized void initializeInstance(IAgent agent, int resolutionInMillis) {
		if (sInstance == null) {
			sInstance = new StallSweeper(agent, resolutionInMillis, new LinkedHashSet());
		}
	}

	/** Replaces the sweeper by one with the new period; registered features are kept. */
	public static synchronized void reInitializeInstance(IAgent agent, int resolutionInMillis) {
		Set features = new LinkedHashSet();
		if (sInstance != null) {
			// The old sweeper leaves the heartbeat before the new one joins, so the two never
			// sweep side by side.
			sInstance.close();
			// The copy is made under the old set's lock, so a concurrent register or deregister is
			// seen whole or not at all.
			synchronized (sInstance.fFeatures) {
				features.addAll(sInstance.fFeatures);
			}
		}
		sInstance = new StallSweeper(agent, resolutionInMillis, features);
	}

	/** The sweeper; null before initializeInstance. */
	public static synchronized StallSweeper getInstance() {
		return sInstance;
	}

	/** A new value for each stall feature, e.g. to spread work. */
	public static synchronized int getNewSlotValue() {
		// This increments without bound, and past Integer.MAX_VALUE it wraps to negative values.
		return sNextSlotValue++;
	}

	public void register(StallFeature feature) {
		synchronized (fFeatures) {
			fFeatures.add(feature);
		}
	}

	public void deregister(StallFeature feature) {
		synchronized (fFeatures) {
			fFeatures.remove(feature);
		}
	}

	private synchronized void close() {
		// A second close finds no behavior and does nothing.
		if (fBehavior != null) {
			fAgent.IAgent_getCommonHeartbeat().removeBehavior(fBehavior);
			fBehavior = null;
		}
	}

	public void ITimestampedRunnable_execute(long nowInMillis) {
		List features;
		synchronized (fFeatures) {
			// The sweep runs over a copy, so features can register or deregister during a check
			// without waiting or breaking the loop.
			features = new ArrayList(fFeatures);
		}
		for (int i = 0; i < features.size(); i++) {
			try {
				((StallFeature) features.get(i)).checkIfStalled(nowInMillis);
			} catch (ThreadDeath td) {
				// ThreadDeath is rethrown so the thread can stop. Any other failure is logged at
				// debug, and the sweep goes on with the next feature.
				throw td;
			} catch (Throwable t) {
				fAgent.IAgent_getModuleFeedback().debug(t);
			}
		}
	}
}
