/*
 * Write-side counterpart of the input helper: it ties a socket output stream to the agent's
 * per-socket metrics cache and wraps the cache calls made around a write. setCache finds the cache
 * by socket, or queues the instance in a static weak map until postFlight supplies the cache for
 * that socket. The wrappers then count concurrent writers, add written bytes to output bandwidth,
 * add and remove app-map entries and annotate the blame stack. The writer-counting, bandwidth and
 * app-map methods catch every failure except ThreadDeath, so write code calling them sees a flag
 * or a 0 token, not an exception.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.intelligent.entrypoint.AutomaticBoundaryDetectionAdmin;
import com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.io.SocketBackendTracer;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.SocketFormatterCache;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.QueueWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class AgentSocketOutputStream {
	/**
	 * Socket-to-queue map of weak references to instances waiting for a cache; it stays null when
	 * the agent gave no map factory, and then no instance is queued.
	 */
	private static IWeakIdentityMap kMap;
	private static final int kDefaultMaxSize = 256;
	/**
	 * Queue capacity from the managedSocketOutput queue-size property, falling back to 256.
	 */
	private static final int kMaxQueueSize;
	private static final String kAnnotateTitle = "Socket Write";
	/**
	 * Weak reference, so the socket can be collected while this helper lives; getWilySocket then
	 * returns null.
	 */
	private WeakReference<Socket> fWilySocket;
	/**
	 * Volatile because postFlight may assign it from another thread after construction; a null
	 * value means no cache is known yet.
	 */
	private volatile SocketFormatMetricsCache fCache;
	
	   static {
		      // An initialisation failure is logged so that class loading continues.
		      try {
		         ManagedSocketMapHelper.initializeIfNeccessary();
		      } catch (Throwable t) {
		         AgentShim.handleError("Exception in initializing ManagedSocketMapHelper", t);
		      }

		      IWeakIdentityMap LRUHighConcurrencyMap = null;
		      int valueForMaxQueue = 256;

		      try {
		         IAgent agent = ManagedSocketMapHelper.getAgent();
		         if (agent != null) {
		            IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
		            if (factory != null) {
		               LRUHighConcurrencyMap = factory.getConcurrentCappedWeakIdentityMap("managedSocketOutput");
		            }

		            // The queue size is looked up only when an agent is available; otherwise the
		            // default of 256 remains.
		            valueForMaxQueue = agent.IAgent_getIndexedProperties().getIntProperty("concurrentMapPolicy.managedSocketOutput.maxqueuesize", 256);
		         }
		      } catch (Throwable t) {
		         AgentShim.handleError("Exception in initializing ManagedSocketOutputStreamHighPerformanceNew", t);
		      }

		      if (LRUHighConcurrencyMap != null) {
		         kMap = LRUHighConcurrencyMap;
		      } else {
		         // Without a map, setCache can only use a cache that already exists, and
		         // postFlight does nothing.
		         AgentShim.handleDebug("Exception in initializing ManagedSocketOutputStreamHighPerformanceNew. No map for handling matching of stream with sockets.", new Exception());
		         kMap = null;
		      }

		      kMaxQueueSize = valueForMaxQueue;
		   }
	   
	   /**
	    * For the given socket, hands the cache to each still-reachable queued instance bound to
	    * that exact socket object and still lacking a cache, then removes it from the queue
	    * through the iterator.
	    */
	   public static void postFlight(Socket socket, SocketFormatMetricsCache cache) {
		      if (kMap != null) {
		         QueueWrapper list = (QueueWrapper)kMap.getWeak(socket);
		         if (list != null) {
		            Iterator<WeakReference<AgentSocketOutputStream>> i = list.iterator();

		            while (i.hasNext()) {
		               WeakReference<AgentSocketOutputStream> wr = i.next();
		               AgentSocketOutputStream element = wr.get();
		               if (element != null) {
		                  Socket s = element.getWilySocket();
		                  // The identity check and the null-cache check keep a cache that is
		                  // already set from being replaced.
		                  if (s != null && s == socket && element.fCache == null) {
		                     element.fCache = cache;
		                     list.removeCurrentInIterator(i);
		                  }
		               }
		            }
		         }
		      }
		   }
	   
	   protected SocketFormatMetricsCache getCache() {
		      return this.fCache;
		   }

		   /**
		    * Must be called before the other instance methods, because they dereference
		    * fWilySocket and fCache.
		    */
		   public void setCache(Socket socket) {
		      this.fWilySocket = new WeakReference(socket);
		      ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> map = SocketFormatterCache.kSocketMetricCache;
		      // If the socket already has a metrics cache, it is taken directly and nothing is
		      // queued.
		      this.fCache = (SocketFormatMetricsCache)map.getWeak(socket);
		      // Queues a weak reference to this instance only when the cache is still unknown and
		      // the map exists, so the later postFlight for this socket can fill it in.
		      if (this.fCache == null && kMap != null) {
		         QueueWrapper listInMap = (QueueWrapper)kMap.getWeak(socket);
		         if (listInMap == null) {
		            listInMap = new QueueWrapper(kMaxQueueSize);
		         }

		         listInMap.offer(new WeakReference(this));
		         // If a queue is already stored for the socket, the instance goes into that stored
		         // queue; otherwise the new queue is stored.
		         if (kMap.containsWeakKey(socket)) {
		            QueueWrapper existingList = (QueueWrapper)kMap.getWeak(socket);
		            existingList.offer(new WeakReference(this));
		         } else {
		            kMap.putWeak(socket, listInMap);
		         }
		      }

		   }
		   
		   AgentSocketOutputStream() {
		   }
		   
		   public final Socket getWilySocket() {
			      return (Socket)this.fWilySocket.get();
			   }
		   
		   /**
		    * Failures other than ThreadDeath are ignored silently, so byte counting never
		    * interrupts a write.
		    */
		   public void addToOutputBandwidth(int byteWritten) {
			      try {
			         this.fCache.addToOutputBandwidth(byteWritten);
			      } catch (ThreadDeath td) {
			         throw td;
			      } catch (Throwable e) {
			      }

			   }
		   /**
		    * Decrements only when the flag from addToConcurrentWriters is true; a failure is
		    * logged and never rethrown, except ThreadDeath.
		    */
		   public void removeFromConcurrentWriters(boolean addedConcurrentWriter, String methodName) {
			      try {
			         if (addedConcurrentWriter) {
			            this.fCache.removeFromConcurrentWriters();
			         }
			      } catch (ThreadDeath td) {
			         throw td;
			      } catch (Throwable t) {
			         try {
			            AgentShim.handleError(new StringBuilder("Exception ending ").append(methodName).append(" in High Performance Output Stream ").toString(), t);
			         } catch (ThreadDeath td) {
			            throw td;
			         } catch (Throwable e) {
			         }
			      }
			   }

			   /**
			    * Returns the helper's token for the format-10 component string, or 0 when that
			    * string is null or any step throws; the failure is logged, so callers always get a
			    * token to pass to removeFromAppMap.
			    */
			   public final int addToAppMap(String methodName) {
			      int result = 0;

			      try {
			         String component = this.fCache.getFormattedMetrics(10);
			         if (component != null) {
			            result = ManagedSocketMapHelper.addToAppMapIfEnabled(component);
			         }
			      } catch (ThreadDeath td) {
			         throw td;
			      } catch (Throwable t) {
			         try {
			            AgentShim.handleError(new StringBuilder("Exception preparing ").append(methodName).append(" in High Performance Output Stream ").toString(), t);
			         } catch (ThreadDeath td) {
			            throw td;
			         } catch (Throwable e) {
			         }
			      }

			      return result;
			   }

			   /**
			    * Only client connections had an entry added, so only they are removed, matched by
			    * the token and the same format-10 string.
			    */
			   public final void removeFromAppMap(int addedAppMapInfo, String methodName) {
			      try {
			         if (this.fCache.isClientConnection()) {
			            String component = this.fCache.getFormattedMetrics(10);
			            if (component != null) {
			               ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedAppMapInfo, component);
			            }
			         }
			      } catch (ThreadDeath td) {
			         throw td;
			      } catch (Throwable t) {
			         try {
			            AgentShim.handleError(new StringBuilder("Exception ending ").append(methodName).append(" in High Performance Output Stream ").toString(), t);
			         } catch (ThreadDeath td) {
			            throw td;
			         } catch (Throwable e) {
			         }
			      }

			   }
			   
			   /**
			    * True only when the writer count was actually raised; when the cache is null, the
			    * resulting exception is logged and false is returned, and the later removal is
			    * then skipped.
			    */
			   public final boolean addToConcurrentWriters(String methodName) throws IOException {
				      boolean addedConcurrentWriter = false;

				      try {
				         this.fCache.addToConcurrentWriters();
				         addedConcurrentWriter = true;
				      } catch (ThreadDeath td) {
				         throw td;
				      } catch (Throwable t) {
				         try {
				            AgentShim.handleError(new StringBuilder("Exception preparing ").append(methodName).append(" in High Performance Output Stream ").toString(), t);
				         } catch (ThreadDeath td) {
				            throw td;
				         } catch (Throwable e) {
				         }
				      }

				      return addedConcurrentWriter;
				   }
			   /**
			    * Annotates through the backend tracer, using the format-9 metric name and the
			    * title Socket Write.
			    */
			   public final void annotateBlameStack() {
				      String formattedMetricName = this.fCache.getFormattedMetrics(9);
				      SocketBackendTracer.annotateBlameStack(formattedMetricName, "Socket Write", this.fCache);
				   }

				   /**
				    * Annotates only when the virtual stack reports a new element for this stream,
				    * the element has a cursor, and the default backend annotator exists.
				    */
				   public final void annotateBlameStack(SocketOutputStream socketOutputStream) {
				      IStackElement currentData = VirtualStack.peekIfNew(socketOutputStream);
				      if (currentData == null) {
				         return;
				      }

				      ITransactionElement currentCursor = currentData.getCursor();
				      if (currentCursor != null) {
				         IBlameStackAnnotator defaultBackendBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
				         if (defaultBackendBlameStackAnnotator != null) {
				            String formattedMetricName = this.fCache.getFormattedMetrics(9);
				            defaultBackendBlameStackAnnotator.annotateBlameStack(formattedMetricName, currentCursor, currentData, true);
				         }
				      }

				   }

				   /**
				    * Passes on the stack-trace recorder's record() result.
				    */
				   public final boolean suggestStackTraceRecording() {
				      return AutomaticBoundaryDetectionAdmin.getInstance().getStrackTraceRecorder().record();
				   }
}
