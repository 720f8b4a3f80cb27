/*
 * Builds the socket cursor for a backend call and decides each time whether it carries default
 * backend metrics or is a plain cursor with none. The submitNextDefaultBackendCursor overloads
 * give WilyTransactionStructure a provider. When the structure asks for an element, the request
 * ends in the private getElementOnStartTrace, which looks up the current frontend through
 * BackendTracer and the VirtualStack transaction cache and then applies
 * checkConditionsForDefaultBackend. A passing check builds the cursor with createSocketCursor,
 * which attaches response time, per interval, stall and error metrics, each also recorded under
 * the frontend's called prefix when there is one. setAgent must run before any submit call, since
 * it fills the structure field that every submit dereferences and sets the legacy flag that the
 * checks read.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * this class creates the socket cursors for default backends. When the
 * conditions for a default backend are met, the cursor carries response time,
 * responses per interval, stall and error metrics, also under the called
 * prefix of the current frontend; otherwise a dummy socket cursor is created.
 * The frontend is looked up through BackendTracer and VirtualStack.
 */
public class DefaultBackendHelper implements ITransactionElementProvider
{
	/**
	 * instance is a recommended singleton for this class
	 */
	private static final DefaultBackendHelper kInstance = new DefaultBackendHelper();

	/**
	 * @return a singleton of this class
	 */
	public static DefaultBackendHelper getInstance()
	{
		return kInstance;
	}

	/**
	 * Read only inside setAgent to fetch the legacy property; it is never consulted again after
	 * that.
	 */
	private volatile IAgent fAgent;

	/**
	 * legacy mode indicator. agent property
	 * introscope.agent.configuration.defaultbackends.legacy
	 */
	private static volatile boolean fOldMode;

	/**
	 * Target of all submit overloads; it stays null until setAgent runs, so no submit may happen
	 * before that.
	 */
	private volatile WilyTransactionStructure structure;

	/**
	 * value handed to the app map helper for default backend sockets
	 */
	private static final Integer kMinusOne = new Integer (-1);

	/**
	 * These attribute names are appended to the backend name after a colon, so key Backends|db
	 * yields metric names such as Backends|db:Stall Count.
	 */
	private static final String kStallAttr = "Stall Count";
	private static final String kResponseTimeAttr = "Average Response Time (ms)";
	private static final String kPerIntervalAttr = "Responses Per Interval";
	private static final String kErrorsAttr = "Errors Per Interval";

	public void setAgent (IAgent agent)
	{
		fAgent = agent;
		// A null agent forces legacy mode off; otherwise the property decides and defaults to
		// false when absent. The flag is static, so the last setAgent call applies to every
		// instance.
		fOldMode = fAgent == null ? false
									: fAgent
													.IAgent_getIndexedProperties()
													.getBooleanProperty ("introscope.agent.configuration.defaultbackends.legacy", false);

		//always update, in case of failover
			structure = WilyTransactionStructure.getInstance ();
	}

	/**
	 * @param key - backend
	 * @param parent - the parent cursor
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider#getElement(java.lang.Object, com.dorratra.introscope.agent.trace.cas.ITransactionElement)
	 * @return a socket transaction element
	 */
	public ITransactionElement getElement (
		Object key,
		ITransactionElement parent)
	{
		// Routed as a start trace with index 0 and null data, so in legacy mode the start cursor
		// scan in checkConditionsForDefaultBackend is skipped.
		return getElementOnStartTrace (key, 0, null, parent);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider#getElementOnEndTrace(java.lang.Object,
	 *      int, com.dorratra.introscope.agent.trace.IStackElement,
	 *      com.dorratra.introscope.agent.trace.cas.ITransactionElement)
	 */
	public ITransactionElement getElementOnEndTrace (
		Object key,
		int index,
		IStackElement data,
		ITransactionElement parent)
	{
		// Start and end of a trace produce the same kind of element; index and data pass through
		// unchanged.
		return getElementOnStartTrace (key, index, data, parent);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider#getElementOnStartTrace(java.lang.Object,
	 *      int, com.dorratra.introscope.agent.trace.IStackElement,
	 *      com.dorratra.introscope.agent.trace.cas.ITransactionElement)
	 */
	public ITransactionElement getElementOnStartTrace (
		Object key,
		int index,
		IStackElement data,
		ITransactionElement parent)
	{
		// Public entry points call the flagged variant with true.
		return getElementOnStartTrace (true, key, index, data, parent);
	}

	/**
	 * end trace variant carrying the app map flag; same as the start trace one
	 */
	private ITransactionElement getElementOnEndTrace (
		boolean doAlsoAppMap,
		Object key,
		int index,
		IStackElement data,
		ITransactionElement parent)
	{
		return getElementOnStartTrace (
			doAlsoAppMap,
			key,
			index,
			data,
			parent);
	}

	/**
	 * start trace variant carrying the app map flag
	 */
	private ITransactionElement getElementOnStartTrace (
		boolean alsoDoAppMap,
		Object key,
		int index,
		IStackElement data,
		ITransactionElement parent)
	{
		SocketTransactionElement result = null;
		// key must be non-null; its string form names both the cursor and every metric built for
		// it.
		String keyString = key.toString ();

		// Only a blame-capable parent can host a default backend; any other parent, including
		// null, gets a dummy cursor.
		if (parent instanceof IBlameTransactionElement)
		{
			IBlameTransactionElement blameParent = (IBlameTransactionElement) parent;

			// currentFrontend may be null when BackendTracer finds none; both the legacy check and
			// the called prefix lookup handle that.
			IBlameTransactionElement currentFrontend =
				BackendTracer.getFrontendElementForCalledBackendMetrics (blameParent);
			VirtualStack.TransactionCache cache =
				VirtualStack.getTransactionCache ();

			// The cached frontend name is the fallback source of the called prefix, and the cached
			// backend name drives the non-legacy check.
			String currentOldModeFrontend = cache.getFrontend (); // also VirtualStack
			String currentOldModeBackend = cache.getBackend (); // for the sake of backward compatibility

			boolean theGoodBoy =
				checkConditionsForDefaultBackend (
					blameParent,
					currentFrontend,
					currentOldModeFrontend,
					currentOldModeBackend,
					index,
					data);

			if (theGoodBoy)
			// default backend cursor with its metrics
			{
				result = createSocketCursor (
					blameParent,
					keyString,
					currentFrontend,
					currentOldModeFrontend);
			}
			else
			// no default backend here - only a dummy cursor in the structure
			{
				result = createDummySocketCursor (
					parent, keyString);
			}
		}
		else
		{
			result = createDummySocketCursor (parent, keyString);
		}

		return result;
	}

	private boolean checkConditionsForDefaultBackend (
		IBlameTransactionElement candidateForDefaultBackend,
		IBlameTransactionElement currentFrontend,
		String currentOldModeFrontend,
		String currentOldModeBackend,
		int index,
		IStackElement data)
	{
		// In legacy mode the parent must not be a backend, a frontend must exist and it must
		// differ from the parent. A parent that is itself the frontend therefore gets a dummy
		// cursor.
		if (fOldMode)
		{
			boolean result =
				! candidateForDefaultBackend.isBackend () // no backends under backends
					&& currentFrontend != null
					&& currentFrontend != candidateForDefaultBackend;

			// With stack data, a frontend already present among this element's start cursors
			// rejects the default backend. The test uses identity (==), not equals.
			if (result && data != null)
			{
				// give up if the frontend is already among the start cursors
				for (Iterator itr = data.getStartCursorsIterator ();
					itr.hasNext ();
					)

				{
					if (itr.next () == currentFrontend)
					{
						result = false;
						break;
					}
				}
			}

			return result;
		}
		else
		{
			// Non-legacy mode ignores the frontend element and requires only that the parent is
			// not a backend and that VirtualStack holds no backend name.
			return
			// not a backend itself and no old mode backend active
				!candidateForDefaultBackend.isBackend ()
					&& currentOldModeBackend == null;
		}
	}

	/**
	 * creates a socket cursor without any backend metrics
	 * 
	 * @param blameParent -
	 *            the parent cursor
	 * @param key -
	 *            the backend name
	 * @return the dummy socket cursor
	 */
	private SocketTransactionElement createDummySocketCursor (
		ITransactionElement blameParent,
		String key)
	{
		// The two-argument constructor attaches no frontend, metric map or repositories.
		return new SocketTransactionElement (
			key,
			blameParent);
	}

	/**
	 * creates a socket cursor with the default backend metrics
	 */
	private SocketTransactionElement createSocketCursor (
		IBlameTransactionElement blameParent,
		String metricName,
		IBlameTransactionElement currentFrontend,
		String currentOldModeFrontend)
	{
		// Keys are repositories and values are the metric arrays recorded into them.
		Map metrics = new HashMap (4);

		// The prefix comes from the frontend's blame name, or from the cached VirtualStack
		// frontend name when no frontend element was found. A null prefix makes each create method
		// return only the plain metric.
		String calledPrefix =
			BackendTracer.getCalledPrefix (currentFrontend == null
                                                                    ? currentOldModeFrontend
                                                                    : ((WilyTransactionElement) currentFrontend).getBlameName());
		// With key Backends|db and prefix P, this yields Backends|db:Average Response Time (ms)
		// and P followed by that same name.
		AgentMetric[] timerMetric =
			createTimerMetric (
				calledPrefix,
				metricName
						+ ":"
						+ kResponseTimeAttr);
		// Response times go to the averaging repository.
		IRepository timerSds =
			BlamePointTracer.getAverageMetricRepository ();
		metrics.put (
			timerSds,
			timerMetric);

		AgentMetric[] perIntervalMetric =
			createPerIntervalMetric (
				calledPrefix,
				metricName
						+ ":"
						+ kPerIntervalAttr);
		IRepository perIntervalSds =
			BlamePointTracer.getCountQueuedRepository (true);
		metrics.put (
			perIntervalSds,
			perIntervalMetric);

		AgentMetric[] stallMetric =
			createStallsMetric (
				calledPrefix,
				metricName + ":" + kStallAttr);
		// Stalls use an immediate counting repository, while responses per interval and errors use
		// the queued one.
		IRepository stallSds =
			BlamePointTracer.getCountImmediateRepository (false);
		metrics.put (stallSds, stallMetric);

		AgentMetric[] errorMetric =
			createErrorsMetric (
				calledPrefix,
				metricName + ":" + kErrorsAttr);
		IRepository errorSds =
			BlamePointTracer.getCountQueuedRepository (true);
		metrics.put (errorSds, errorMetric);

		// The timer, per-interval and error repositories are also passed individually; the stall
		// repository reaches the element only through the map.
		return new SocketTransactionElement (
			metricName,
			blameParent,
			currentFrontend,
			metrics,
			timerSds,
			perIntervalSds,
			errorSds);
	}

	/**
	 * Looks the metric up under the plain name and, when a prefix is given, again under prefix
	 * plus name with the same type code and message. Being protected, a subclass can change how
	 * the metrics are made.
	 */
	protected AgentMetric[] createTimerMetric (
		String prefix,
		String formattedMetricName)
	{
		int metricType = 0x20000401;
		AgentMetric metric =
			RepositoryFactory.unSafeGetMetricOfType (
				WilyTransactionStructure.getInstance ().getAgent (),
				formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for an integer duration metric");
		// With no prefix the result has one element; otherwise it is plain then prefixed, in that
		// order.
		if (prefix == null)
		{
			return new AgentMetric[] { metric };
		}
		AgentMetric cbmetric =
			RepositoryFactory.unSafeGetMetricOfType (
				WilyTransactionStructure.getInstance ().getAgent (),
				prefix + formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] { metric, cbmetric };
	}

	/**
	 * Same two-step lookup as createTimerMetric, with a different type code and message.
	 */
	protected AgentMetric[] createPerIntervalMetric (
		String prefix,
		String formattedMetricName)
	{
		int metricType = 0x20002002;
		AgentMetric metric =
			RepositoryFactory.unSafeGetMetricOfType (
				WilyTransactionStructure.getInstance ().getAgent (),
				formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		if (prefix == null)
		{
			return new AgentMetric[] { metric };
		}
		AgentMetric cbmetric =
			RepositoryFactory.unSafeGetMetricOfType (
				WilyTransactionStructure.getInstance ().getAgent (),
				prefix + formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric, cbmetric };
	}

	/**
	 * Same type code and message as createPerIntervalMetric; only the metric name passed in
	 * differs.
	 */
	protected AgentMetric[] createErrorsMetric (
		String prefix,
		String formattedMetricName)
	{
		int metricType = 0x20002002;
		AgentMetric metric =
			RepositoryFactory.unSafeGetMetricOfType (
				WilyTransactionStructure.getInstance ().getAgent (),
				formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		if (prefix == null)
		{
			return new AgentMetric[] { metric };
		}
		AgentMetric cbmetric =
			RepositoryFactory.unSafeGetMetricOfType (
				WilyTransactionStructure.getInstance ().getAgent (),
				prefix + formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric, cbmetric };
	}

	/**
	 * Same two-step lookup again, with the stall type code.
	 */
	protected AgentMetric[] createStallsMetric (
		String prefix,
		String formattedMetricName)
	{
		int metricType = 0x20000181;
		AgentMetric metric =
			RepositoryFactory.unSafeGetMetricOfType (
				WilyTransactionStructure.getInstance ().getAgent (),
				formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		if (prefix == null)
		{
			return new AgentMetric[] { metric };
		}
		AgentMetric cbmetric =
			RepositoryFactory.unSafeGetMetricOfType (
				WilyTransactionStructure.getInstance ().getAgent (),
				prefix + formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[] { metric, cbmetric };
	}

	/**
	 * Convenience form with app map handling turned off.
	 */
	public SocketTransactionElement submitNextDefaultBackendCursor (
		final Object key,
		final LazyMetricNameProvider provider,
		ITransactionElement currentCursor,
		final IStackElement currentData)
	{
		return submitNextDefaultBackendCursor (
			key,
			provider,
			currentCursor,
			currentData,
			false);
	}

	/**
	 * overload taking a metric name provider, so the metric name is formed
	 * only when the element is created
	 */
	public SocketTransactionElement submitNextDefaultBackendCursor (
		final Object key,
		final LazyMetricNameProvider provider,
		ITransactionElement currentCursor,
		final IStackElement currentData,
		final boolean alsoDoAppMap)
	{
		// The anonymous provider calls provider.getMetricName(data) only when the structure asks
		// for a start or end element, so that name comes from that call's stack data. The plain
		// getElement path still names the element from the raw key.
		ITransactionElement socketTransactionElement =
			structure.submitNextCursor (
				key,
				currentCursor,
				currentData,
				 new ITransactionElementProvider()
				 {

					public ITransactionElement getElement (
						Object keyy,
						ITransactionElement parent)
					{
						return DefaultBackendHelper.getInstance ().getElement (
							keyy,
							parent);
					}

					public ITransactionElement getElementOnStartTrace (
						Object keyy,
						int index,
						IStackElement data,
						ITransactionElement parentCursor)
					{
						return DefaultBackendHelper
											.getInstance ()
											.getElementOnStartTrace (
												alsoDoAppMap,
												provider.getMetricName (data),
												index,
												data,
												parentCursor);
					}

					public ITransactionElement getElementOnEndTrace (
						Object keyy,
						int index,
						IStackElement data,
						ITransactionElement parentCursor)
					{
						return DefaultBackendHelper
											.getInstance ()
											.getElementOnEndTrace (
												alsoDoAppMap,
												provider.getMetricName (data),
												index,
												data,
												parentCursor);
					}
				 }
			);

		// App map work runs only when three things hold: an element was returned, it reports that
		// the app map must be sent again for the structure's current aging counter, and the data
		// is an InvocationData, which reportAppMapComponent casts to.
		if (socketTransactionElement != null
						&& ((SocketTransactionElement) socketTransactionElement)
										.needToSendAppMapAgain (WilyTransactionStructure
																		.getInstance ()
																		.getAppMapAgingCounter ())
						&& currentData instanceof InvocationData)
		{
			reportAppMapComponent (key, currentData, alsoDoAppMap);
		}

		// A null element from the structure is returned as null.
		return (SocketTransactionElement) socketTransactionElement;
	}

	/**
	 * overload using this helper as the element provider
	 * 
	 * @param key
	 * @param currentCursor
	 * @param currentData
	 * @return the child cursor of socket type
	 */
	public SocketTransactionElement submitNextDefaultBackendCursor (
		Object key,
		ITransactionElement currentCursor,
		IStackElement currentData)
	{
		// With this helper as provider the element is named by the key, and no app map reporting
		// happens on this path.
		return (SocketTransactionElement) structure.submitNextCursor (
			key,
			currentCursor,
			currentData,
			this);
	}

	/**
	 * overload taking backend name and the app map flag
	 * 
	 * @param key
	 * @param currentCursor
	 * @param currentData
	 * @return the child cursor of socket type
	 */
	public SocketTransactionElement submitNextDefaultBackendCursor (
		final Object key,
		ITransactionElement currentCursor,
		final IStackElement currentData,
		final boolean alsoDoAppMap)
	{
		// Unlike the structure's own key argument, the captured key names the element in both the
		// start and end trace callbacks.
		ITransactionElement socketTransactionElement =
			structure.submitNextCursor (
				key,
				currentCursor,
				currentData,
				new ITransactionElementProvider()
				{

					public ITransactionElement getElement (
						Object k,
						ITransactionElement parent)
					{
						return DefaultBackendHelper.getInstance ().getElement (
							k,
							parent);
					}

					public ITransactionElement getElementOnStartTrace (
						Object k,
						int index,
						IStackElement data,
						ITransactionElement parentCursor)
					{
						return DefaultBackendHelper
											.getInstance ()
											.getElementOnStartTrace (
												alsoDoAppMap,
												key,
												index,
												data,
												parentCursor);
					}

					public ITransactionElement getElementOnEndTrace (
						Object k,
						int index,
						IStackElement data,
						ITransactionElement parentCursor)
					{
						return DefaultBackendHelper
											.getInstance ()
											.getElementOnEndTrace (
												alsoDoAppMap,
												key,
												index,
												data,
												parentCursor);
					}
				}
			);

		if (socketTransactionElement != null
						&& ((SocketTransactionElement) socketTransactionElement)
										.needToSendAppMapAgain (WilyTransactionStructure
																		.getInstance ()
																		.getAppMapAgingCounter ())
						&& currentData instanceof InvocationData)
		{
			reportAppMapComponent (key, currentData, alsoDoAppMap);
		}

		return (SocketTransactionElement) socketTransactionElement;
	}

	/**
	 * @param key
	 * @param currentData
	 * @param alsoDoAppMap
	 */
	private void reportAppMapComponent (
		Object key,
		IStackElement currentData,
		boolean alsoDoAppMap)
	{
		String keyString = key.toString ();
		// With app map on, the socket name is marked through ManagedSocketMapHelper with the
		// constant -1. Otherwise the invocation is only flagged as having a new cursor.
		if (alsoDoAppMap)
		{
			String socketName = keyString;
            // Example: Backends|db:5432 becomes db:5432; a key without this prefix is used
            // unchanged.
            if ( keyString.startsWith ("Backends|"))
            {
                socketName = keyString.substring (  "Backends|".length ());
            }
            ManagedSocketMapHelper.markForAppMapIfEnabled (
							socketName,
							(InvocationData) currentData,
							kMinusOne);

        }
		else
		{
			((InvocationData) currentData).setHasNewCursor ();
		}
	}
}
