package com.dorratra.introscope.agent.recording;

import com.dorratra.util.Glob;

import java.util.ArrayList;

/**
 * Describes a metric filter. 
 * Metric filter is a set of expressions. Those metrics who match any of these expressions are to be excluded.
 */
public class MetricExclusionFilter
{
	private final String[]			fFilters;
	private final Glob[]  		fGlobs;
	/**
	 * Constructor of the new filter. Empty expressions are ignored.
	 * @param filters The array of expressions. Expressions -- is a set of simple glob at the moment.
	 */
	public MetricExclusionFilter(String[] filters)
	{
		// The original array is kept as given, empty entries included, so getFilter and equals see
		// exactly what was passed in.
		fFilters = filters;
		ArrayList globsList = new ArrayList();
		if (filters != null)
		{
			for (int i = 0; i < fFilters.length; i++)
			{
				// An empty expression is skipped instead of being compiled; a null entry would
				// throw here.
				if (fFilters[i].length() != 0)
				{
					globsList.add(new Glob(fFilters[i]));
				}
			}
		}
		// With null or all-empty input this array is empty, so isOK returns true for every metric.
		fGlobs = (Glob[])globsList.toArray(new Glob[globsList.size()]);
	}

	/**
	 * Returns the filter in the form of strings, suitable for the filter constructor.
	 */
	public String[] getFilter()
	{
		return fFilters;
	}

	/**
	 * returns true if the given metric is not in the filter list
	 * @return True if the metric is to be reported and collected, false if it is to be ignored.
	 */
	public boolean isOK(String metricPath)
	{
		return computeIsOK(metricPath);
	}


	private boolean computeIsOK(String metricPath)
	{
		// The first matching glob decides; with patterns {"A*", "B*"}, "Agent|x" is rejected
		// without checking "B*".
		for (int i = 0; i < fGlobs.length; i++)
		{
			if (fGlobs[i].matches(metricPath))
			{
				return false;
			}
		}
		return true;
	}

	public boolean equals(Object obj)
	{
		// Equality compares only the raw filter strings, in order; {"a","b"} and {"b","a"} are not
		// equal.
		if (obj == null || ! (obj instanceof MetricExclusionFilter))
		{
			return false;
		}
		String[] filters = ((MetricExclusionFilter) obj).getFilter();
		if (fFilters == null || filters == null)
		{
			// Two filters built from null are equal; a null filter never equals a non-null one,
			// even an empty one.
			return fFilters == filters;
		}
		if (fFilters.length != filters.length)
		{
			return false;
		}
		for (int i = 0; i < fFilters.length; i++)
		{
			if (!fFilters[i].equals(filters[i]))
			{
				return false;
			}
		}

		return true;
	}

}
