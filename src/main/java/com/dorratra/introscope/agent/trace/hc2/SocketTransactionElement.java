package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ABlameMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Iterator;
import java.util.Map;

/**
 * A leaf backend element of the transaction tree for a socket. It has no children, and most tree
 * queries answer with a fixed value or go to the parent.
 */
public class SocketTransactionElement implements IBlameTransactionElement,
		IMetricHolder {
	
	/*
	 * Mostly delegates to the parent and provides dummy SDS structures, so that
	 * other objects (ABlameMetricHolder) can be registered with the socket
	 * ITransactionElement, too.
	 */
	final IRepository fTimerDataStructure;
	/**
	 * The three repositories are never null. A missing one is replaced by a stub, so callers can
	 * use them without checking.
	 */
	final IRepository fPerIntervalDataStructure;
	final IRepository fErrorDataStructure;
	/**
	 * A dummy SDS for this socket 
	 */
	private final class NullTimerDataStructure implements IRepository {
		/**
		 * Stub repository: updates are dropped, reads return null, and it never asks to be
		 * harvested.
		 */
		public void cleanup(boolean offerBack) {}
		public ISharedElement get() {return null;}
		/**
		 * Reports no change, so nothing is read from this stub.
		 */
		public boolean hasNotChanged() {return true;}
		public void offer(ISharedElement offered) {}
		public ISharedElement read() {return null;}
		public void reset() {}
		public void update(IUpdater updater, long value, long startTime, long l) {}
		public boolean shouldBeHarvested() {return false;}
		public void update(
				IUpdater updater,
				long value,
				long startTime,
				long l,
				int hashcode) {}
		public void update(IUpdater updater, long value, long startTime, int hashcode) {}
        public ISharedElement read(ISharedElement readTarget) { return null; }
        public ISharedElement read(IRepositorySustainabilityCallback callback) { return null; }
        public void setShutOff(boolean shutOff) {}
        public boolean isShutOff() { return false; }
	}
	/**
	 * A dummy SDS for this socket 
	 */
	private final class NullPerIntervalDataStructure implements IRepository {
		/**
		 * Same stub behaviour as the timer stub, for the per-interval data.
		 */
		public void cleanup(boolean offerBack) {}
		public ISharedElement get() {return null;}
		public boolean hasNotChanged() {return true;}
		public void offer(ISharedElement offered) {}
		public ISharedElement read() {return null;}
		public void reset() {}
		public void update(IUpdater updater, long value, long startTime, long l) {}
		public boolean shouldBeHarvested() {return false;}
		public void update(
				IUpdater updater,
				long value,
				long startTime,
				long l,
				int hashcode) {}
        public ISharedElement read(ISharedElement readTarget) { return null; }
        public ISharedElement read(IRepositorySustainabilityCallback callback) { return null; }
		public void update(IUpdater updater, long value, long startTime,
				int hashcode) {}
        public void setShutOff(boolean shutOff) {}
        public boolean isShutOff() { return false; }
	}
	/**
	 * A dummy SDS for this socket 
	 */
	private final class NullErrorDataStructure implements IRepository {
		public void cleanup(boolean offerBack) {}
		public ISharedElement get() {return null;}
		/**
		 * Unlike the other two stubs, this one reports a change; reads still return null.
		 */
		public boolean hasNotChanged() {return false;}
		public void offer(ISharedElement offered) {}
		public ISharedElement read() {return null;}
		public void reset() {}
		public void update(IUpdater updater, long value, long startTime, long l) {}
		public boolean shouldBeHarvested() {return false;}
        public ISharedElement read(ISharedElement readTarget) { return null; }
        public ISharedElement read(IRepositorySustainabilityCallback callback) { return null; }
		public void update(IUpdater updater, long value, long startTime,
				int hashcode) {}
        public void setShutOff(boolean shutOff) {}
        public boolean isShutOff() { return false; }
	}
	/**
	 * The parent element in the transaction tree.
	 */
	private final ITransactionElement fParent;
	/**
	 * Holder of the metrics registered with this element.
	 */
	private final IMetricHolder metricHolder;
	/**
	 * The socket component name.
	 */
	private final String socketName;
	/**
	 * Index of the last ':' in the socket name.
	 */
	private final int fPosition;
	/**
	 * Depth taken from the parent element.
	 */
	private final short fDepth;
	/**
	 * The previous blame point.
	 */
	private final IBlameTransactionElement fFrontend;
	/**
	 * The blame parent, null for a dummy element.
	 */
	private final IBlameTransactionElement fBlameParent;
	/**
	 * True for a dummy element.
	 */
	private final boolean fIsDummy;

	/**
	 * Create a new SocketTransactionElement
	 * @param newName The full name of the socket
	 * @param parent The parent in this transaction tree
	 * @param frontend The previous blame point
	 * @param agentMetrics Holder for all metrics for this socket
	 * @param timerSds The timer SDS for this socket
	 * @param perIntervalSds The perInterval SDS for this socket
	 * @param errorSds The error SDS for this socket
	 */
	public SocketTransactionElement(String newName, IBlameTransactionElement parent, IBlameTransactionElement frontend, Map agentMetrics, IRepository timerSds, IRepository perIntervalSds, IRepository errorSds) {
		socketName = newName;
		fParent = parent;
		fBlameParent = parent;
		fFrontend = frontend;
		// A null repository argument gets a stub, so the getters below never return null.
		fTimerDataStructure = (timerSds != null) ? timerSds : new NullTimerDataStructure();
		fPerIntervalDataStructure = (perIntervalSds != null) ? perIntervalSds : new NullPerIntervalDataStructure();
		fErrorDataStructure = (errorSds != null) ? errorSds : new NullErrorDataStructure();
		// Metrics registered with this element are kept in their own holder, built over the given
		// metric map.
		metricHolder = new ABlameMetricHolder(agentMetrics);
		fIsDummy = false;
		// The index of the last ':' splits off the resource name; it is -1 when there is no ':'
		// and 0 for a null name. For example, "db:5432" gives 2.
		fPosition = (newName == null) ? 0 : newName.lastIndexOf(":");
		// The depth is fixed once here from the parent; the parent must already be in place.
		fDepth = WilyTransactionStructure.getDepth(fParent);
	}

	/**
	 * Special constructor for a dummy SocketTransactionElement
	 */
	public SocketTransactionElement(String newName, ITransactionElement parent) {
		socketName = newName;
		fParent = parent;
		// A dummy element has no blame parent or front end, so the blame queries below return null
		// or false for it.
		fBlameParent = null;
		fFrontend = null;
		fTimerDataStructure = new NullTimerDataStructure();
		fPerIntervalDataStructure = new NullPerIntervalDataStructure();
		fErrorDataStructure = new NullErrorDataStructure();
		// A dummy element gets a metric holder built over a null map.
		metricHolder = new ABlameMetricHolder(null);
		fIsDummy = true;
		fPosition = (newName == null) ? 0 : newName.lastIndexOf(":");
		fDepth = WilyTransactionStructure.getDepth(fParent);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#getPreviousBlamePoint()
	 */
	public IBlameTransactionElement getPreviousBlamePoint() {
		return fFrontend;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#getStartTraceBlamePoint()
	 */
	public IBlameTransactionElement getStartTraceBlamePoint() {
		// Goes up through the blame parent; a dummy element has none and returns null.
		return (fBlameParent != null) ? fBlameParent.getStartTraceBlamePoint() : null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#isBackend()
	 */
	public boolean isBackend() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#isFrontend()
	 */
	public boolean isFrontend() {
		return false;
	}

	/**
	 * This doesn't have any children.
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#countChildren()
	 */
	public int countChildren() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#getParent()
	 */
	public ITransactionElement getParent() {
		return fParent;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#goToChild(java.lang.Object, com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider)
	 */
	public ITransactionElement goToChild(Object key,
			ITransactionElementProvider provider) {
		// Leaf element: every child lookup returns null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#goToChild(java.lang.Object, com.dorratra.introscope.agent.trace.IStackElement, com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider)
	 */
	public ITransactionElement goToChild(Object keyToNextStep,
			IStackElement currentData, ITransactionElementProvider elementProvider) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#goToChildEndTransaction(java.lang.Object, int, com.dorratra.introscope.agent.trace.IStackElement, com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider)
	 */
	public ITransactionElement goToChildEndTransaction(Object key,
			int tracerIndex, IStackElement data, ITransactionElementProvider provider) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#goToChildStartTransaction(java.lang.Object, int, com.dorratra.introscope.agent.trace.IStackElement, com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider)
	 */
	public ITransactionElement goToChildStartTransaction(Object key,
			int tracerIndex, IStackElement data, ITransactionElementProvider provider) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#hasChildren()
	 */
	public boolean hasChildren() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#isLastInTransaction()
	 */
	public boolean isLastInTransaction() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#iterateChildren()
	 */
	public Iterator iterateChildren() {
		// Returns null, not an empty iterator, so callers must check for null.
		return null;
	}

	/**
	 * Does nothing.
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#terminateTransaction(java.lang.String)
	 */
	public void terminateTransaction(String endKey) {}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IMetricHolder#addMetric(com.dorratra.introscope.spec.metric.AgentMetric[], com.dorratra.introscope.agent.trace.cas.IRepository)
	 */
	public void addMetric(AgentMetric[] addedMetric, IRepository structure) {
		metricHolder.addMetric(addedMetric, structure);
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IMetricHolder#addMetric(com.dorratra.introscope.spec.metric.AgentMetric, com.dorratra.introscope.agent.trace.cas.IRepository)
	 */
	public void addMetric(AgentMetric addedMetric, IRepository structure) {
		metricHolder.addMetric(addedMetric, structure);
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IMetricHolder#getMetrics()
	 */
	public Iterator getMetrics() {
		return metricHolder.getMetrics();
	}
	
	/**
	 * @return The perInterval SDS for this socket.
	 */
	public IRepository getPerIntervalRepository() {
		return fPerIntervalDataStructure;
	}
	
	/**
	 * @return The timer SDS for this socket
	 */
	public IRepository getTimerRepository() {
		return fTimerDataStructure;
	}
	
	/**
	 * @return The error SDS for this socket
	 */
	public IRepository getErrorRepository() {
		return fErrorDataStructure;
	}
	
	/**
	 * @return The full name of this socket
	 */
	public String getSocketDescription() {
		return socketName;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#getErrorSubscriber()
	 */
	public IErrorSubscriber getErrorSubscriber() {
		return null;
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#getStallSubscriber()
	 */
	public IStallSubscriber getStallSubscriber() {
		return null;
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#getFaultSubscriber()
	 */
	public IFaultSubscriber getFaultSubscriber() {
		return null;
	}

	/**
	 * Does nothing.
	 * @see com.dorratra.introscope.agent.trace.cas.ISharedElement#touch(long)
	 */
	public ITransactionElement touch(long currentLastLiveness) {
		// Nothing is kept here, so touching just returns this element.
		return this;
	}
	
	/**
	 * Returns the parent.
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#touch()
	 */
	public ITransactionElement touch() {
		// Touch goes on to the parent, which keeps the liveness for this leaf.
		return getParent();
	}

	/**
	 * Does Nothing
	 * @see com.dorratra.introscope.agent.trace.cas.ISharedElement#markReadTime(long)
	 */
	public void markReadTime(long readTime) {}

	/**
	 * Always true.
	 * @see com.dorratra.introscope.agent.trace.cas.ISharedElement#wasTouchedSinceLastReadTime()
	 */
	public boolean wasTouchedSinceLastReadTime() {
		// Always true, so every read treats this element as changed.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#getNextOnEndTransaction()
	 */
	public ITransactionElement getNextOnEndTransaction() {
		return getParent();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElement#getFilterEnablerBit()
	 */
	public long getFilterEnablerBit() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ISharedElement#lastTouched()
	 */
	public long lastTouched() {
		// Liveness comes from the parent; the parent must not be null here.
		return fParent.lastTouched();
	}

	/**
	 * Does nothing
	 * @see com.dorratra.introscope.agent.trace.cas.ISharedElement#notifyPublished()
	 */
	public void notifyPublished() {}

	/**
	 * Does nothing
	 * @see com.dorratra.introscope.agent.trace.cas.ISharedElement#notifyRemoved()
	 */
	public void notifyRemoved() {}

	/**
	 * True if we are under a backend.
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#hasBackendInStack()
	 */
	public boolean hasBackendInStack() {
		// A dummy element has no blame parent and reports no backend.
		return (fBlameParent != null) ? fBlameParent.hasBackendInStack() : false;
	}

	/**
	 * Return the full name
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#getComponentName()
	 */
	public String getComponentName() {
		return socketName;
	}

	/**
	 * Return true if not a dummy
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#isNotDummy()
	 */
	public boolean isNotDummy() {
		return !fIsDummy;
	}

	/**
	 * Return true if the parent is not valid.
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#isNotValid()
	 */
	public boolean isNotValid() {
		// Validity follows the parent; a null parent would throw here.
		return getParent().isNotValid();
	}

	/**
	 * Return the partial name.
	 */
	public String getResourceName() {
		// Returns the part before the last ':'. For "db:5432" it gives "db". With no ':' or a ':'
		// at index 0, the whole name is returned.
		return (socketName != null && fPosition > 0)
				? socketName.substring(0, fPosition)
				: socketName;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#getDepth()
	 */
	public short getDepth() {
		return fDepth;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#getAgentFeatureIndicant()
	 */
	public int getAgentFeatureIndicant() {
		return 0;
	}

	/**
	 * Does nothing.
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#setAgentFeatureIndicant(int)
	 */
	public void setAgentFeatureIndicant(int agentFeatureIndicant) {
	}

	/**
	 * Does nothing; the stamp is kept by needToSendAppMapAgain.
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#resetAppMapStamp()
	 */
	public void resetAppMapStamp() {
	}

    /**
	 * Stamp for cycling descriptions
	 */
	private volatile int fAppMapAgingStamp = -1;
	
	/**
     * Every time asked, we return "TRUE", followed by "FALSE" until we see
     * a new "machine count"
	 * @see com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement#needToSendAppMapAgain(int)
	 */
	public boolean needToSendAppMapAgain(int currentCounter) {
		// The stamp is read once into a local, so the test and the write use the same value. Two
		// threads can still both see a change and both return true.
		int curr = fAppMapAgingStamp;
			if (curr != currentCounter) {
				// A new counter value returns true once; later calls with that same value return
				// false.
				fAppMapAgingStamp = currentCounter;
				return true;
			}
		return false;
	}
}
