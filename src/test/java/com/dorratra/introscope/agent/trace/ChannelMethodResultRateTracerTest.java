/*
 * Checks that the channel-read bandwidth tracer adds each read's returned byte count to its rate
 * accumulator and adds nothing for the -1 returned at end of stream. A proxy accumulator sums the
 * first argument of every IIntegerRateDataAccumulator_addBatchIncidents call into bytes[0]. An
 * anonymous tracer subclass returns that proxy as its accumulator and itself as its tracer, and
 * ITracer_finishTrace is driven directly with an InvocationData whose return value the test sets
 * before each call.
 */
package com.dorratra.introscope.agent.trace;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.nio.ChannelMethodResultRateTracer;
import com.dorratra.util.classfile.java.MethodName;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class ChannelMethodResultRateTracerTest {

	/** A channel read's bandwidth adds the bytes each read returns; the -1 of a read at end of stream adds none. */
	@Test
	public void aReadAtEndOfStreamAddsNoBytes() throws Exception {
		// A one-element array, so the anonymous handler can add to it.
		final int[] bytes = new int[1];
		final IIntegerRateDataAccumulator rate = (IIntegerRateDataAccumulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IIntegerRateDataAccumulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("IIntegerRateDataAccumulator_addBatchIncidents"))
							bytes[0] += ((Integer) args[0]).intValue();
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		ProbeIdentification probe = new ProbeIdentification("sun.nio.ch.SocketChannelImpl", "read", "(Ljava/nio/ByteBuffer;)I", null);
		ChannelMethodResultRateTracer tracer = new ChannelMethodResultRateTracer(ASingleMetricTracerFactoryTest.agent(),
				ASingleMetricTracerFactoryTest.listing("name=NIO:Input Bandwidth (Bytes Per Second)"), probe, null) {
			protected IIntegerRateDataAccumulator createDataAccumulator(InvocationData data) {
				return rate;
			}

			public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
				return this;
			}
		};
		InvocationData read = new InvocationData(null, new ProbeInformation(null, probe, new ITracerFactory[] { tracer }), null, false);
		// Slots for the read signature must be allocated before the int return value can be stored
		// in the invocation data.
		read.allocateSpaceForParameters(MethodName.getMethodName("read(Ljava/nio/ByteBuffer;)I").getSignature());
		read.IParameterizedMethodTracer_setReturnValue(7);
		tracer.ITracer_finishTrace(0, read);
		read.IParameterizedMethodTracer_setReturnValue(-1);
		tracer.ITracer_finishTrace(0, read);
		// The read of 7 adds 7 and the -1 adds nothing; had the -1 been added, the sum would be 6.
		assertEquals(7, bytes[0]);
	}
}
