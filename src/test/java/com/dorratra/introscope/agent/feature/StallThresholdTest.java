package com.dorratra.introscope.agent.feature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.util.adt.IWeakIdentityMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stall rule of the stall checker: a component is stalled once it started before now minus the
 * threshold (the checker's stallStart); after a reported stall the time of that report counts as
 * its start.
 */
public class StallThresholdTest {

	private StallPoint fStallPoint;

	/**
	 * Loading StallFeatureBase makes an agent (its static part asks for one), which starts the
	 * stall feature with its map of stall points; a map of this test's own is used only if that
	 * failed. The stall point is the current thread's: the feature's checker leaves a live thread
	 * whose stall point holds no call alone.
	 */
	@Before
	public void stallPointOfTheThread() {
		// The test's own map is installed only when the agent gave none.
		if (StallFeatureBase.getStallPoints() == null) {
			final Map map = new IdentityHashMap();
			StallFeatureBase.fStallPointsMap = (IWeakIdentityMap) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IWeakIdentityMap.class },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							// Any method other than getWeak and putWeak is taken as removeWeak.
							return method.getName().equals("getWeak") ? map.get(args[0]) : method.getName().equals("putWeak") ? map.put(args[0], args[1]) : map.remove(args[0]);
						}
					});
		}
		fStallPoint = new StallPoint();
		// The stall point is registered for the thread the fake component's getMyThread returns.
		StallFeatureBase.getStallPoints().putWeak(Thread.currentThread(), fStallPoint);
	}

	@After
	public void removeStallPoint() {
		// Removing the stall point keeps this test's report times out of later tests.
		StallFeatureBase.getStallPoints().removeWeak(Thread.currentThread());
	}

	private IStackElement startedAt(final long start) {
		return (IStackElement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IStackElement.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getWallClockStartTime"))
					return Long.valueOf(start);
				if (method.getName().equals("getMyThread"))
					return Thread.currentThread();
				// Any other call fails the test, so isComponentStalled uses only these two.
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	@Test
	public void stalledOnlyWhenStartedBeforeNowMinusThreshold() {
		long threshold = 2000, started = 10000;
		// The second argument is stallStart, now minus the threshold. Started at 10000 with a
		// threshold of 2000, now 12000 gives 10000, which is not stalled. Now 12001 gives 10001,
		// which is stalled: the start has to be strictly before.
		assertFalse(StallFeatureBase.isComponentStalled(startedAt(started), (started + threshold) - threshold));
		assertTrue(StallFeatureBase.isComponentStalled(startedAt(started), (started + threshold + 1) - threshold));
	}

	@Test
	public void afterAReportedStallTheReportTimeIsTheStart() {
		// A report at 15000 moves the start to 15000.
		fStallPoint.updateLastReportedStallTime(15000);
		assertFalse(StallFeatureBase.isComponentStalled(startedAt(10000), 15000));
		assertTrue(StallFeatureBase.isComponentStalled(startedAt(10000), 15001));
		// a report older than the component (an earlier call on the thread) does not count
		fStallPoint.updateLastReportedStallTime(9000);
		// The report at 9000 is before the start at 10000, so the component's own start applies.
		assertFalse(StallFeatureBase.isComponentStalled(startedAt(10000), 10000));
		assertTrue(StallFeatureBase.isComponentStalled(startedAt(10000), 10001));
	}
}
