package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * All constructors bind to IDynamicInstrumentationNotification, including the private ones used by
 * clones and getInstance.
 */
public class DynamicInstrumentationNotification extends BaseDINotification
{
	private static final long serialVersionUID = -4194520052797711758L;
	static Class notificationInterfaceClass;
    /**
     * Holds the directives interface, separate from
     * notificationInterfaceClass.
     */
    static Class directivesNotificationClass;
    static Class resultClass;
	public DynamicInstrumentationNotification()
	{
		super();
	}

	/**
	 * This public constructor uses the dynamic-instrumentation interface.
	 */
	public DynamicInstrumentationNotification(PostOffice po, ADynamicInstrumentationNotification notification) throws ClassNotFoundException
	{
		super(po, notificationInterface(), notification);
	}

	/**
	 * The clone path registers against the same interface as the public
	 * constructor.
	 */
	private DynamicInstrumentationNotification(PostOffice po, ICallback callback) throws ClassNotFoundException
	{
		super(po, notificationInterface(), callback);
	}
    
    private DynamicInstrumentationNotification(PostOffice po, ABaseDINotification callback) throws ClassNotFoundException
    {
        super(po, notificationInterface(), callback);
    }
	
	private static Class notificationInterface() {
		Class ret = notificationInterfaceClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicInstrumentationNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			notificationInterfaceClass = ret;
		}
		return ret;
	}
    
    private static Class directivesNotificationInterface() {
        Class ret = directivesNotificationClass;
        if (ret == null) {
            try {
                ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicDirectivesNotification");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            directivesNotificationClass = ret;
        }
        return ret;
    }

	/**
	 * The clone is built with the dynamic-instrumentation interface, so it matches the public
	 * constructor's binding.
	 */
	public BaseDINotification getCloneInstance(PostOffice po, ICallback callback)
	{
		try {
			return new DynamicInstrumentationNotification(po, callback);
		} catch (ClassNotFoundException e) {
			throw rethrowUnchecked(e);
		}
	}
	
	/**
	 * Result type is the base DynamicInstrumentationResult, so it is broader than those of the
	 * sibling notifications.
	 */
	public Class getResultType() {
		Class ret = resultClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			resultClass = ret;
		}
		return ret;
    }
    
    /**
     * Returns an instance bound to the dynamic-instrumentation interface; ClassNotFoundException is rethrown
     * undeclared.
     */
    static public DynamicInstrumentationNotification getInstance(PostOffice po, ABaseDINotification callback)
    {
        try {
			return new DynamicInstrumentationNotification(po, callback);
		} catch (ClassNotFoundException e) {
			throw rethrowUnchecked(e);
		}
    }

	// Passes a checked exception on unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
   
}
