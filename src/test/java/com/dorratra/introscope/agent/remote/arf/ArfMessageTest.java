/*
 * Exercises ArfMessage's writer and parser, and the sequence check in ArfDataConnection, without a
 * network. Messages are built with setters and written as one-line JSON-like text, then parsed
 * back and compared field by field. Other cases hand the parser written-out text to check unknown
 * fields, escapes and rejected input. The last test subclasses ArfDataConnection with empty
 * transport methods, feeds it messages directly and records what reaches its listener.
 */
package com.dorratra.introscope.agent.remote.arf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentLinkedQueueFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The ARF message rules collector mode rests on: wire form, parse back, escapes, rejects, sequence check. */
public class ArfMessageTest {

	@Test
	public void callAndReturnAreWrittenInFieldOrderAndParseBack() throws ArfException {
		ArfMessage call = new ArfMessage(ArfMessage.kFunctionCall);
		call.setSeq(7);		// set before fn and ts: the writer still uses registration order
		call.setTid("3: main");
		call.setTs(1700000000123L);
		call.setFn("a.B.run (I)V");
		String wire = call.writeMessage();
		// The field order follows the message type (op, fn, ts, tid, seq), not the order in which
		// the setters ran.
		assertEquals("{\"op\":\"fnC\",\"fn\":\"a.B.run (I)V\",\"ts\":1700000000123,\"tid\":\"3: main\",\"seq\":7}", wire);

		ArfMessage parsed = ArfMessage.parseMessage(wire);
		assertEquals("fnC", parsed.getOp());
		assertEquals("a.B.run (I)V", parsed.getFn());
		assertEquals(1700000000123L, parsed.getTs());
		assertEquals("3: main", parsed.getTid());
		assertEquals(7, parsed.getSeq());
		// A field that is absent from the text stays unset after parsing; the is...Set methods
		// report this apart from the field values.
		assertFalse(parsed.isCseqSet());
		assertFalse(parsed.isFnidSet());

		// A return carries cseq, the seq of the call it ends, instead of a seq of its own.
		ArfMessage ret = ArfMessage.parseMessage("{\"op\":\"fnR\",\"ts\":5,\"tid\":\"3: main\",\"cseq\":7}");
		assertEquals(7, ret.getCseq());
		assertFalse(ret.isSeqSet());
		assertEquals("{\"op\":\"fnR\"}", new ArfMessage("fnR").writeMessage());	// op alone: nothing else was set
	}

	@Test
	public void backslashesNestedMapsAndUnknownFieldsSurviveTheRoundTrip() throws ArfException {
		ArfMessage m = new ArfMessage(ArfMessage.kCommandConn);
		m.setProgram("C:\\apps\\demo");
		// The commas, colon and braces inside this string value must not end the field or the
		// object when the text is parsed back.
		m.setInstId("fn,id:{x}");
		ArfMap prms = new ArfMap();
		prms.putString("k", "v");
		// 2 to the power 40 is beyond the int range, so this checks that numbers in the map are
		// kept as long.
		prms.putLong("big", 1L << 40);
		m.setParams(prms);
		String wire = m.writeMessage();
		// In Java source, this is the pgm value with each backslash doubled, which is the escape
		// for one backslash on the wire.
		assertTrue(wire, wire.contains("\"pgm\":\"C:\\\\apps\\\\demo\""));

		ArfMessage parsed = ArfMessage.parseMessage(wire);
		assertEquals("C:\\apps\\demo", parsed.getProgram());
		assertEquals("fn,id:{x}", parsed.getInstId());
		assertEquals("v", parsed.getParams().getString("k"));
		assertEquals(Long.valueOf(1L << 40), parsed.getParams().getLong("big"));

		// a field the parser does not know is skipped; the fields after it are still read
		ArfMessage skipped = ArfMessage.parseMessage("{\"op\":\"fnC\",\"zzz\":12,\"seq\":4}");
		assertEquals("fnC", skipped.getOp());
		assertEquals(4, skipped.getSeq());
	}

	@Test
	public void unknownFieldsHoldingCommasOrObjectsAreSkippedWhole() throws ArfException {
		// The first skipped value is a string holding a comma, and the second is an object with
		// its own colon and braces. The parser must skip each whole value to reach seq.
		ArfMessage m = ArfMessage.parseMessage("{\"op\":\"fnC\",\"zzz\":\"1,2\",\"seq\":4}");
		assertEquals(4, m.getSeq());
		m = ArfMessage.parseMessage("{\"op\":\"fnC\",\"zzz\":{\"k\":1},\"seq\":5}");
		assertEquals(5, m.getSeq());
	}

	@Test
	public void quotesAndLineBreaksInAStringStayInOneLineAndParseBack() throws ArfException {
		ArfMessage m = new ArfMessage(ArfMessage.kFunctionCall);
		// The raw CR and LF must be escaped on the wire so that a message never spans lines, and
		// turned back into CR and LF on parse.
		m.setFn("say \"hi\"\r\nbye");
		m.setSeq(3);
		String wire = m.writeMessage();
		assertFalse(wire, wire.indexOf('\n') >= 0 || wire.indexOf('\r') >= 0);
		ArfMessage parsed = ArfMessage.parseMessage(wire);
		assertEquals("say \"hi\"\r\nbye", parsed.getFn());
		assertEquals(3, parsed.getSeq());
	}

	@Test
	public void malformedMessagesAreRejected() {
		// Each entry breaks one rule. The parser must throw ArfException for every one of them
		// instead of returning a partial message.
		String[] bad = {
			"\"op\":\"fnC\"}",				// no opening brace
			"{\"op\":\"fnC",				// string with no end
			"{\"op\":\"fnC\",\"seq\":12x}",	// not a number
			"{\"op\":\"fnC\",\"Seq\":1}",	// field names are lower case
			"{\"op\":\"fnC\",\"seq\":1",	// no closing brace
		};
		for (int i = 0; i < bad.length; i++) {
			try {
				ArfMessage.parseMessage(bad[i]);
				fail("accepted " + bad[i]);
			} catch (ArfException expected) {
			}
		}
	}

	@Test
	public void dataConnectionResetsOnASequenceGapOnly() {
		// Each entry in resets is the number of messages received when that reset happened.
		final List resets = new ArrayList();
		final List received = new ArrayList();
		// The transport methods do nothing, so messages reach processMessage only through the
		// direct calls below.
		ArfDataConnection conn = new ArfDataConnection(queueOnlyAgent()) {
			protected String waitForNextMessage() { return null; }
			protected void writeToTransport(String message) {}
			protected void closeConnection() {}
		};
		conn.setListener(new IArfMessageListener() {
			// Records each delivered message's seq, or -1 when it has none.
			public void processMessage(AArfConnection c, ArfMessage m) { received.add(Long.valueOf(m.isSeqSet() ? m.getSeq() : -1)); }
			public void resetConnection(AArfConnection c) { resets.add(Long.valueOf(received.size())); }
			public void processMessageError(AArfConnection c, String text, ArfException e) {}
		});
		conn.processMessage(seq(1));
		conn.processMessage(new ArfMessage("fnR"));	// no seq: not checked
		conn.processMessage(seq(2));
		assertTrue(resets.isEmpty());
		conn.processMessage(seq(4));				// gap: reset, message still delivered
		conn.processMessage(seq(5));				// counting goes on from 4
		assertEquals(1, resets.size());
		// The reset fires before message 4 is delivered: three messages (1, the fnR and 2) had
		// arrived by then, and five in all arrive.
		assertEquals(Long.valueOf(3), resets.get(0));
		assertEquals(5, received.size());
	}

	/**
	 * Builds a call message carrying only op and the given seq.
	 */
	private static ArfMessage seq(long n) {
		ArfMessage m = new ArfMessage("fnC");
		m.setSeq(n);
		return m;
	}

	/** The connection takes only its queue factory from the agent. */
	private static IAgent queueOnlyAgent() {
		// The dynamic proxy answers the queue-factory getter with a new factory on each call.
		// Every other method throws UnsupportedOperationException naming that method.
		return (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class[] { IAgent.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("IAgent_getConcurrentLinkedQueueFactory"))
					return new ConcurrentLinkedQueueFactory();
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}
}
