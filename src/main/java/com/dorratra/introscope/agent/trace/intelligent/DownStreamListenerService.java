/*
 * Sends traces for GUIDs of downstream transactions that are waiting in the shared transaction
 * cache, with a cap on how many can be sent in each interval. Each run takes the pending GUIDs,
 * skips filler entries and passes each one to a DownstreamTransactionHarvester while the
 * per-interval count is below the clamp. The constructor schedules a heartbeat task that resets
 * that count and the clamp-message flag every minute, so the clamp limits traces per minute.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DownStreamListenerService implements Runnable
{
	
	/***********************************************************************************************
	 * Processes downstream transactions:
	 * 	a] reads the GUIDs of downstream transactions from the
	 *  	{@link HighPerformanceTransactionCache} downstream GUID cache
	 * 	
	 * 	b] applies a per interval clamp on the number of traces
	 * 
	 * 	c] sends a trace for each GUID through the {@link DownstreamTransactionHarvester}
	 * 
	 */
	
	
	HighPerformanceTransactionCache highPerformanceCache;
	/* downstream GUIDs to be processed */
	QueueMapCache<String, Boolean> downStreamGUIDCache;
	int tracesSentSetMaxSize;
	DownstreamTransactionHarvester harvesterInstance;
	IAgent agent;
	/**
	 * Static and replaced by each constructor call, so all instances share the most recently
	 * created counter.
	 */
	public static AtomicInteger tracesPerIntervalCount; 
	int  downStreamPerIntervalTracesClamp;
	
	/**
	 * Reset period for the per-interval count, in milliseconds: 60 * 1000 = 60000.
	 */
	private static int tracesClampPollingDelay = 60 * 1000;		// one minute
	private static boolean isClampMessagePrinted = false;
	
	public DownStreamListenerService(int size, IAgent agent)
	{
		this.agent				 	 = agent;
		highPerformanceCache 		 = HighPerformanceTransactionCache.getInstance();
		downStreamGUIDCache 		 = highPerformanceCache.getDownStreamGUIDCache();
		tracesSentSetMaxSize		 = size;
		harvesterInstance 		 	 = new DownstreamTransactionHarvester();
	 	tracesPerIntervalCount 		 = new AtomicInteger(0);
	 	// The clamp is the cross-process multiplier times the auto-trace clamp limit. For example,
	 	// a multiplier of 2 and a limit of 10 allow 20 traces per interval.
	 	downStreamPerIntervalTracesClamp = CrossProcessAutoTracingConfiguration.getCrossProcessDownstreamClampMultiplier()*AutoTracingClampHelper.fClampLimit;
	 	startCountingTracesSent();
	}
	
	
	@Override
	public void run()
	{
		try
		{
			// Recomputed on every run, so changes to the multiplier or clamp limit apply without a
			// new service.
			downStreamPerIntervalTracesClamp = CrossProcessAutoTracingConfiguration.getCrossProcessDownstreamClampMultiplier()*AutoTracingClampHelper.fClampLimit;
			ArrayList<String> incomingGUIDs = downStreamGUIDCache.getMapEntries();

			for( String guid : incomingGUIDs )
			{
				// Filler entries are skipped and never count as traces.
				if(!guid.equals(HighPerformanceTransactionCache.UPSTREAM_GUID_FILLER))
				{
					if(tracesPerIntervalCount.get() < downStreamPerIntervalTracesClamp )
					{
						if (CrossProcessLogger.isDebugEnabled()) {					
							CrossProcessLogger.logDebugMessage("Downstream agent calling createAndSendTrace for: " + guid);
						}
						createAndSendTrace(guid);
					}
				}
				// Logs at most once per interval, and only when the count exceeds the clamp. A
				// count equal to the clamp produces no message.
				if ( tracesPerIntervalCount.get() > downStreamPerIntervalTracesClamp && CrossProcessLogger.isDebugEnabled() && !isClampMessagePrinted) {
					isClampMessagePrinted = true;
					CrossProcessLogger.logDebugMessage("Downstream per interval trace clamp of size " + downStreamPerIntervalTracesClamp + " is hit");
				}
			}

		}
		catch (Exception e)
		{
			// All exceptions are caught so that run does not throw. They are reported only when
			// debug logging is on.
			if (CrossProcessLogger.isDebugEnabled())
				CrossProcessLogger.logDebugMessage("Exception occurred in DownStream harvester thread" , e);
		}			
	}
	
	private void createAndSendTrace(String GUID)
	{
		harvesterInstance.sendTrace(GUID);
	}
	
	private void startCountingTracesSent() 
	{
		// resets the per interval trace count and the clamp message flag
		agent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
			@Override
			public void ITimestampedRunnable_execute(long nowInMillis) 
			{
				// Resetting to zero lets sending resume in the next interval, and clearing the
				// flag lets the clamp message appear again.
				tracesPerIntervalCount.set(0);
				isClampMessagePrinted = false;
			}
		}, "DownStreamListenerService", true, tracesClampPollingDelay, false);	
	}
}
