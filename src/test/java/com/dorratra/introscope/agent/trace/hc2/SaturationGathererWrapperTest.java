package com.dorratra.introscope.agent.trace.hc2;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;

import org.junit.Test;

public class SaturationGathererWrapperTest
{
	/** Two starts counted as a tracer counts them, through the repository's increase, read back as 2. */
	@Test
	public void eachIncreaseRaisesTheValueByOne()
	{
		ICounterRepository repository = new SharedDataStructure3(SaturationGathererWrapper.getFactory(false));
		repository.increase(1000);
		repository.increase(1000);
		assertEquals(2, repository.read().getValue());
	}
}
