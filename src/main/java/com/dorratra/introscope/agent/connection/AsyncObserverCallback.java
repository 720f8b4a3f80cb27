/*
 * Wraps one observer action as an executable item; running it calls the connection manager's
 * syncNotifyObservers with that action, on whichever thread executes the item.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.util.ObserverAction;
import com.dorratra.util.task.ASimpleExecutableItem;

class AsyncObserverCallback extends ASimpleExecutableItem
{
  private final IsengardServerConnectionManager fConnectionManager;
  private final ObserverAction fAction;

  public AsyncObserverCallback(IsengardServerConnectionManager connectionManager, ObserverAction action)
  {
    fConnectionManager = connectionManager;
    fAction = action;
  }

  public void IExecutableItem_execute()
  {
    fConnectionManager.syncNotifyObservers(fAction);
  }
}
