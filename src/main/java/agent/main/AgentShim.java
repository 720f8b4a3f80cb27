/*
 * Gives instrumented code one fixed set of static entry points and forwards each call to whatever
 * IAgent is held in kAgent. Each forwarding method catches any Throwable except ThreadDeath,
 * prints its stack trace, and returns a fallback instead of letting the failure reach the
 * instrumented method. The fallback is the shared no-op tracer for tracer loads, the untouched
 * result for substitution, null for class transformation, and nothing for events. kAgent must be
 * assigned before these calls are useful: while it is null each call fails with a
 * NullPointerException and takes its fallback path. initializeAgentShim does not assign it.
 */
package agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

import java.security.ProtectionDomain;

public class AgentShim
{

  /**
   * A tracer whose every callback does nothing, so code that was handed it can go on calling it as
   * usual when the agent failed to supply a real tracer. It keeps no state, which lets one
   * instance serve all threads.
   */
  private static class DesperationTracer implements IParameterizedMethodTracer, IMethodTracer
  {

    public void IParameterizedMethodTracer_setReturnValue(boolean value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setReturnValue(short value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setReturnValue(long value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setReturnValue(int value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setReturnValue(float value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setReturnValue(double value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setReturnValue(char value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setReturnValue(byte value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setReturnValue(Object value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        boolean value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        short value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        long value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        int value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        float value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        double value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        char value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        byte value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setParameter(
        int index,
        Object value)
    {
      /* empty */
    }


    public void IParameterizedMethodTracer_setThrownException(Object t)
    {
      /* empty */
    }


    public void IMethodTracer_setInvocationObject(Object object)
    {
      /* empty */
    }


    public void IMethodTracer_startTrace()
    {
      /* empty */
    }


    public void IMethodTracer_finishTrace()
    {
      /* empty */
    }


    /**
     * Always false: setShouldStub below stores nothing, so no call can change this answer.
     */
    public boolean IMethodTracer_shouldStub()
    {
      return false;
    }


    public void IMethodTracer_setShouldStub(boolean value)
    {
      /* empty */
    }


    public void IMethodTracer_setReentrancyOverwrite(boolean enabled)
    {
      /* empty */
    }

  }


  /**
   * The single shared fallback returned by both tracer-loading entry points.
   */
  private static final DesperationTracer kDesperationTracer = new DesperationTracer();
  /**
   * Volatile, so an agent assigned on one thread is seen by every thread running instrumented code
   * without locking.
   */
  public static volatile IAgent kAgent;


  /**
   * Only prints a fixed line; mainClassName is ignored and kAgent is left as it is.
   */
  public static final void ProbeBuilderEntryPoint_initializeAgentShim(String mainClassName)

  {
    System.out.println("ProbeBuilderEntryPoint_initializeAgentShim");
  }


  /**
   * Prints a fixed message and drops its arguments; nothing reaches kAgent.
   */
  public static final void ProbeBuilderEntryPoint_traceThrownException(
      Throwable exception,
      String classInfo,
      String methodInfo)

  {
    System.out.println("ProbeBuilderEntryPoint_traceThrownException no longer supported");
  }


  /**
   * Same as traceThrownException: prints a fixed message and drops the exception and strings.
   */
  public static final void ProbeBuilderEntryPoint_traceCaughtException(
      Throwable exception,
      String classInfo,
      String methodInfo)

  {
    System.out.println("ProbeBuilderEntryPoint_traceCaughtException no longer supported");
  }


  /**
   * Returns the agent's tracer as is, or the shared no-op tracer if the agent call throws.
   */
  public static final IMethodTracer ProbeBuilderEntryPoint_loadTracer(
      int hashCode,
      String className,
      String methodName,
      String arguments,
      Object tracedObject,
      String tracerSpecificParameter)

  {
    try
    {
      return kAgent.IAgent_loadTracer(hashCode, className, methodName, arguments, tracedObject, tracerSpecificParameter);
    } catch (ThreadDeath td)
    {
      throw td;
    } catch (Throwable t)
    {
      // Printing can fail too, so it is guarded: that failure is swallowed and the caller still
      // gets the fallback.
      try
      {
        t.printStackTrace();
      } catch (ThreadDeath td)
      {
        throw td;
      } catch (Throwable tt)
      {
        /* exception! */
      }
      return kDesperationTracer;
    }
  }


  /**
   * Same failure handling as loadTracer, but for the parameterized tracer interface.
   */
  public static final IParameterizedMethodTracer ProbeBuilderEntryPoint_loadParameterizedTracer(
      int hashCode,
      String className,
      String methodName,
      String arguments,
      Object tracedObject,
      String tracerSpecificParameter)

  {
    try
    {
      return kAgent.IAgent_loadParameterizedTracer(hashCode, className, methodName, arguments, tracedObject, tracerSpecificParameter);
    } catch (ThreadDeath td)
    {
      throw td;
    } catch (Throwable t)
    {
      try
      {
        t.printStackTrace();
      } catch (ThreadDeath td)
      {
        throw td;
      } catch (Throwable tt)
      {
        /* exception! */
      }
      return kDesperationTracer;
    }
  }


  /**
   * context is passed on after event, not first, to match IAgent_noticeEvent's parameter order.
   * Failures are printed and swallowed, so the caller never sees them.
   */
  public static final void ProbeBuilderEntryPoint_noticeEvent(
      Object context,
      String className,
      String methodName,
      String arguments,
      String componentName,
      String event,
      String transactionTracerFlags,
      String eventSpecificParameter)

  {
    try
    {
      kAgent.IAgent_noticeEvent(className, methodName, arguments, componentName, event, context, transactionTracerFlags, eventSpecificParameter);
    } catch (ThreadDeath td)
    {
      throw td;
    } catch (Throwable t)
    {
      try
      {
        t.printStackTrace();
      } catch (ThreadDeath td)
      {
        throw td;
      } catch (Throwable tt)
      {
        /* exception! */
      }
    }
  }


  /**
   * retval starts as the original result, so a failing agent leaves the caller's value unchanged.
   * The agent receives tracedObject before result, the reverse of this method's order.
   */
  public static final Object ProbeBuilderEntryPoint_substituteResult(
      Object result,
      Object tracedObject,
      String className)
  {
    Object retval = result;

    try
    {
      retval = kAgent.substituteResult(tracedObject, result, className);
    } catch (ThreadDeath td)
    {
      throw td;
    } catch (Throwable t)
    {
      try
      {
        t.printStackTrace();
      } catch (ThreadDeath td)
      {
        throw td;
      } catch (Throwable tt)
      {
        /* exception! */
      }
    }

    return retval;
  }


  /**
   * Passes all arguments through in the same order. On failure it returns null, so the caller
   * receives no replacement bytes.
   */
  public static final byte[] ProbeBuilderEntryPoint_transformClass(
      boolean systemClassLoaderAvailable,
      ClassLoader associatedClassLoader,
      String className,
      Class classBeingRedefined,
      ProtectionDomain pd,
      byte[] classfileBuffer)

  {
    try
    {
      return kAgent.IAgent_transformClass(systemClassLoaderAvailable, associatedClassLoader, className, classBeingRedefined, pd, classfileBuffer);
    } catch (ThreadDeath td)
    {
      throw td;
    } catch (Throwable t)
    {
      try
      {
        t.printStackTrace();
      } catch (ThreadDeath td)
      {
        throw td;
      } catch (Throwable tt)
      {
        /* exception! */
      }
      return null;
    }
  }

}
