package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

/**
 * Two overloads, split on whether the element is in cas. blameStack is typed Object, so each
 * implementation has to cast it to the structure it expects.
 */
public interface IBlameStackAnnotator
{
  
  /**
   * called for elements which are in cas.
   * @param blameStack the blame stack to annotate
   * @param currentElement the current transaction element
   * @param originalElement the original stack element
   * @param blamed whether the element is blamed
   */
  public abstract void annotateBlameStack (Object blameStack, ITransactionElement currentElement, IStackElement originalElement, boolean blamed) ;
  /**
   * Called for stackelements which are not in the cas
   * @param blameStack the blame stack to annotate
   * @param lazyMetricName provider of the metric name
   * @param currentElement the current invocation data
   * @param blamed whether the element is blamed
   */
  public abstract void annotateBlameStack(Object blameStack, LazyMetricNameProvider lazyMetricName, InvocationData currentElement, boolean blamed) ;

}
