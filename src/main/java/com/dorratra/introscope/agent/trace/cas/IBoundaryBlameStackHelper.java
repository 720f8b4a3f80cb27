package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.blame.BoundaryBlameStack;

/**
 * Per-thread helper that tracks the current frontend and backend for a boundary blame stack.
 */
public interface IBoundaryBlameStackHelper
{
	public String getFrontend();
	public String getBackend();
	public void setBoundaryBlameStack(BoundaryBlameStack stack);
	/**
	 * The signal methods report frontends and backends as they are pushed and popped, which keeps
	 * getFrontend, getBackend and isInBackend current.
	 */
	public void signalNewFrontend(String frontend);
	public void signalNewBackend(String backend);
	public void signalFrontendPopped(String frontend);
	public void signalBackendPopped(String backend);
	public boolean isInBackend();
}
