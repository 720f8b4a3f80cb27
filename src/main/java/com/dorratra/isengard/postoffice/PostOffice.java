package com.dorratra.isengard.postoffice;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.IRegistryServiceLocal;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.adt.IntHashMap;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.concurrent.IncrementingNameThreadFactoryOLD;
import com.dorratra.util.concurrent.PooledVaryingExecutor;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Delivers messages to the Mailboxes registered with it, either directly
 * or through a pool of mail man threads, and routes messages for other
 * PostOffices through its Hub.
 */
public final class PostOffice {
  public static final String kMainPostOfficeName = "main";


  private static RemoteCallerInfo sInternalRemoteCaller = new RemoteCallerInfo(new PostOfficeSpecifier("Local", "Local"), "localhost");



  /**
   * Default size of the incoming message delivery queue.
   */
  private static int kMaxQueuedMessages = Integer.MAX_VALUE;


  private static Module sModule = new Module("PostOffice");


  // Per-thread caller info, read by {@link #getRemoteCallerInfo}.
  private static ThreadLocal sRemoteCaller = new ThreadLocal();

  public static class MessageStatistics {
    private long count = 0;
    private int time = 0;
    private int timeMin = -1;
    private int timeMax = 0;

    public synchronized void add(long start) {
      count++;
      // The elapsed time is narrowed to int and summed into an int total, so a very long interval
      // or a large accumulated total can overflow.
      int t = (int)(MasterClock.currentTimeMillis() - start);
      time += t;
      timeMax = Math.max(timeMax, t);
      // A timeMin of -1 means no sample yet, so the first sample becomes the minimum.
      timeMin = (timeMin < 0) ? t : Math.min(timeMin, t);
    }

    public synchronized void reset() {
      count = 0;
      time = 0;
      timeMin = -1;
      timeMax = 0;
    }
    public synchronized MessageStatistics cloneInst() {
      MessageStatistics result = new MessageStatistics();
      result.count = count;
      result.time = time;
      result.timeMin = timeMin;
      result.timeMax = timeMax;
      return result;
    }


    public synchronized long getCount() {return count;};
    /**
     * RoundDown
     */
    public synchronized int getART() {
      // Integer division rounds down, so a total of 10 ms over 3 messages reports 3. With no
      // messages the result is 0 rather than a division error.
      return (int)((count == 0) ? 0 : time/count);
    }
    public synchronized int getARTMin() {
      // Before any sample, timeMin is -1, and this reports 0 instead.
      return (timeMin >= 0) ? timeMin : 0;
    }
    public synchronized int getARTMax() {return timeMax;};
  }

  private class DeliveryItem implements Runnable {
    final AMessage fMessage;
    final Address fAddress;

    public DeliveryItem(AMessage message, Address address) {
      fMessage = message;
      fAddress = address;
    }
    public void run() {
      try {
        // A thread that already has caller info, for example a direct delivery made inside another
        // delivery, keeps it. Only a thread without caller info takes the message's source post
        // office and remote host. The finally block below restores the previous value, which may
        // be null.
        RemoteCallerInfo origCaller =
          (RemoteCallerInfo)sRemoteCaller.get();
        if (origCaller == null) {
          PostOfficeSpecifier remotePO =
            fMessage.getSourceAddress().getPostOffice();
          RemoteCallerInfo currentCaller =
            new RemoteCallerInfo(remotePO, fMessage.getRemoteHost());
          sRemoteCaller.set(currentCaller);
        }
        try {
          long start = -1;
          // Timing happens only once statistics have been enabled through
          // getAndResetMessageStatistics. A start value of -1 means no statistics are recorded for
          // this message.
          if (messageStatistics != null) start = MasterClock.currentTimeMillis();

          deliverInternal(fMessage, fAddress);

          // record
          if (start != -1) {
            String messageKey = fMessage.getClass().getName();
            String messageKeyDetail = null;
            if (fMessage instanceof MethodCallMessage) {
              MethodCallMessage m = (MethodCallMessage)fMessage;
              if (m.getMethod() != null) {
                // Method call messages are counted twice: once under the message class, and once
                // under a key made of the class name, "|" and the declaring class of the called
                // method.
                messageKeyDetail = messageKey + "|" +
                  m.getMethod().getDeclaringClass().getName();
              }
            }
            synchronized (messageStatistics) {
              MessageStatistics statistics = null;
              MessageStatistics statisticsDetail = null;
              statistics = (MessageStatistics)messageStatistics.get(messageKey);
              if (statistics == null) {
                statistics = new MessageStatistics();
                messageStatistics.put(messageKey, statistics);
              }
              if (messageKeyDetail != null) {
                statisticsDetail = (MessageStatistics)messageStatistics.get(messageKeyDetail);
                if (statisticsDetail == null) {
                  statisticsDetail = new MessageStatistics();
                  messageStatistics.put(messageKeyDetail, statisticsDetail);
                }
              }
              if (statistics != null) {
                statistics.add(start);
              }
              if (statisticsDetail != null) {
                statisticsDetail.add(start);
              }
            }
          }
        } finally {
          sRemoteCaller.set(origCaller);
        }
      } catch (Throwable e) {
        getFeedbackChannel().error(sModule,
                                   "PostOffice thread caught exception.", e);
      }
    }
  }

  private final IModuleFeedbackChannel fFeedback;

  private final PostOfficeSpecifier fName;

  /**
   * Each Mailbox must assign a unique identifier so messages
   * can be filtered to these mailboxes.
   * < 256 is reserved for magic numbers.
   */
  private int fMailboxSequenceNum = 0x00000100;

  /**
   * The Hub that the PostOffice belongs to.
   */
  private final PostOfficeHub fPostOfficeHub;

  private final List fNotification;

  private final IntHashMap fMailboxMap;

  private volatile boolean fIsClosed;

  /**
   * Enables a Mailbox to be auto closed when
   * the WeakReference to its proxy is cleared.
   * WeakReference -> Mailbox.
   */
  private final HashMap fMailboxCloseMap;
  private final ReferenceQueue fReferenceQueue;
  private int fDeliveryCount;

  private final PooledVaryingExecutor fMailMen;

  /**
   * The number of active MailMen that are executing a {@link DeliveryItem}.
   */
  private int fActiveDeliveryThreads;

  private final BoundedLinkedQueue fMessageQueue;

  // null if not enabled.
  private HashMap messageStatistics = null;

  public PostOffice(PostOfficeHub hub, String name, int numMailMen) {
    this(hub, name, numMailMen, kMaxQueuedMessages);
  }
  /**
   * Configure PostOffice with the incoming delivery queue size.
   */
  public PostOffice(PostOfficeHub hub, String name, int numMailMen, int maxDeliveryQueueSize) {
    // Both values must be positive. The queue bound is passed to BoundedLinkedQueue, and the
    // default bound of Integer.MAX_VALUE makes the queue effectively unbounded.
    CheckParameter.isPositive("Number of Mail Men", numMailMen);
    CheckParameter.isPositive("Incoming message delivery queue size.", maxDeliveryQueueSize);

    fName = new PostOfficeSpecifier(hub.getHubName(), name);
    fPostOfficeHub = hub;
    fMailboxMap = new IntHashMap(8, 2.0f);
    fNotification = Collections.synchronizedList(new ArrayList());
    // Retrieve feedback channel once.
    fFeedback = hub.getFeedbackChannel();

    fReferenceQueue = new ReferenceQueue();
    fMailboxCloseMap = new HashMap();

    fMessageQueue = new BoundedLinkedQueue(maxDeliveryQueueSize);
    // The core and maximum pool sizes are both numMailMen, so the pool stays at a fixed size.
    fMailMen = new PooledVaryingExecutor("PO", fMessageQueue, numMailMen, numMailMen);
    ThreadFactory threadFactory =
      new IncrementingNameThreadFactoryOLD("PO:" + (name + " Mailman"),
                                        fPostOfficeHub.getThreadFactory());
    fMailMen.setThreadFactory(threadFactory);
    // A keep-alive just below Integer.MAX_VALUE means idle mail men are effectively never retired.
    fMailMen.setKeepAliveTime(Integer.MAX_VALUE - 1);
    // Registration with the hub happens last, after every field has been set, because other hub
    // code can reach this PostOffice from that point on.
    hub.addLocalPostOffice(this);
    getFeedbackChannel().debug(sModule, "PostOffice: " + fName.toString() +
              " created.");
  }


  public PostOffice(PostOfficeHub hub, String name) {
    this(hub, name, 1);
  }

  public String toString() {return fName.toString();}
  public int getNumMailboxes() {
    synchronized (fMailboxMap) {
      return fMailboxMap.size();
    }
  }

  /**
   * Dump the creation stack of all currently registered mailboxes
   * using {@link Mailbox#dumpCreationStack}. Disabled.
   */
  public void debugDumpMailboxes() {
    final boolean debug = false;
    if (debug) {
      synchronized (fMailboxMap) {
        Mailbox[] box = (Mailbox[])fMailboxMap.values().toArray(new Mailbox[0]);
        for (int i = 0; i < box.length; i++) {
          box[i].dumpCreationStack();
        }
      }
    }
  }


  public boolean isClosed() {return fIsClosed;}


  public void close() {
    getFeedbackChannel().debug(sModule, "Closing PostOffice.");

    // Only the first call goes past this point. Later calls return without closing anything again.
    synchronized (this) {
      if (isClosed()) return;
      fIsClosed = true;
    }

    Mailbox[] box;
    synchronized (fMailboxMap) {
      box = (Mailbox[])fMailboxMap.values().toArray(new Mailbox[0]);
    }
    // The mailbox snapshot is taken under the map lock, but the mailboxes are closed outside it.
    // Closing a mailbox calls back into closeMailbox, which takes the same lock.
    for (int i = 0; i < box.length; i++) {
      // Non-system mailboxes are closed first.
      if (!box[i].getIsSystemService()) box[i].close();
    }


    // Takes a fresh snapshot so that system service mailboxes are closed only after all other
    // mailboxes, along with anything still registered.
    synchronized (fMailboxMap) {
      box = (Mailbox[])fMailboxMap.values().toArray(new Mailbox[0]);
    }
    for (int i = 0; i < box.length; i++) {
      box[i].close();
    }

    fPostOfficeHub.removePostOffice(this);

    // Mail men are stopped only after every mailbox is closed. Queued messages that have not
    // started may then be dropped.
    fMailMen.shutdownNow();

    getFeedbackChannel().debug(sModule, "PostOffice successfully closed.");
  }


  public PostOfficeHub getPostOfficeHub() {return fPostOfficeHub;}

  public int getNumQueuedMessages() {
    return fMessageQueue.size();
  }

  /**
   * Returns a snapshot of the statistics and resets them. The first call
   * enables collection and returns null.
   */
  public HashMap getAndResetMessageStatistics() {
    HashMap result = null;
    // The first call only creates the map, which turns on collection in DeliveryItem, and returns
    // null. Later calls return copies and reset the live counters, keeping each key.
    if (messageStatistics != null) {
      result = new HashMap();
      synchronized (messageStatistics) {
        Iterator it = messageStatistics.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry entry = (Map.Entry)it.next();
          MessageStatistics stats = (MessageStatistics)entry.getValue();
          result.put(entry.getKey(), stats.cloneInst());
          stats.reset();
        }
      }
    } else {
      messageStatistics = new HashMap();
    }

    return result;
  }


  /*************************Mail Delivery Methods*******************************/

  /** Register a new Mailbox with this PostOffice.
   */
  synchronized void registerNewMailbox(Mailbox box, int boxNumber)
    throws MailboxInUseException {
    // Mailbox number 1 is given to the Hub as the registry address. This happens before the
    // uniqueness check, so the Hub is updated even when number 1 turns out to be taken.
    if (boxNumber == 1) {
      fPostOfficeHub.setRegistryAddress(box.getAddress());
    }
    synchronized (fMailboxMap) {
      // put() replaces any mailbox already at this number, so the previous one is restored before
      // throwing. The mailbox that was already registered keeps its number and the new one is
      // refused.
      Mailbox temp = (Mailbox)fMailboxMap.put(boxNumber, box);
      if (temp != null) {
        // Something was already registered at this mailbox address
        fMailboxMap.put(boxNumber, temp);
        throw new MailboxInUseException();
      }
    }

  }


  void closeMailbox(Mailbox box) {
    synchronized (fMailboxMap) {
      fMailboxMap.remove(box.getMailboxNumber());
    }
  }



  public synchronized int getNextSequentialMailboxNumber() {
    /* Keep the sign bit 0; numbers below DIFF are reserved. */
    final int DIFF = 256;

    int num = fMailboxSequenceNum;

    fMailboxSequenceNum++;
    // Masking with 0x7FFFFFFF clears the sign bit after overflow, so Integer.MAX_VALUE + 1 becomes
    // 0 rather than a negative number. The check below then lifts anything under 256 back to 256,
    // keeping the reserved numbers out of use.
    fMailboxSequenceNum &= 0x7FFFFFFF;
    if (fMailboxSequenceNum < DIFF) fMailboxSequenceNum = DIFF;
    return num;
  }


  /**
   * The mailbox number is assigned sequentially and guaranteed to be unique.
   */
  int createNewMailbox(Mailbox box) {
    // Loops until a free number is found. After the sequence wraps, numbers still held by live
    // mailboxes are skipped by catching MailboxInUseException. If every number from 256 up to
    // Integer.MAX_VALUE is in use, this never returns.
    while (true) {
      int boxNumber = getNextSequentialMailboxNumber();

      try {
        registerNewMailbox(box, boxNumber);
        return boxNumber;
      } catch (MailboxInUseException e) {
        // Number already taken after wrap around; try the next one.
      }
    }
  }



  public IRegistryService getRegistry()  throws ConnectionException {
    return (IRegistryService)MessageServiceFactory.getService(this, IRegistryService.class, getRegistryAddress());
  }

  public IRegistryServiceLocal getLocalRegistry() {
    return getPostOfficeHub().getLocalRegistry();
  }
  /**
   * Get the address of the Registry as known by the Hub.
   */
  public Address getRegistryAddress() throws ConnectionException {
    return fPostOfficeHub.getRegistryAddress();
  }


  public PostOfficeSpecifier getSpecifier() {
    return fName;
  }

  /**
   * Returns true if destination PostOffice is the same as calling PostOffice.
   */
  private boolean isLocalDelivery(Address destination) {
    return destination.getPostOffice().equals(fName);
  }


  /** Throws if a non-null source has no registered mailbox.
   */
  public void validateMailbox(Address source) {
    if (source != null) {
      Mailbox box = getMailboxFromAddress(source);
      if (box == null) {
        throw new RuntimeException("Invalid mailbox at " + source);
      }
    }
  }


  public IModuleFeedbackChannel getFeedbackChannel() {
    return fFeedback;
  }

  /**
   * Delivers the message to a Mailbox of this PostOffice on the calling thread.
   */
  private boolean deliverInternal(AMessage message, Address destination) {
    boolean messageDelivered = false;

    // Occasionally, close Mailboxes that clients have released
    if ((fDeliveryCount++ & 0x000007FF) == 0x000007FF) {
      closeAllWeaklyReferencedMailboxes();
    }

    Mailbox box = getMailboxFromAddress(destination);
    if (box != null) {
      if (getFeedbackChannel().isTraceEnabled(sModule)) {
        getFeedbackChannel().trace(sModule, "Delivering " + message.toString(destination));
      }
      // Corrupted messages are only logged, never delivered
      if (message instanceof CorruptedMessage) {
        try {
          Object handler = box.getInvocationHandler();
          StringBuffer buf = new StringBuffer();
          buf.append("Received corrupted message: ");
          buf.append(message.toString(destination));
          buf.append(" for: ");
          buf.append(box);
          buf.append(" class: ");
          buf.append(box.getClass().getName());
          if (handler != null) {
            buf.append(" handler: ");
            buf.append(handler.getClass().getName());
          }
          getFeedbackChannel().error(sModule, buf.toString());
        } catch (Exception e) {}

        return false;
      }
      try {
        synchronized (PostOffice.this) {
          fActiveDeliveryThreads++;
        }
        box.handleMessage(message);
        messageDelivered = true;
      } catch (Throwable t) {
        getFeedbackChannel().error(sModule, "PostOffice thread caught exception while delivering message.", t);
        // Any Throwable thrown by a mailbox is logged and also passed to the hub as unrecoverable.
        fPostOfficeHub.reportUnrecoverableException(t);
      } finally {
        synchronized (PostOffice.this) {
          fActiveDeliveryThreads--;
        }
      }
    } else {
      messageDelivered = false;

      // Report the failure back to the sender
      if (message.getSourceAddress() != null) {
        MessageUndeliverableMessage reportError =
          new MessageUndeliverableMessage(message, destination,
                                 "Destination Mailbox Closed", null);
        try {
          handleMessage(reportError, message.getSourceAddress());
        } catch (MessageUndeliverableException e) {/* should NEVER be thrown*/}
        getFeedbackChannel().debug(sModule,
                  "Message sent to unregistered mailbox "
                  +message.toString(destination));
      }
    }
    return messageDelivered;
  }


  /**
   * Choose local or remote send according to the type of destination address.
   * @throws MessageUndeliverableException if the send fails
   */
  public void handleMessage(AMessage message, Address destination)
    throws MessageUndeliverableException {
    Assertion.wilyAssert(destination!=null);
    if (isLocalDelivery(destination)) {
      deliverInternal(message, destination);
    } else {
      fPostOfficeHub.routeMessage(message, destination);
    }
  }


  /**
   * Delivers directly if the message asks for it, otherwise enqueues the
   * message for a mail man to deliver.
   */
  public void deliverFromHub(AMessage message, Address destination) {
    // Direct delivery runs on the hub's calling thread. All other messages go through the mail man
    // queue.
    if (message.getHubShouldDirectDeliver()) {
      deliverInternal(message, destination);
    } else {
      try {
      enqueueMessage(message, destination);
      } catch (InvalidPostOfficeException e) {
        getFeedbackChannel().error(e);
      }
    }
  }


  public void addPostOfficeNotification(IPostOfficeNotification handler) {
    fNotification.add(handler);
  }


  public void removePostOfficeNotification(IPostOfficeNotification handler) {
    fNotification.remove(handler);
  }

  public void postOfficeAdded(PostOfficeSpecifier poName) {
    IPostOfficeNotification[] notification;
    /* Copy the handlers so callbacks run outside the list lock. */
    notification = (IPostOfficeNotification[])fNotification.toArray(new IPostOfficeNotification[0]);
    for (int i = 0; i < notification.length; i++) {
      notification[i].postOfficeAdded(poName);
    }
  }


  public void postOfficeRemoved(PostOfficeSpecifier poName) {
    IPostOfficeNotification[] notification;
    /* Copy the handlers so callbacks run outside the list lock. */
    notification = (IPostOfficeNotification[])fNotification.toArray(new IPostOfficeNotification[0]);
    for (int i = 0; i < notification.length; i++) {
      notification[i].postOfficeRemoved(poName);
    }
  }

  public boolean isConnectedPO(PostOfficeSpecifier spec) {
    return fPostOfficeHub.isConnectedPO(spec);
  }

  public final boolean containsMailbox(Address address) {
    if (getMailboxFromAddress(address) != null) return true;
    return false;
  }

  public final Mailbox getMailboxFromAddress(Address address) {
    Mailbox mailbox;
    synchronized (fMailboxMap) {
      mailbox = (Mailbox)fMailboxMap.get(address.getMailboxNumber());
    }
    return mailbox;
  }

  public Address getCanonicalAddress(Address destination) {
    Mailbox box = getMailboxFromAddress(destination);
    if (box == null) return null;
    return box.getAddress();
  }



  /**
   * Hands the message to the mail men, retrying on interrupt until the
   * PostOffice is closed.
   */
  void enqueueMessage(AMessage message, Address destination)
    throws InvalidPostOfficeException {
    /* Should NEVER receive a message to be delivered that is NOT supposed
     * to delivered at THIS PostOffice */
    if (!destination.getPostOffice().equals(fName)) throw new InvalidPostOfficeException(destination, fName);

    // Retries while interrupted, so the message stays queued unless the PostOffice has been
    // closed, in which case it is dropped.
    while (true) {
      try {
        fMailMen.execute(new DeliveryItem(message, destination));
        return;
      } catch (InterruptedException e) {
        if (getFeedbackChannel().isTraceEnabled(sModule)) {
          getFeedbackChannel().trace(sModule, "PostOffice enqueueMessage: Is PostOffice closed " + isClosed(), e);
        }
        if (isClosed()) return;
      }
    }
  }



  public Executor getOrderedAsyncExecutor() {
    return fPostOfficeHub.getAsyncExecutor();
  }

  public Executor getUnorderedAsyncExecutor() {
    return fMailMen;
  }

  /**
   * Number of mail men currently delivering a message.
   */
  public synchronized int getActiveThreadCount() {
    return fActiveDeliveryThreads;
  }

  /**
   * Closes the mailbox once the proxy has been garbage collected.
   */
  public void registerCloseOnWeakReference(Mailbox mailboxToClose, Object proxy) {
    synchronized (fMailboxCloseMap) {
      // The key is a weak reference that is registered with the queue. Once the proxy is
      // collected, the sweep in deliverInternal finds that key and closes the mailbox.
      fMailboxCloseMap.put(new WeakReference(proxy, fReferenceQueue), mailboxToClose);
    }
  }


  private void closeAllWeaklyReferencedMailboxes() {
    while (true) {
      Reference ref = fReferenceQueue.poll();
      if (ref == null) return;
      Mailbox mailboxToClose;
      synchronized (fMailboxCloseMap) {
        // A key whose mailbox was removed elsewhere yields null here, and the close call that
        // follows would then throw.
        mailboxToClose = (Mailbox)fMailboxCloseMap.remove(ref);
      }
      mailboxToClose.close();
    }
  }


  /**
   * @return the caller info of the current thread, or the internal caller
   *         info if none is set. Never null.
   */
  public static RemoteCallerInfo getRemoteCallerInfo() {
    RemoteCallerInfo info = (RemoteCallerInfo)sRemoteCaller.get();
    // Threads that are not delivering a message report the shared "Local" caller.
    if (info == null) info = sInternalRemoteCaller;
    return info;
  }



  public static RemoteCallerInfo getInternalCallerInfo() {
    return sInternalRemoteCaller;
  }
}// of PostOffice
