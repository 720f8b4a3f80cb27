/*
 * Thread subclass that records a class name at construction and, once started, hands itself to one
 * ThreadMonitor shared by all instances. That monitor counts live threads per recorded name on its
 * own heartbeat. Each constructor passes its arguments to the matching Thread constructor and then
 * stores the name. Constructors that take a Runnable store the target's class name; the others
 * store the thread's own runtime class name. Failures while recording are swallowed, except
 * ThreadDeath, so building a thread never fails because of monitoring.
 */
package com.dorratra.introscope.agent.probe.lang;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

/**
 * ManagedThread. Extends the java.lang.Thread class so that started instances are registered
 * with the ThreadMonitor, which counts them by class name every agent interval.
 */

public class ManagedThread extends Thread implements
    IManagedThread {

  /**
   * Name that threads are counted under; it is null when a Runnable-taking constructor got a null
   * target, and then start() skips registration.
   */
  private String fThreadClassName;

  private static final ManagedThreadLock sLock = new ManagedThreadLock();
  /**
   * Created once when the class initializes, so every instance registers with this same monitor
   * and shares its set and limit.
   */
  private static final ThreadMonitor sMonitor = new ThreadMonitor();
  private IIntegerFluctuatingCounterDataAccumulator fAccumulator;

  /**
   * Constructs a new ManagedThread.
   */
  public ManagedThread() {
    super();
    try {
    	// getClass() yields the runtime class, so a subclass such as a Worker extending
    	// ManagedThread is counted under Worker's name, not ManagedThread's.
    	com_dorratra_initialize(getClass().getName());
    } catch (ThreadDeath td) {
      // ThreadDeath is rethrown so a stopped thread still ends; any other failure leaves the name
      // unset.
      throw td;
    } catch (Throwable e) {
      // swallow
    }
  }

  /**
   * Constructs a new ManagedThread.
   * 
   * @param target
   *          the object whose run() method gets called
   */
  public ManagedThread(Runnable target) {
    super(target);
    try {
    	// Counts by what the thread runs: new ManagedThread(task), where task is of class MyTask,
    	// is counted under MyTask's full name, and a null target records null.
    	com_dorratra_initialize(target == null ? null : target.getClass().getName());
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      // swallow
    }
  }

  public ManagedThread(Runnable target, String name) {
    super(target, name);
    try {
    	com_dorratra_initialize(target == null ? null : target.getClass().getName());
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      // swallow
    }    
  }

  public ManagedThread(String name) {
    super(name);
    try {
    	com_dorratra_initialize(getClass().getName());
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      // swallow
    }    
  }

  public ManagedThread(ThreadGroup group, Runnable target) {
    super(group, target);
    try {
    	com_dorratra_initialize(target == null ? null : target.getClass().getName());
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      // swallow
    }    
  }

  public ManagedThread(ThreadGroup group, Runnable target, String name) {
    super(group, target, name);
    try {
    	com_dorratra_initialize(target == null ? null : target.getClass().getName());
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      // swallow
    }    
  }

  public ManagedThread(ThreadGroup group, String name) {
    super(group, name);
    try {
    	com_dorratra_initialize(getClass().getName());
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      // swallow
    }    
  }

  public ManagedThread(ThreadGroup group, Runnable target, String name,
      long stackSize) {
    super(group, target, name, stackSize);
    try {
    	com_dorratra_initialize(target == null ? null : target.getClass().getName());
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      // swallow
    }    
  }

  /**
   * The constructor java.lang.Thread has from Java 9 on; a "ReplaceClass" directive needs every
   * public constructor of the replaced class.
   */
  public ManagedThread(ThreadGroup group, Runnable target, String name,
      long stackSize, boolean inheritThreadLocals) {
    super(group, target, name, stackSize, inheritThreadLocals);
    try {
    	com_dorratra_initialize(target == null ? null : target.getClass().getName());
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      // swallow
    }    
  }

  /**
   * Only stores the name; errors are reported through AgentShim, and an error from the reporting
   * itself is dropped.
   */
  private final void com_dorratra_initialize(String threadClassName) {
    try {
      fThreadClassName = threadClassName;
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable e) {
      try {
        AgentShim.handleError("Exception initializing ManagedThread", e);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        // swallow
      }
    }
  }

  public void start() {
    // Runs first, so when Thread.start() throws, for instance on a thread already started, the
    // exception leaves this method and the thread is not registered.
    super.start();

    try {
      // Registration happens after the thread is running; the monitor later drops it once
      // isAlive() returns false.
      if (fThreadClassName != null) {
        sMonitor.add(this);
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      //fail silent
    }
  }

  private static final ManagedThreadLock com_dorratra_getManagedThreadLock() {
    return sLock;
  }

  static class ManagedThreadLock {
  }

  /**
   * Read by ThreadMonitor's heartbeat to group live threads by recorded name; may be null.
   */
  public String getfThreadClassName() {
    return fThreadClassName;
  }

}
