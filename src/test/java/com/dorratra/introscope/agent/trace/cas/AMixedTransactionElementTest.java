/*
 * Checks that when an editor removes a child during offerChildrenForEdit, the editor's
 * onPostRemove is given that same child and the parent is left with no children.
 */
package com.dorratra.introscope.agent.trace.cas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AMixedTransactionElementTest
{
	@Test
	public void anEditorIsToldOfTheChildItRemovedWhileTheChildrenAreFew()
	{
		AMixedTransactionElement parent = new AMixedTransactionElement(null, true);
		// Terminating the transaction is what gives the parent a child here; without one, nothing
		// would be offered and offered.get(0) would throw.
		parent.terminateTransaction("<end>");
		final List offered = new ArrayList();
		final List removed = new ArrayList();
		parent.offerChildrenForEdit(new IChildEditor()
		{
			public boolean removeElement(ITransactionElement element, Object key)
			{
				offered.add(element);
				// Answering true asks the parent to remove the offered element.
				return true;
			}

			public void onPostRemove(ITransactionElement element)
			{
				removed.add(element);
			}
		});
		assertSame(offered.get(0), removed.get(0));
		assertFalse(parent.hasChildren());
	}
}
