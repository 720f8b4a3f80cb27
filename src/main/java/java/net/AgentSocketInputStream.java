/*
 * Ties a socket input stream to the agent's per-socket metrics cache and wraps each cache call
 * that the read wrappers make around a read. setCache looks the cache up by socket. If none exists
 * yet and the static map is present, the instance is queued under its socket, and a later
 * postFlight call for that socket hands over the cache and dequeues the instance. All the
 * counting, bandwidth, app-map and blame-stack methods act on fCache. The counter, bandwidth and
 * app-map removal methods catch every failure except ThreadDeath and either log it or drop it.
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

import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class AgentSocketInputStream {
   /**
    * Weak identity map from a socket to a QueueWrapper of weak references to instances still
    * waiting for a cache; it is null when the agent supplied no map, and then nothing is ever
    * queued.
    */
   private static IWeakIdentityMap kMap;
   private static final int kDefaultMaxSize = 256;
   /**
    * Capacity given to each new queue: the agent's managedSocketInput queue-size property, or 256
    * when there is no agent or the lookup throws.
    */
   private static final int kMaxQueueSize;
   private static final String kAnnotateTitle = "Socket Read";
   /**
    * Held weakly so this wrapper does not keep its socket alive; getWilySocket returns null once
    * the socket has been collected.
    */
   private WeakReference<Socket> fWilySocket;
   /**
    * Set by setCache on the constructing thread or later by postFlight from whichever thread calls
    * it; volatile makes that later write visible to reading threads, which use plain reads while
    * it is null.
    */
   private volatile SocketFormatMetricsCache fCache;

   static {
      // Failures are logged, not thrown, so the class still loads and reads still work, only
      // without monitoring.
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
               LRUHighConcurrencyMap = factory.getConcurrentCappedWeakIdentityMap("managedSocketInput");
            }

            // Read only when an agent exists; with the property unset, the queue size stays 256.
            valueForMaxQueue = agent.IAgent_getIndexedProperties().getIntProperty("concurrentMapPolicy.managedSocketInput.maxqueuesize", 256);
         }
      } catch (Throwable t) {
         AgentShim.handleError("Exception in initializing ManagedSocketInputStreamHighPerformanceNew", t);
      }

      if (LRUHighConcurrencyMap != null) {
         kMap = LRUHighConcurrencyMap;
      } else {
         // Logged at debug level with a fresh Exception for its stack trace; a null kMap makes
         // setCache and postFlight skip all queue work.
         AgentShim.handleDebug("Exception in initializing ManagedSocketInputStreamHighPerformanceNew. No map for handling matching of stream with sockets.", new Exception());
         kMap = null;
      }

      kMaxQueueSize = valueForMaxQueue;
   }

   /**
    * Given a socket and its new cache, walks the queue stored for that socket and gives the cache
    * to each live instance whose own socket is that same object (compared by identity) and that
    * has no cache yet, removing it from the queue; cleared weak references are stepped over, not
    * removed.
    */
   public static void postFlight(Socket socket, SocketFormatMetricsCache cache) {
      if (kMap != null) {
         QueueWrapper list = (QueueWrapper)kMap.getWeak(socket);
         if (list != null) {
            Iterator<WeakReference<AgentSocketInputStream>> i = list.iterator();

            while (i.hasNext()) {
               WeakReference<AgentSocketInputStream> wr = i.next();
               AgentSocketInputStream element = wr.get();
               if (element != null) {
                  Socket s = element.getWilySocket();
                  // The fCache == null test keeps any cache already set by setCache or by an
                  // earlier postFlight.
                  if (s != null && s == socket && element.fCache == null) {
                     element.fCache = cache;
                     list.removeCurrentInIterator(i);
                  }
               }
            }
         }
      }
   }

   /**
    * Must run before the other instance methods, since getWilySocket and the cache wrappers
    * dereference the fields set here.
    */
   protected void setCache(Socket socket) {
      this.fWilySocket = new WeakReference(socket);
      ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> map = SocketFormatterCache.kSocketMetricCache;
      // A cache already recorded for this socket is used at once, and the instance is not queued.
      this.fCache = (SocketFormatMetricsCache)map.getWeak(socket);
      // The instance is queued only when no cache is known yet, so postFlight can supply one
      // later; until then getCache returns null.
      if (this.fCache == null && kMap != null) {
         QueueWrapper listInMap = (QueueWrapper)kMap.getWeak(socket);
         if (listInMap == null) {
            listInMap = new QueueWrapper(kMaxQueueSize);
         }

         listInMap.offer(new WeakReference(this));
         // If a queue is already stored for the socket, the instance is offered to the stored
         // queue instead of replacing it with the new one.
         if (kMap.containsWeakKey(socket)) {
            QueueWrapper existingList = (QueueWrapper)kMap.getWeak(socket);
            existingList.offer(new WeakReference(this));
         } else {
            kMap.putWeak(socket, listInMap);
         }
      }

   }

   AgentSocketInputStream() {
   }

   public final Socket getWilySocket() {
      return (Socket)this.fWilySocket.get();
   }

   /**
    * Returns true only if the cache call succeeded; the caller passes this flag to
    * removeFromConcurrentReaders, so only a counted read is uncounted. With a null cache, the
    * NullPointerException is caught and logged, and false is returned.
    */
   public boolean addToConcurrentReaders(String methodName) {
      boolean addedToConcurrentReaders = false;

      try {
         this.fCache.addToConcurrentReaders();
         addedToConcurrentReaders = true;
      } catch (ThreadDeath td) {
         // ThreadDeath is rethrown so thread stopping still works; any other failure, even one
         // raised by logging, is kept away from the read.
         throw td;
      } catch (Throwable t) {
         try {
            AgentShim.handleError(new StringBuilder("Exception in preparing ").append(methodName).append(" from High Performance socket input stream").toString(), t);
         } catch (ThreadDeath td) {
            throw td;
         } catch (Throwable e) {
         }
      }

      return addedToConcurrentReaders;
   }

   public SocketFormatMetricsCache getCache() {
      return this.fCache;
   }

   /**
    * Every failure except ThreadDeath is dropped here without logging.
    */
   public void addToInputBandwidth(int numberOfBytesRead) {
      try {
         this.fCache.addToInputBandwidth(numberOfBytesRead);
      } catch (ThreadDeath td) {
         throw td;
      } catch (Throwable e) {
      }

   }

   /**
    * Does nothing when the flag is false, which keeps it paired with addToConcurrentReaders.
    */
   public void removeFromConcurrentReaders(boolean addedToConcurrentReaders, String MethodName) {
      try {
         if (addedToConcurrentReaders) {
            this.fCache.removeFromConcurrentReaders();
         }
      } catch (ThreadDeath td) {
         throw td;
      } catch (Throwable t) {
         try {
            AgentShim.handleError(new StringBuilder("Exception in ").append(MethodName).append(" from High Performance socket input stream").toString(), t);
         } catch (ThreadDeath td) {
            throw td;
         } catch (Throwable e) {
         }
      }

   }

   /**
    * Acts only for client connections. Passes the token from addToAppMap along with the same
    * format-10 metric string, so the entry added before the read can be matched and removed.
    */
   public final void removeFromAppMap(int addedComponentInfo, String methodName) {
      try {
         if (this.fCache.isClientConnection()) {
            String component = this.fCache.getFormattedMetrics(10);
            if (component != null) {
               ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, component);
            }
         }
      } catch (ThreadDeath td) {
         throw td;
      } catch (Throwable t) {
         try {
            AgentShim.handleError(new StringBuilder("Exception in completing ").append(methodName).append(" from High Performance socket input stream").toString(), t);
         } catch (ThreadDeath td) {
            throw td;
         } catch (Throwable e) {
         }
      }

   }

   /**
    * Returns the helper's token for the added entry, or 0 when the formatted string is null; there
    * is no catch here, so a failure reaches the caller.
    */
   public final int addToAppMap() {
      int result = 0;
      String component = this.fCache.getFormattedMetrics(10);
      if (component != null) {
         result = ManagedSocketMapHelper.addToAppMapIfEnabled(component);
      }

      return result;
   }

   /**
    * Does nothing unless the virtual stack holds a new element for this stream, that element has a
    * cursor, and a default backend annotator is registered.
    */
   public final void annotateBlameStack(SocketInputStream socketIStream) {
      IStackElement currentData = VirtualStack.peekIfNew(socketIStream);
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
    * Sends the format-9 metric name, the fixed title Socket Read and the cache to the backend
    * tracer.
    */
   public final void annotateBlameStack() {
      String formattedMetricName = this.fCache.getFormattedMetrics(9);
      SocketBackendTracer.annotateBlameStack(formattedMetricName, "Socket Read", this.fCache);
   }

   /**
    * Returns whatever the recorder's record() reports.
    */
   public final boolean suggestStackTraceRecording() {
      return AutomaticBoundaryDetectionAdmin.getInstance().getStrackTraceRecorder().record();
   }
}
