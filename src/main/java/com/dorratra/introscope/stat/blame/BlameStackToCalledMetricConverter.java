/*
 * Turns agent metric bindings that carry a non-empty blame stack into new bindings whose metric
 * name places the called metric under the stack's root component. One lazily built instance keeps
 * a cache from (blame stack, metric) pairs to the derived metric, so each name is built and parsed
 * once per pair. Each input binding yields at most one output binding, which keeps the input's
 * frequency and data value. Bindings without a stack, or whose derived name is rejected, are left
 * out.
 */
package com.dorratra.introscope.stat.blame;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.adt.WeakElementArrayHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BlameStackToCalledMetricConverter {
   /**
    * Keyed by BlamedMetricCacheKey, whose equality compares both the metric and the full blame
    * stack.
    */
   private final Map /* (BlamedMetricCacheKey -> AgentMetric)[] */ fBlamedMetricCache;
   
   private BlameStackToCalledMetricConverter() {
      fBlamedMetricCache = new WeakElementArrayHashMap(0, 1);
   }
   
   /**
    * Lazily creates the single instance; the method lock stops two threads from each building one.
    */
   public static synchronized BlameStackToCalledMetricConverter getInstance() {
      if (sSingleton == null)
         sSingleton = new BlameStackToCalledMetricConverter();
      
      return sSingleton;
   }

   /**
    * Not locked itself; the static generateBlamedMetricBindings wraps it in a class-level lock.
    * The result can be shorter than bindings, down to zero length.
    */
   public AgentMetricData[] generateBlamedMetricBindingsNonSync(
      IModuleFeedbackChannel feedbackChannel,
      AgentMetricData[] bindings) {
      Assertion.wilyAssert(bindings != null);

      List blamedBindings = new ArrayList(bindings.length);
      
      final StringBuffer pathBuffer = new StringBuffer(kDefaultStringBufferSize);
            
      for (int x = 0, l = bindings.length; x < l; ++x) {
         AgentMetricData esetbinding = bindings[x];
         BlameStackSnapshot bss = esetbinding.getTimeslicedValue().getBlameStackSnapshot();
         // Null and zero-depth stacks, including the shared empty root, have no component 0 to
         // build the name from, so they are skipped.
         if (bss == null ||bss.getComponentCount() <= 0)
            continue;
         
         try {
            // The check above guarantees the stack has at least its root component.
            Assertion.wilyAssert(bss.getComponentCount() > 0);
            BlamedMetricCacheKey key = new BlamedMetricCacheKey(bss, esetbinding.getAgentMetric());
            AgentMetric blamedMetric = (AgentMetric)fBlamedMetricCache.get(key);
            if (blamedMetric == null) {
               // Only the oldest component is used; with root "Frontend" and binding URL
               // "Servlets:Hits", the name becomes "Frontend|Called Servlets:Hits".
               String rootFrameNode = bss.getComponent(0);
               synchronized (pathBuffer) {
                  pathBuffer.setLength(0);
                  pathBuffer.append(rootFrameNode);
                  pathBuffer.append(kBlamedPrefixSegment);
                  String blamedMetricName = esetbinding.getBindingURL();
                  addMetricNameToPath(pathBuffer, blamedMetricName);
               }
               
               // If the AgentMetric constructor throws BadlyFormedNameException, nothing is cached
               // and the binding is dropped after the error is reported.
               blamedMetric = new AgentMetric(pathBuffer.toString(), esetbinding.getAttributeType());
               fBlamedMetricCache.put(key, blamedMetric);
            }
            AgentMetricData aggregatingBinding
               = new AgentMetricData(blamedMetric, esetbinding.getFrequency(), esetbinding.getDataValue());
            
            blamedBindings.add(aggregatingBinding);
         }
         catch (BadlyFormedNameException e) {
            feedbackChannel.error(e.getInternalMessage(), e);
         }
      }
      // Passing the typed empty array makes toArray return an AgentMetricData[], which the cast
      // accepts.
      return (AgentMetricData[])blamedBindings.toArray(AgentMetricData.kZeroLengthESETimeslicedBindingArray);
   }
   
   public static synchronized AgentMetricData[] generateBlamedMetricBindings(
         IModuleFeedbackChannel feedbackChannel,
         AgentMetricData[] bindings) {
      return getInstance().generateBlamedMetricBindingsNonSync(feedbackChannel, bindings);
   }

   /**
    * Appends the metric name to the path, prefixing it with a default resource
    * when the name has no metric separator.
    * 
    * @param pathBuffer the buffer holding the path being built
    * @param metricName the metric name to append
    */
   private static void addMetricNameToPath(final StringBuffer pathBuffer,
         final String metricName) {
      // A name without ':' gets a resource added, so "Count" becomes "Metric:Count".
      if(metricName.indexOf(':') == -1) {
         pathBuffer.append(kNoResourceBlamedPrefix);
         pathBuffer.append(':');
      }
      pathBuffer.append(metricName);
   }
   
   private static BlameStackToCalledMetricConverter sSingleton;
   
   private final static int kDefaultStringBufferSize = 256;
   private final static String kBlamedPrefixSegment = "|Called ";
   private final static String kNoResourceBlamedPrefix = "Metric";
   
   private static class BlamedMetricCacheKey {
   private final BlameStackSnapshot fBlameStack;
   private final AgentMetric fMetric;
   private final int fHashCode;
   
      /**
       * The hash is fixed here from the stack's and metric's hashes, so both arguments must be
       * non-null.
       */
      public BlamedMetricCacheKey(BlameStackSnapshot blameStack, AgentMetric metric) {
         fBlameStack = blameStack;
         fMetric = metric;
         fHashCode = calculateHashCode();
      }
   
      public boolean equals(Object obj) {
         BlamedMetricCacheKey key = (BlamedMetricCacheKey)obj;
          return key.fMetric.equals(fMetric) && key.fBlameStack.equals(fBlameStack);         
      }
      
      public int hashCode() {
         return fHashCode;
      }
   
   private int calculateHashCode() {
         int result = 17;
         result = HashCodeUtils.accumulateHashCode(result, fBlameStack.hashCode());
         result = HashCodeUtils.accumulateHashCode(result, fMetric.hashCode());
         return result;
      }
   }
}
