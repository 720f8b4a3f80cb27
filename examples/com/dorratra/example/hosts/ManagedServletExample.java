package com.dorratra.example.hosts;

import com.dorratra.introscope.agent.probe.servlet.ManagedHttpServlet;
import com.dorratra.introscope.agent.probe.servlet.ManagedHttpServletWithPackageName;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Two servlets written on the agent's servlet base classes, served by an embedded servlet
 * container on a loopback port; the program asks both of them for a page every 100 ms for the given
 * seconds, then stops the container. Each request goes through the base class's tracer.
 * Arguments: [seconds, default 20] [port, default any free one]
 */
public class ManagedServletExample {

	/** Answers with a greeting; its metrics are named after its class name. */
	public static class GreetingServlet extends ManagedHttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			// Without a name parameter this answers "hello null".
			response.getWriter().print("hello " + request.getParameter("name"));
		}
	}

	/** Answers with the time; its metrics are named after its package and class name. */
	public static class ClockServlet extends ManagedHttpServletWithPackageName {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			response.getWriter().print(System.currentTimeMillis());
		}
	}

	public static void main(String[] args) throws Exception {
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : 20;
		// Port 0 lets the container take any free port, which is read back from its connector
		// below.
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(GreetingServlet.class, "/greeting");
		context.addServlet(ClockServlet.class, "/clock");
		server.setHandler(context);
		server.start();
		try {
			// The loopback address is used because the server is bound there.
			String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			System.out.println("ManagedServletExample: serving " + base + "/greeting and " + base + "/clock");
			long end = System.currentTimeMillis() + seconds * 1000;
			int requests = 0;
			String last = null;
			do {
				// requests rises twice per loop, once here and once after the clock request, so
				// the names sent are 0, 2, 4 and so on.
				last = get(base + "/greeting?name=" + requests++);
				get(base + "/clock");
				requests++;
				Thread.sleep(100);
			} while (System.currentTimeMillis() < end);
			System.out.println("ManagedServletExample: " + requests + " requests, last answer: " + last);
		} finally {
			server.stop();
		}
	}

	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = connection.getInputStream();
		try {
			byte[] bytes = new byte[256];
			int n = 0;
			// Reads at most 256 bytes; a longer answer is cut at that length.
			for (int r; n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) > 0;)
				n += r;
			return new String(bytes, 0, n, "UTF-8");
		} finally {
			in.close();
		}
	}
}
