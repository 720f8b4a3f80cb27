/*
 * Lets up to a set number of requests through per reset period. It registers itself with a
 * heartbeat whose behaviour sets the count back to zero. request consumes one slot and warns once,
 * when the first request over the limit arrives. peekIsOK checks without consuming, and
 * setThrottle changes the limit while keeping the current count.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

public class Throttle implements ITimestampedRunnable
{
	private int currentCount;
	private int throttle;
	private final IModuleFeedbackChannel feedbackChannel;

	public Throttle(IntervalHeartbeat clearHeartbeat, IModuleFeedbackChannel feedbackChannel, int throttle)
	{
		this.feedbackChannel = feedbackChannel;
		this.throttle = throttle;
		this.currentCount = 0;

		// Registers this object under "Throttle clear" with an interval value of 15000; each run
		// calls ITimestampedRunnable_execute, which opens a new window.
		clearHeartbeat.addBehavior(this, "Throttle clear", true, 15000, false);

	}

	public void ITimestampedRunnable_execute(long t)
	{
		synchronized (this)
		{
			this.currentCount = 0;
		}
	}

	public boolean peekIsOK()
	{
		synchronized (this)
		{
			// Reads without consuming a slot.
			return currentCount < throttle;
		}
	}

	public void setThrottle( int aThrottle )
	{
		synchronized ( this )
		{
			this.throttle = aThrottle;
		}
	}

	public boolean request()
	{
		int cur = 0;
		synchronized (this)
		{
			// The pre-increment value is taken under the lock. With a limit of 10, requests with
			// cur 0 to 9 pass. The eleventh has cur 10, which warns and is refused. Later requests
			// are refused silently until the next reset.
			cur = currentCount++;
		}

		if (cur == throttle)
		{
			feedbackChannel.warn("Temporarily throttling the errors sent because more than " + throttle + " have occurred in a short time");
		}

		if (cur < throttle)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	@Override
	/*
	 * Reports the configured throttle limit.
	 */
	public String toString ()
	{
		// Used in the factory's log line to show the configured limit.
		return( String.valueOf( this.throttle ) );
	}
}
