package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

/**
 * Creates the default backend feature of each (old model) blame stack and remembers it per
 * thread. Threads without one get a feature that records nothing.
 */
public class DefaultBackendFeatureFactory implements IBlameStackFeatureFactory {
	/**
	 * One feature per thread; each new blame stack on a thread replaces the previous one.
	 */
	private static final ThreadLocal sThreadFeature = new ThreadLocal();

	/**
	 * Shared by all threads; it keeps no state.
	 */
	private static final IDefaultBackendFeature kNullFeature = new IDefaultBackendFeature() {
		public void setDefaultBackend(String defaultBackendMetricName, String hostName, int port) {
		}

		public boolean backendWasTouchedInMostRecentBlameFrame() {
			return false;
		}
	};

	public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
		DefaultBackendFeature feature = new DefaultBackendFeature(stack);
		// Bound to the creating thread; a stack used on another thread is not found from there.
		sThreadFeature.set(feature);
		return feature;
	}

	/** Never null. */
	public static IDefaultBackendFeature getFeatureForCurrentThread() {
		IDefaultBackendFeature feature = (IDefaultBackendFeature) sThreadFeature.get();
		return feature == null ? kNullFeature : feature;
	}
}
