package com.dorratra.introscope.spec.agent.beans.autotracing;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.io.Serializable;

/**
 * Defines an agent metric threshold trigger for auto-tracing. When the elapsed time of the associated metric fires over its threshold in milliseconds auto-tracing will turn on.
 * 
 */
public class AgentMetricThresholdTrigger implements IAutoTracingTrigger, Serializable
{
   private static final long serialVersionUID = 5481867891373658614L;

   /**
	* The key for the associated metric event that this trigger listens to.
	*/
   private final AgentMetric.AgentMetricKey fKey;

   /**
	* The elapsed time threshold in milliseconds for which auto tracing will be turned on when exceeded for the associated metric.
	*/
   private long fElapsedTimeThreshold;

   public AgentMetricThresholdTrigger(AgentMetric metric)
   {
	 // The one-argument constructor leaves the threshold at 0 until setElapsedTimeThreshold is
	 // called.
	 fKey = new AgentMetric.AgentMetricKey(metric.getAttributeURL(), metric.getAttributeType());
   }
   
   public AgentMetricThresholdTrigger(AgentMetric metric, long threshold)
   {
      fKey = new AgentMetric.AgentMetricKey(metric.getAttributeURL(), metric.getAttributeType());
      
      this.fElapsedTimeThreshold = threshold;
   }
   
   public AgentMetricThresholdTrigger(AgentMetric.AgentMetricKey metricKey, long threshold)
   {
	   fKey = metricKey;
	   this.fElapsedTimeThreshold = threshold;
   }
   
   public AgentMetricThresholdTrigger(String url, long threshold)
   {
	   // Builds the key from the URL with a fixed attribute type of 15 instead of one taken from a
	   // metric.
	   fKey = new AgentMetric.AgentMetricKey(url, 15);
	   this.fElapsedTimeThreshold = threshold;
   }
   
   public AgentMetricThresholdTrigger(AgentMetricThresholdTrigger trigger)
   {
	   // Shares the same key object as the source trigger; only the threshold value is copied
	   // independently.
	   this.fKey = trigger.fKey;
	   this.fElapsedTimeThreshold = trigger.fElapsedTimeThreshold;
   }

   /**
    * @return the elapsed time threshold in milliseconds.
    */
   public long getElapsedTimeThreshold()
   {
      return fElapsedTimeThreshold;
   }

   /**
    * @param threshold the elapsed time threshold in milliseconds.
    */
   public void setElapsedTimeThreshold(long threshold)
   {
      this.fElapsedTimeThreshold = threshold;
   }

   /**
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
   {
      // Hashes on the key alone, matching equals, so two triggers for the same metric with
      // different thresholds collide as equal set or map entries.
      return fKey.hashCode();
   }

   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (obj == null)
      {
         return false;
      }
      if (getClass() != obj.getClass())
      {
         return false;
      }
      // The threshold takes no part in equality; only the metric key decides it.
      final AgentMetricThresholdTrigger other = (AgentMetricThresholdTrigger) obj;
      if (fKey == null)
      {
         if (other.fKey != null)
         {
            return false;
         }
      }
      else if (!fKey.equals(other.fKey))
      {
         return false;
      }
      return true;
   }
   
   public AgentMetric.AgentMetricKey getMetricKey()
   {
      return fKey;
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      return new StringBuffer("AgentMetricThresholdTrigger [fMetric=").append(fKey).append(", fElapsedTimeThreshold=").append(fElapsedTimeThreshold).append("]").toString();
   }
}
