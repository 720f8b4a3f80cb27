/*
 * Tests EjbHelper's path from a session context through its home and metadata to the bean's remote
 * interface class, with null coming back when the container refuses the home, and checks the EJB3
 * bean name formatter. Container objects are proxies from answering() in ServletRequestHelperTest,
 * which returns a fixed value per method name, and from failing(), whose every method throws.
 */
package com.dorratra.introscope.agent.trace.ejb;

import static com.dorratra.introscope.agent.trace.servlet.ServletRequestHelperTest.answering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IConcurrentMapFactory15;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;

import org.junit.Test;

public class EjbHelperTest {

	/**
	 * An empty remote interface, only there as the class the metadata hands back.
	 */
	interface Orders extends EJBObject {
	}

	/** An object of the type whose every method throws the failure. */
	static Object failing(Class type, final RuntimeException failure) {
		// A RuntimeException thrown from the handler reaches the caller as is, without being
		// wrapped in UndeclaredThrowableException.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				throw failure;
			}
		});
	}

	@Test
	public void theRemoteInterfaceComesFromTheHomesMetaDataAndABeanWithoutAHomeHasNone() throws RemoteException {
		EjbHelper helper = new EjbHelper();
		Object metaData = answering(EJBMetaData.class, "getRemoteInterfaceClass", Orders.class);
		Object context = answering(SessionContext.class, "getEJBHome", answering(EJBHome.class, "getEJBMetaData", metaData));
		assertTrue(helper.isSessionContext(context));
		// The chain runs context getEJBHome, then the home's getEJBMetaData, then the metadata's
		// getRemoteInterfaceClass, which answers Orders.
		assertEquals(Orders.class, helper.getRemoteInterfaceClass(helper.getEJBMetaData(helper.getEJBHomeFromSessionContext(context))));
		// a local bean: the container refuses getEJBHome
		assertNull(helper.getEJBHomeFromSessionContext(failing(SessionContext.class, new IllegalStateException("no home"))));
		// Null metadata gives a null class rather than an exception.
		assertNull(helper.getRemoteInterfaceClass(null));
	}

	/** The bean name moves the placeholders after it, so a name of another length leaves {method} whole. */
	@Test
	public void aBeanNameOfAnotherLengthLeavesTheMethodPlaceholderWhole() {
		// Every method of this map factory answers null; the proxy implements both factory
		// interfaces so a cast to either succeeds.
		Object maps = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IConcurrentMapFactory.class, IConcurrentMapFactory15.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		});
		// The agent answers only IAgent_getConcurrentMapFactory, with the map factory above.
		AEjbNameFormatter formatter = new Ejb3BeanNameFormatter((IAgent) answering(IAgent.class, "IAgent_getConcurrentMapFactory", maps));
		// {bean} becomes the simple class name Shop and {method} the probe's method checkout.
		assertEquals("EJB|Shop|checkout", formatter.format("EJB|{bean}|{method}", null, new ProbeIdentification("demo.Shop", "checkout", "()V", "demo.Shop")));
		// OrderProcessing is longer than Shop, so once {bean} is filled, {method} starts further
		// along; the expected name shows it is still replaced, with submit.
		assertEquals("EJB|OrderProcessing|submit", formatter.format("EJB|{bean}|{method}", null, new ProbeIdentification("demo.OrderProcessing", "submit", "()V", "demo.OrderProcessing")));
	}
}
