/*
 * Each test gets a fresh hub, main PostOffice and Registry, and the hub is closed afterwards. The
 * test checks that entries are keyed by name and interface. A second registration under a taken
 * key is refused while the owner's PostOffice is reachable, and succeeds when it is not. Removing
 * a PostOffice drops its entries only.
 */
package com.dorratra.isengard.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RegistryTest {
	private PostOfficeHub fHub;
	private PostOffice fPO;
	private Registry fRegistry;

	@Before
	public void setUp() throws Exception {
		fHub = new PostOfficeHub("S", new SystemOutFeedbackChannel("test"), null, TransportConfiguration.getDefaultServerConfiguration());
		fPO = new PostOffice(fHub, PostOffice.kMainPostOfficeName);
		fRegistry = new Registry(fPO);
	}

	@After
	public void tearDown() {
		fHub.close();
	}

	@Test
	public void nameIsKeptByReachableOwnerAndTakenOverFromUnreachableOne() throws Exception {
		MessageServiceInfo local = new MessageServiceInfo(new Address(fPO.getSpecifier(), 300), "I");
		fRegistry.register("a", local);
		try {
			// Same name and interface, with the local PostOffice as a reachable owner, so the
			// register call must throw.
			fRegistry.register("a", new MessageServiceInfo(new Address(fPO.getSpecifier(), 301), "I"));
			fail();
		} catch (EntryAlreadyExistsException expected) {
		}
		// another interface under the same name is a different entry
		fRegistry.register("a", new MessageServiceInfo(new Address(fPO.getSpecifier(), 302), "J"));

		// No PostOffice named Agent-1 exists under this hub, which is what lets a later
		// registration of "b" take the name over.
		PostOfficeSpecifier gone = new PostOfficeSpecifier("Agent-1", "main");
		fRegistry.register("b", new MessageServiceInfo(new Address(gone, 300), "I"));
		MessageServiceInfo fresh = new MessageServiceInfo(new Address(new PostOfficeSpecifier("Agent-2", "main"), 300), "I");
		fRegistry.register("b", fresh);
		assertEquals(fresh, fRegistry.lookup("b", "I"));
		// Two entries have interface I: "a" on the local PostOffice and the fresh "b".
		assertEquals(2, fRegistry.list("I").length);

		// the PostOffice of an entry goes away: its entries go with it
		fRegistry.postOfficeRemoved(fPO.getSpecifier());
		assertNull(fRegistry.lookup("a", "I"));
		assertNull(fRegistry.lookup("a", "J"));
		// The fresh "b" belongs to Agent-2, so removing the local PostOffice leaves it in place.
		assertEquals(fresh, fRegistry.lookup("b", "I"));
		// the registry is mailbox 1 of its PostOffice
		assertEquals(new Address(fPO.getSpecifier(), 1), fHub.getRegistryAddress());
	}
}
