/*
 * Reaches through reflection into an app map plugin that is loaded by its own class loader. It
 * finds a static replay method and invokes it for socket traces, and it fetches stack type objects
 * by calling a getStackType method with fixed string pairs. The replay method is looked up on
 * first use and kept once found. A lookup that throws clears a flag so later calls skip the
 * search. Failures are reported to the agent's module feedback, with the exception logged only
 * when debug is enabled, and the caller gets null.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.extension.IPlugin;

import java.lang.reflect.Method;

class ReflectionHelper {

	static final String appmapPluginName = "App Map Tracing Service Plugin Entry Point";
	private static IStackType kStackTypeClassMethodApp;
	private static IStackType kStackTypeClassApp;
	private static IStackType kStackTypeClassMethodBT;
	private static IStackType kStackTypeClassBT;
	/**
	 * Volatile so that a method found by one thread is visible to the others.
	 */
	private static volatile Method replayerStaticMethod;
	
	// reflective appmap replayer fields
	static final String kAppMapClassName = "com.dorratra.introscope.appmap.agent." + "AppMapService";
	static Class kAppMapClass;
	static Method kGetStackTypeMethod;
	/**
	 * Starts true and is set false once a replayer lookup throws. A lookup that simply finds no
	 * plugin returns null without clearing it, so the search is repeated on the next call.
	 */
	private static boolean successFindMethod = true;
	static final String kGetStackType = "getStackType";
	static final Class[] kGetStackTypeSignature = new Class[] {String.class,	String.class};
	
	private static final String kAppmapPluginName = "App Map Tracing Service Plugin Entry Point";
	private static final String kReplayerClassName = "com.dorratra.introscope.appmap.agent.trace.hc2.AppMapReplayer";
	private static final String kReplayMethodName = "replayForSockets";
	/**
	 * Must list the exact parameter types of replayForSockets, in the same order as the argument
	 * array built in invokeReplay, because getDeclaredMethod matches the signature exactly.
	 */
	private static final Class[] kReplayTypeSignature = {String.class, String.class, InvocationData.class, Integer.class, ManagedSocketMapHelper.ManagedSocketHelperReplayer.class};
	
	
	static IAppMapStack invokeReplay(String ownerType, String level, InvocationData start, Integer callingCursorIndex,
	        ManagedSocketMapHelper.ManagedSocketHelperReplayer replayer) {
	    // Searches only when nothing is cached and no earlier search has failed.
	    if (replayerStaticMethod == null && successFindMethod) {
	        try {
	            replayerStaticMethod = lookupAppMapReplayerMethod(ManagedSocketMapHelper.sAgent);
	        } catch (Exception e) {
	            successFindMethod = false;
	            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule,
	                    "Failure while trying to locate Replay service ");
	            if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
	                ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
	            }
	        }
	    }
	    if (replayerStaticMethod != null) {
	        try {
	            // The receiver is null because the replay method is static. A result of another
	            // type fails the cast and is logged by the catch below.
	            return (IAppMapStack) replayerStaticMethod.invoke(null, new Object[] { ownerType, level, start, callingCursorIndex, replayer });
	        } catch (Exception e) {
	            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule,
	                    "Failure while trying to invoke Replay service ");
	            if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
	                ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
	            }
	        }
	    }
	    // Reached when the method could not be found or the call threw.
	    return null;
	}

	/**
	 * The first call asks getStackType for the ("MethodClass", "Application") type and caches it.
	 * A null result is not cached, so it is requested again next time. On any exception this logs
	 * and returns null.
	 */
	static IStackType getStackTypeClassMethodApp() {
		IStackType type = null;
		try {
			if (kStackTypeClassMethodApp != null) {
				type = kStackTypeClassMethodApp;
			} else {
				Object ret = kGetStackTypeMethod.invoke(null, new Object[] { "MethodClass", "Application" });
				type = (IStackType) ret;
				kStackTypeClassMethodApp = type;
			}
		} catch (Exception e) {
			ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule,
					"Failure while trying to locate appmap service ");
			if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
				ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
			}
		}
		return type;
	}

	/**
	 * Same pattern as getStackTypeClassMethodApp, for the ("Class", "Application") pair.
	 */
	static IStackType getStackTypeClassApp() {
		IStackType type = null;
		try {
			if (kStackTypeClassApp != null) {
				type = kStackTypeClassApp;
			} else {
				Object ret = kGetStackTypeMethod.invoke(null, new Object[] { "Class", "Application" });
				type = (IStackType) ret;
				kStackTypeClassApp = type;
			}
		} catch (Exception e) {
			ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule,
					"Failure while trying to locate appmap service ");
			if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
				ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
			}
		}
		return type;
	}

	/**
	 * Same pattern, for the ("MethodClass", "BusinessTransactionComponent") pair.
	 */
	static IStackType getStackTypeClassMethodBT() {
		IStackType type = null;
		try {
			if (kStackTypeClassMethodBT != null) {
				type = kStackTypeClassMethodBT;
			} else {
				Object ret = kGetStackTypeMethod.invoke(null,
						new Object[] { "MethodClass", "BusinessTransactionComponent" });
				type = (IStackType) ret;
				kStackTypeClassMethodBT = type;
			}
		} catch (Exception e) {
			ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule,
					"Failure while trying to locate appmap service ");
			if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
				ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
			}
		}
		return type;
	}

	/**
	 * Same pattern, for the ("Class", "BusinessTransactionComponent") pair.
	 */
	static IStackType getStackTypeClassBT() {
		IStackType type = null;
		try {
			if (kStackTypeClassBT != null) {
				type = kStackTypeClassBT;
			} else {
				Object ret = kGetStackTypeMethod.invoke(null, new Object[] { "Class", "BusinessTransactionComponent" });
				type = (IStackType) ret;
				kStackTypeClassBT = type;
			}
		} catch (Exception e) {
			ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule,
					"Failure while trying to locate appmap service ");
			if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
				ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
			}
		}
		return type;
	}

	/**
	 * Scans the agent's "service synch" plugins for one whose name matches, ignoring case. It
	 * loads the replayer class through that plugin's extension class loader and returns the first
	 * matching method. Returns null when no plugin matches.
	 */
	static Method lookupAppMapReplayerMethod(IAgent agent) {
		try {
			IPlugin[] plugins = agent.IAgent_getExtensionAdministrator()
					.getAgentPluginsByType("service synch");
			for (int i = 0; i < plugins.length; i++) {
				if (plugins[i].IPlugin_getName().equalsIgnoreCase(ReflectionHelper.appmapPluginName)) {
					ClassLoader loader = plugins[i].IPlugin_getOwningExtension().IExtension_getClassLoader();
					// Passing true runs the class's static initializers on load.
					Class kAppMapClassLocal = Class.forName(kReplayerClassName, true, loader);
					// Throws NoSuchMethodException when the signature does not match, which lands
					// in the catch below.
					Method kGetStackTypeMethodLocal = kAppMapClassLocal.getDeclaredMethod(kReplayMethodName , kReplayTypeSignature);
					if (kAppMapClassLocal != null && kGetStackTypeMethodLocal != null) {
						return kGetStackTypeMethodLocal;
					}
				}
			}
			return null; // not found.
		} catch (Exception e) {
			// Clearing the flag here also stops invokeReplay from searching again, even when this
			// method was called directly.
			successFindMethod = false;
			agent.IAgent_getModuleFeedback().error("Failure while trying to locate Replayer");
			if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
				agent.IAgent_getModuleFeedback().debug(e);
			}
		}
		return null;
	}
}
