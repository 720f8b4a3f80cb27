/*
 * Periodically asks registered listeners to remove aged metric data, with timing and limits taken
 * from hot configuration properties. Each property's set callback writes a volatile field that the
 * heartbeat run reads. The heartbeat behavior starts when the first listener is added and is
 * closed when the last one is removed. Each run copies the listener list under its lock, then
 * calls every listener with the chunk size, exclusion filter and doubled timeslice count, stamping
 * the time before and after.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoveMetricDataWatcher implements ITimestampedRunnable {
    private final List listeners = new ArrayList(3);
    private final IntervalHeartbeat heartbeat;
    private volatile IRegisteredBehavior behavior;
    private volatile boolean removeMetricOn;
    private volatile int timeInterval;
    private volatile int dataChunk;
    private volatile MetricExclusionFilter fMetricExclusionFilter;
    private volatile int fMetricRemovalTimesliceIntervals;
    /**
     * When true, the two properties that have a minimum default accept lower values instead of
     * throwing.
     */
    private boolean bAllowBelowDefaults;

    public RemoveMetricDataWatcher(IntervalHeartbeat heartbeat, ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer, boolean allowBelowDefaults) {
        this.heartbeat = heartbeat;
        this.bAllowBelowDefaults = allowBelowDefaults;
        defineConfigurationProperties(configManager, module, feedback, localizer);
    }

    private void defineConfigurationProperties(ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
        // A null value leaves the previous flag in place. The default is false, so runs remove
        // nothing until the property is turned on.
        configManager.add(new BooleanConfigurationProperty("introscope.agent.metricAging.turnOn", Boolean.FALSE, "Agent_Metric_Aging", feedback, module, localizer) {
            @Override
            public void set(Object value) {
                if (value != null) {
                    RemoveMetricDataWatcher.this.removeMetricOn = ((Boolean) value).booleanValue();
                }
            }
        });
        configManager.add(new IntegerConfigurationProperty("introscope.agent.metricAging.heartbeatInterval", new Integer(86400), "Agent_Metric_Aging_Interval", "Hot_Property_Units_Seconds", false, false, feedback, module, localizer) {
            @Override
            public boolean validate(Object value) {
                // Values below 86400 throw unless lower values are allowed. An accepted value
                // passes with a warning when the heartbeat's minimum period is not 86400;
                // otherwise anything under 120 is rejected. For example, with lower values allowed
                // and a minimum period of 86400, 60 fails and 300 passes.
                if (((Integer) value).intValue() >= 86400 || RemoveMetricDataWatcher.this.bAllowBelowDefaults) {
                    if (RemoveMetricDataWatcher.this.heartbeat.getMinimumPeriodInMillis() != 86400) {
                        getFeedback().warn(new StringBuilder().append("The aging heartbeat has been set to ").append(RemoveMetricDataWatcher.this.heartbeat.getMinimumPeriodInMillis()).append(" and validation of the proposed value ").append(value).append(" for the property ").append("introscope.agent.metricAging.heartbeatInterval").append(" is not possible. The property value will be accepted as is").toString());
                        return true;
                    } else if (value != null && ((Integer) value).intValue() < 120) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    throw new IllegalArgumentException("Value cannot be below the default value");
                }
            }

            @Override
            public void set(Object value) {
                // Seconds, read only when startBehavior runs (86400 becomes 86,400,000 ms there).
                // A change therefore applies the next time the behavior is started.
                RemoveMetricDataWatcher.this.timeInterval = ((Integer) value).intValue();
            }
        });
        configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.metricAging.dataChunk", new Integer(500), "Agent_Metric_Aging_DataChunk", null, true, false, feedback, module, localizer) {
            @Override
            public void set(Object value) {
                // Passed unchanged to every listener on each run. The default is 500.
                RemoveMetricDataWatcher.this.dataChunk = ((Integer) value).intValue();
            }
        });
        configManager.add(new ConfigurationProperty("introscope.agent.metricAging.metricExclude.ignore", new ArrayList(), "Agent_Metric_Aging_Exclusion_List", null, true, false, true, feedback, module, localizer) {
            @Override
            public Object convert(String sval) {
                // Each list entry is trimmed before it is added to the exclusion list.
                return sval.trim();
            }

            @Override
            public void set(Object value) {
                // A new filter replaces the field wholesale, so a run sees either the old filter
                // or the new one, never a mix.
                RemoveMetricDataWatcher.this.fMetricExclusionFilter = new MetricExclusionFilter((String[]) ((List) value).toArray(new String[0]));
            }
        });
        configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.metricAging.numberTimeslices", new Integer(180000), "Agent_Metric_Aging_Timeslice_Intervals", null, true, false, feedback, module, localizer) {
            @Override
            public boolean validate(Object value) {
                // Values below 180000 throw unless lower values are allowed.
                if (((Integer) value).intValue() >= 180000 || RemoveMetricDataWatcher.this.bAllowBelowDefaults) {
                    return true;
                }
                throw new IllegalArgumentException("Value cannot be below the default value");
            }

            @Override
            public void set(Object value) {
                // Stored doubled: the default of 180000 reaches listeners as 360000.
                RemoveMetricDataWatcher.this.fMetricRemovalTimesliceIntervals = ((Integer) value).intValue() * 2;
            }
        });
    }

    @Override
    public void ITimestampedRunnable_execute(long now) {
        // With aging off, the scheduled run still fires but does nothing.
        if (this.removeMetricOn) {
            List list = null;
            synchronized (this.listeners) {
                if (this.listeners.size() > 0) {
                    // Copying lets listeners be added or removed while the loop runs, and the
                    // callbacks run outside the lock.
                    list = new ArrayList(this.listeners);
                }
            }
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    IRemoveMetricDataListener listener = (IRemoveMetricDataListener) it.next();
                    // Uses the current clock, not the heartbeat's now argument, so the two stamps
                    // bracket this listener's own removal work.
                    listener.setUpdateTimestamp(System.currentTimeMillis());
                    listener.removeMetricData(this.dataChunk, this.fMetricExclusionFilter, this.fMetricRemovalTimesliceIntervals);
                    listener.setUpdateTimestamp(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Safe to call before any start because of the null check. The field keeps the closed behavior
     * afterwards.
     */
    public void shutdown() {
        if (this.behavior != null) {
            this.behavior.close();
        }
    }

    public void startBehavior() {
        // Converts the configured seconds to milliseconds for the heartbeat.
        this.behavior = this.heartbeat.addBehavior(this, "Remove Metric Data", true, this.timeInterval * 1000, false);
    }

    /**
     * Only the change from zero listeners to one starts the behavior, and startBehavior runs after
     * the lock is released.
     */
    public void addListener(IRemoveMetricDataListener listener) {
        boolean shouldStartBehavior = false;
        // Locks the list, the same lock the run loop copies under.
        synchronized (this.listeners) {
            if (this.listeners.size() == 0) {
                shouldStartBehavior = true;
            }
            this.listeners.add(listener);
        }
        if (shouldStartBehavior) {
            startBehavior();
        }
    }

    /**
     * Removing the last listener closes the behavior. On an empty list it returns false without
     * changing anything, and removing an unknown listener from a non-empty list leaves the
     * behavior running.
     */
    public boolean removeListener(IRemoveMetricDataListener listener) {
        boolean removed = false;
        boolean shouldStopBehavior = false;
        synchronized (this.listeners) {
            if (this.listeners.size() > 0) {
                removed = this.listeners.remove(listener);
                if (this.listeners.size() == 0) {
                    shouldStopBehavior = true;
                }
            }
        }
        if (shouldStopBehavior) {
            shutdown();
        }
        return removed;
    }

    /**
     * The interval in seconds as last set by the property, which may differ from the period the
     * running behavior was started with.
     */
    protected int getTimeInterval() {
        return this.timeInterval;
    }
}
