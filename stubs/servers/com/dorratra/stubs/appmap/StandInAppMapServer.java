package com.dorratra.stubs.appmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN (test use only, never in Agent.jar): the app-map REST server that
 * com.ca.apm.fieldpacks.sampletests.ConnecttoAPM calls. Serves over HTTPS on loopback, at
 * /apm/appmap/vertex, the vertices it holds (read from the JSON file given to it, shape
 * {"_embedded":{"vertex":[{"id":..,"attributes":{..}}]},"_links":{..}}) and applies a PATCH of custom
 * attributes ([{"id":..,"attributes":{..}}]) to the vertices of those ids. Its certificate is a
 * self-signed one made with the JDK's keytool at start (see makeStores); clients trust it through the
 * trust store made beside it. Prints one line per request.
 * Run: StandInAppMapServer <vertices.json> [port, default 8443] [store dir, default target/appmap-standin]
 */
public class StandInAppMapServer {
	public static final String kPath = "/apm/appmap/vertex";
	public static final String kStorePassword = "changeit";

	private final ObjectMapper fMapper = new ObjectMapper();
	private final JsonNode fVertices;
	private final List<String> fRequests = new CopyOnWriteArrayList<String>();
	private final HttpsServer fServer;

	public StandInAppMapServer(File vertices, int port, File keyStore) throws Exception {
		fVertices = fMapper.readTree(vertices);
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore);
		try {
			store.load(in, kStorePassword.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, kStorePassword.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		fServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		fServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		fServer.createContext(kPath, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		fServer.start();
	}

	/** The vertex URL on this machine, the value for -Dappmap.url. */
	public String getUrl() {
		return "https://" + fServer.getAddress().getAddress().getHostAddress() + ":" + fServer.getAddress().getPort() + kPath;
	}

	/** One line per request: method, path, Authorization header, PATCH body, status. */
	public List<String> getRequests() {
		return fRequests;
	}

	public JsonNode getVertices() {
		return fVertices;
	}

	public void stop() {
		fServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String line = method + " " + exchange.getRequestURI() + " Authorization=" + auth;
		int status;
		byte[] body;
		if (!kPath.equals(exchange.getRequestURI().getPath())) {
			status = 404;
			body = new byte[0];
		} else if (auth == null || !auth.startsWith("Bearer ")) {
			status = 401;
			body = new byte[0];
		} else if ("GET".equals(method)) {
			synchronized (fVertices) {
				body = fMapper.writeValueAsBytes(fVertices);
			}
			status = 200;
		} else if ("PATCH".equals(method)) {
			String patch = new String(readAll(exchange.getRequestBody()), "UTF-8");
			line += " body=" + patch.replaceAll("\\s+", "");
			ArrayNode patched = fMapper.createArrayNode();
			try {
				applyPatch(fMapper.readTree(patch), patched);
				status = 200;
			} catch (IOException e) {
				status = 400;
			}
			body = fMapper.writeValueAsBytes(patched);
		} else {
			status = 405;
			body = new byte[0];
		}
		line += " -> " + status;
		fRequests.add(line);
		System.out.println(line);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Each element {"id":..,"attributes":{..}} merges its attributes into the held vertex of that id. */
	private void applyPatch(JsonNode patch, ArrayNode patched) throws IOException {
		if (!patch.isArray())
			throw new IOException("PATCH body is not a JSON array");
		synchronized (fVertices) {
			for (JsonNode change : patch) {
				for (JsonNode vertex : fVertices.path("_embedded").path("vertex")) {
					if (vertex.isObject() && vertex.path("id").asText().equals(change.path("id").asText())) {
						JsonNode attributes = change.path("attributes");
						JsonNode held = vertex.get("attributes");
						if (!(held instanceof ObjectNode))
							held = ((ObjectNode) vertex).putObject("attributes");
						if (attributes.isObject())
							((ObjectNode) held).setAll((ObjectNode) attributes);
						patched.add(vertex);
					}
				}
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	/**
	 * Makes (once) in dir a self-signed key store appmap-key.p12 (CN=localhost, SAN localhost and
	 * 127.0.0.1) and a trust store appmap-trust.p12 holding only its certificate, with the JDK's keytool.
	 * Returns {key store, trust store}; both use the password kStorePassword.
	 */
	public static File[] makeStores(File dir) throws Exception {
		File key = new File(dir, "appmap-key.p12");
		File trust = new File(dir, "appmap-trust.p12");
		File cert = new File(dir, "appmap.cer");
		if (!key.exists() || !trust.exists()) {
			dir.mkdirs();
			key.delete();
			trust.delete();
			keytool("-genkeypair", "-alias", "appmap", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", key.getPath(), "-storepass", kStorePassword, "-keypass", kStorePassword);
			keytool("-exportcert", "-alias", "appmap", "-keystore", key.getPath(), "-storepass", kStorePassword,
					"-file", cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "appmap", "-file", cert.getPath(),
					"-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", kStorePassword);
		}
		return new File[] { key, trust };
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(readAll(process.getInputStream()), "UTF-8");
		if (process.waitFor() != 0)
			throw new IOException("keytool " + args[0] + " failed: " + output);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: StandInAppMapServer <vertices.json> [port] [store dir]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
		File[] stores = makeStores(new File(args.length > 2 ? args[2] : "target/appmap-standin"));
		StandInAppMapServer server = new StandInAppMapServer(new File(args[0]), port, stores[0]);
		System.out.println("Stand-in app-map server: " + server.getVertices().path("_embedded").path("vertex").size()
				+ " vertices from " + args[0] + " at " + server.getUrl());
		System.out.println("Client settings: -Dappmap.url=" + server.getUrl() + " -Djavax.net.ssl.trustStore="
				+ stores[1].getPath() + " -Djavax.net.ssl.trustStorePassword=" + kStorePassword
				+ " -Djavax.net.ssl.trustStoreType=PKCS12");
	}
}
