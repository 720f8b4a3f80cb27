/*
 * Runs an IsengardServer and an IsengardClient in one JVM over the loopback address and checks how
 * calls, notes, beans and connection loss behave between them. setUp starts the server on a free
 * port with an EchoService registered, builds the client's locator from properties naming that
 * port, and connects; fUps and fLost record the client's connect and loss notifications. Each test
 * then drives calls across that connection: request and answer, server-to-client one-way notes and
 * callbacks, a client bean found by name, bean activation racing close, an HTTP tunnel, and a
 * server that goes away. Results come back to the test thread through bounded queues, latches and
 * static flags, which the tests wait on with 2-second timeouts.
 */
package com.dorratra.isengard.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.HttpTunnelingSocketFactory;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A client and a server over loopback, both built from the messaging classes. */
public class IsengardLoopbackTest {
	/**
	 * Implemented by EchoService on the server and by EchoBean on the client; the proxies from
	 * MessageServiceFactory carry its calls across the connection.
	 */
	public interface IEcho extends IMessageService {
		String echo(String text) throws ConnectionException;

		/**
		 * Declares ServiceException so the test can check that the server's exception, with its
		 * message, reaches the caller.
		 */
		void refuse() throws ConnectionException, ServiceException;

		/** Server keeps the address and later sends one-way notes to it. */
		void subscribe(Address pipe, Callback callback) throws ConnectionException;

		/** Blocks on the server until the connection goes away. */
		void block() throws ConnectionException;
	}

	/**
	 * The interface the server uses to reach back into the client, through either a pipe endpoint
	 * address or a Callback.
	 */
	public interface INotes {
		void note(String text);
	}

	/** Server side service. */
	static class EchoService implements IEcho {
		/**
		 * Each subscribe stores a {pipe address, callback} pair for the test to take; capacity is
		 * 4, and ArrayBlockingQueue.add throws IllegalStateException once it is full.
		 */
		final BlockingQueue subscriptions = new ArrayBlockingQueue(4);
		/**
		 * Released when block starts, so the test closes the server only while the call is really
		 * pending.
		 */
		final CountDownLatch blocked = new CountDownLatch(1);

		public String echo(String text) {
			return "server:" + text;
		}

		public void refuse() throws ServiceException {
			throw new ServiceException("refused");
		}

		public void subscribe(Address pipe, Callback callback) {
			subscriptions.add(new Object[] { pipe, callback });
		}

		/**
		 * Sleeps 5 seconds, longer than the test's 2-second waits, so the connection is lost while
		 * this call is still open; an interrupt just ends it early.
		 */
		public void block() {
			blocked.countDown();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Client side endpoint of a pipe. */
	static class NotesEndpoint extends AAsyncMessagePipeEndpoint implements INotes {
		/**
		 * Each arrival is stored with the receiving thread's name appended, so the test matches by
		 * prefix rather than equality.
		 */
		final BlockingQueue notes = new ArrayBlockingQueue(4);

		/**
		 * Builds the endpoint on the given PostOffice for INotes; the superclass constructor can
		 * throw InvalidIsengardInterface.
		 */
		NotesEndpoint(PostOffice po) throws InvalidIsengardInterface {
			super(po, INotes.class);
		}

		public void note(String text) {
			notes.add(text + " on " + Thread.currentThread().getName());
		}
	}

	/**
	 * Wraps a local INotes target; it is sent to the server as an argument of subscribe, and the
	 * server later calls the target through a CallbackConnector.
	 */
	static class NotesCallback extends Callback {
		private static final long serialVersionUID = 1L;

		NotesCallback(PostOffice po, INotes target) {
			super(po, INotes.class, target);
		}
	}

	/** A client bean offering IEcho under a name, as the agent's beans do. */
	public static class EchoBean extends AIsengardBean implements IEcho {
		/**
		 * Registers this bean as an IEcho service under the name held in the descriptor's instance
		 * data, which the test sets to "host|process|agent".
		 */
		public void activate() throws Exception {
			createMessageService(IEcho.class, (String) getBeanDescriptor().getInstanceData(), new String[] { "Server" });
		}

		public String echo(String text) {
			return "bean:" + text;
		}

		public void refuse() {
		}

		public void subscribe(Address pipe, Callback callback) {
		}

		public void block() {
		}
	}

	/** A bean whose activation ends only once the client has been closed. */
	public static class LateBean extends AIsengardBean {
		/**
		 * Static because the container creates the bean from its class, so the test holds no
		 * instance; sActivating tells the helper thread that activation began, and sClosed keeps
		 * activate waiting until the client is closed.
		 */
		static final CountDownLatch sActivating = new CountDownLatch(1);
		static final CountDownLatch sClosed = new CountDownLatch(1);
		static volatile boolean sPassivated;

		public void activate() throws Exception {
			sActivating.countDown();
			sClosed.await();
		}

		/**
		 * Records the passivation for the test before running the base class's own passivation.
		 */
		public void passivate() {
			sPassivated = true;
			super.passivate();
		}
	}

	private final SystemOutFeedbackChannel fFeedback = new SystemOutFeedbackChannel("test");
	private IsengardServer fServer;
	private EchoService fEcho;
	private IsengardClient fClient;
	private final AtomicInteger fUps = new AtomicInteger();
	private final CountDownLatch fLost = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		// The server has no HTTP tunnelling at first; requestAndAnswerThroughHttpTunnel opens a
		// tunnel port itself.
		fServer = new IsengardServer(fFeedback, "Server", TransportConfiguration.getDefaultServerConfigurationNoHttpTunneling(), null);
		fEcho = new EchoService();
		fServer.registerService(IEcho.class, fEcho);
		// Port 0 lets the system choose a free port; the actual number is read back from
		// serverSocket for the client's properties.
		ServerSocket serverSocket = fServer.listen(InetAddress.getLoopbackAddress(), 0);
		// the locator comes from the agent's properties, as FailoverPolicyFactory builds it
		IndexedProperties properties = new IndexedProperties();
		properties.setProperty("transport.tcp.host.DEFAULT", "127.0.0.1");
		properties.setProperty("transport.tcp.port.DEFAULT", String.valueOf(serverSocket.getLocalPort()));
		ServerInstanceLocator locator =
			new ServerInstanceLocatorPropertiesParser(properties, true, "DEFAULT", null, fFeedback).getServerInstanceLocator();
		// The parser chose a plain socket factory, not the tunnelling one, for the DEFAULT host
		// and port.
		assertTrue(locator.getSocketFactory() instanceof DefaultSocketFactory);
		fClient = new IsengardClient(fFeedback, "Agent", "secret", TransportConfiguration.getDefaultClientConfiguration(), locator, new IIsengardClient() {
			public void connectedToIsengardServer() {
				fUps.incrementAndGet();
			}

			public void lostConnectionToIsengardServer() {
				fLost.countDown();
			}
		}, getClass().getClassLoader(), null);
		fClient.setCacheRegistry(false);
		// Connects once here, so a test starts with exactly one connect notification counted in
		// fUps.
		fClient.connect();
	}

	@After
	public void tearDown() {
		// Several tests close the client or the server themselves, so these calls may run on an
		// already closed object.
		fClient.close();
		fServer.close();
	}

	@Test
	public void requestReachesServiceAndAnswerComesBack() throws Exception {
		assertTrue(fClient.isConnected());
		assertEquals(1, fUps.get());
		IEcho echo = (IEcho) MessageServiceFactory.getService(fClient.getMainPO(), IEcho.class);
		assertEquals("server:hello", echo.echo("hello"));
		try {
			echo.refuse();
			fail();
		} catch (ServiceException e) {
			assertEquals("refused", e.getMessage());
		}
		// lookups that find nothing
		assertNull(MessageServiceFactory.getServiceSafe(fClient.getMainPO(), INotesService.class));
		try {
			MessageServiceFactory.getNamedService(fClient.getMainPO(), IEcho.class, "nobody");
			fail();
		} catch (ServiceException expected) {
		}
	}

	/**
	 * Never registered anywhere, so lookups for it find nothing.
	 */
	public interface INotesService extends IMessageService {
	}

	@Test
	public void serverSendsOneWayAndCallbackOverSameConnection() throws Exception {
		NotesEndpoint endpoint = new NotesEndpoint(fClient.getMainPO());
		final BlockingQueue viaCallback = new ArrayBlockingQueue(4);
		INotes target = new INotes() {
			public void note(String text) {
				viaCallback.add(text);
			}
		};
		IEcho echo = (IEcho) MessageServiceFactory.getService(fClient.getMainPO(), IEcho.class);
		// Sends the server two ways back into this client: the endpoint's pipe address and a
		// callback wrapping target.
		echo.subscribe(endpoint.getPipeAddress(), new NotesCallback(fClient.getMainPO(), target));

		// Waits up to 2 seconds for the server to record the subscription; a null here would fail
		// at the casts below.
		Object[] subscription = (Object[]) fEcho.subscriptions.poll(2, TimeUnit.SECONDS);
		PostOffice serverPO = fServer.getMainPO();
		// A one-way proxy from the server's PostOffice to the client's pipe address.
		INotes notes = (INotes) MessageServiceFactory.getOneWayService(serverPO, INotes.class, (Address) subscription[0]);
		notes.note("one-way");
		String arrived = (String) endpoint.notes.poll(2, TimeUnit.SECONDS);
		assertNotNull(arrived);
		assertTrue(arrived, arrived.startsWith("one-way on "));

		final CountDownLatch closing = new CountDownLatch(1);
		// The connector is built on the server side from the callback the client sent, and its
		// close notification releases the closing latch.
		CallbackConnector connector = new CallbackConnector(serverPO, (Callback) subscription[1], INotes.class, new ICallbackConnectorCloseNotification() {
			public void closing(CallbackConnector c) {
				closing.countDown();
			}
		});
		((INotes) connector.getInterface()).note("called back");
		assertEquals("called back", viaCallback.poll(2, TimeUnit.SECONDS));

		// a closed endpoint: the call is reported undeliverable
		endpoint.close();
		// Unlike the one-way proxy above, this proxy waits for an outcome, so the failed delivery
		// to the closed endpoint comes back to the caller.
		INotes direct = (INotes) MessageServiceFactory.getService(serverPO, INotes.class, (Address) subscription[0]);
		try {
			direct.note("too late");
			fail();
		} catch (java.lang.reflect.UndeclaredThrowableException e) {
			assertTrue(e.getCause() instanceof MessageUndeliverableException);
		}

		// the client leaves: the server's connector closes and tells
		fClient.close();
		// Closing the client must close the server's connector and call its closing notification.
		assertTrue(closing.await(2, TimeUnit.SECONDS));
		assertTrue(connector.isClosed());
	}

	@Test
	public void clientBeanServiceIsFoundByNameUntilClientLeaves() throws Exception {
		// The descriptor's instance data becomes the bean's service name, through
		// EchoBean.activate.
		IsengardBeanDescriptor descriptor = IsengardBeanDescriptor.getInitialBeanDescriptor("controller", EchoBean.class);
		descriptor.setInstanceData("host|process|agent");
		// addBean runs the bean's activate, which registers the named service before the server
		// looks it up.
		fClient.getBeanContainer().addBean(descriptor);

		PostOffice serverPO = fServer.getMainPO();
		IEcho bean = (IEcho) MessageServiceFactory.getNamedService(serverPO, IEcho.class, "host|process|agent");
		assertEquals("bean:x", bean.echo("x"));

		fClient.close();
		// The name goes away some time after close, so the lookup is retried every 20 ms for up to
		// 2 seconds; info keeps the last answer.
		long end = System.currentTimeMillis() + 2000;
		MessageServiceInfo info;
		while ((info = MessageServiceFactory.lookupService(serverPO, IEcho.class, "host|process|agent")) != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNull(info);
	}

	@Test
	public void beanWhoseActivationEndsAfterCloseIsPassivatedNotAdded() throws Exception {
		// Waits until LateBean is inside activate, closes the client, then lets activate finish,
		// so activation always ends after the container is closed.
		new Thread() {
			public void run() {
				try {
					LateBean.sActivating.await();
				} catch (InterruptedException e) {
				}
				fClient.close();
				LateBean.sClosed.countDown();
			}
		}.start();
		try {
			// The container must refuse the bean with BeanActivationException; sPassivated then
			// shows the bean was passivated.
			fClient.getBeanContainer().addBean(IsengardBeanDescriptor.getInitialBeanDescriptor("late", LateBean.class));
			fail("a bean was added to the closed container");
		} catch (BeanActivationException expected) {
		}
		assertTrue(LateBean.sPassivated);
	}

	@Test
	public void requestAndAnswerThroughHttpTunnel() throws Exception {
		int port = fServer.listenHttpTunnel(InetAddress.getLoopbackAddress(), 0);
		// Builds the locator directly with the tunnelling socket factory, in place of the
		// properties parser used in setUp.
		ServerInstanceLocator locator = new ServerInstanceLocator("127.0.0.1", port, new HttpTunnelingSocketFactory(new IndexedProperties(), fFeedback));
		// A second client with no password, listener or class loader; the finally block closes it
		// because tearDown only closes fClient.
		IsengardClient client = new IsengardClient(fFeedback, "Agent", null, TransportConfiguration.getDefaultClientConfiguration(), locator, null, null, null);
		client.connect();
		try {
			IEcho echo = (IEcho) MessageServiceFactory.getService(client.getMainPO(), IEcho.class);
			assertEquals("server:tunnel", echo.echo("tunnel"));
		} finally {
			client.close();
		}
	}

	@Test
	public void lostConnectionFailsWaitingCallAndIsReported() throws Exception {
		// The proxy is made before the server closes, so it can still be used after the loss.
		final IEcho echo = (IEcho) MessageServiceFactory.getService(fClient.getMainPO(), IEcho.class);
		final BlockingQueue outcome = new ArrayBlockingQueue(1);
		// The block call runs on its own thread; outcome receives "returned" or the exception it
		// threw.
		new Thread() {
			public void run() {
				try {
					echo.block();
					outcome.add("returned");
				} catch (Exception e) {
					outcome.add(e);
				}
			}
		}.start();
		// Closes the server only once the call is pending inside EchoService.block.
		assertTrue(fEcho.blocked.await(2, TimeUnit.SECONDS));
		fServer.close();

		Object result = outcome.poll(2, TimeUnit.SECONDS);
		// The message shows what arrived; result is null if nothing came within 2 seconds.
		assertTrue(String.valueOf(result), result instanceof MessageUndeliverableException);
		assertTrue(fLost.await(2, TimeUnit.SECONDS));
		assertFalse(fClient.isConnected());
		// as the agent expects: after the loss the PostOffice is closed, and later calls fail at once
		assertTrue(fClient.getMainPO().isClosed());
		try {
			echo.echo("again");
			fail();
		} catch (MessageUndeliverableException expected) {
		}
	}
}
