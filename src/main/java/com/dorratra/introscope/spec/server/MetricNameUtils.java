package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;

/**
 * This class contains a bunch of static metric name utility methods.
 */
public class MetricNameUtils {

  /**
   * This method accepts a metric name and substitutes the metric separator
   * characters ':' and '|' with '%'.
   * @param metric a String metric name
   * @return a String metric name which has had bad chars replaced.
   */
  public static String substituteMetricSeparatorChars(String metric) {
    // Throws NullPointerException on null, unlike containsMetricSeparatorChars, which returns
    // false for null.
    String newMetric = null;
    newMetric = metric.replace(':', '%');
    // Both separators map to '%', so "a:b|c" becomes "a%b%c", and the original separators cannot
    // be recovered.
    newMetric = newMetric.replace('|','%');
    return newMetric;
  }

  /**
   * Simply tests the input metric name to see if it has a separator char in it.
   * @param metric a String metric name
   * @return true if the metric name has a separator char in it.
   */
  public static boolean containsMetricSeparatorChars(String metric) {
    if (metric == null) {
      return false;
    }
    // Null and empty names report no separators.
    if ((metric.indexOf(':') >= 0) || (metric.indexOf('|') >= 0)) {
      return true;
    }
    return false;
  }
  
  
  /**
   * Small utility function to create an agent metric which represents a
   * a metric for a called backend.
   * 
   */
  public static AgentMetric createCalledBackendMetric(BlameHandlingGatherer gatherer,
      String metricResource) {
  	
    // The result name is metricResource, then "|Called ", then the gatherer's attribute URL; "|"
    // makes the URL a child segment of metricResource.
    AgentMetric calledBackendAgentMetric = null;
    try {
      StringBuffer buffer = new StringBuffer();
      buffer.setLength(0);
      buffer.append(metricResource);
      buffer.append("|Called ");
      String backendMetric = gatherer.getMetric().getAttributeURL();
      buffer.append(backendMetric);
      String calledBackendMetric = buffer.toString();

      // Looks up the shared metric instance by name and type, unlike the temporary variant, which
      // constructs a new one.
      calledBackendAgentMetric =
        AgentMetric.getAgentMetric(calledBackendMetric, 
                                   getAnalogousBackendMetricType(gatherer.getMetric().getAttributeType()));
      
      return calledBackendAgentMetric;

    }
    catch (BadlyFormedNameException bfne) {
      // A name rejected as badly formed yields null, so callers must check the result.
      return null;
    }
  }
  
  /**
   * Small utility function to create a temporary agent metric which represents a
   * a metric for a called backend. Creates a new metric instance instead of
   * looking one up.
   */
  public static AgentMetric createTemporaryCalledBackendMetric(BlameHandlingGatherer gatherer,
      String metricResource) {
  	
    AgentMetric calledBackendAgentMetric = null;
    try {
      StringBuffer buffer = new StringBuffer();
      buffer.setLength(0);
      buffer.append(metricResource);
      buffer.append("|Called ");
      String backendMetric = gatherer.getMetric().getAttributeURL();
      buffer.append(backendMetric);
      String calledBackendMetric = buffer.toString();

      // A fresh instance each call, so repeated calls with the same inputs return distinct
      // objects.
      calledBackendAgentMetric =
    	  new AgentMetric(calledBackendMetric, 
                                   getAnalogousBackendMetricType(gatherer.getMetric().getAttributeType()));
      
      return calledBackendAgentMetric;

    }
    catch (BadlyFormedNameException bfne) {
      return null;
    }
  }

  /**
   * Called exclusively from above.  Converts an attribute type into its
   * called-backend counterpart; other types are returned unchanged.
   * @param inMetricType an int metric type
   * @return the corresponding backend metric type
   */
  private static int getAnalogousBackendMetricType(int inMetricType) {
    // Any type outside the four listed is returned unchanged.
    int metricType = inMetricType;
    if (inMetricType == 1025) {
      metricType = 536871937;
    } else if (inMetricType == 8194) {
      metricType = 536879106;
    } else if (inMetricType == 257) {
      metricType = 536871169;      
    } else if (inMetricType == 385) {
      metricType = 536871297;      
    }
    return metricType;
  }

  
}
