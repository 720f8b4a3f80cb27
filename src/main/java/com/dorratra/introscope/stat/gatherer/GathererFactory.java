package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.TypeInquisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks the gatherer class for a metric type cookie, and keeps the shared cache that maps a blame
 * resource to the blame-handling gatherers holding data for it.
 */
public class GathererFactory {
	private static final Map sBlameStackSnapshotCache = new HashMap();

	private GathererFactory() {
	}

	/**
	 * Strings: every-event gatherer (constant strings repeat). Counters, rates, interval counters
	 * and constants: counter gatherers. Other numeric types (durations, percentages...): averages.
	 */
	public static IGatherer newGathererByType(int typeCookie, long startTimestampInMillis) {
		// Checked first, so a string type never reaches the numeric branches.
		if (TypeInquisitor.isString(typeCookie))
			return new StringEveryEventGatherer(typeCookie, startTimestampInMillis);
		// Constants count as counters, so they keep their value across intervals instead of being
		// averaged.
		boolean counting = TypeInquisitor.isCounter(typeCookie) || TypeInquisitor.isRate(typeCookie)
				|| TypeInquisitor.isIntervalCounter(typeCookie) || TypeInquisitor.isConstant(typeCookie);
		if (TypeInquisitor.isInteger(typeCookie))
			return counting ? (IGatherer) new IntegerCounterGatherer(typeCookie, startTimestampInMillis)
					: new IntegerAverageGatherer(typeCookie, startTimestampInMillis);
		if (TypeInquisitor.isLong(typeCookie))
			return counting ? (IGatherer) new LongCounterGatherer(typeCookie, startTimestampInMillis)
					: new LongAverageGatherer(typeCookie, startTimestampInMillis);
		// A cookie that is neither string, int nor long has no gatherer.
		throw new IllegalArgumentException("No gatherer for type 0x" + Integer.toHexString(typeCookie));
	}

	/**
	 * The map (resource name -> list of gatherers) the caller reads and extends under the map's own
	 * lock. One map serves all resources.
	 */
	public static Map getBlameStackSnapshotCache(String metricResourceName) {
		// The name is not used: every resource shares this one map, keyed by resource name.
		return sBlameStackSnapshotCache;
	}
}
