/*
 * Builds a TransactionComponentData tree describing a stalled or failed element and its ancestors.
 * getTransactionSnapshotFromStack walks the parent chain, pushing qualifying elements onto a
 * stack, then pops them outermost first. Each popped element becomes one component or a chain of
 * blame components, attached under the deepest first child of the previous one. Children are
 * collected in tempChildren and become sub-nodes only through realizeSubcomponent, so it must run
 * before getLastComponent can descend into them. The result may be replaced by a business
 * transaction component and is marked ErrorSnapshot.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class VirtualStackFeatureHelper {

  
  public static TransactionComponentData getTransactionSnapshotFromStack(IStackElement data, Runnable t, Throwable error, String errorMessage)
  {
    Stack stack = new Stack();
    IStackElement cursorData = data;
    
    StackRecursionHelper.staticSafeRecurseAccessParent(cursorData,new IStackElementCallbackOnRecursion()
    {
      public boolean doOnElement(IStackElement pivot)
      {
        // Wrapped elements and INotAnOldModeStallSubscriber elements are left out; the callback
        // only collects, always returning false.
        if(((pivot instanceof INotAnOldModeStallSubscriber)==false) && (pivot instanceof WrappedInvocationData)==false)
        {
          stack.push(pivot);
        }
        
        return false;
      }
    });
    
    // Get the root - use stack so we get the parents first and build in parent/child relationship
    // based on stack order 
    IStackElement popped = (IStackElement)stack.pop();
    Throwable errorForData =  null;
    // Only data itself gets the Throwable; ancestors get null, so the error is attached to one
    // component.
    if(popped==data)
    {
      errorForData = error;
    }
    else
    {
      errorForData =  null;
    }
    
    TransactionComponentData root = null;
    
    // One event time serves every component, so durations end at the same instant: start 2000 and
    // event 9000 give 7000 ms.
    long eventTime = MasterClock.currentTimeMillis();
    if(popped instanceof InvocationData)
    {
      root = getTransanctionSnapShotFromInvocationData(t, errorMessage, errorForData, (InvocationData) popped, eventTime);
    }
    else
    {
      root = getTransanctionSnapshotFromStackElement(t, errorMessage, errorForData, popped, eventTime);
    }
    
    // A null root comes from an outermost InvocationData with no cursor or no blame start cursor.
    if(root == null)
      return null;
    
    TransactionComponentData cursor = null;
    cursor = getLastComponent(root);
    
    if(cursor==null)
      return root;
    
    // Populate the stalled TCD with blame tracers
    while(stack.isEmpty()==false)
    {
      popped = (IStackElement)stack.pop();
      
      if(popped==data)
      {
        errorForData = error;
      }
      else
      {
        errorForData =  null;
      }
      
      TransactionComponentData child = null;

      if(popped instanceof InvocationData)
      {
        child = getTransanctionSnapShotFromInvocationData(t, errorMessage, errorForData, (InvocationData) popped, eventTime);
      }
      else
      {
        child = getTransanctionSnapshotFromStackElement(t, errorMessage, errorForData, popped, eventTime);
      }
      
      // for our purposes it may be valid not to create a TCD (as say we are not at the
      // top most no transprot tracing region.
      if( child != null)
      {
        cursor.tempChildren.add(child);
        // Rebuilds cursor's sub-node array so the new child is in the tree; descent then continues
        // from the child's own deepest first child.
        realizeSubcomponent(cursor);
        cursor = getLastComponent(child);
      }
      
    }
    
//  if the agent aborts a txn it will label it as Business Segment: Unassigned
//  For these cases we don't want to try to bizdef the txn
    if (!root.getResource().startsWith("Business Segment"))
    {
      // When a business transaction component is returned it becomes the root, after its sub-nodes
      // are realized.
      TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
      if (bizDefComponent != null) 
      {
        realizeSubcomponent(bizDefComponent);
        root = bizDefComponent;
      }
    }
        
    // Set on the returned root whether or not an error message was passed.
    root.setParameterValue("Trace Type", "ErrorSnapshot");
    
    return root;
  }

  /**
   * Follows sub-node 0 at each level, so root to A to B returns B; only sub-nodes set by
   * realizeSubcomponent are seen.
   */
  private static TransactionComponentData getLastComponent(TransactionComponentData root) {
    TransactionComponentData temp = root;
    do
    {
      if(temp.getSubNodeCount()>0)
      {
        temp = (TransactionComponentData)temp.getSubNode(0);
      }
    }while(temp.getSubNodeCount()>0);
    
    return temp;
  }

  
  /**
   * Parameters are put in order, and a later put replaces an earlier one with the same key, so
   * thread and error entries override values from the callbacks.
   */
  private static void fillComponentParams(TransactionComponentData component, InvocationData data, Runnable t, String errorMessage, Throwable error)
  {
    HashMap parameters = new HashMap();
    component.setParameters(parameters);
    
    parameters.put("Method",data.getProbeInformation().getProbeIdentification().getProbeMethodName());
    parameters.put("Method Descriptor", data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
    parameters.put("Class",data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName());
    parameters.put("Resource Name", component.getResource());
    
    data.addParameterCallbacks(parameters);
    
    // Factory-level callbacks run after the element's own callbacks; null slots are skipped.
    IFactoryLevelParameterCallback[] staticCallbacks = data.getProbeInformation().getCallbacks();
    for(int i=0;i<staticCallbacks.length;i++)
    {
      if(staticCallbacks[i]!=null)
      {
        staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
      }
    }
    
    if(t instanceof Thread)
    {
      Thread thread = (Thread)t;
      ThreadGroup tg = thread.getThreadGroup();
      // Without a thread group neither thread name nor group name is added; only a debug message
      // is logged.
      if (tg == null)
      {
        try {
            if(AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled())
              AgentShim.getAgent().IAgent_getModuleFeedback().debug("Threadgroup for thread is null");
        } catch (AgentNotAvailableException e) {
          // no agent available to log to
        }
      }
      else
      {
        String threadName = InvocationData.limitSize(thread.getName());
        if(threadName!=null)
        {
            parameters.put("Thread Name", threadName);
        }
        String threadGroupName = InvocationData.limitSize(tg.getName());
        if(threadGroupName!=null)
        {
            parameters.put("Thread Group Name", threadGroupName);
        }
      }
      
      
    }
    else if(t!=null)
    {
      // A Runnable that is not a Thread is named by its toString, and its group is recorded as NA.
      String threadName = InvocationData.limitSize(t.toString());
      if(threadName!=null)
      {
        parameters.put("Thread Name", threadName);
      }
      parameters.put("Thread Group Name", "NA");
    }
    
    if(errorMessage!=null)
    {
      parameters.put("Error Message", InvocationData.limitSize(errorMessage));
      parameters.put("Trace Type", "ErrorSnapshot");
      if(error!=null)
      {
        parameters.put("Exception", InvocationData.limitSize(errorMessage));
      }
    }
  }

  /**
   * Builds one component per BlameTransactionElement start cursor, each child of the previous, so
   * three such cursors give root, then second, then third. All share start time, duration and
   * parameters; null without a cursor or any blame element.
   */
  public static TransactionComponentData getTransanctionSnapShotFromInvocationData(Runnable t, String errorMessage,
      Throwable error, InvocationData data, long eventTime) {
    
    if(data.getCursor()==null)
    {
      return null;
    }
    
    long startTime = data.getWallClockStartTime();
    // Duration runs from the element's start to the shared event time.
    long roughlyDuration = eventTime - startTime;

    TransactionComponentData root = null;
    TransactionComponentData curComponent = null;
    TransactionComponentData nextComponent = null;
    
    boolean isRootComponentAlreadySet = false;
    
    for (int i = 0; i < data.getStartCursorsCount(); i++)
    {
      ITransactionElement element = data.getStartCursorAt(i);
      if (element instanceof BlameTransactionElement)
      {
        nextComponent = TransactionComponentData.createMilliSecTransactionComponentData(
                                       ((BlameTransactionElement) element).getComponentName(),
                                        
                                       startTime,
                                       roughlyDuration);
        
        fillComponentParams(nextComponent, data, t, errorMessage, error);
  
        nextComponent.tempChildren = new ArrayList(4);
   
        if(!isRootComponentAlreadySet)
        {
          root = nextComponent;
          curComponent = root;
          isRootComponentAlreadySet = true;
        }
        else
        {
          curComponent.tempChildren.add(nextComponent);
          curComponent = nextComponent;
        }
      }
    }
    // no component is built when there is no blame start cursor
    if(root!=null)
    {
      realizeSubcomponent(root);
    }
    return root;
  }

  public static TransactionComponentData getTransanctionSnapshotFromStackElement(Runnable t, String errorMessage,
      Throwable error, IStackElement data, long eventTime)
  {
    // Always builds exactly one component, with no children yet.
    long startTime = data.getWallClockStartTime();
    long duration = eventTime - startTime;
    
    TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(
                                                   data.getComponentName(),
                                                   startTime, 
                                                   duration);
    
    HashMap parameters = new HashMap();
    component.setParameters(parameters);
        if(data!=null)
    {
      // VirtualStack callbacks are added before the element's own, so the element's values win on
      // shared keys.
      VirtualStack.addParameterCallbacks(parameters, data);
      data.addParameterCallbacks(parameters);
    }
    
    if(error!=null)
    {
      parameters.put("Exception", error.getMessage());
    }
    
    if(errorMessage!=null)
    {
      parameters.put("Error Message", errorMessage);
    }
    
    component.tempChildren = new ArrayList(4);
    return component;
  }
  
  /**
   * Recursively turns each node's tempChildren into its sub-node array, using kNoCalledComponents
   * when empty; every node reached needs a non-null tempChildren list, which the builders above
   * set.
   */
  public static void realizeSubcomponent(final TransactionComponentData root)
  {
    final List tempChildren = root.tempChildren;
    final int size = tempChildren.size();
    if( size != 0)
    {
      TransactionComponentData[] subComponent = new TransactionComponentData[size];
      root.setSubNodes((TransactionComponentData[])tempChildren.toArray(subComponent));
      for(int j=0;j<size;j++)
      {
        realizeSubcomponent(subComponent[j]);
      }
    }
    else
    {
      root.setSubNodes(TransactionComponentData.kNoCalledComponents);
    }
  }

}
