/*
 * Forwards dynamic instrumentation results to a remote notification endpoint and ties the
 * lifetimes of several callback connectors together. Each constructor builds a notification
 * connector on the post office, deliverResult sends results through that connector's interface,
 * and addRemoteCallback adds more callback connectors to a shared list. Each connector built here
 * is given a close notification that calls teardown, and a ConnectionException while delivering
 * also calls it, so one failure closes the rest and empties the list. Subclasses can hook
 * onTeardown, which runs before anything is closed.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotificationConnector;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.TemporaryInstrumentationNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * <p>Default implementation of a IDynamicInstrumentationListener.</p>
 */

public class DynamicInstrumentationListener implements IDynamicInstrumentationListener
{
   /*
    * Data Members
    */
   protected final DynamicInstrumentationNotificationConnector fNotificationConnector;
   /**
    * Holds only the CallbackConnector objects added by addRemoteCallback; teardown casts every
    * element to CallbackConnector, so nothing else may be put here.
    */
   protected final List fRemoteNotifications;

   private final PostOffice fPostOffice;
   /**
    * Null when built by the package-private constructor, which is why deliverResult checks both
    * this and kModule before logging.
    */
   private final IModuleFeedbackChannel kLog;
   private final Module kModule;

   /**
    * Constructs a listener from information obtained from a temporary instrumentation result.
    */
   DynamicInstrumentationListener(PostOffice po, TemporaryInstrumentationNotification notification) throws EndpointNotFoundException
   {
      kLog = null;
      kModule = null;
      fPostOffice = po;
      
      // With a null notification no connector is created; getNotificationConnectorInterface then
      // returns null and deliverResult sends nothing.
      if (notification != null)
      {
         fRemoteNotifications = new ArrayList();
         ICallbackConnectorCloseNotification closeNotification = new ICallbackConnectorCloseNotification() {
            public void closing(CallbackConnector connector)
            {
               teardown();
            }
         };
         // The close notification means closing this connector runs teardown, which also closes
         // every remote callback added later.
         fNotificationConnector = new DynamicInstrumentationNotificationConnector(fPostOffice, notification, closeNotification);        
      }
      else
      {
         fRemoteNotifications = new ArrayList();
         fNotificationConnector = null;
      }
   }
   
   /**
    * Constructs a listener from information obtained from a dynamic instrumentation result.
    */
   public DynamicInstrumentationListener(IModuleFeedbackChannel log, Module module, PostOffice po, BaseDINotification notification) throws EndpointNotFoundException
   {
      kLog = log;
      kModule = module;
      fPostOffice = po;
      
      fRemoteNotifications = new ArrayList();

      ICallbackConnectorCloseNotification closeNotification = new ICallbackConnectorCloseNotification() {
         public void closing(CallbackConnector connector)
         {
            teardown();
         }
      };
      
      fNotificationConnector = new DynamicInstrumentationNotificationConnector(fPostOffice, notification, closeNotification);        
   }
   
   /**
    * Hook for subclasses; it runs before any connector is closed, so the connectors are still open
    * when it runs.
    */
   protected void onTeardown() 
   {
   }

   /**
    * Synchronized so the closes and the list clear run under one lock on this listener, which
    * addRemoteCallback does not take.
    */
   protected synchronized void teardown()
   {
      onTeardown();
      
      // Remote connectors are closed before the notification connector, and the list is cleared
      // only after all closes are done.
      for (Iterator iter = fRemoteNotifications.iterator(); iter.hasNext(); )
      {
         CallbackConnector next = (CallbackConnector) iter.next();
         next.close();
      }
      
      // The notification connector is closed only if it exists and does not already report itself
      // closed.
      if (fNotificationConnector != null && !fNotificationConnector.isClosed())
         fNotificationConnector.close();

      fRemoteNotifications.clear();
   }

   /**
    * @see com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener#addRemoteCallback(com.dorratra.isengard.postoffice.PostOffice, com.dorratra.isengard.messageprimitives.callback.Callback)
    */
   public CallbackConnector addRemoteCallback(PostOffice adderPostOffice, Callback agentCallback) throws EndpointNotFoundException
   {
      // create a close notification callback - when this callback object closes, teardown the remote notifications and the response notification
      ICallbackConnectorCloseNotification closeNotification = new ICallbackConnectorCloseNotification()
        {
           public void closing(CallbackConnector connector)
           {
              teardown();
           }
        };

      // the callback interface class is resolved by name once and cached
      Class callbackClass = cachedCallbackClass;
      // The resolved class is kept in a static field shared by all listeners, so the Class.forName
      // lookup runs only while that field is still null.
      if(callbackClass == null)
      {
         try
         {
            callbackClass = Class.forName("com.dorratra.isengard.messageprimitives.callback.ICallback");
         }
         catch(ClassNotFoundException e)
         {
            // The checked ClassNotFoundException is rethrown as an Error, so callers only have to
            // handle EndpointNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
         }
         cachedCallbackClass = callbackClass;
      }
      
      // create a callback connector for the remote callback
      CallbackConnector notificationToAgent = new CallbackConnector(adderPostOffice, agentCallback, callbackClass, closeNotification);

      // keep this callback in the list of remote callbacks
      fRemoteNotifications.add(notificationToAgent);
      return notificationToAgent;
   }
   /** Caches the callback class */
   static Class cachedCallbackClass;

   /**
    * @see com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener#deliverResult(com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult)
    */
   public void deliverResult(DynamicInstrumentationResult result)
   {
      // A ConnectionException from getting the interface or from executeOnResult tears the
      // listener down; the result is not delivered and no error reaches the caller.
      try
      {
         IBaseDINotification notification = getNotificationConnectorInterface();
         if (notification != null)
         {
            // Debug output is written only for a non-null result and only when a logger and module
            // were supplied and debug is enabled.
            if (result != null && kLog != null && kModule != null && kLog.isDebugEnabled(kModule))
               kLog.debug(kModule, new StringBuffer("Delivering result with error status ").append(result.getErrorStatus()).toString());
            
            notification.executeOnResult(result);   
         }
      }
      catch(ConnectionException ex)
      {
         // connector is no longer connected so the listener can be torn down
         teardown();
      }
   }

   /**
    * Returns the interface providing access to the onResult call.
    */
   private IBaseDINotification getNotificationConnectorInterface()
   {
      // Null exactly when the listener was built from a null temporary notification.
      if (fNotificationConnector != null)
         return (IBaseDINotification) fNotificationConnector.getInterface();
      else
         return null;
   }
}
