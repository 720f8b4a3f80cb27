package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IInstanceFactoryRepository;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository.IRepositorySustainabilityCallback;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure4;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure5;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Harvester of metrics
 *
 */
public class WilyAggregateMetricsHarvester {

	// Counters used for register harvesting informations
	private static final int countNodes = 0; // Count the nodes of initial tree
	private static final int countDepth = 13;
	private static final int maxDepthTree = 14; // Count the max depth of the tree
	private static final int countHarvest = 15;

	private static final int maxHarvestingNodeTime = 16; // Keep in mind the max time spent harvesting a single
															// ITransactionElement

	private static final int readTimeQueueStrTree = 1; // Keep in mind the reading time of the queue structure
														// added to the initial tree as sub-component
	private static final int mergeTimeQueueStrTree=2; // Keep in mind the merge time of the queue structure added to
														// the initial tree as sub-component
	private static final int readTimeSynchStrTree=3; // Keep in mind the reading time of the synch structure added to
														// the initial tree as sub-component
	private static final int mergeTimeSynchStrTree=4; // Keep in mind the merge time of the synch structure added to
														// the initial tree as sub-component
	private static final int readTimeOthersTree=5; // Keep in mind the reading time of the other structure added to the
														// initial tree as sub-component
	private static final int mergeTimeOthersTree=6; // Keep in mind the merge time pf the other structure added to the
														// initial tree as sub-component
														
	private static final int readTimeQueueStrMap=7; // Keep in mind the reading time of the queue
													// structures, that is added out-of-tree
	private static final int mergeTimeQueueStrMap=8; // Keep in mind the merge time of the queue
														// structures, that is added out-of-tree
	private static final int readTimeSynchStrMap=9; // Keep in mind the reading time of the synch
														// structures, that is added out-of-tree
	private static final int mergeTimeSynchStrMap=10; // Keep in mind the merge time of the synch
														// structures, that is added out-of-tree
	private static final int readTimeOthersMap=11; // Keep in mind the reading time of the others
														// structures, that is added out-of-tree
	private static final int mergeTimeOthersMap=12; // Keep in mind the merge time of the others
														// structures, that is added out-of-tree

																			
 	// Counters used for informations about IRepository
	private static final int repositoriesConsidered=17; // number of repositories considered in
														// harvestMap
	private static final int metricMerged=18; // number of aggregated metric merged (including private repositories)
	private static final int repositoriesSkipped=19; // number of repositories skipped in harvestMap
	private static final int countMap = 20; // counter for iterator over the map
	private static final int countMapSkipped = 21; // number of the repositories skipped because not to be harvested
	private static final int queueSizeQueueStrMap=22; // Count the queue size of the queue structures
														// that is added out-of-tree
	private static final int queueSizeQueueStrTree=23; // Count the queue size of the queue structure
														// added to the initial tree as sub-component

	private static final AtomicReference longerCursor = new AtomicReference();

	private static final int kResting = 0;
	private static final int kHarvesting = 1;
	private static final int kCleaning = 2;
	private static final AtomicInteger fHarvestingState = new AtomicInteger(kResting);

	/**
	 * This class makes one shared element look like a data accumulator so the tracker can manage
	 * its lifecycle: shut-off, removal and aging. Every gatherer method is a no-op, because values
	 * are read directly from "element" by unsafeDoHarvest.
	 */
	class MetricAgingSharedElementWrapper implements IDataAccumulator, IGatherer {

		volatile int countCyclesWithoutUpdates;
		final IRepository repository;
		final ISharedElement element;
		final AgentMetric metric;
		volatile boolean fShutoff;
		volatile boolean fRemoved;

		MetricAgingSharedElementWrapper(IInstanceFactoryRepository r, AgentMetric m) {
			super();
			this.repository = r;
			// This constructor is used during reactivation, when there is no offered element to
			// copy from. The shared element instance comes from the repository factory instead.
			this.element = r.getSharedElementInstance();
			this.metric = m;
		}

		MetricAgingSharedElementWrapper(IRepository r, ISharedElement e, AgentMetric m) {
			super();
			this.repository = r;
			this.element = e;
			this.metric = m;
		}

		/**
		 * DataAccumulator implementation
		 */

		@Override
		public AgentMetric IDataAccumulator_getMetric() {
			return metric;
		}

		@Override
		public IGatherer IDataAccumulator_getGatherer() {
			return this;
		}

		@Override
		public boolean IDataAccumulator_isConstant() {
			return false;
		}

		@Override
		public boolean IDataAccumulator_isShutOff() {
			return fShutoff;
		}

		@Override
		public void IDataAccumulator_setShutOff(boolean isShutOff) {
			this.fShutoff = isShutOff;
			// The shut-off flag is forwarded to the repository, so a shut-off metric also makes
			// the repository report that it should not be harvested.
			repository.setShutOff(isShutOff);
			if (!fShutoff) {
				// Setting -1 makes the next harvest's increment bring the count to 0, so a
				// reactivated accumulator reports new data in its first cycle.
				this.countCyclesWithoutUpdates = -1;
				this.fRemoved = false;
			}
		}

		@Override
		public void forceMetricToExist(BlameStackSnapshot snapshot) {
			// We do nothing
		}

		@Override
		public boolean IDataAccumulator_hasNewData(int timeslices) {
			// A metric counts as having new data while it has gone at most "timeslices" harvests
			// without an update. With timeslices 0, only a metric updated in the current cycle
			// qualifies.
			if (countCyclesWithoutUpdates <= timeslices) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isRemoved() {
			return this.fRemoved;
		}

		@Override
		public void setRemoval() {
			// Removal also shuts the accumulator off, so it stops merging at once. The harvest
			// loop then drops it from longmetrics.
			this.fRemoved = true;
			this.fShutoff = true;
		}

		/**
		 * IGatherer implementation
		 */

		@Override
		public ATimeslicedValue[] IGatherer_harvestAndReset(long when) {
			return emptySlice;
		}

		@Override
		public ATimeslicedValue[] IGatherer_harvestAndReset(long when, BlameStackSnapshot blameStack) {
			return emptySlice;
		}

		@Override
		public ATimeslicedValue[] IGatherer_harvest(long when) {
			return emptySlice;
		}

		@Override
		public ATimeslicedValue[] IGatherer_harvest(long when, BlameStackSnapshot blameStack) {
			return emptySlice;
		}

		@Override
		public void IGatherer_reset(long when) {
			; // Nothing here
		}

		@Override
		public void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate)
				throws IncompatibleTypesException {
			; // Nothing here
		}

		@Override
		public void IGatherer_reinitialize() {
			; // Nothing here
		}

		@Override
		public int IGatherer_getESETypeCookie() {
			return metric.getAttributeType();
		}

		@Override
		public boolean IGatherer_canCombineData() {
			return false;
		}

		@Override
		public void forceToExist(BlameStackSnapshot blameStack) {
			; // Nothing here

		}

		@Override
		public void acceptValueNonSync(IMetricDataValue value) throws IncompatibleTypesException {

			; // Nothing here

		}

		@Override
		public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS) {

			return null;

		}

		@Override
		public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS) {

			return null;

		}

		@Override
		public boolean IGatherer_hasNewData(int timeslices) {
			return false;
		}

		@Override
		public long IGatherer_getStartTimestamp() {

			return 0;
		}

	}

	private volatile WilyTransactionStructure structure;
	private final HashMap longmetrics = new HashMap();

	// Start of the current harvesting interval; the first one starts when the harvester is made
	private long lastStartTimestamp = System.currentTimeMillis();
	// Keep track of when the most recent harvest was started.
	private long lastEndTimestamp = Long.MAX_VALUE;

	private static final long kProbablySkippedHaverstCycle = 60000L * 1000L / 8000L;
	static final ATimeslicedValue[] emptySlice = new ATimeslicedValue[0];

	/**
	 * Constructor
	 * 
	 * @param structure the transaction structure
	 */
	public WilyAggregateMetricsHarvester(WilyTransactionStructure structure) {
		super();
		this.structure = structure;
	}

	/**
	 * Constructor
	 * 
	 */
	public WilyAggregateMetricsHarvester() {
		super();
	}

	private static final Module kHarvertingTrace = new Module("TraceHarvesting");

	// Harvesting of transaction structure adds a trace
	private void doHarvest(IAgent agent, long readTime, boolean isHarvestingMetrics, boolean isHarvestingTrace,
			long[] counter, ITransactionElement root) {
		// Crea una stack
		Stack target = new Stack();

		// Profondita' dei figli del nodo corrente
		Integer[] newCursorDepth = new Integer[] { new Integer(0) };

		// Definisce una callback per chiamare l'harvest dei figli validi dei nodi
		// editabili
		IChildRead read = new IChildRead() {

			@Override
			public void readElement(ITransactionElement e) {
				target.push(e);
				if (isHarvestingMetrics) {
					target.push(newCursorDepth[0]);
				}
			}
		};

		// Profondita' del nodo candidato alla raccolta delle metriche
		Integer currentCursorDepth = null;

		// Inserisce come elemento di partenza la radice con profondita' zero
		target.push(root.touch(readTime));

		// Inserisce la profondita' della radice
		if (isHarvestingMetrics) {
			target.push(new Integer(0));
		}

		// Inizia il ciclo while
		while (!target.isEmpty()) {

			// Raccoglie la profondita' del nodo corrente
			if (isHarvestingMetrics) {
				currentCursorDepth = (Integer) target.pop();
			}

			// Si estrae il nodo corrente
			ITransactionElement cursor = (ITransactionElement) target.pop();

			// Verifica che il nodo sia un WilyTransactionElement
			boolean isCorrectCasting = isHarvestingTrace && cursor != null && cursor instanceof WilyTransactionElement;

			// Insersice il trace per i debug
			if (isCorrectCasting && isHarvestingTrace) {

				agent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting element "+((WilyTransactionElement) cursor).getBlameName());
			}

			// Inizializzazione dell'elemento
			IMetricHolder element = null;
			if (cursor instanceof IMetricHolder) {
				element = (IMetricHolder) cursor;
				harvestWilyElement(agent, isHarvestingMetrics, counter, cursor, element);
			} else if (cursor instanceof SetElement) {
				if (((SetElement) cursor).element instanceof IMetricHolder) {
					element = (IMetricHolder) ((SetElement) cursor).element;
					harvestWilyElement(agent, isHarvestingMetrics, counter, cursor, element);
				}
			}

			// Controllata ottimizzazione dell'harvesting
			boolean optimizeHarvesting = WilyTransactionStructure.fOptimizeHarvestingProperty.value;

			// Si visitano i figli se non si ottimizza o se il nodo e' stato toccato
			if (!optimizeHarvesting || cursor.wasTouchedSinceLastReadTime()) {
				// Controlla se il nodo padre ha dei figli
				if (cursor.hasChildren()) {
					// Controllata la scrittura del trace
					if (isCorrectCasting && isHarvestingTrace) {
						agent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start iterating element "+((WilyTransactionElement) cursor).getBlameName()+" childrens ");
					}
					if (isHarvestingMetrics) {
						// Nuova profondita'
						newCursorDepth[0] = new Integer(currentCursorDepth.intValue() + 1);
					}
					// Un nodo non editabile: si iterano i figli
					if (!(cursor instanceof IEditableTransactionElement)) {
						// Per ogni figlio crea un iteratore per la lettura
						Iterator i = cursor.iterateChildren();

						// Inizia lo scorrimento dei figli
						while (i.hasNext()) {
							// Estrae un figlio
							target.push(i.next());

							if (isHarvestingMetrics) {
								target.push(newCursorDepth[0]);
							}
						}
					} else {
						((IEditableTransactionElement)cursor).offerChildrenForRead(read);
					}
				} else { // Se il nodo non ha dei figli
					if (isHarvestingMetrics) {
						// Maximum depth is recorded only at leaves. A leaf directly under the root
						// has depth 1.
						if (currentCursorDepth.intValue() > counter[maxDepthTree]) {
							counter[maxDepthTree] = currentCursorDepth.intValue();
						}
					}
				}
			}

			// Marking the read time after the children have been pushed lets
			// wasTouchedSinceLastReadTime tell whether the node changed since this harvest.
			cursor.markReadTime(readTime);
			counter[countNodes]++;

			if (isCorrectCasting) {
				if (isHarvestingTrace) {
					agent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End harvesting element "+((WilyTransactionElement) cursor).getBlameName());

				}
			}
		}
	}

	/**
	 * This harvests one holder's repositories. If any accumulator was created or was found
	 * removed, it then runs activateAccumulators so that the holder's other metrics are tracked
	 * again too.
	 */
	private void harvestWilyElement(IAgent agent, boolean isHarvestingMetrics, long[] counter,
			ITransactionElement cursor, IMetricHolder element) {
		boolean elementHasReactivatedAccumulators = false;
		long startElement = 0;
		// Controllare che l'elemento abbia un incapsulamento valido
		if (element != null) {
			// Controllato se si aggiorna metriche
			if (isHarvestingMetrics) {
				startElement = System.nanoTime();
			}

			// Iteratore sui repository dell'elemento
			Iterator iterator = element.getMetrics();
			if (iterator != null && iterator.hasNext()) {
				// Harvest dei repository dell'elemento
				elementHasReactivatedAccumulators = this.harvestMap(agent, isHarvestingMetrics, counter, iterator);

				// Si riattivano altri accumulatori agendo sulla struttura, ossia sulla
				// IMetricHolder
				if (elementHasReactivatedAccumulators) {
					activateAccumulators(element);
				}
			}
			if (isHarvestingMetrics) {

				// Nanoseconds are divided by 1,000,000 to get milliseconds, so an element taking
				// 2,500,000 ns counts as 2 ms. The slowest element seen is kept for the debug log.
				long endElement = (System.nanoTime() - startElement) / 1000000;

				if (counter[maxHarvestingNodeTime] < endElement) {
					counter[maxHarvestingNodeTime] = endElement;
					longerCursor.set(cursor);

				}
			}
		}
	}

	/**
	 * This walks the holder's metrics a second time. It re-tracks existing accumulators that are
	 * shut off, and creates wrappers only for repositories that can create instances. Other
	 * repositories get no wrapper here.
	 */
	private void activateAccumulators(IMetricHolder element) {
		// Tracker degli accumulatori
		IDataAccumulatorTracker fTracker = this.structure.getTracker();

		// Iterator sui metrici
		Iterator iterator = element.getMetrics();
		while (iterator.hasNext()) {
			// Si estraggono gli elementi
			Map.Entry entry = (Entry) iterator.next();

			// Estrae la metrica
			AgentMetric[] metric = (AgentMetric[]) entry.getValue();

			// Riattivazione degli accumulatori spenti
			for (int i = 0; i < metric.length; i++) {

				// Accumulatore gia' registrato per la metrica
				MetricAgingSharedElementWrapper existing = (MetricAgingSharedElementWrapper) longmetrics.get(metric[i]);

				// Se l'elemento esiste, ma e' spento riattiviamo l'accumulatore
				if (existing != null) {
					if (existing.IDataAccumulator_isShutOff()) {
						fTracker.IDataAccumulatorTracker_trackAccumulator(existing);

					}
				} else {
					Object key = entry.getKey();
					if (key instanceof IInstanceFactoryRepository) {
						existing = new MetricAgingSharedElementWrapper((IInstanceFactoryRepository) key, metric[i]);
						longmetrics.put(metric[i], existing);
						fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
					}

				}
			}
		}
	}

	// Harvest dei repository di un elemento; restituisce true se vanno riattivati accumulatori
	private boolean harvestMap(IAgent agent, boolean isHarvestingMetrics, long[] counter, Iterator iterator) {

		// Start valore per il timer
		long startReadNano = 0;

		// Tracker degli accumulatori
		IDataAccumulatorTracker fTracker = this.structure.getTracker();

		// Abilitare la riattivazione degli accumulatori spenti
		boolean reactivate = false;

		// Cicla sull'intera lista di repositories
		while (iterator.hasNext()) {

			// Si estraggono gli elementi
			Map.Entry entry = (Entry) iterator.next();

			// Estrae il repository
			IRepository rep = (IRepository) entry.getKey();

			// Creare una nuova istanza
			IRepositorySustainabilityCallback callback = null;

			if (isHarvestingMetrics) {
				// Repository considerato
				counter[repositoriesConsidered]++;

				// The counter reference is copied into a final local so the anonymous callback can
				// capture it.
				final long[] myCounter = counter;

				callback = new IRepositorySustainabilityCallback() {

					@Override
					public void onRead(int elementsInQueue) {

						// Queue sizes reported while reading the tree are summed across all queue
						// repositories in the cycle.
						myCounter[queueSizeQueueStrTree] += elementsInQueue;

					}
				};
			}
			// Repositorio attualmente spento
			if (!rep.shouldBeHarvested()) {
				if (isHarvestingMetrics) {
					counter[repositoriesSkipped]++;
				}
				continue;
			}

			// Verifica se il repository non e' cambiato
			boolean hasNotChanged = rep.hasNotChanged();

			// Acquisizione della metrica
			AgentMetric[] metric = (AgentMetric[]) entry.getValue();

			// Riempire la struttura di ISharedElement con l'elemento filtrato
			ISharedElement offered = null;
			if (isHarvestingMetrics) {
				// Indice
				int index = 0;
				// Controllata la tipologia di lettura
				if (rep instanceof SharedDataStructure4) {
					// Accumulo dei tempi di progressione
					// Si cercara' di leggere la coda
					index = readTimeQueueStrTree;
				} else if (rep instanceof SharedDataStructure5) {
					index = readTimeSynchStrTree;
				} else {

					index = readTimeOthersTree;
				}
				if (index == readTimeQueueStrTree) {
					// Prendiamo il tempo iniziale
					startReadNano = System.nanoTime();
					// Risultato
					offered = rep.read(callback);
					// Prendiamo il tempo finale
					long endNano = System.nanoTime();

					// Times accumulate in nanoseconds and are converted to milliseconds only when
					// logged.
					counter[index] += (endNano - startReadNano);
				} else {
					// Prendiamo il tempo iniziale
					startReadNano = System.nanoTime();
					// Risultato
					offered = rep.read();
					// Prendiamo il tempo finale
					long endNano = System.nanoTime();
					// Differenza dei due tempi
					counter[index] += (endNano - startReadNano);

				}

			} else {
				offered = rep.read();
			}

			// Controllate le metriche
			if (isHarvestingMetrics) {
				// Prendiamo il tempo iniziale
				startReadNano = System.nanoTime();
			}

			for (int i = 0; i < metric.length; i++) {
				// clausola if per la metrica
				if (metric[i] != AgentMetric.kNullAgentMetric) {
					// Se e' la prima volta che si dialoga con l'accumulatore, viene inserito nella
					// lista
					MetricAgingSharedElementWrapper existing = (MetricAgingSharedElementWrapper) longmetrics
							.get(metric[i]);

					if (existing == null) {
						// An accumulator is created only when the repository changed. A repository
						// that stays unchanged produces no metric until it is updated.
						if (!hasNotChanged) {
							existing = new MetricAgingSharedElementWrapper(rep, offered.getSharedElementInstance(),
									metric[i]);
							fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
							longmetrics.put(metric[i], existing);
							reactivate = true;
						}
					} else {
						if (!hasNotChanged) {
							if (existing.fRemoved) {
								reactivate = true;
							} else {
								// A live accumulator that receives fresh data restarts its aging
								// count, so hasNewData stays true for this harvest.
								existing.countCyclesWithoutUpdates = -1;
							}
						}

					}
					if (existing != null) {

						// Accumulatore spento: nessun merge e nessun conteggio
						if (existing.IDataAccumulator_isShutOff() && !reactivate) {
							continue;
						}
						// Every tracked accumulator merges the offered element, even when the
						// repository is unchanged. The merge counter counts these merges, not
						// repositories.
						existing.element.merge(offered);

					}

					// Incremento della metrica
					if (isHarvestingMetrics) {
						counter[metricMerged]++;
					}

				} else {
					agent.IAgent_getModuleFeedback().debug(kHarvertingTrace, "[harvestMap]Skipping NullAgentMetric");
				}

			}
			// Controllate le metriche

			if (isHarvestingMetrics) {

				// Indice
				int index = 0;
				// Prendiamo il tempo finale
				long endNano = System.nanoTime();
				// Controllata la tipologia di lettura
				if (rep instanceof SharedDataStructure4) {
					// Accumulo dei tempi di progressione
					// Si cercara' di leggere la coda
					index = mergeTimeQueueStrTree;
				} else if (rep instanceof SharedDataStructure5) {

					index = mergeTimeSynchStrTree;
				} else {

					index = mergeTimeOthersTree;
				}

				// Differenza dei due tempi
				counter[index] += (endNano - startReadNano);

			}

		}
		return reactivate;
	}

	// Metodo che prende l'harvest dalla mappa
	private void harvestMap2(boolean isHarvestingMetrics, IAgent fAgent, long[] counter, Iterator iterator) {

		// Start valore per il timer
		long startReadNano = 0;
		IRepositorySustainabilityCallback callback = null;

		// Tracker degli accumulatori
		IDataAccumulatorTracker fTracker = this.structure.getTracker();

		if (isHarvestingMetrics) {
			final long[] myCounter = counter;
			callback = new IRepositorySustainabilityCallback() {

				@Override
				public void onRead(int elementsInQueue) {

					myCounter[queueSizeQueueStrMap] += elementsInQueue;

				}
			};
		}
		while (iterator.hasNext()) {

			// Si estraggono gli elementi
			Map.Entry entry = (Entry) iterator.next();
			++counter[countMap];

			// Repository della entry
			IRepository rep = (IRepository) entry.getValue();

			if (rep == null) {

				continue;
			}
			if (!rep.shouldBeHarvested()) {
				++counter[countMapSkipped];
				// Skip inactive repositories
				continue;
			}

			// Verifica se il repository non e' cambiato
			boolean hasNotChanged = rep.hasNotChanged();

			// Acquisizione della metrica
			AAgentMetricArray metric = (AAgentMetricArray) entry.getKey();

			// Riempire la struttura di ISharedElement con l'elemento filtrato
			ISharedElement offered = null;

			// Controllate le metriche
			if (isHarvestingMetrics) {

				// Indice
				int index = 0;
				// Controllata la tipologia di lettura
				if (rep instanceof SharedDataStructure4) {
					// Accumulo dei tempi di progressione
					// Si cercara' di leggere la coda
					index = readTimeQueueStrMap;
				} else if (rep instanceof SharedDataStructure5) {

					index = readTimeSynchStrMap;
				} else {

					index = readTimeOthersMap;
				}
				if (index == readTimeQueueStrMap) {
					// Prendiamo il tempo iniziale
					startReadNano = System.nanoTime();
					offered = rep.read(callback);
					// Prendiamo il tempo finale
					long endNano = System.nanoTime();

					counter[index] += (endNano - startReadNano);

				} else {
					// Prendiamo il tempo iniziale
					startReadNano = System.nanoTime();

					offered = rep.read();
					// Prendiamo il tempo finale
					long endNano = System.nanoTime();

					counter[index] += (endNano - startReadNano);

				}
			} else {
				offered = rep.read();
			}
			// Controllate il tempo
			if (isHarvestingMetrics) {
				// Prendiamo il tempo iniziale
				startReadNano = System.nanoTime();
			}
			Object[] metrics = metric.getMetrics();

			for (int i = 0; i < metrics.length; i++) {
				// clausola if per la metrica
				if (metrics[i] != AgentMetric.kNullAgentMetric) {
					// Se e' la prima volta che si dialoga con l'accumulatore, viene inserito nella
					// lista
					MetricAgingSharedElementWrapper existing = (MetricAgingSharedElementWrapper) longmetrics
							.get((AgentMetric) metrics[i]);

					if (existing == null) {
						if (!hasNotChanged) {
							existing = new MetricAgingSharedElementWrapper(rep, offered.getSharedElementInstance(),
									(AgentMetric) metrics[i]);
							fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
							longmetrics.put((AgentMetric) metrics[i], existing);
						}
					} else {
						if (!hasNotChanged) {
							if (existing.fRemoved) {
								// Here a removed accumulator is re-tracked directly rather than
								// through reactivation of a holder.
								fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
							} else {
								existing.countCyclesWithoutUpdates = -1;
							}

						}

					}
					if (existing != null) {

						// Accumulatore spento: nessun merge e nessun conteggio
						if (existing.IDataAccumulator_isShutOff()) {
							continue;
						}
						existing.element.merge(offered);

					}

					// Incremento della metrica
					if (isHarvestingMetrics) {
						counter[metricMerged]++;
					}

				} else {
					fAgent.IAgent_getModuleFeedback().debug(kHarvertingTrace, "[harvestMap2]Skipping NullAgentMetric");
				}

			}
			// Controllate il tempo
			if (isHarvestingMetrics) {
				long endNano = System.nanoTime();
				int index;
				// Controllata la tipologia di lettura
				if (rep instanceof SharedDataStructure4) {
					// Accumulo dei tempi di progressione
					// Si cercara' di leggere la coda
					index = mergeTimeQueueStrMap;
				} else if (rep instanceof SharedDataStructure5) {

					index = mergeTimeSynchStrMap;
				} else {

					index = mergeTimeOthersMap;
				}
				// Differenza dei due tempi
				counter[index] += (endNano - startReadNano);
			}
		}
	}

	/**
	 * This harvests holders that sit outside the tree. Its timings and queue sizes share the map
	 * counters with harvestMap2.
	 */
	private void harvestHolder(boolean isHarvestingMetrics, IAgent fAgent, long[] counter, Set elementMetrics) {

		// Start valore per il timer
		long startReadNano = 0;
		IRepositorySustainabilityCallback callback = null;

		// Tracker degli accumulatori
		IDataAccumulatorTracker fTracker = this.structure.getTracker();

		if (isHarvestingMetrics) {
			final long[] myCounter = counter;
			callback = new IRepositorySustainabilityCallback() {

				@Override
				public void onRead(int elementsInQueue) {

					myCounter[queueSizeQueueStrMap] += elementsInQueue;

				}
			};
		}
		// Private holder

		Iterator iteratorOnSet = elementMetrics.iterator();
		while (iteratorOnSet.hasNext()) {
			IMetricHolder holder = (IMetricHolder) iteratorOnSet.next();

			Iterator iterator = holder.getMetrics();

			while (iterator.hasNext()) {

				// Si estraggono gli elementi
				Map.Entry entry = (Entry) iterator.next();
				++counter[countMap];

				// Repository della entry
				IRepository rep = (IRepository) entry.getKey();

				if (!rep.shouldBeHarvested()) {
					++counter[countMapSkipped];
					// Skip inactive repositories
					continue;
				}

				// Verifica se il repository non e' cambiato
				boolean hasNotChanged = rep.hasNotChanged();

				// Riempire la struttura di ISharedElement con l'elemento filtrato
				ISharedElement offered = null;

				// Controllate le metriche
				if (isHarvestingMetrics) {

					// Indice
					int index = 0;
					// Controllata la tipologia di lettura
					if (rep instanceof SharedDataStructure4) {
						// Accumulo dei tempi di progressione
						// Si cercara' di leggere la coda
						index = readTimeQueueStrMap;
					} else if (rep instanceof SharedDataStructure5) {

						index = readTimeSynchStrMap;
					} else {

						index = readTimeOthersMap;
					}
					if (index == readTimeQueueStrMap) {
						// Prendiamo il tempo iniziale
						startReadNano = System.nanoTime();
						offered = rep.read(callback);
						// Prendiamo il tempo finale
						long endNano = System.nanoTime();

						counter[index] += (endNano - startReadNano);

					} else {
						// Prendiamo il tempo iniziale
						startReadNano = System.nanoTime();
						offered = rep.read();
						// Prendiamo il tempo finale
						long endNano = System.nanoTime();

						counter[index] += (endNano - startReadNano);

					}
				} else {
					offered = rep.read();
				}
				// Acquisizione della metrica
				AgentMetric[] metrics = (AgentMetric[]) entry.getValue();
				// Controllate il tempo
				if (isHarvestingMetrics) {
					// Prendiamo il tempo iniziale
					startReadNano = System.nanoTime();
				}
				// NullAgentMetric entries are not filtered here, unlike the other two harvest
				// loops.
				for (int i = 0; i < metrics.length; i++) {

					// Se e' la prima volta che si dialoga con l'accumulatore, viene inserito nella
					// lista
					MetricAgingSharedElementWrapper existing = (MetricAgingSharedElementWrapper) longmetrics
							.get(metrics[i]);

					if (existing == null) {
						if (!hasNotChanged) {

							existing = new MetricAgingSharedElementWrapper(rep, offered.getSharedElementInstance(),
									metrics[i]);
							fTracker.IDataAccumulatorTracker_trackAccumulator(existing);

							longmetrics.put((AgentMetric) metrics[i], existing);
						}
					} else {
						if (!hasNotChanged) {
							if (existing.fRemoved) {
								fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
							} else {
								existing.countCyclesWithoutUpdates = -1;
							}
						}

					}
					if (existing != null) {
						// Accumulatore spento: nessun merge e nessun conteggio
						if (existing.IDataAccumulator_isShutOff()) {
							continue;
						}
						existing.element.merge(offered);

					}
					if (isHarvestingMetrics) {
						counter[metricMerged]++;
					}

				}
				// Controllate il tempo
				if (isHarvestingMetrics) {
					long endNano = System.nanoTime();
					int index;
					// Controllata la tipologia di lettura
					if (rep instanceof SharedDataStructure4) {
						// Accumulo dei tempi di progressione
						// Si cercara' di leggere la coda
						index = mergeTimeQueueStrMap;
					} else if (rep instanceof SharedDataStructure5) {

						index = mergeTimeSynchStrMap;
					} else {

						index = mergeTimeOthersMap;
					}
					// Differenza dei due tempi
					counter[index] += (endNano - startReadNano);
				}
			}
		}
	}

	public AgentMetricData[] doHarvest(IAgent fAgent) {

		// Interrupt se il resting state non cambia
		if (!fHarvestingState.compareAndSet(kResting, kHarvesting)) {
			// Trying to harvest while cleaning or while another harvest is already in
			// progress

			return new AgentMetricData[0];
		}

		try {
			return unsafeDoHarvest(fAgent);
		} finally {
			// Resetting in finally returns the state to resting even when the harvest throws, so
			// later harvests and cleanups are not locked out.
			fHarvestingState.set(kResting);
		}
	}

	// Fasi di creazione degli elementi temporali
	private AgentMetricData[] unsafeDoHarvest(IAgent fAgent) {

		boolean isHarvestingTrace = fAgent.IAgent_getModuleFeedback().isTraceEnabled(kHarvertingTrace);
		// Debug counters are collected only when the property exists and is enabled. Without it,
		// no timing or counting work is done.
		boolean harvestMetric = WilyTransactionStructure.fDebugMetricProperty == null ? false
				: WilyTransactionStructure.fDebugMetricProperty.value;
		if (isHarvestingTrace) {

			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting");
		}

		// Prima fase, prendiamo l'istante temporale attuale
		long currentTime = System.currentTimeMillis();
		// The interval start only moves backward here; it is advanced to currentTime only after
		// all timeslices are built.
		if (currentTime < lastStartTimestamp) {
			lastStartTimestamp = currentTime;
		}
		lastEndTimestamp = currentTime;

		// Seconda fase, recuperare la struttura ad albero
		structure = WilyTransactionStructure.getInstance();

		/*
		 * Inizializzare i contatori tramite un vettore del tipo long, che andranno a
		 * memorizzare le statistiche dell'harvesting
		 */
		long[] counter = new long[24]; // Inizializzato il contatore

		// Macro step con l'harvest dell'albero, i dati sono memorizzati
		// negli ISharedElement

		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting elements");
		}

		// Harvest delle metriche all'interno della struttura
		doHarvest(fAgent, currentTime, harvestMetric, isHarvestingTrace, counter, structure.getRoot());
		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End harvesting elements");
		}

		// Dump counter
		if (harvestMetric) {
			// E' consentito fare il log di informazioni in un'apposita struttura, per
			// debugging-performance
			tryLog(fAgent, counter);
		}
		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting map");
		}

		// Harvest delle metriche all'interno della mappa
		harvestMap2(harvestMetric, fAgent, counter, structure.iterateOverGlobalGatherer());

		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End harvesting map");
		}

		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting map");
		}

		// Harvest delle metriche dei holder privati
		harvestHolder(harvestMetric, fAgent, counter, structure.privateMetricHolder);

		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End harvesting map");
		}

		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start creating timeslices");
		}

		// Macro step della creazione delle serie temporali

		// Contenitore
		ArrayList bindings = new ArrayList();

		// Passo della schedulazione
		Frequency frequency = Frequency.kDefaultAgentFrequency;

		// Step per il while loop
		Iterator i = longmetrics.entrySet().iterator();
		// Ciclo while
		while (i.hasNext()) {

			// Inizio dello step
			Map.Entry e = (Entry) i.next();
			// Acquisizione dell'elemento
			MetricAgingSharedElementWrapper wrapper = (MetricAgingSharedElementWrapper) e.getValue();
			// Se l'accumulatore e' stato rimosso, lo si toglie dalla mappa
			if (wrapper.isRemoved()) {
				// Removing through the iterator is the only way to drop an entry without breaking
				// the iteration over longmetrics.
				i.remove();

				continue;
			} else if (wrapper.IDataAccumulator_isShutOff()) {
				continue;
			}

			// Acquisizione della metrica
			AgentMetric metric = (AgentMetric) e.getKey();
			if (metric == AgentMetric.kNullAgentMetric) {
				fAgent.IAgent_getModuleFeedback().debug(kHarvertingTrace, "[unsafeDoHarvest]Skipping NullAgentMetric");
				continue;
			}
			/*
			 * Controllare la tipologia di metrica trattata, nella pratica se il tipo e'
			 * long trattarla in modo differente rispetto all'intero
			 */

			// Controllata special trick per quando e' zero
			boolean treatZeroAsHole = TypeInquisitor.isTreatZeroCountAsHole(metric.getAttributeType());

			// Tipo long della metrica
			boolean isLong = TypeInquisitor.isLong(metric.getAttributeType());

			// Numero di cicli senza aggiornamento
			wrapper.countCyclesWithoutUpdates++;

			if (isLong) {
				// Se rappresenta una long metrics

				// Macro step
				LongTimeslicedValue slice = null;
				ISharedElement element = wrapper.element;

				if (element == null) {
					// No shared element: report a hole
					slice = new LongTimeslicedValue(metric.getAttributeType(), lastStartTimestamp, lastEndTimestamp,
							BlameStackSnapshot.kEmptyBlameStackSnapshot, true);
				} else if (element.getCount() == 0 && treatZeroAsHole && !wrapper.IDataAccumulator_hasNewData(0)) {
					// Zero count treated as hole and no new data: report a hole
					slice = new LongTimeslicedValue(metric.getAttributeType(), lastStartTimestamp, lastEndTimestamp,
							BlameStackSnapshot.kEmptyBlameStackSnapshot, true);
				} else {

					// Real data spans the interval, like a hole: the element keeps the earliest start
					// it ever saw (or none), not the interval's.
					slice = new LongTimeslicedValue(metric.getAttributeType(), lastStartTimestamp,
							lastEndTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, element.getCount(), false,
							element.getValue(), element.getMinimum(), element.getMaximum());
				}

				AgentMetricData newBinding = new AgentMetricData(metric, frequency, slice);
				bindings.add(newBinding);
				// Reset dell'elemento attivo per il prossimo passo
				if (element != null) {
					element.reset();
				}

			} else {
				// Secondo elemento associato ad un ISharedElement di tipo Integer

				IntegerTimeslicedValue slice = null;
				ISharedElement element = wrapper.element;

				if (element == null) {
					// No shared element: report a hole
					slice = new IntegerTimeslicedValue(metric.getAttributeType(), lastStartTimestamp, lastEndTimestamp,
							BlameStackSnapshot.kEmptyBlameStackSnapshot, true);
				} else if (element.getCount() == 0 && treatZeroAsHole && !wrapper.IDataAccumulator_hasNewData(0)) {
					// Zero count treated as hole and no new data: report a hole
					slice = new IntegerTimeslicedValue(metric.getAttributeType(), lastStartTimestamp, lastEndTimestamp,
							BlameStackSnapshot.kEmptyBlameStackSnapshot, true);
				} else {
					// Integer metrics keep long aggregates in the shared element. The value,
					// minimum and maximum are cast down to int, so values beyond the int range
					// wrap.
					slice = new IntegerTimeslicedValue(metric.getAttributeType(), lastStartTimestamp,
							lastEndTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, element.getCount(), false,
							(int) element.getValue(), (int) element.getMinimum(), (int) element.getMaximum());
				}

				AgentMetricData newBinding = new AgentMetricData(metric, frequency, slice);
				bindings.add(newBinding);
				// Reset dell'elemento attivo per il prossimo passo
				if (element != null) {
					element.reset();
				}
			}

		}
		// Fasi di finalizzazione
		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace,
					"The time slice metrics are " + longmetrics.size());
		}
		// This is set after the timeslices are built, so the next harvest's holes start where this
		// harvest ended. For example, harvests at 1000 and 16000 make the second harvest's holes
		// span 1000 to 16000.
		lastStartTimestamp = currentTime;
		if (isHarvestingTrace) {
			fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End creating timeslices");
		}
		// The typed zero-length array makes toArray return an AgentMetricData[]. When there are no
		// bindings the result is empty.
		return (AgentMetricData[]) bindings.toArray(AgentMetricData.kZeroLengthESETimeslicedBindingArray);
	}

	// Metodo che effettua il log di informazioni per debugging
	private void tryLog(IAgent agent, long[] counter) {
		// Logging is best effort. Any failure is written to debug so that a harvest is never
		// interrupted.
		try {

			IIntegerFluctuatingCounterDataAccumulator accumulator = agent.IAgent_getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester:Count Nodes Harvested");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) counter[countNodes]);

			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester:Maximum Structure Depth");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) counter[maxDepthTree]);

			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester:Maximum Harvesting time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) counter[maxHarvestingNodeTime]);

			// Harvesting times of the queue structures inside the structural tree
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Structure|QueueStructure:Read Time");
			// Nanoseconds become milliseconds before the int cast. For example, 3,200,000,000 ns
			// is logged as 3200.
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[readTimeQueueStrTree] / 1000000));
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Structure|QueueStructure:Merge Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[mergeTimeQueueStrTree] / 1000000));
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Structure|QueueStructure:Total Queue size");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[queueSizeQueueStrTree]));

			// Harvesting times of the synch structures inside the structural tree
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Structure|SynchStructure:Read Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[readTimeSynchStrTree] / 1000000));
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Structure|SynchStructure:Merge Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[mergeTimeSynchStrTree] / 1000000));

			// Harvesting times of the other structures inside the structural tree
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Structure|Others:Read Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[readTimeOthersTree] / 1000000));
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Structure|Others:Merge Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[mergeTimeOthersTree] / 1000000));

			// Harvesting times of the queue structures out of the structural tree
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Shared Repositories|QueueStructure:Read Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[readTimeQueueStrMap] / 1000000));
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Shared Repositories|QueueStructure:Merge Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[mergeTimeQueueStrMap] / 1000000));
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Shared Repositories|QueueStructure:Total Queue size");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[queueSizeQueueStrMap]));

			// Harvesting times of the synch structures out of the structural tree
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Shared Repositories|SynchStructure:Read Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[readTimeSynchStrMap] / 1000000));
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Shared Repositories|SynchStructure:Merge Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[mergeTimeSynchStrMap] / 1000000));

			// Harvesting times of the other structures out of the structural tree
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Shared Repositories|Others:Read Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[readTimeOthersMap] / 1000000));
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Shared Repositories|Others:Merge Time");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) (counter[mergeTimeOthersMap] / 1000000));

			// Keep track of the number of repositories considered by harvester
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Repositories:Repositories Considered");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) counter[repositoriesConsidered]);

			// Keep track of the number of repositories skipped by harvester
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Repositories:Repositories Skipped");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) counter[repositoriesSkipped]);

			// Keep track of the number of metrics merged by harvester
			accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
					"Agent Stats|Sustainability|Harvester|Repositories:Metric Merged");
			accumulator.IIntegerCounterDataAccumulator_setValue((int) counter[metricMerged]);
			// This reports the slowest element of the cycle, in milliseconds, together with that
			// element.
			agent.IAgent_getModuleFeedback().debug(kHarvertingTrace, "longer element harverting time "+ (int)(counter[maxHarvestingNodeTime])+"\n"+longerCursor.get());

		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().debug(e.getMessage(),e);

		}
	}

	/**
	 * This builds a one-element metric array of a fixed type for a debug counter. The message is
	 * used when the name is invalid.
	 */
	protected AgentMetric[] createDebugCounterMetric(String formattedMetricName) {
		int metricType = 1073750018;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(this.structure.getAgent(), formattedMetricName,
				metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}

	public void doCleanup(IAgent fAgent) {

		// Cleanup uses the same state word as harvest, so it is skipped while a harvest or another
		// cleanup holds it. The skipped cleanup is not retried.
		if (!fHarvestingState.compareAndSet(kResting, kCleaning)) {
			// Trying to clean while another harvest or cleanup is in progress.
			return;
		}
		try {

			// Update internal structure references
			this.structure = WilyTransactionStructure.getInstance();

			// Cleanup transaction structure
			cleanupTransactionStructure();

			// Cleanup elements counted in the structural maps that are not associated to the
			// structure (Private metrics)

			// Private holder

			Iterator iteratorOnSet = this.structure.privateMetricHolder.iterator();
			while (iteratorOnSet.hasNext()) {
				IMetricHolder holder = (IMetricHolder) iteratorOnSet.next();
				cleanupMetricHolderRepositories(holder);
			}
			// Cleanup "others" map elements.
			Iterator i = this.structure.iterateOverGlobalGatherer();

			while (i.hasNext()) {
				Map.Entry e = (Entry) i.next();
				IRepository rep = (IRepository) e.getValue();
				if (!rep.shouldBeHarvested()) {
					// Skip inactive repositories
					continue;
				}

				// Inactive repositories are skipped so that shut-off metrics keep their state.
				rep.cleanup(true);
			}
		} finally {
			// The state is restored in finally, so a failing repository cleanup does not leave
			// harvesting disabled.
			fHarvestingState.set(kResting);
		}
	}

	/**
	 * This mirrors the harvest walk but without depth tracking: every reachable holder's active
	 * repositories are cleaned.
	 */
	private void cleanupTransactionStructure() {
		// Step 0 pari alla data corrente
		long currentTime = System.currentTimeMillis();
		if (currentTime < lastStartTimestamp) {
			lastStartTimestamp = currentTime;
		}
		lastEndTimestamp = currentTime;

		// Root of the transaction structure
		ITransactionElement root = this.structure.getRoot();

		// Stack of the elements to visit
		Stack target = new Stack();

		// Callback definition
		IChildRead read = new IChildRead() {

			@Override
			public void readElement(ITransactionElement e) {
				target.push(e);

			}
		};

		// Inizializzare la pila
		target.push(root.touch(currentTime));

		// Inizio del ciclo

		while (!target.isEmpty()) {

			ITransactionElement cursor = (ITransactionElement) target.pop();

			IMetricHolder element = null;
			if (cursor instanceof IMetricHolder) {
				element = (IMetricHolder) cursor;
			} else if (cursor instanceof SetElement) {
				if (((SetElement) cursor).element instanceof IMetricHolder) {
					element = (IMetricHolder) ((SetElement) cursor).element;
				}
			}

			// Controlla le metriche
			cleanupMetricHolderRepositories(element);

			// With the flag fixed at false, the whole tree is always visited during cleanup, and
			// only leaves stop the descent.
			boolean optimizeHarvesting = false;
			// Si visitano solo i nodi con figli
			if (optimizeHarvesting && !cursor.wasTouchedSinceLastReadTime() || !cursor.hasChildren()) {
				continue;
			}
			// Un nodo editable
			if (cursor instanceof IEditableTransactionElement) {
				((IEditableTransactionElement) cursor).offerChildrenForRead(read);
				continue;
			}

			// Un iterator sui figli dell'oggetto
			Iterator i = cursor.iterateChildren();

			while (i.hasNext()) {
				target.push(i.next());
			}
		}
	}

	/**
	 * A null holder or one with no metrics is a no-op. Only repositories that should be harvested
	 * are cleaned.
	 */
	private void cleanupMetricHolderRepositories(IMetricHolder element) {
		if (element != null) {

			Iterator iterator = element.getMetrics();
			if (iterator != null && iterator.hasNext()) {
				// Ciclo su tutta la lista dei repositories
				while (iterator.hasNext()) {
					// Si estraggono gli elementi dalla struttura
					Map.Entry entry = (Entry) iterator.next();

					// Repository IRepository
					IRepository rep = (IRepository) entry.getKey();

					if (!rep.shouldBeHarvested()) {

						// Skip inactive repositories
						continue;
					}

					rep.cleanup(true);
				}
			}
		}
	}
}
