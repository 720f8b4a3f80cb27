/*
 * Runs beans made from descriptors on one PostOffice. addBean creates a bean by reflection, gives
 * it this container and its descriptor, activates it, and records it in an add-ordered list.
 * removeBean and close passivate beans and destroy their message services. The list and the closed
 * flag are guarded by this object's monitor. Creation, activation and passivation run outside the
 * lock, so addBean checks the flag again after activation. A close that happens meanwhile is
 * handled by passivating the new bean there.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.List;

/** Runs beans on one PostOffice: makes them, activates them, and passivates them on close. */
public class BeanContainerCore {
	/**
	 * Module tag for the debug messages logged when passivation fails.
	 */
	private static final Module sModule = new Module("BeanContainerCore");

	private final PostOffice fPostOffice;
	private final IModuleFeedbackChannel fFeedback;
	private final MessageServiceRegistry fRegistry;
	/**
	 * Active beans in the order they were added; close walks this order backwards.
	 */
	private final List fBeans = new ArrayList();
	/**
	 * Set only by close and never cleared, so after the first close every addBean throws.
	 */
	private boolean fClosed;

	public BeanContainerCore(PostOffice postOffice, IModuleFeedbackChannel feedback) {
		fPostOffice = postOffice;
		fFeedback = feedback;
		fRegistry = new MessageServiceRegistry(feedback, postOffice) {
		};
	}

	public PostOffice getPostOffice() {
		return fPostOffice;
	}

	public MessageServiceRegistry getMessageServiceRegistry() {
		return fRegistry;
	}

	/** Makes the bean (public no-argument constructor) and activates it. */
	public AIsengardBean addBean(IsengardBeanDescriptor descriptor) throws BeanActivationException {
		// This early check releases the lock before the slow construction and activation, so close
		// can still run meanwhile; the second check below covers that case.
		synchronized (this) {
			if (fClosed) throw new BeanActivationException("Container closed");
		}
		AIsengardBean bean;
		try {
			// The cast is inside the try as well, so a class that is not an AIsengardBean also
			// ends as BeanActivationException.
			bean = (AIsengardBean) descriptor.getBeanClass().newInstance();
		} catch (Exception e) {
			throw new BeanActivationException("Cannot create bean " + descriptor, e);
		}
		bean.setBeanContext(this, descriptor);
		try {
			bean.activate();
		} catch (Exception e) {
			// A bean that fails to activate is never listed or passivated; only the message
			// services it created are destroyed.
			bean.destroyAllMessageServices();
			throw new BeanActivationException("Cannot activate bean " + descriptor, e);
		}
		synchronized (this) {
			if (!fClosed) {
				fBeans.add(bean);
				return bean;
			}
		}
		// Close ran during activation, so its snapshot missed this bean; it is passivated here
		// instead.
		passivate(bean);
		throw new BeanActivationException("Container closed");
	}

	public void removeBean(AIsengardBean bean) {
		synchronized (this) {
			// remove returns false for an unknown bean, for one already removed, and for any bean
			// after close cleared the list, so this path passivates a bean at most once.
			if (!fBeans.remove(bean)) return;
		}
		passivate(bean);
	}

	private void passivate(AIsengardBean bean) {
		try {
			bean.passivate();
		} catch (RuntimeException e) {
			fFeedback.debug(sModule, "Passivating " + bean.getBeanDescriptor() + " failed", e);
		}
		bean.destroyAllMessageServices();
	}

	/** Passivates every bean, last added first. */
	public void close() {
		List beans;
		synchronized (this) {
			if (fClosed) return;
			fClosed = true;
			// The snapshot is taken and the list cleared under the lock, and passivation runs on
			// the copy outside it. A removeBean for these beans then finds nothing and returns.
			beans = new ArrayList(fBeans);
			fBeans.clear();
		}
		// Reverse order: with beans added as A, B, C, the passivation order is C, B, A.
		for (int i = beans.size() - 1; i >= 0; i--) {
			passivate((AIsengardBean) beans.get(i));
		}
	}
}
