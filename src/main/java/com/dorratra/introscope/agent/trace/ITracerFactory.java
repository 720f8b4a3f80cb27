package com.dorratra.introscope.agent.trace;

/**
 * Creates and releases tracers for one probe, using the keyword parameters below; each probe gets
 * its own factory instance.
 */
public interface ITracerFactory {

  /**
   * The reentrancy keyword is <em>optionally</em> used within an run-group
   * property definition to control the scope of sharing of tracers instantiated
   * by the associated ITracerFactory.
   * <br><br>
   * The effect of the identified setting is as follows:
   * <table bgcolor="#ffffff" cellpadding="8" cellspacing="0" border="1" nosave="">
   * <tr>
   * <td width="1%">reentrancy</td>
   * <td>The tracer scope.</td>
   * <td>Selector value</td>
   * </tr>
   * <tr>
   * <td>instance</td>
   * <td>All enclosures of the probe.</td>
   * <td>{@link #kReentrancyInstanceValue}</td>
   * </tr>
   * <tr>
   * <td>methodname</td>
   * <td>All probes within a class context of the probe
   * with the same name.</td>
   * <td>{@link #kReentrancyMethodNameValue}</td>
   * </tr>
   * </table>
   */
  public static final String kReentrancyKey = "reentrancy";

  /**
   * This identifies the value of the {@link #kReentrancyKey} keyword
   * required to specify an <em>instance</em> scope for the generated
   * ITracerFactory. This scope is the default, is suitable for tracers shared
   * by all transactions.
   */
  public static final String kReentrancyInstanceValue = "instance";

  /**
   * This identifies the value of the {@link #kReentrancyKey} keyword
   * required to specify a <em>method name</em> scope for the generated
   * ITracerFactory. This scope should be specified only if the tracer relies on
   * being tied to a specific call stack.
   */
  public static final String kReentrancyMethodNameValue = "methodname";

  /**
   * The name keyword identifies the subcomponent name.
   * <br><br>
   * The effect of the identified setting is as follows:
   * <table bgcolor="#ffffff" cellpadding="8" cellspacing="0" border="1" nosave="">
   * <tr>
   * <td width="1%">name</td>
   * <td>The tracer subcomponent name.</td>
   * <td>Subcomponent name.</td>
   * </tr>
   * </table>
   */
  public static final String kNameKey = "name";

  /**
   * Parameter keys are matched as lower-case strings; a changed constant no longer matches
   * existing probe definitions.
   */
  public static final String kNameFormatterKey = "nameformatter";

  /**
   * Keyword that turns blame stack tracking on or off for the tracers made by this factory.
   */
  public static final String kUseBlameKey = "useblame";

  /**
   * This identifies the keyword used to request a tracer's own metric.
   */
  public static final String kOwnMetricKey = "ownmetric";
  
  /**
   * This identifies the keyword used to specify additional Tracer behaviors.
   * An "=" separates the selection keyword for this behavior from the selected value.
   * The table below identifies the values of this keyword:
   * <table bgcolor="#ffffff" cellpadding="8" cellspacing="0" border="1" nosave="">
   * <tr>
   * <td>normalcompletion</td>
   * </tr>
   * <tr>
   * <td>thrownexception</td>
   * </tr>
   * </table>
   */
  public static final String kResultFilterKey = "resultfilter";
  
  /**
   * Values accepted for kResultFilterKey: one keeps invocations that return normally, the other
   * keeps those that throw.
   */
  public static final String kResultFilterNormalCompletionValue = "normalcompletion";
  public static final String kResultFilterThrownExceptionValue = "thrownexception";
  /**
   * This identifies the keyword used to specify a timing threshold.
   */
  public static final String kThresholdKey = "threshold";
  
  /**
   * This identifies the keyword used to specify a counter delta.
   */
  public static final String kDeltaKey = "delta";
  
  /**
   * Requests the version of the ITracerFactory.
   * 
   * @return The version of the tracer subsystem that the ITracerFactory
   * rquires to run.
   */
  public int ITracerFactory_getVersion();

  /**
   * Returns the reentrancy level of the tracers created by this factory.
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel();
  
  /**
   * When this returns true, the factory's tracers record no data; the permanent counters override
   * it to always return false.
   */
  public boolean ITracerFactory_isShutoff();

  /**
   * Requests a <b>new</b> ITracer for use within the enclosing probe
   * defined by tracerIndex. Note that the enclosing thread can change
   * for one or more invocations of a single ITracer. This will occur when
   * a lightweight thread migrates between kernel threads. When this
   * occurs, the ITracer.ITracer_startTrace() method will be followed directly
   * by an ITracer.ITracer_finishTrace().
   * <br><br>
   * This is called when the ITracer is first needed to capture
   * data at a given tracerIndex.
   * 
   * @param tracerIndex
   */
  public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data);

  /**
   * Indicates that the given ITracer is no longer needed.
   * 
   * @param tracerIndex
   */
  public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer);

  /**
   * Requests that the given {@link IMetricNameFormatListener}
   * should be added to the chain of active listeners. The
   * listeners will be initialized for the environment in which
   * the enclosing ITracerFactory is currently operating.
   * 
   * @param l
   */
  public void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener l);

  /**
   * Returns the parameter with the given name that was passed
   * to the ITracerFactory. This allows the ITracerFactory
   * construction process to be configured.
   * <br><br>
   * Note that each application of an ITracerFactory to a
   * probe has a separate instance of the ITracerFactory.
   * The parameters passed to one factory instance are 
   * therefore decoupled from parameters passed to 
   * other instances.
   * 
   * @param name The name of the parameter to return.
   * @return the string associated with the parameter.
   */
  public String getParameter(String name);

	/**
	 * Returns an integer identifying the agent component this factory belongs to.
	 */
	public int getAgentComponent();
}
