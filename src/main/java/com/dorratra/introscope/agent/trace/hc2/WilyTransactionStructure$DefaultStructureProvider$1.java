/*
 * Map-only transaction element whose publish hook does nothing and whose removal hook only
 * invalidates it; the constructor hands the element and flag to APureMapTransactionElement.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.APureMapTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

class WilyTransactionStructure$DefaultStructureProvider$1 extends APureMapTransactionElement
{
  WilyTransactionStructure$DefaultStructureProvider$1(WilyTransactionStructure.DefaultStructureProvider provider, ITransactionElement transactionElement, boolean oneOf2)
  {
    super(transactionElement, oneOf2);
  }

  public void notifyPublished()
  {
  }

  public void notifyRemoved()
  {
    invalidate();
  }
}
