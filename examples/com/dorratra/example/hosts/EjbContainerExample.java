package com.dorratra.example.hosts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Does an EJB container's part for the EJB directives (config/ejb.pbd), and no more: it creates a
 * session bean and an entity bean and gives each its context, whose home's metadata names the
 * bean's remote interface, as a container would; after the delay it calls the session bean's
 * placeOrder 5 times and the entity bean's reserve 2 times, waits the given seconds and ends.
 * Arguments: [delay seconds, default 25, or '-': until a line comes on standard input] [seconds, default 20]
 */
public class EjbContainerExample {

	public interface Orders extends EJBObject {
		int placeOrder(String item) throws RemoteException;
	}

	public interface Stock extends EJBObject {
		boolean reserve(int count) throws RemoteException;
	}

	public static class OrderBean implements SessionBean {
		private int fOrders;

		public void setSessionContext(SessionContext context) {
		}

		public int placeOrder(String item) {
			return ++fOrders;
		}

		public void ejbRemove() {
		}

		public void ejbActivate() {
		}

		public void ejbPassivate() {
		}
	}

	public static class StockBean implements EntityBean {
		private int fLeft = 100;

		public void setEntityContext(EntityContext context) {
		}

		public void unsetEntityContext() {
		}

		public boolean reserve(int count) {
			fLeft -= count;
			return fLeft >= 0;
		}

		public void ejbRemove() {
		}

		public void ejbActivate() {
		}

		public void ejbPassivate() {
		}

		public void ejbLoad() {
		}

		public void ejbStore() {
		}
	}

	/** A context, home or metadata of the container for a bean with the given remote interface; other calls are not offered. */
	static Object containerObject(final Class type, final Class remoteInterface) {
		// Proxies send hashCode, equals and toString through the handler as well, so those are
		// answered here rather than thrown.
		return Proxy.newProxyInstance(EjbContainerExample.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getEJBHome"))
					return containerObject(EJBHome.class, remoteInterface);
				if (name.equals("getEJBMetaData"))
					return containerObject(EJBMetaData.class, remoteInterface);
				if (name.equals("getRemoteInterfaceClass"))
					return remoteInterface;
				if (name.equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (name.equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (name.equals("toString"))
					return type.getName() + " of " + remoteInterface.getName();
				throw new IllegalStateException(name + " is not offered by this container");
			}
		});
	}

	public static void main(String[] args) throws Exception {
		String delay = args.length > 0 ? args[0] : "25";
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 20;
		OrderBean orders = new OrderBean();
		// The beans ignore their contexts; the contexts are for the directives to see.
		orders.setSessionContext((SessionContext) containerObject(SessionContext.class, Orders.class));
		StockBean stock = new StockBean();
		stock.setEntityContext((EntityContext) containerObject(EntityContext.class, Stock.class));
		System.out.println("EjbContainerExample: beans created");
		// With '-', any line on standard input starts the calls; an ended input starts them at
		// once.
		if (delay.equals("-"))
			new BufferedReader(new InputStreamReader(System.in)).readLine();
		else
			Thread.sleep(Long.parseLong(delay) * 1000);
		for (int i = 0; i < 5; i++)
			orders.placeOrder("item " + i);
		// Stock starts at 100, so two reservations of 10 leave 80 and both return true.
		for (int i = 0; i < 2; i++)
			stock.reserve(10);
		System.out.println("EjbContainerExample: 5 orders placed, 2 reservations");
		// Keeps the JVM up for the given seconds after the calls.
		Thread.sleep(seconds * 1000);
	}
}
