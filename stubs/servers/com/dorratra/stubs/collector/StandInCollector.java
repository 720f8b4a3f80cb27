package com.dorratra.stubs.collector;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.remote.arf.AArfConnection;
import com.dorratra.introscope.agent.remote.arf.ArfCommandConnection;
import com.dorratra.introscope.agent.remote.arf.ArfDataConnection;
import com.dorratra.introscope.agent.remote.arf.ArfException;
import com.dorratra.introscope.agent.remote.arf.ArfMessage;
import com.dorratra.introscope.agent.remote.arf.IArfConnectionListener;
import com.dorratra.introscope.agent.remote.arf.IArfMessageListener;
import com.dorratra.introscope.agent.remote.arf.TCPArfTransport;
import com.dorratra.util.adt.ConcurrentLinkedQueueFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the collector that an agent started with -javaagent:Agent.jar=collector:host:port
 * streams to, for trying collector mode here (not part of Agent.jar). It is the accept side of the
 * project's own ARF transport (TCPArfTransport on a loopback port, its command and data
 * connections, ArfMessage/ArfParser), prints the hello of each connection and every message that
 * arrives (calls, returns, with method, thread, timestamps and sequence numbers) and answers what
 * the code defines an answer for: a "speak" ping on a command connection gets an "arf" reply.
 * Start: java ... com.dorratra.stubs.collector.StandInCollector [port, default 5005]
 */
public class StandInCollector implements IArfConnectionListener, IArfMessageListener {
	public static final int kDefaultPort = 5005;

	private final PrintStream fOut;
	private final TCPArfTransport fTransport;
	private final SimpleDateFormat fTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/** port 0 is not allowed: the transport does not tell which port it got. */
	public StandInCollector(PrintStream out, int port) {
		fOut = out;
		fTransport = new TCPArfTransport(serverSideAgent(new SystemOutFeedbackChannel("StandInCollector")), port);
	}

	/**
	 * The ARF classes take from the agent only its feedback channel and its queue factory; the
	 * accept side has no agent, so a proxy answers those two and refuses the rest.
	 */
	private static IAgent serverSideAgent(final IModuleFeedbackChannel feedback) {
		final ConcurrentLinkedQueueFactory queues = new ConcurrentLinkedQueueFactory();
		return (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class[] { IAgent.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("IAgent_getModuleFeedback"))
					return feedback;
				if (method.getName().equals("IAgent_getConcurrentLinkedQueueFactory"))
					return queues;
				if (method.getName().equals("toString"))
					return "StandInCollector agent";
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	/** Opens the loopback server socket and starts accepting connections. */
	public void start() throws IOException {
		if (!fTransport.initServer())
			throw new IOException("cannot listen (see the message above)");
		fTransport.startServer(this, this);
	}

	public void stop() throws InterruptedException {
		fTransport.stopServer();
	}

	public void openConnection(ArfCommandConnection conn) {
		print("HELLO command " + describe(conn));
	}

	public void openConnection(ArfDataConnection conn) {
		print("HELLO data " + describe(conn));
	}

	private static String describe(AArfConnection conn) {
		return "pgm=" + conn.getProgram() + " probe=" + conn.getProbe() + " pid=" + conn.getPid() + " instid=" + conn.getInstanceId();
	}

	public void processMessage(AArfConnection conn, ArfMessage m) {
		String op = m.getOp();
		if (ArfMessage.kFunctionCall.equals(op))
			print("CALL seq=" + (m.isSeqSet() ? String.valueOf(m.getSeq()) : "-") + " tid=" + m.getTid() + " " + time(m) + " fn=" + m.getFn());
		else if (ArfMessage.kFunctionReturn.equals(op))
			print("RETURN cseq=" + (m.isCseqSet() ? String.valueOf(m.getCseq()) : "-") + " tid=" + m.getTid() + " " + time(m));
		else if (ArfMessage.kSpeakCommand.equals(op) && conn instanceof ArfCommandConnection) {
			print("SPEAK (answered arf)");
			conn.sendNow(new ArfMessage(ArfMessage.kArfReply).writeMessage());
		} else
			print("MESSAGE " + conn + " " + m.writeMessage());
	}

	private String time(ArfMessage m) {
		return m.isTsSet() ? "ts=" + m.getTs() + " (" + fTimeFormat.format(new Date(m.getTs())) + ")" : "ts=-";
	}

	/** Called on a data connection's sequence gap, and by every connection when it closes. */
	public void resetConnection(AArfConnection conn) {
		print((conn.isClosed() ? "CLOSED " : "RESET (sequence gap) ") + conn);
	}

	public void processMessageError(AArfConnection conn, String text, ArfException e) {
		print("ERROR " + conn + " " + e.getMessage() + (text == null ? "" : ": " + text));
	}

	private void print(String line) {
		synchronized (fOut) {
			fOut.println(line);
			fOut.flush();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : kDefaultPort;
		StandInCollector collector = new StandInCollector(System.out, port);
		collector.start();
		collector.print("LISTENING loopback port " + port);
	}
}
