package com.dorratra.introscope.agent.trace.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ParameterAllocatorTest {

	@Test
	public void eachDescriptorGetsTheSlotOfItsType() {
		assertEquals(CoreParameters.SInt8Parameter.class, ParameterAllocator.allocateParameter("B").getClass());
		assertEquals(CoreParameters.SInt16Parameter.class, ParameterAllocator.allocateParameter("S").getClass());
		assertEquals(CoreParameters.SInt32Parameter.class, ParameterAllocator.allocateParameter("I").getClass());
		assertEquals(CoreParameters.SInt64Parameter.class, ParameterAllocator.allocateParameter("J").getClass());
		assertEquals(CoreParameters.FloatParameter.class, ParameterAllocator.allocateParameter("F").getClass());
		assertEquals(CoreParameters.DoubleParameter.class, ParameterAllocator.allocateParameter("D").getClass());
		assertEquals(CoreParameters.BooleanParameter.class, ParameterAllocator.allocateParameter("Z").getClass());
		assertEquals(CoreParameters.CharParameter.class, ParameterAllocator.allocateParameter("C").getClass());
		assertEquals(CoreParameters.ObjectParameter.class, ParameterAllocator.allocateParameter("Ljava/lang/String;").getClass());
		// An array descriptor, starting with [, gets the same object slot as a class descriptor
		// starting with L.
		assertEquals(CoreParameters.ObjectParameter.class, ParameterAllocator.allocateParameter("[I").getClass());
	}

	@Test
	public void objectSlotKeepsTheArgumentAndVoidSlotKeepsNothing() {
		Object argument = new Object();
		Parameter slot = ParameterAllocator.allocateParameter("Ljava/lang/Object;");
		slot.setValue(argument);
		assertSame(argument, slot.toObject());

		Parameter voidSlot = ParameterAllocator.allocateParameter("V");
		// Setting a value on the void slot is accepted and the value dropped.
		voidSlot.setValue(argument);
		assertNull(voidSlot.toObject());
	}
}
