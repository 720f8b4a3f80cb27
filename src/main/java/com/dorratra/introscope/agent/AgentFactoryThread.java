package com.dorratra.introscope.agent;

/**
 * Thread class of every thread the agent creates. Tracer loading checks for exactly this class, so
 * it is not meant to be subclassed.
 */
public final class AgentFactoryThread extends Thread {

	/**
	 * The only constructor, so every agent thread is given a group and a name.
	 */
	public AgentFactoryThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}
}
