package com.dorratra.math;

/**
 * Running count, total, minimum and maximum of the values combined so far. Minimum, maximum and
 * average are 0 while nothing has been combined. Not synchronized.
 */
public class RunningLongAverage {
	private long fCount;
	private long fTotal;
	private long fMinimum;
	private long fMaximum;

	public RunningLongAverage() {
	}

	public void combineValue(long value) {
		combineValue(value, 1, value, value);
	}

	/** Folds in count values whose average is average and whose bounds are minimum and maximum. */
	public void combineValue(long average, long count, long minimum, long maximum) {
		// Counts of zero or less are ignored, so they change neither the bounds nor the total.
		if (count <= 0) return;
		// The first batch sets the bounds directly; otherwise the 0 defaults would stay the
		// minimum or maximum.
		if (fCount == 0) {
			fMinimum = minimum;
			fMaximum = maximum;
		} else {
			if (minimum < fMinimum) fMinimum = minimum;
			if (maximum > fMaximum) fMaximum = maximum;
		}
		fCount += count;
		// Turns the batch back into a total: an average of 5 over 4 values adds 20.
		fTotal += average * count;
	}

	/** Total divided by count, rounded toward zero. */
	public long getAverage() {
		return fCount == 0 ? 0 : fTotal / fCount;
	}

	public long getCount() {
		return fCount;
	}

	public long getMinimum() {
		return fMinimum;
	}

	public long getMaximum() {
		return fMaximum;
	}

	public void reset() {
		fCount = 0;
		fTotal = 0;
		fMinimum = 0;
		fMaximum = 0;
	}
}
