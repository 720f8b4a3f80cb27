/*
 * Runs one link to a remote hub over a connected socket. initialize must follow the setters: it
 * writes this side's header and hello, reads and checks the peer's, registers the link with the
 * hub and starts a daemon reader thread. After that, any thread may call sendMessage, whose frames
 * are written under the output stream's lock, while the reader thread decodes incoming frames and
 * hands each message to the hub. Closing, whether called or caused by a read failure, clears the
 * open flag, closes the socket and tells the hub once.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.CorruptedMessage;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.HubObjectInputStream;
import com.dorratra.isengard.postofficehub.link.IRemoteTransport;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.thread.IThreadFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A link to one remote hub over a connected socket (plain, SSL or an HTTP tunnel).
 * <p>
 * Wire format, the same in both directions: int magic "ISNG", int protocol version, then frames of
 * int length followed by that many bytes. A frame of length 0 is a ping. The first frame carries
 * a {@link Hello}; every later frame is one Java serialization stream holding the destination
 * Address, the source Address (or null) and the AMessage.
 */
public class SocketTransport implements IRemoteTransport {
	private static final Module sModule = new Module("SocketTransport");

	/** First frame of each side. */
	public static class Hello implements Serializable {
		private static final long serialVersionUID = 1L;
		final String fHubName;
		final Address fRegistryAddress;
		/**
		 * Carries this side's configured serialization mode, or 0 when there is no configuration.
		 * The peer's value is stored and exposed through getRemoteSerializationMode.
		 */
		final int fSerializationMode;
		/**
		 * Carried as given. The peer reads it through getRemoteCredential.
		 */
		final String fCredential;

		Hello(String hubName, Address registryAddress, int serializationMode, String credential) {
			fHubName = hubName;
			fRegistryAddress = registryAddress;
			fSerializationMode = serializationMode;
			fCredential = credential;
		}
	}

	private final Socket fSocket;
	private final IModuleFeedbackChannel fFeedback;
	private final String fCredential;
	/**
	 * Set by initialize, and null before it. Both the reader and notifyTransportDown depend on it.
	 */
	private PostOfficeHub fHub;
	private IThreadFactory fThreadFactory;
	private TransportConfiguration fConfiguration;
	private DataOutputStream fOut;
	private DataInputStream fIn;
	private String fRemoteHubName;
	private String fRemoteCredential;
	private int fRemoteSerializationMode;
	/**
	 * Volatile because the reader thread and sending threads check it without a lock.
	 */
	private volatile boolean fOpen;
	/**
	 * Guarded by this object's monitor, so the hub hears of the link closing only once, however
	 * many paths close it.
	 */
	private boolean fDownNotified;

	public SocketTransport(Socket socket, IModuleFeedbackChannel feedback, String credential) {
		fSocket = socket;
		fFeedback = feedback;
		fCredential = credential;
	}

	public void setThreadFactory(IThreadFactory threadFactory) {
		fThreadFactory = threadFactory;
	}

	public void setTransportConfiguration(TransportConfiguration configuration) {
		fConfiguration = configuration;
	}

	public int getIsengardProtocolVersion() {
		return KIsengardConstants.kProtocolVersion;
	}

	/** Exchanges hellos, joins the hub and starts the reader thread. */
	public void initialize(PostOfficeHub hub) throws IOException {
		fHub = hub;
		int timeout = fConfiguration != null ? fConfiguration.getSocketTimeout() : TransportConfiguration.kDefaultSocketTimeout;
		// The timeout covers only the handshake, so a silent peer makes initialize fail instead of
		// hang.
		fSocket.setSoTimeout(timeout);
		fOut = new DataOutputStream(new BufferedOutputStream(fSocket.getOutputStream(), 32 * 1024));
		fIn = new DataInputStream(new BufferedInputStream(fSocket.getInputStream(), 32 * 1024));
		Address registry = null;
		try {
			// A ConnectionException means this hub knows no registry, and the hello then carries
			// null.
			registry = hub.getRegistryAddress();
		} catch (ConnectionException e) {
			// this side has no registry
		}
		int mode = fConfiguration != null ? fConfiguration.getSerializationMode() : 0;
		fOut.writeInt(KIsengardConstants.kLinkMagic);
		fOut.writeInt(KIsengardConstants.kProtocolVersion);
		// The hello is written before the peer's is read, so both sides can run initialize at once
		// without waiting on each other. The buffered magic and version reach the socket with the
		// flush inside writeFrame.
		writeFrame(serialize(new Object[] { new Hello(hub.getHubName(), registry, mode, fCredential) }));
		// A wrong magic or version aborts before the peer's hello frame is read.
		if (fIn.readInt() != KIsengardConstants.kLinkMagic) throw new IOException("Peer does not speak this protocol");
		int version = fIn.readInt();
		if (version != KIsengardConstants.kProtocolVersion) throw new IOException("Unsupported protocol version " + version);
		Hello hello;
		try {
			// readObjects returns a one-element array holding the first serialized object of the
			// frame.
			hello = (Hello) readObjects(readFrame())[0];
		} catch (ClassNotFoundException e) {
			throw new IOException("Bad hello: " + e);
		}
		fRemoteHubName = hello.fHubName;
		fRemoteCredential = hello.fCredential;
		fRemoteSerializationMode = hello.fSerializationMode;
		// From here on, reads block with no timeout, because an idle link may stay silent between
		// frames.
		fSocket.setSoTimeout(0);
		fOpen = true;
		if (hello.fRegistryAddress != null) {
			try {
				// This hub adopts the peer's registry address only when it has none of its own.
				hub.getRegistryAddress();
			} catch (ConnectionException e) {
				hub.setRegistryAddress(hello.fRegistryAddress);
			}
		}
		// The link joins the hub after fOpen is set, so the hub can send over it at once.
		hub.addLink(this);
		// Tells the hub that the registry's post office is reachable through this link.
		if (hello.fRegistryAddress != null) hub.noticeRemotePostOffice(this, hello.fRegistryAddress.getPostOffice());
		Runnable reader = new Runnable() {
			public void run() {
				readLoop();
			}
		};
		String name = "Isengard Link " + fRemoteHubName;
		// A supplied thread factory creates and names the reader; otherwise a plain thread is
		// used. Either way it is made a daemon.
		Thread thread = fThreadFactory != null ? fThreadFactory.IThreadFactory_createNewThread(name, reader) : new Thread(reader, name);
		thread.setDaemon(true);
		thread.start();
	}

	public String getRemoteHubName() {
		return fRemoteHubName;
	}

	/** What the other side sent as credential in its hello. */
	public String getRemoteCredential() {
		return fRemoteCredential;
	}

	public int getRemoteSerializationMode() {
		return fRemoteSerializationMode;
	}

	public boolean isOpen() {
		return fOpen;
	}

	public void sendMessage(AMessage message, Address destination) throws MessageUndeliverableException {
		if (!fOpen) throw new MessageUndeliverableException("Connection to " + fRemoteHubName + " closed");
		byte[] frame;
		try {
			// Destination, source and message go as three objects in one serialization stream, in
			// the order readLoop reads them back.
			frame = serialize(new Object[] { destination, message.getSourceAddress(), message });
		} catch (IOException e) {
			throw new MessageUndeliverableException("Cannot serialize " + message + ": " + e, e);
		}
		try {
			writeFrame(frame);
		} catch (IOException e) {
			// A write failure closes the whole link, so later sends fail at the open check and the
			// hub is told.
			closeRemoteConnection();
			throw new MessageUndeliverableException("Connection to " + fRemoteHubName + " lost: " + e, e);
		}
	}

	public void pingRemoteHost() throws Exception {
		// A zero-length frame, which the peer's reader skips. A failed write reaches the caller
		// without closing the link.
		writeFrame(new byte[0]);
	}

	private void writeFrame(byte[] frame) throws IOException {
		// Locking the output stream keeps the length and bytes of concurrent frames from
		// interleaving. The flush sends each frame at once.
		synchronized (fOut) {
			fOut.writeInt(frame.length);
			fOut.write(frame);
			fOut.flush();
		}
	}

	private byte[] readFrame() throws IOException {
		int length = fIn.readInt();
		// A negative length ends the read loop through this IOException.
		if (length < 0) throw new IOException("Bad frame length " + length);
		// Read in chunks, so the buffer grows with the bytes that arrive, not with the announced length.
		byte[] chunk = new byte[Math.min(length, 32 * 1024)];
		ByteArrayOutputStream frame = new ByteArrayOutputStream(chunk.length);
		// For example, a length of 70000 reads 32768, 32768 and 4464 bytes. A length of 0 skips
		// the loop and yields an empty array, the ping.
		for (int remaining = length; remaining > 0; remaining -= chunk.length) {
			int n = Math.min(remaining, chunk.length);
			fIn.readFully(chunk, 0, n);
			frame.write(chunk, 0, n);
		}
		return frame.toByteArray();
	}

	/**
	 * Static because writing needs no hub; class loaders matter only when reading.
	 */
	private static byte[] serialize(Object[] objects) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
		ObjectOutputStream out = HubObjectInputStream.newOutputStream(bytes);
		for (int i = 0; i < objects.length; i++) {
			out.writeObject(objects[i]);
		}
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Used for the hello frame.
	 */
	private Object[] readObjects(byte[] frame) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new HubObjectInputStream(new ByteArrayInputStream(frame), fHub);
		return new Object[] { in.readObject() };
	}

	private void readLoop() {
		try {
			while (fOpen) {
				byte[] frame = readFrame();
				// Pings carry no objects and are skipped.
				if (frame.length == 0) continue;
				ObjectInputStream in = new HubObjectInputStream(new ByteArrayInputStream(frame), fHub);
				Address destination;
				Address source;
				try {
					destination = (Address) in.readObject();
					source = (Address) in.readObject();
				} catch (ClassNotFoundException e) {
					// Failing to resolve the address classes ends the link, since nothing can be
					// routed without them.
					throw new IOException("Bad frame: " + e);
				}
				AMessage message;
				try {
					message = (AMessage) in.readObject();
				} catch (Exception e) {
					message = new CorruptedMessage(source, e.toString());
					if (source != null) {
						try {
							// A routing failure here is dropped, so the corrupted message is still
							// delivered.
							fHub.routeMessage(new MessageUndeliverableMessage(null, destination, "Message could not be read: " + e, null), source);
						} catch (MessageUndeliverableException ignored) {
						}
					}
				}
				// Tags the message with the peer's IP address string, which is null when the
				// socket has no remote address.
				message.setRemoteHost(getRemoteHostName());
				fHub.deliverFromLink(message, destination, this);
			}
		} catch (IOException e) {
			// An IOException after a local close is expected and is not logged.
			if (fOpen) fFeedback.debug(sModule, "Link to " + fRemoteHubName + " ended", e);
		} catch (RuntimeException e) {
			// Runtime failures, such as ones thrown from the hub's delivery, end the link and are
			// reported as errors.
			fFeedback.error(sModule, "Link to " + fRemoteHubName + " failed", e);
		} finally {
			// Runs on every exit, so the hub learns the link ended however the loop stops.
			closeRemoteConnection();
		}
	}

	public void closeRemoteConnection() {
		// Clearing the flag first stops new sends and keeps the reader's exception from the socket
		// closing out of the log.
		fOpen = false;
		try {
			fSocket.close();
		} catch (IOException ignored) {
		}
		notifyTransportDown();
	}

	public void notifyTransportDown() {
		synchronized (this) {
			// Nothing is reported before initialize has learned the peer's hub name, and nothing
			// is reported twice. The hub callback runs outside the lock.
			if (fDownNotified || fHub == null || fRemoteHubName == null) return;
			fDownNotified = true;
		}
		fHub.linkClosed(this);
	}

	public InetAddress getRemoteAddress() {
		return fSocket.getInetAddress();
	}

	public String getRemoteHostName() {
		InetAddress address = fSocket.getInetAddress();
		// Null when the socket has no remote address, for example an AdapterSocket whose host name
		// does not resolve.
		return address == null ? null : address.getHostAddress();
	}

	public int getRemotePort() {
		return fSocket.getPort();
	}

	public InputStream getRawInputStream() throws IOException {
		return fSocket.getInputStream();
	}

	/**
	 * These give the socket's own streams, which bypass this transport's buffers and frame format.
	 */
	public OutputStream getRawOutputStream() throws IOException {
		return fSocket.getOutputStream();
	}

	public String toString() {
		return "SocketTransport[" + fRemoteHubName + " at " + getRemoteHostName() + ":" + getRemotePort() + "]";
	}
}
