package com.dorratra.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The example application of the README, run under the agent (config/example.pbd names its
 * methods). It repeats a round of work, each on a new thread it waits for, for the given number of
 * seconds (default 20, long enough for the agent to name itself): a quick call, a slow one, one
 * that throws (caught), a loopback socket echo (to a server socket of its own, opened once), a
 * loopback datagram, the same two over NIO channels and a temporary file written and read back; in
 * the first round and every 60th, a call slower than the stall threshold of
 * config/IntroscopeAgent.profile. Then it ends.
 */
public class ExampleApplication {

	/**
	 * Sum of the items of every order call, which main reads after the last round.
	 */
	private int fOrders;
	/**
	 * Opened by the first echo call and kept for the whole run, so every round reuses one port.
	 */
	private ServerSocket fServer;

	public static void main(String[] args) throws Exception {
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : 20;
		long end = System.currentTimeMillis() + seconds * 1000;
		final ExampleApplication app = new ExampleApplication();
		final Journal journal = new Journal();
		// Holds the worker's exception for main; join makes the worker's write visible here once
		// the worker has ended.
		final Exception[] failure = new Exception[1];
		int rounds = 0;
		do {
			// Rounds count from 1, so the first round is one that takes the long prepare.
			final int round = ++rounds;
			Thread worker = new Thread(new Runnable() {
				public void run() {
					try {
						app.round(round, journal);
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			}, "round " + round);
			worker.start();
			// Rounds never overlap: each thread ends before the next one starts.
			worker.join();
			// The first failing round ends the program with its exception, and no later round
			// runs.
			if (failure[0] != null)
				throw failure[0];
		} while (System.currentTimeMillis() < end);
		System.out.println("ExampleApplication: " + rounds + " rounds, " + app.fOrders + " orders, " + journal.fNotes + " notes");
	}

	/** One round of work, on a thread of its own (each round a transaction of its own), then a pause. */
	public void round(int round, Journal journal) throws Exception {
		order(round);
		prepare(150);
		try {
			cancel(round);
		} catch (IllegalStateException e) {
			journal.note("cancel failed: " + e.getMessage());
		}
		journal.note(echo("round " + round));
		journal.note(datagram("round " + round));
		journal.note(channels("round " + round));
		store(round);
		// Rounds 1, 60, 120 and so on take the 3000 ms call.
		if (round == 1 || round % 60 == 0)
			prepare(3000);
		Thread.sleep(200);
	}

	public int order(int items) {
		fOrders += items;
		return fOrders;
	}

	public void prepare(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	public void cancel(int order) {
		throw new IllegalStateException("order " + order + " already shipped");
	}

	/** Sends the text over a new loopback connection to the example's server socket and returns what came back. */
	public String echo(String text) throws IOException {
		if (fServer == null)
			fServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The connect completes before accept is called, because the connection waits in the
		// backlog.
		Socket client = new Socket(InetAddress.getLoopbackAddress(), fServer.getLocalPort());
		Socket accepted = fServer.accept();
		try {
			byte[] bytes = text.getBytes("UTF-8");
			client.getOutputStream().write(bytes);
			client.getOutputStream().flush();
			// Reads exactly the bytes sent, since the connection stays open and no end of stream
			// arrives before the close.
			return new String(readFully(accepted.getInputStream(), bytes.length), "UTF-8");
		} finally {
			client.close();
			accepted.close();
		}
	}

	/** Sends the text as one datagram over loopback and returns what arrived. */
	public String datagram(String text) throws IOException {
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket sender = new DatagramSocket();
		try {
			// A lost datagram then ends in a SocketTimeoutException after 5 s rather than blocking
			// the round for good.
			receiver.setSoTimeout(5000);
			byte[] bytes = text.getBytes("UTF-8");
			sender.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), receiver.getLocalPort()));
			// The buffer is sized to the text, so a longer datagram would be cut to that length.
			DatagramPacket packet = new DatagramPacket(new byte[bytes.length], bytes.length);
			receiver.receive(packet);
			return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		} finally {
			sender.close();
			receiver.close();
		}
	}

	/**
	 * Over loopback NIO channels: sends the text over a new socket channel, which the server channel
	 * accepts, reads to its end and writes back; then sends it as a datagram that comes back. Returns
	 * both replies.
	 */
	public String channels(String text) throws IOException {
		InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		ServerSocketChannel server = ServerSocketChannel.open().bind(loopback);
		SocketChannel client = SocketChannel.open();
		DatagramChannel left = DatagramChannel.open().bind(loopback), right = DatagramChannel.open().bind(loopback);
		try {
			client.connect(server.getLocalAddress());
			SocketChannel accepted = server.accept();
			client.write(ByteBuffer.wrap(text.getBytes("UTF-8")));
			// Ending the client's output is what lets the server's read loop below see end of
			// stream.
			client.shutdownOutput();
			ByteBuffer buffer = ByteBuffer.allocate(256);
			while (accepted.read(buffer) >= 0)
				;
			buffer.flip();
			accepted.write(buffer);
			accepted.close();
			ByteBuffer reply = ByteBuffer.allocate(512);
			while (client.read(reply) >= 0)
				;
			// After the write the position equals the text length, so flip rewinds and the same
			// bytes go out as the datagram.
			buffer.flip();
			left.send(buffer, right.getLocalAddress());
			ByteBuffer datagram = ByteBuffer.allocate(256);
			SocketAddress sender = right.receive(datagram);
			datagram.flip();
			right.send(datagram, sender);
			// Appends the datagram after the socket reply, so for "round 3" the result is "round
			// 3round 3".
			left.receive(reply);
			return new String(reply.array(), 0, reply.position(), "UTF-8");
		} finally {
			client.close();
			server.close();
			left.close();
			right.close();
		}
	}

	/** Writes a few lines to a temporary file, reads them back and deletes the file. */
	public int store(int round) throws IOException {
		File file = File.createTempFile("example", ".txt");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				for (int i = 0; i < 10; i++)
					out.write(("round " + round + " line " + i + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
			InputStream in = new FileInputStream(file);
			try {
				// The cast holds because the file holds only the ten short lines just written.
				return readFully(in, (int) file.length()).length;
			} finally {
				in.close();
			}
		} finally {
			file.delete();
		}
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		// A read may return fewer bytes than asked, so it loops until length; end of stream before
		// that is an error.
		for (int n = 0, r; n < length; n += r) {
			if ((r = in.read(bytes, n, length - n)) < 0)
				throw new IOException("stream ended after " + n + " bytes");
		}
		return bytes;
	}

	/** Keeps notes; the directive file skips this class. */
	static class Journal {
		int fNotes;

		void note(String text) {
			// Only counts; the text is not kept.
			fNotes++;
		}
	}
}
