package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;

/**
 * <p>The result of a dynamic instrumentation request.</p>
 */

public class DynamicInstrumentationResult implements Cloneable, Externalizable
{
   /*
    * Constants
    */
   private static final long serialVersionUID = 9L;

   /**
    * Orders by class name and then by method signature, both in descending order, because the
    * argument is compared against this object.
    */
   public static class SimpleClassMethodPair implements Externalizable, Comparable
   {
      private String className;

      private String methodSignature;

      public SimpleClassMethodPair(String cName, String method)
      {
         setClassName(cName);
         setMethodSignature(method);
      }
      
      public SimpleClassMethodPair()
      {
         // The no-argument constructor is required for Externalizable and gives empty strings
         // rather than nulls.
         this("", "");
      }

      /**
       * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
       */
      public void readExternal(ObjectInput in) throws IOException, java.lang.ClassNotFoundException
      {
         className = (String) in.readObject();
         methodSignature = (String) in.readObject();
      }

      /**
       * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
       */
      public void writeExternal(ObjectOutput out) throws IOException
      {
         out.writeObject(className);
         out.writeObject(methodSignature);
      }

      /**
       * @see java.lang.Comparable#compareTo(java.lang.Object)
       */
      public int compareTo(Object o)
      {
         int result = 0;

         // A null or a non-pair argument compares as 0, so equals guards against those cases
         // before it relies on compareTo.
         if (o != null && o instanceof SimpleClassMethodPair)
         {
            SimpleClassMethodPair other = (SimpleClassMethodPair) o;

            try
            {
               // If either pair has a null class name or signature, the NullPointerException is
               // caught and the result is 1, so such pairs never compare equal, even to themselves
               // through equals.
               result = other.getClassName().compareTo(this.getClassName());

               if (result == 0)
               {
                  result = other.getMethodSignature().compareTo(this.getMethodSignature());
               }
            }
            catch (NullPointerException e)
            {
               result = 1;
            }
         }

         return result;
      }

      /**
       * @param methodSignature The signature to set.
       */
      public void setMethodSignature(String methodSignature)
      {
         this.methodSignature = methodSignature;
      }

      /**
       * @return Returns the signature.
       */
      public String getMethodSignature()
      {
         return methodSignature;
      }

      /**
       * @param className The class to set.
       */
      public void setClassName(String className)
      {
         this.className = className;
      }

      /**
       * @return Returns the class.
       */
      public String getClassName()
      {
         return className;
      }
      
      /**
       * Overridden from Object.
       * 
       */
      public boolean equals(Object o)
      {
         if ((o == null) || !(o instanceof SimpleClassMethodPair))
         {
            return false;
         }

         if (this.compareTo(o) == 0)
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      /***
       * Overridden from Object.
       * 
       * @see Object#hashCode()
       */
      public int hashCode()
      {
         // Combines the same two fields that compareTo uses, so equal pairs hash alike.
         int result = 0;

         result = HashCodeUtils.accumulateHashCode(result, className);
         result = HashCodeUtils.accumulateHashCode(result, methodSignature);

         return result;
      }
   }

   public static class ClassMethodPair extends SimpleClassMethodPair
   {

      // optionally indication whether the method signature is instrumentable
      private boolean isInstrumentable = false;

      // optionally indication whether the method signature is instrumented
      private boolean isInstrumented = false;

      // optionally indicates whether the class is an interface or not
      private boolean isInterface = false;
      
      // Optionally indicates whether the method is an abstract method
      private boolean isAbstractMethod = false;
      
      public ClassMethodPair(String cName, String method)
      {
         super(cName, method);
      }
      
      public ClassMethodPair()
      {
         this("", "");
      }      

      /**
       * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
       */
      public void readExternal(ObjectInput in) throws IOException, java.lang.ClassNotFoundException
      {
         // The superclass fields come first on the wire, followed by four flags in a fixed order
         // that writeExternal must match.
         super.readExternal(in);
         isInstrumentable = in.readBoolean();
         isInstrumented = in.readBoolean();
         isInterface = in.readBoolean();
         isAbstractMethod = in.readBoolean();
      }

      /**
       * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
       */
      public void writeExternal(ObjectOutput out) throws IOException
      {
         super.writeExternal(out);
         out.writeBoolean(isInstrumentable);
         out.writeBoolean(isInstrumented);
         out.writeBoolean(isInterface);
         out.writeBoolean(isAbstractMethod);
      }

      /**
       * @return Returns the isInstrumentable.
       */
      public boolean isInstrumentable()
      {
         return isInstrumentable;
      }

      /**
       * @param b The isInstrumentable to set.
       */
      public void setInstrumentable(boolean b)
      {
         this.isInstrumentable = b;
      }

      /**
       * @return Returns the isInstrumented.
       */
      public boolean isInstrumented()
      {
         return isInstrumented;
      }

      /**
       * @param b The isInstrumented to set.
       */
      public void setInstrumented(boolean b)
      {
         this.isInstrumented = b;
      }

      /**
       * @return Returns the isInterface.
       */
      public boolean isInterface()
      {
         return isInterface;
      }

      /**
       * @param b The isInterface to set.
       */
      public void setInterface(boolean b)
      {
         this.isInterface = b;
      }
      /**
       * @return Returns the isAbtractMethod.
       */
      public boolean isAbstractMethod()
      {
         return isAbstractMethod;
      }

      /**
       * @param b The isAbstractMethod to set.
       */
      public void setAbstractMethod(boolean b)
      {
         this.isAbstractMethod = b;
      }
      /**
       * Overridden from Object.
       * 
       */
      public boolean equals(Object o)
      {
         if ((o == null) || !(o instanceof ClassMethodPair))
         {
            return false;
         }

         // isAbstractMethod is serialized but ignored here and in hashCode, so pairs that differ
         // only in that flag are equal.
         if (this.compareTo(o) == 0 && this.isInstrumentable == ((ClassMethodPair) o).isInstrumentable
               && this.isInterface == ((ClassMethodPair) o).isInterface 
               && this.isInstrumented == ((ClassMethodPair) o).isInstrumented)
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      /***
       * Overridden from Object.
       * 
       * @see Object#hashCode()
       */
      public int hashCode()
      {
         int result = super.hashCode();

         result = HashCodeUtils.accumulateHashCode(result, isInstrumentable);
         result = HashCodeUtils.accumulateHashCode(result, isInstrumented);
         result = HashCodeUtils.accumulateHashCode(result, isInterface);

         return result;
      }
   }

   // An undefined status, constant so calling routines may know that the object is undefined.
   public static final int kUndefinedStatus = -1;

   // A normal status result, constant so calling routines may know the transaction was normal.
   public static final int kNormalStatus = 0;

   // A null result, constant so calling routines may know that the object is null.
   public static final int kNullStatus = 1;

   // A normal status result where no operation was performed.
   public static final int kNormalNoopStatus = 2;

   // Provides a generic error status.
   public static final int kGenericErrorStatus = 100;

   // Provides a connection exception error status.
   public static final int kConnectionExceptionErrorStatus = 101;

   // Provides a database not available error status.
   public static final int kDatabaseNotAvailableErrorStatus = 102;

   // Provides a database SQL exception error status.
   public static final int kDatabaseSQLExceptionStatus = 103;

   // Indicates that a class could not be redefined.
   public static final int kUnableToRedefineClassStatus = 104;

   // Indicates that a requested operation is not available
   public static final int kOperationNotAvailable = 105;
   
   // Indicates that a service is not available.
   public static final int kServiceNotAvailable = 106;
   
   // Indicates that the requested class could not be found
   public static final int kClassNotFound = 107;
   
   // Indicates that the name of a resource was syntactically invalid.
   public static final int kInvalidName = 108;
   
   // Indicates that the agent is not connected.
   public static final int kAgentNotConnected = 109;
   
   // Indicates that dynamic instrumentation is not active.
   public static final int kDynamicInstrNotActive = 110;
   
   // Indicates that the service is available.
   public static final int kServiceAvailable = 111;
   
   // Indicates that the service is disabled.
   public static final int kServiceDisabled = 112;
   
   // Indicates that the dynamic instrumentation is invalid.
   public static final int kInvalideDynamicInstrumentation = 113;
   
   // Indicates that an illegal argument was passed.
   public static final int kInvalidArgument = 114;

   // Indicates that the agent is busy.
   public static final int kAgentBusy = 115;

   // Indicates that the request is not authorized.
   public static final int kNotAuthorized = 116;
   
   // Indicates that the class redefinition is not supported.
   public static final int kUnsupportedClassRedefinition= 117;

   /**
    * Shared instances are mutable through their setters; changing one changes every user of it.
    */
   public static final DynamicInstrumentationResult kNullObject = new DynamicInstrumentationResult(kNullStatus);

   public static final DynamicInstrumentationResult kNotImplemented = new DynamicInstrumentationResult(kOperationNotAvailable);
   
   public static final DynamicInstrumentationResult kNotAvailable = new DynamicInstrumentationResult(kServiceNotAvailable);
   
   public static final DynamicInstrumentationResult kAvailable = new DynamicInstrumentationResult(kServiceAvailable);

   /**
    * connectionNotAvailable carries kServiceNotAvailable, not kConnectionExceptionErrorStatus, so
    * it cannot be told apart from serviceNotAvailable by status.
    */
   public static final DynamicInstrumentationResult connectionNotAvailable = new DynamicInstrumentationResult(kServiceNotAvailable);

   public static final DynamicInstrumentationResult serviceNotAvailable = new DynamicInstrumentationResult(kServiceNotAvailable);
   
   public static final String kEmptyString = "";

   public static final String[] kEmptyStringArray = new String[0];

   public static final java.util.Collection kEmptyCollection = new ArrayList(0);

   /*
    * Data Members
    */
   // see kStatus constants
   private int status = kUndefinedStatus;

   // name of the agent that this result pertains to
   private String agentName;

   // exception if applicable
   private Throwable exception;

   // the verbose cause of errors, if applicable
   private String causeVerbose;

   // whether the instrumentation is active or not
   private Boolean isActive;

   // a collection of bean descriptions coded with the method signatures for the dynamic instrumentation result
   private SortedSet codeCollection;

   // a list of mapped categories and available tracer classes   
   private Collection availableTracers;
   
   private Callback fCallback;
   
   private Boolean isLastResult;

   /**
    * Sets the status to kUndefined.
    */
   public DynamicInstrumentationResult()
   {
      setStatus(kUndefinedStatus);
      isLastResult = java.lang.Boolean.TRUE;
   }

   public DynamicInstrumentationResult(int status)
   {
      this.setStatus(status);
      isLastResult = java.lang.Boolean.TRUE;
   }

   public DynamicInstrumentationResult(Integer status)
   {
      // Calling setStatus with an Integer unboxes it; a null Integer throws NullPointerException.
      this.setStatus(status);
      isLastResult = java.lang.Boolean.TRUE;
   }

   public DynamicInstrumentationResult(Throwable t)
   {
      this(kGenericErrorStatus);

      this.setException(t);
   }

   /**
    * This constructor is also used by clone; it shares the collections, exception and callback
    * with the source instead of copying them.
    */
   protected DynamicInstrumentationResult(DynamicInstrumentationResult result)
   {
      importAll(result);
   }
   
   public static DynamicInstrumentationResult getInstanceFromResult(DynamicInstrumentationResult input)
   {
      return new DynamicInstrumentationResult(input);
   }

   public void importAll(DynamicInstrumentationResult result)
   {
      setStatus(result.getStatus());
      setAgentName(result.getAgentName());
      setException(result.getException());
      setVerboseCause(result.causeVerbose);
      setCodeCollection(result.codeCollection);
      setActive(result.isActive);
      setAvailableTracers(result.availableTracers);
      setCallback(result.fCallback);
      // Copied directly because there is no setter call for it; a source built with the copy
      // constructor carries over whatever value its own source had.
      this.isLastResult = result.isLastResult;
   }

   /**
    * @return Returns the agentName.
    */
   private String getAgentName()
   {
      return agentName;
   }

   /**
    * @return status.
    */
   public int getStatus()
   {
      return status;
   }

   /**
    * @param status Sets status.
    */
   public DynamicInstrumentationResult setStatus(int status)
   {
      this.status = status;
      return this;
   }

   /**
    * @param name The agentName to set.
    */
   public DynamicInstrumentationResult setAgentName(String name)
   {
      agentName = name;
      return this;
   }

   /**
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   public void readExternal(ObjectInput in) throws IOException, java.lang.ClassNotFoundException
   {
      // The read order is status, agent, exception, cause, active, code collection, tracers,
      // callback, last flag, matching writeExternal; both must change together.
      this.status = in.readInt();
      this.agentName = (String) in.readObject();
      this.exception = (Throwable) in.readObject();
      this.causeVerbose = (String) in.readObject();
      this.isActive = (Boolean) in.readObject();
      this.codeCollection = (SortedSet) in.readObject();
      this.availableTracers = (Collection) in.readObject();
      this.fCallback = (Callback) in.readObject();
      this.isLastResult = (Boolean) in.readObject();
   }

   /**
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public void writeExternal(ObjectOutput out) throws IOException
   {
      out.writeInt(this.status);
      out.writeObject(this.agentName);
      out.writeObject(this.exception);
      out.writeObject(this.causeVerbose);
      out.writeObject(this.isActive);
      out.writeObject(this.codeCollection);
      out.writeObject(this.availableTracers);
      out.writeObject(this.fCallback);
      out.writeObject(this.isLastResult);
   }

   public String getErrorStatus()
   {
      StringBuffer result = new StringBuffer();

      result.append("Agent Name: ").append(agentName);
      result.append("; Status: ").append(status).append(", is Error ").append(isError()).append("; ").append(causeVerbose);

      return result.toString();
   }

   public DynamicInstrumentationResult setException(Throwable e)
   {
      exception = e;
      return this;
   }

   public Throwable getException()
   {
      return exception;
   }

   public boolean isError()
   {
      // Status 0 to 99 with no exception is not an error. Any negative status, including
      // kUndefinedStatus -1, any status of 100 or more, or a set exception counts as an error; for
      // example status 2 with an exception is an error.
      if ( (status >= kNormalStatus && status < kGenericErrorStatus) && exception == null)
         return false;
      else
         return true;
   }

   /**
    * This is a shallow copy that shares the mutable members with the original.
    */
   public Object clone()
   {
      return new DynamicInstrumentationResult(this);
   }

   public DynamicInstrumentationResult setVerboseCause(String string)
   {
      this.causeVerbose = string;
      return this;
   }

   public DynamicInstrumentationResult setActive(Boolean b)
   {
      this.isActive = b;
      return this;
   }

   public DynamicInstrumentationResult setCodeCollection(SortedSet set)
   {
      codeCollection = set;
      return this;
   }

   public SortedSet getCodeCollection()
   {
      return codeCollection;
   }

   public DynamicInstrumentationResult setAvailableTracers(java.util.Collection list)
   {
      availableTracers = list;
      return this;
   }

   public java.util.Collection getAvailableTracers()
   {
      return availableTracers;
   }

   public DynamicInstrumentationResult setCallback(Callback notification)
   {
      this.fCallback = notification;
      return this;
   }

   public Callback getCallback()
   {
      return fCallback;
   }
   
   public Boolean isLastResult()
   {
      return this.isLastResult;
   }
   
   public void setLastResult(Boolean value)
   {
      this.isLastResult = value;
   }
}
