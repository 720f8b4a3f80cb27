/*
 * Measures how much time tracers add to traced methods and publishes it as metrics and periodic
 * reports. storeAway takes each finished trace, finds or creates its probe's ProbeInfoOverheadInfo
 * in an aging map and adds elapsed and in-tracer nanoseconds. A heartbeat extractor, restarted
 * whenever the frequency property is set, reads and zeroes those counters, sorts the entries and
 * hands them to every registered logger. Four hot properties switch tracing, metrics and reports
 * and set the frequency. doStartService must run first, since it stores the agent. It also records
 * the last configuration change, directive load and class redefinition times.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.transformer.dynamic.IDirectiveLoadListener;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IAgedValue;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SustainabilityService extends ASimpleService implements ISustainabilityService, IConfigurationListener, IDirectiveLoadListener
{
	public static final String kRootMetrics = "Agent Stats|Sustainability";

	private static final String kSustainabiliyMetricsPropertyEnabled = "com.dorratra.introscope.agent.sustainabilitymetrics.enabled";

	private static final String kSustainabiliyMetricsPropertyMetricsEnabled = "com.dorratra.introscope.agent.sustainabilitymetrics.metrics.enabled";

	private static final String kSustainabiliyMetricsPropertyReportsEnabled = "com.dorratra.introscope.agent.sustainabilitymetrics.report.enabled";

	private static final String kSustainabiliyMetricsPropertyReportFrequencyEnabled = "com.dorratra.introscope.agent.sustainabilitymetrics.report.frequency";
	/**
	 * Default for the frequency property and initial value of fReportFrequency, used as the
	 * heartbeat period.
	 */
	private static final int kReportFrequency = 60000;

	private volatile IAgent agent;
	private volatile BooleanConfigurationProperty fAgentSustainabilityMetricsProperty;
	private volatile BooleanConfigurationProperty fAgentSustainabilityMetricsEnabledProperty;
	private volatile BooleanConfigurationProperty fAgentSustainabilityReportEnabledProperty;
	private volatile PositiveIntegerConfigurationProperty fAgentSustainabilityReportFrequencyProperty;

	public SustainabilityService(final String name_)
	{
		super(name_);
	}

	/**
	 * Volatile so values written by the property set methods are seen by readers on other threads
	 * without locking.
	 */
	private volatile boolean fIsTracingSustainabilityMetrics = false;
	private volatile boolean fAreSustainabilityMetricsEnabled = false;
	private volatile boolean fIsSustainabilityReportEnabled = false;

	private volatile int fReportFrequency = kReportFrequency;
	/**
	 * Maps ProbeInformation to ProbeInfoOverheadInfo; created the first time tracing is set true
	 * and never replaced afterwards, only cleared.
	 */
	private volatile IAgedMap fSustainabilityMap;

	private volatile IRegisteredBehavior extractorBehavior;

	private volatile IStringEveryEventDataAccumulator fConfigUdateTime = null;
	private volatile IStringEveryEventDataAccumulator fAutoProbeUdateTime = null;
	private volatile IStringEveryEventDataAccumulator fClassRedefinitionTime = null;

	private final class ReportExtrator implements ITimestampedRunnable
	{
		public void ITimestampedRunnable_execute(final long nowInMillis_)
		{
			// Skipped reports leave the counters growing, so the first report after re-enabling
			// covers the whole gap unless the map was cleared meanwhile.
			if (!fIsSustainabilityReportEnabled)
				return;
			final Map map = (Map)fSustainabilityMap;
			if (map != null)
			{
				final ArrayList result = new ArrayList();
				final Iterator i = map.entrySet().iterator();
				while (i.hasNext())
				{
					final Map.Entry e = (Map.Entry)i.next();
					final IAgedValue dv = (IAgedValue)e.getValue();
					final ProbeInformation info = (ProbeInformation)e.getKey();
					final ProbeInfoOverheadInfo overhead = (ProbeInfoOverheadInfo)dv.get();

					final SustainabilityReportEntry ri = new SustainabilityReportEntry();
					ri.setInfo(info);

					// getLongAndSet(0) reads and zeroes in one step. Example: 3000 ns total and
					// 450 ns in tracers gives 15.0, stored as 15; a zero total makes the division
					// NaN or infinite, which the int cast turns into 0 or Integer.MAX_VALUE.
					ri.setTotal(overhead.fGlobalTimeInMethod.getLongAndSet(0L));
					ri.setInTracers(overhead.fTraceTimeInMethod.getLongAndSet(0L));
					final double percentage = 100.0 * ((double)ri.getInTracers() / (double)ri.getTotal());
					ri.setPercentage(new Integer((int)Math.floor(percentage)));
					result.add(ri);
				}
				// Requires SustainabilityReportEntry to be Comparable; loggers receive the list in
				// this order.
				Collections.sort(result);
				final List snapshot = getLoggerSnapshot();
				final Iterator i2 = snapshot.iterator();
				while (i2.hasNext())
				{
					final ISustainabilityReportLogger logger = (ISustainabilityReportLogger)i2.next();
					logger.log(result);
				}
			}
		}
	}

	/**
	 * Copies the set under its lock so loggers run without holding it, and add or remove calls
	 * during a report cannot disturb the iteration.
	 */
	private List getLoggerSnapshot()
	{
		final List result = new ArrayList();
		synchronized (fLoggers)
		{
			final Iterator i = fLoggers.iterator();
			while (i.hasNext())
				result.add(i.next());
			return result;
		}
	}

	static final Module kModule = new Module("SustainabilityService");

	/**
	 * Static, so the set is shared by all instances of this service; every access synchronizes on
	 * the set itself.
	 */
	static final Set fLoggers = new HashSet();

	public void addSustainabilityReportLogger(final ISustainabilityReportLogger logger_)
	{
		synchronized (fLoggers)
		{
			fLoggers.add(logger_);
		}
	}

	public void removeSustainabilityReportLogger(final ISustainabilityReportLogger logger_)
	{
		synchronized (fLoggers)
		{
			fLoggers.remove(logger_);
		}
	}

	public void clearSustainabilityReportLoggerSet()
	{
		synchronized (fLoggers)
		{
			fLoggers.clear();
		}
	}

	private final class AgentSustainabilityMetricsProperty extends BooleanConfigurationProperty
	{
		private AgentSustainabilityMetricsProperty(final String name_, final Boolean defaultValue_, final String descriptionKey_,
				final IModuleFeedbackChannel feedback_, final Module module_, final IStringLocalizer localizer_)
		{
			super(name_, defaultValue_, descriptionKey_, feedback_, module_, localizer_);
		}

		public void set(final Object newValue_)
		{
			// Setting true creates the map only if none exists yet; any other call, true or false,
			// clears an existing map and drops all per-probe counters. Without a concurrent map
			// factory the map stays null, so startSustainabilityTrace keeps returning null.
			fIsTracingSustainabilityMetrics = ((Boolean)newValue_).booleanValue();
			if (fIsTracingSustainabilityMetrics && (fSustainabilityMap == null))
			{
				final IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
				if (factory != null)
				{
					fSustainabilityMap = factory.getConcurrentAgingMap("sustainabilityMetrics");
				}
			}
			else if (fSustainabilityMap != null)
			{
				((Map)fSustainabilityMap).clear();
			}
		}
	}

	private BooleanConfigurationProperty createAgentSustainabilityConfigurationParameter(final Module module_, final IModuleFeedbackChannel feedback_,
			final IStringLocalizer localizer_)
	{
		BooleanConfigurationProperty instance = new AgentSustainabilityMetricsProperty(kSustainabiliyMetricsPropertyEnabled, Boolean.FALSE,
				"Agent_Sustainability_Property_Name", feedback_, module_, localizer_);

		return instance;
	}

	protected void doStartService(final IAgent agent_, final Map parameters_) throws Exception
	{
		// The agent is stored before the properties are built and registered because their set
		// methods read it.
		this.agent = agent_;

		this.fAgentSustainabilityMetricsProperty = createAgentSustainabilityConfigurationParameter(kModule, agent_.IAgent_getModuleFeedback(),
				agent_.IAgent_getStringLocalizer());

		this.fAgentSustainabilityMetricsEnabledProperty = new AgentSustainabilityMetricsEnabledProperty(kSustainabiliyMetricsPropertyMetricsEnabled,
				Boolean.FALSE, "Agent_Sustainability_Metric_Enabled_Property_Name", agent_.IAgent_getModuleFeedback(), kModule, agent_
						.IAgent_getStringLocalizer());

		this.fAgentSustainabilityReportEnabledProperty = new AgentSustainabilityReportsEnabledProperty(kSustainabiliyMetricsPropertyReportsEnabled,
				Boolean.FALSE, "Agent_Sustainability_Report_Enabled_Property_Name", agent_.IAgent_getModuleFeedback(), kModule, agent_
						.IAgent_getStringLocalizer());

		this.fAgentSustainabilityReportFrequencyProperty = new AgentSustainabilityReportsFrequencyProperty(kSustainabiliyMetricsPropertyReportFrequencyEnabled,
				new Integer(kReportFrequency), "Agent_Sustainability_Report_Frequency_Property_Name", agent_.IAgent_getModuleFeedback(), kModule, agent_
						.IAgent_getStringLocalizer());

		agent_.IAgent_getConfigurationManager().add(this.fAgentSustainabilityMetricsProperty, true);
		agent_.IAgent_getConfigurationManager().add(this.fAgentSustainabilityMetricsEnabledProperty, true);
		agent_.IAgent_getConfigurationManager().add(this.fAgentSustainabilityReportEnabledProperty, true);
		agent_.IAgent_getConfigurationManager().add(this.fAgentSustainabilityReportFrequencyProperty, true);

		String metricName = "Agent Stats|Sustainability|Configuration:Last Profile Update Time";
		this.fConfigUdateTime = agent_.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(metricName);
		// Each timestamp metric is seeded with the start time; the callbacks below append a new
		// time on each event.
		this.fConfigUdateTime.IStringEveryEventDataAccumulator_addString(new java.util.Date(System.currentTimeMillis()).toString());
		// Registered only after fConfigUdateTime exists, since onChange writes to it.
		agent.addConfigurationListener(this);
		
		metricName = "Agent Stats|Sustainability|Configuration:Last AutoProbe Reload Time";
		this.fAutoProbeUdateTime = agent_.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(metricName);
		this.fAutoProbeUdateTime.IStringEveryEventDataAccumulator_addString(new java.util.Date(System.currentTimeMillis()).toString());
		
		metricName = "Agent Stats|Sustainability|Configuration:Last Class Redefinition Time";
		this.fClassRedefinitionTime = agent_.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(metricName);
		this.fClassRedefinitionTime.IStringEveryEventDataAccumulator_addString(new java.util.Date(System.currentTimeMillis()).toString());
		
		
		// Without a dynamic instrumentation transformer, notifyDirectivesLoaded is not registered,
		// and the AutoProbe reload time keeps its start value.
		IDynamicInstrumentationTransformer transformer = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
		if (transformer != null)
			transformer.registerDirectiveLoadListener(this);

		agent.IAgent_getTracerAdministrator().setService(this);

		// The file logger reads the agent's properties now and again on each change, and joins the
		// shared logger set like any other logger.
		SustainabilityReportLogger logger = new SustainabilityReportLogger(getAgent(), getAgent().IAgent_getConfigurationResource());
		agent.addConfigurationListener(logger);
		addSustainabilityReportLogger(logger);
	}

	private final class AgentSustainabilityReportsFrequencyProperty extends PositiveIntegerConfigurationProperty
	{
		private AgentSustainabilityReportsFrequencyProperty(final String name_, final Integer defaultValue_, final String descriptionKey_,
				final IModuleFeedbackChannel feedback_, final Module module_, final IStringLocalizer localizer_)
		{
			super(name_, defaultValue_, descriptionKey_, feedback_, module_, localizer_);
		}

		public void set(final Object newValue_)
		{
			// The period is stored first because startReportBehavior reads fReportFrequency; the
			// old behavior is closed so each set call replaces the extractor rather than adding
			// another.
			fReportFrequency = ((Integer)newValue_).intValue();
			if (extractorBehavior != null)
			{
				extractorBehavior.close();
			}
			extractorBehavior = startReportBehavior(getAgent());
		}
	}

	private IRegisteredBehavior startReportBehavior(final IAgent agent_)
	{
		// Registers a new ReportExtrator with the common heartbeat at the current fReportFrequency
		// and returns the handle that a later frequency change closes.
		return agent_.IAgent_getCommonHeartbeat().addBehavior(new ReportExtrator(), "High Concurrency Stall Feature", true, fReportFrequency, false);
	}

	private final class AgentSustainabilityReportsEnabledProperty extends BooleanConfigurationProperty
	{
		private AgentSustainabilityReportsEnabledProperty(final String name_, final Boolean defaultValue_, final String descriptionKey_,
				final IModuleFeedbackChannel feedback_, final Module module_, final IStringLocalizer localizer_)
		{
			super(name_, defaultValue_, descriptionKey_, feedback_, module_, localizer_);
		}

		public void set(final Object newValue_)
		{
			fIsSustainabilityReportEnabled = ((Boolean)newValue_).booleanValue();
		}
	}

	private final class AgentSustainabilityMetricsEnabledProperty extends BooleanConfigurationProperty
	{
		private AgentSustainabilityMetricsEnabledProperty(final String name_, final Boolean defaultValue_, final String descriptionKey_,
				final IModuleFeedbackChannel feedback_, final Module module_, final IStringLocalizer localizer_)
		{
			super(name_, defaultValue_, descriptionKey_, feedback_, module_, localizer_);
		}

		public void set(final Object newValue_)
		{
			// Clearing the map forces new ProbeInfoOverheadInfo objects, whose constructors read
			// this flag again and create or omit their accumulators to match.
			fAreSustainabilityMetricsEnabled = ((Boolean)newValue_).booleanValue();
			if (fSustainabilityMap != null)
				((Map)fSustainabilityMap).clear();
		}
	}

	/**
	 * Returns null when tracing is off or the map does not exist, so callers must check the result
	 * before using it.
	 */
	public ISustainabilityServiceTrace startSustainabilityTrace()
	{
		if (fIsTracingSustainabilityMetrics && (fSustainabilityMap != null))
		{
			final ISustainabilityServiceTrace trace = new SustainabilityServiceTrace(this);
			return trace;
		}
		return null;
	}

	public IAtomicNumberFactory getFactory()
	{
		// ProbeInfoOverheadInfo uses this factory to create its counters, so the agent must
		// already be set.
		return this.agent.IAgent_getAtomicNumberFactory();
	}

	public ProbeInfoOverheadInfo getProbeInfoOverheadInfo(final ProbeInformation probeInformation_)
	{
		// Needs fSustainabilityMap to be non-null. On a miss, a new entry is offered with
		// addAgedIfAbsent; if that returns an existing entry, it is used instead and the new
		// object is discarded.
		ProbeInfoOverheadInfo result = (ProbeInfoOverheadInfo)fSustainabilityMap.getAged(probeInformation_);
		if (null == result)
		{
			result = new ProbeInfoOverheadInfo(this, probeInformation_);
			ProbeInfoOverheadInfo existingResult = (ProbeInfoOverheadInfo)fSustainabilityMap.addAgedIfAbsent(probeInformation_, result);
			if (existingResult != null)
			{
				result = existingResult;
			}
		}
		return result;
	}

	public void storeAway(final ISustainabilityServiceTrace sustainabilityServiceTrace_)
	{
		final ProbeInfoOverheadInfo info = getProbeInfoOverheadInfo(sustainabilityServiceTrace_.getProbeInfo());

		final long totalElapsedTime = sustainabilityServiceTrace_.getTotalElapsedTime();
		final long totalTimeInTracers = sustainabilityServiceTrace_.getTotalTimeInTracers();
		// The counters grow whether or not metrics are enabled, so reports work with metrics
		// switched off.
		final long currentTotal = info.fGlobalTimeInMethod.addLongAndGet(totalElapsedTime);
		final long currentTracer = info.fTraceTimeInMethod.addLongAndGet(totalTimeInTracers);
		if (fAreSustainabilityMetricsEnabled && (info.fGlobal != null) && (info.fTracers != null) && (info.fPercentage != null))
		{
			info.fGlobal.ILongAggregatingDataAccumulator_recordDataPoint(totalElapsedTime);
			info.fTracers.ILongAggregatingDataAccumulator_recordDataPoint(totalTimeInTracers);
			// The percentage uses the running totals since the last report, not this trace alone:
			// totals of 2000 and 150 ns give 7.5, recorded as 7.
			final double percentage = 100.0 * ((double)currentTracer / (double)currentTotal);
			final int percentageTotal = (int)Math.floor(percentage);
			info.fPercentage.IIntegerAggregatingDataAccumulator_recordDataPoint(percentageTotal);
		}
	}

	public IAgent getAgent()
	{
		return this.agent;
	}

	public boolean isSustainabilityMetricsEnabled()
	{
		return this.fAreSustainabilityMetricsEnabled;
	}

	public long getNanoTime()
	{
		return agent.getNanoTime();
	}

	public void onChange(final IndexedProperties newProps_)
	{
		// Runs on each configuration change and appends the current time as the last profile
		// update.
		this.fConfigUdateTime.IStringEveryEventDataAccumulator_addString(new java.util.Date(System.currentTimeMillis()).toString());
	}

	public void notifyDirectivesLoaded()
	{
		// Directive-load and redefinition callbacks each append the current time to their own
		// timestamp metric.
		this.fAutoProbeUdateTime.IStringEveryEventDataAccumulator_addString(new java.util.Date(System.currentTimeMillis()).toString());
	}

	public void notifyRedefinitionComplete()
	{
		this.fClassRedefinitionTime.IStringEveryEventDataAccumulator_addString(new java.util.Date(System.currentTimeMillis()).toString());
	}
}
