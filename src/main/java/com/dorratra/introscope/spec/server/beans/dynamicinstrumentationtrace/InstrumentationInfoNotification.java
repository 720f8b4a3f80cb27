/*
 * Callback for instrumentation info results: all constructors but the no-argument one bind to
 * IInstrumentationInfoNotification, and getResultType reports InstrumentationInfoResult. Both
 * Class objects are resolved by name on first use and then held in static fields, so later calls
 * skip the lookup.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class InstrumentationInfoNotification extends BaseDINotification
{
	private static final long serialVersionUID = -4194520052797711758L;
	static Class notificationInterfaceClass;
    static Class resultClass;
	public InstrumentationInfoNotification()
	{
		super();
	}
	
	public InstrumentationInfoNotification(PostOffice po, AInstrumentationInfoNotification notification) throws ClassNotFoundException
	{
		// The handler is an ABaseDINotification, so this reaches the base constructor that also
		// sets this object as the handler's parent callback.
		super(po, notificationInterface(), notification);
	}

    private InstrumentationInfoNotification(PostOffice po, ABaseDINotification notification) throws ClassNotFoundException
    {
        super(po, notificationInterface(), notification);
    }

	private InstrumentationInfoNotification(PostOffice po, ICallback callback) throws ClassNotFoundException
	{
		super(po, notificationInterface(), callback);
	}
    
    private static Class notificationInterface() {
		Class ret = notificationInterfaceClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			notificationInterfaceClass = ret;
		}
		return ret;
	}


	/**
	 * Goes through the ABaseDINotification constructor, so the returned notification is registered
	 * as the given handler's parent callback.
	 */
	static public InstrumentationInfoNotification getInstance(PostOffice po, ABaseDINotification notification)
	{
		try {
			return new InstrumentationInfoNotification(po, notification);
		} catch (ClassNotFoundException e) {
			throw rethrowUnchecked(e);
		}

	}
	
	/**
	 * The ICallback constructor used here reaches the base overload that doesn't call
	 * setParentCallback, so the clone leaves the callback unlinked.
	 */
	public BaseDINotification getCloneInstance(PostOffice po, ICallback callback)
	{
		try {
			return new InstrumentationInfoNotification(po, callback);
		} catch (ClassNotFoundException e) {
			throw rethrowUnchecked(e);
		}
	}

	public Class getResultType() {
		Class ret = resultClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			resultClass = ret;
		}
		return ret;
   }

	// Passes a checked exception on unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// Since T is inferred as RuntimeException by the callers, the compiler accepts the throw,
		// and the checked ClassNotFoundException propagates undeclared and unwrapped.
		throw (T) thrown;
	}
}
