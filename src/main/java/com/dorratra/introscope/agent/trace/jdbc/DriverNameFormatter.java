/*
 * Replaces the {drivername} placeholder in metric names with the JDBC driver name of the traced
 * object, and caches that name per runtime class for the whole JVM. The name comes from calling
 * the object's public getConnection method reflectively and reading the driver name from the
 * connection's metadata. When that fails, the class name is used and is cached too, so the lookup
 * is not retried. A per-thread counter makes nested calls on the same thread skip the lookup, and
 * a shared lock serializes lookups of uncached classes.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.Hashtable;

public final class DriverNameFormatter implements ICachedNameFormatter {
	
	private static class DriverNameFormatterLock { }
	private static final DriverNameFormatterLock sLock = new DriverNameFormatterLock();
	
	private static DriverNameFormatterLock getDriverNameFormatterLock() {
		return sLock;
	}
	
	public static final String kDriverNamePlaceHolder = "{drivername}";
	
	private static final String kGetConnectionMethodName = "getConnection";
	private final IAgent fAgent;
	
	/**
	 * Maps a traced object's runtime class name to the text put in place of the placeholder.
	 * Hashtable synchronizes the reads made outside the lock.
	 */
	private static final Hashtable sDriverLookup = new Hashtable();
	/**
	 * Holds a one-element int array per thread that counts nested getDriverName calls on that
	 * thread. The array is changed in place, so no set() is needed.
	 */
	private static ThreadLocal reentrancyMonitor = new ThreadLocal() {
			protected Object initialValue() {
				return new int[1];
			}
		};
	
	/**
	 * Returns 'Unknown Driver' for a null object or for a nested call on the same thread.
	 * Otherwise it returns the cached or newly resolved name, falling back to the class name. For
	 * example, when connection metadata reports an empty driver name, the class name is returned
	 * and cached.
	 */
	private static String getDriverName(IAgent agent, Object sampleTracedObject) {
		String result = "Unknown Driver";
		int[] reentrancyCounter = (int[]) reentrancyMonitor.get();
		try {
			// normal use of connection may call instrumented methods, attempt to make a re-entrancy check here
			if (reentrancyCounter[0]++ == 0) {
				reentrancyCounter[0] = 1;
				if (sampleTracedObject == null) {
					agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] Driver name requested for null object");
				} else {
					Class cls = sampleTracedObject.getClass();
					String name = cls.getName();
					result = name; // Make driver name the class itself...we can replace this later if we are
								   // lucky enough to get a driver
					String driverName = (String) sDriverLookup.get(name);
					
					if (driverName != null) {
						result = driverName;
					} else {
						// The cache is read again under the lock, so two threads that both missed
						// do not both query a connection.
						synchronized(getDriverNameFormatterLock()) {
							driverName = (String) sDriverLookup.get(name);
							if (driverName == null) { // Recheck it inside of sync block to avoid double work
								try {
									if (sampleTracedObject instanceof Statement) {
										Method method = cls.getMethod(kGetConnectionMethodName, null);
										if (method != null) {
											int modifiers = method.getModifiers();
											if (!Modifier.isAbstract(modifiers)) {
												Connection connection = (Connection) method.invoke(sampleTracedObject, null);
												if (connection != null) {
													DatabaseMetaData metadata = connection.getMetaData();
													if (metadata != null) {
														driverName = metadata.getDriverName();
														if (driverName != null && !driverName.equalsIgnoreCase("")) {
															result = driverName;
														}
													} else {
														agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] Connection returned null metadata");
													}
												} else {
													agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] " 
															+ kGetConnectionMethodName + " method returned a null connection");
												}
											} else {
												agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] " 
														+ kGetConnectionMethodName + " method is abstract");
											}
										} else {
											agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] Object does not have a " 
													+ kGetConnectionMethodName + " method");
										}
									} else {
										agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] Object is not a Statement");
									}
								} catch (ThreadDeath td) {
									throw td;
								} catch (Throwable t) {
									agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] Caught an exception", t);
								}
							}
						}
					}
					agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + name + "] Setting driver name to '" + result + "'");
					sDriverLookup.put(name, result);
				}
			}
		} finally { 
			// Always release this call's entry, even after an exception, so later calls on this
			// thread still resolve names.
			reentrancyCounter[0]--;
		}
		
		return result;
	}
	
	public DriverNameFormatter(IAgent agent) {
		fAgent = agent;
	}
	
	public final String INameFormatter_format(String name, InvocationData data) {
		return ICachedNameFormatter_format(name, data.getProbeInformation().getProbeIdentification(), data.getInvocationObject());
	}
	
	public final String ICachedNameFormatter_format(String name, ProbeIdentification probe, Object sampleTracedObject) {
		// The lookup runs only when the placeholder is present, so names without it never touch a
		// connection. For example, with 'XDriver' cached, '{drivername}|Statements' becomes
		// 'XDriver|Statements'.
		if (name.indexOf(kDriverNamePlaceHolder, 0) >= 0) {
			String driverName = getDriverName(fAgent, sampleTracedObject);
			name = StringUtils.replace(name, kDriverNamePlaceHolder, driverName);
		}
		return name;
	}
	
	/**
	 * Test hooks that seed or empty the shared cache directly, without taking the lock.
	 */
	static void debug_addDriverLookup(String runtimeClassName, String driverName) {
		sDriverLookup.put(runtimeClassName, driverName);
	}
	
	static void debug_clearDriverLookup() {
		sDriverLookup.clear();
	}
}
