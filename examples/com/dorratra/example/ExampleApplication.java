package com.dorratra.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The example application of the README, run under the agent (config/example.pbd names its
 * methods). It repeats a round of work for the given number of seconds (default 20, long enough
 * for the agent to name itself): a quick call, a slow one, one that throws (caught), a loopback
 * socket echo and a temporary file written and read back; once, a call slower than the stall
 * threshold of config/IntroscopeAgent.profile. Then it ends.
 */
public class ExampleApplication {

	private int fOrders;

	public static void main(String[] args) throws Exception {
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : 20;
		long end = System.currentTimeMillis() + seconds * 1000;
		ExampleApplication app = new ExampleApplication();
		Journal journal = new Journal();
		int rounds = 0;
		do {
			rounds++;
			app.order(rounds);
			app.prepare(150);
			try {
				app.cancel(rounds);
			} catch (IllegalStateException e) {
				journal.note("cancel failed: " + e.getMessage());
			}
			journal.note(app.echo("round " + rounds));
			app.store(rounds);
			if (rounds == 1)
				app.prepare(3000);
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		System.out.println("ExampleApplication: " + rounds + " rounds, " + app.fOrders + " orders, " + journal.fNotes + " notes");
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

	/** Sends the text over a loopback connection and returns what came back. */
	public String echo(String text) throws IOException {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			Socket accepted = server.accept();
			try {
				byte[] bytes = text.getBytes("UTF-8");
				client.getOutputStream().write(bytes);
				client.getOutputStream().flush();
				return new String(readFully(accepted.getInputStream(), bytes.length), "UTF-8");
			} finally {
				client.close();
				accepted.close();
			}
		} finally {
			server.close();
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
			fNotes++;
		}
	}
}
