/*
 * Callback for group instrumentation info results: every constructor except the no-argument one
 * registers against IGroupInstrumentationInfoNotification, and getResultType reports
 * GroupInstrumentationInfoResult. Each Class is loaded by name on first use and then kept in a
 * static field.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class GroupInstrumentationInfoNotification extends BaseDINotification
{
	private static final long serialVersionUID = -4194520052797711758L;
	static Class notificationInterfaceClass;
    static Class resultClass;
	public GroupInstrumentationInfoNotification()
	{
		super();
	}
	
	/**
	 * An AGroupInstrumentationInfoNotification is an ABaseDINotification, so this call takes the
	 * base overload that also calls setParentCallback on the handler with this object.
	 */
	public GroupInstrumentationInfoNotification(PostOffice mainPO, AGroupInstrumentationInfoNotification notification) throws ClassNotFoundException
	{
		super(mainPO, notificationInterface(), notification);
	}
	
    private GroupInstrumentationInfoNotification(PostOffice mainPO, ICallback callback) throws ClassNotFoundException
    {
        super(mainPO, notificationInterface(), callback);
    }

    private GroupInstrumentationInfoNotification(PostOffice mainPO, ABaseDINotification callback) throws ClassNotFoundException
    {
        super(mainPO, notificationInterface(), callback);
    }
    
    private static Class notificationInterface() {
		Class ret = notificationInterfaceClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IGroupInstrumentationInfoNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			notificationInterfaceClass = ret;
		}
		return ret;
	}

	/**
	 * Builds the clone through the ICallback constructor, so unlike getInstance the given callback
	 * is not linked back with setParentCallback.
	 */
	public BaseDINotification getCloneInstance(PostOffice mainPO, ICallback callback)
	{
		try {
			return new GroupInstrumentationInfoNotification(mainPO, callback);
		} catch (ClassNotFoundException e) {
			// The constructor's declared ClassNotFoundException is caught and rethrown without
			// wrapping, so callers see the original exception type.
			throw rethrowUnchecked(e);
		}
	}
	
	public Class getResultType() {
		Class ret = resultClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			resultClass = ret;
		}
		return ret;
   }
    
    static public GroupInstrumentationInfoNotification getInstance(PostOffice po, ABaseDINotification callback)
    {
        try {
			return new GroupInstrumentationInfoNotification(po, callback);
		} catch (ClassNotFoundException e) {
			throw rethrowUnchecked(e);
		}
    }

	// Passes a checked exception on unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast to T, inferred as RuntimeException, is erased at runtime and lets any Throwable
		// propagate as it is.
		throw (T) thrown;
	}

}
