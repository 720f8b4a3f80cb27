/*
 * Callback for dynamic directives results: every constructor except the no-argument one binds to
 * IDynamicDirectivesNotification, and getResultType names DynamicDirectivesResult. Both Class
 * objects are loaded by name on first use and then cached in static fields. Constructors taking an
 * ABaseDINotification reach the base overload that links the handler back through
 * setParentCallback, while getCloneInstance passes a plain ICallback and so builds a clone without
 * that link.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class DynamicDirectivesNotification extends BaseDINotification
{
	private static final long serialVersionUID = -4194520052797711758L;
	static Class notificationInterfaceClass;
	static Class resultClass;

	public DynamicDirectivesNotification()
	{
		super();
	}

	public DynamicDirectivesNotification(PostOffice po, ADynamicDirectivesNotification notification) throws ClassNotFoundException
	{
		super(po, notificationInterface(), notification);
	}
	
	private DynamicDirectivesNotification(PostOffice po, ICallback callback) throws ClassNotFoundException
	{
		super(po, notificationInterface(), callback);
	}

	private DynamicDirectivesNotification(PostOffice po, ABaseDINotification callback) throws ClassNotFoundException
	{
		super(po, notificationInterface(), callback);
	}
	
	private static Class notificationInterface() {
		Class ret = notificationInterfaceClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicDirectivesNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			notificationInterfaceClass = ret;
		}
		return ret;
		
	}

	public BaseDINotification getCloneInstance(PostOffice po, ICallback callback)
	{
		try {
			return new DynamicDirectivesNotification(po, callback);
		} catch (ClassNotFoundException e) {
			// notificationInterface turns a lookup failure into NoClassDefFoundError, but the
			// constructor still declares ClassNotFoundException, so it is caught and rethrown
			// unchanged through rethrowUnchecked.
			throw rethrowUnchecked(e);
		}
	}
	
	public Class getResultType() {
		Class ret = resultClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			resultClass = ret;
		}
		return ret;
	}

	static public DynamicDirectivesNotification getInstance(PostOffice mainPO, ABaseDINotification callback)
	{
		try {
			return new DynamicDirectivesNotification(mainPO, callback);
		} catch (ClassNotFoundException e) {
			throw rethrowUnchecked(e);
		}
	}

	// Passes a checked exception on unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site, so the checked exception leaves
		// without a throws clause; the return type exists only so callers can write throw.
		throw (T) thrown;
	}

}
