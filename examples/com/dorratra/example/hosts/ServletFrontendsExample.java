package com.dorratra.example.hosts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Plain servlets of two applications (context paths /shop and /status) served by an embedded
 * servlet container on a loopback port, for the servlet directives (config/servlet.pbd). After the
 * delay the program requests /shop/orders 6 times (that servlet includes /shop/stock), /status 3
 * times and /missing once (the container answers 404), prints each status code, serves on for the
 * given seconds and stops.
 * Arguments: [delay seconds, default 25, or '-': until a line comes on standard input] [seconds, default 20]
 */
public class ServletFrontendsExample {

	/**
	 * Writes "orders" and then includes /stock from the same context, so one request reaches both
	 * servlets.
	 */
	public static class OrdersServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			response.setContentType("text/plain");
			response.getWriter().println("orders");
			// The dispatcher path is relative to the context, so "/stock" resolves to /shop/stock.
			request.getRequestDispatcher("/stock").include(request, response);
		}
	}

	/**
	 * Echoes the request URI, so each answer shows which path was served.
	 */
	public static class TextServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			response.getWriter().println(request.getRequestURI());
		}
	}

	public static void main(String[] args) throws Exception {
		String delay = args.length > 0 ? args[0] : "25";
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 20;
		// Port 0 lets the system pick a free port; the real port is read back once the server has
		// started.
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ServletContextHandler shop = new ServletContextHandler();
		shop.setContextPath("/shop");
		shop.addServlet(OrdersServlet.class, "/orders");
		shop.addServlet(TextServlet.class, "/stock");
		ServletContextHandler status = new ServletContextHandler();
		status.setContextPath("/status");
		// Lets a request for /status itself, without a trailing slash, reach the servlet instead
		// of being redirected.
		status.setAllowNullPathInfo(true);
		status.addServlet(TextServlet.class, "/");
		server.setHandler(new ContextHandlerCollection(shop, status));
		server.start();
		try {
			String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			System.out.println("ServletFrontendsExample: serving " + base + "/shop/orders and " + base + "/status");
			// "-" waits for one line, or for the end of standard input; any other value must be a
			// whole number of seconds, or parseLong throws.
			if (delay.equals("-"))
				new BufferedReader(new InputStreamReader(System.in)).readLine();
			else
				Thread.sleep(Long.parseLong(delay) * 1000);
			// 6 orders requests, 3 status requests and 1 path no context serves, which the
			// container answers with 404.
			String[] paths = { "/shop/orders", "/shop/orders", "/shop/orders", "/shop/orders", "/shop/orders", "/shop/orders", "/status", "/status", "/status", "/missing" };
			for (int i = 0; i < paths.length; i++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(base + paths[i]).openConnection();
				// getResponseCode sends the request and returns error codes such as 404 instead of
				// throwing.
				System.out.println("ServletFrontendsExample: GET " + paths[i] + " " + connection.getResponseCode());
				connection.disconnect();
			}
			Thread.sleep(seconds * 1000);
		} finally {
			// Stopped even when a request or the wait fails.
			server.stop();
		}
	}
}
