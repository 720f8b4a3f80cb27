package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.NameUtilities;

/**
 * A formatter for EJB 3 beans, implementation relies on the EJB3 annotation "javax.ejb.Remote".
 */
public class Ejb3BeanNameFormatter extends AEjbNameFormatter
{
	public Ejb3BeanNameFormatter (IAgent pAgent)
	{
		super(pAgent);
	}
	
	protected String findInterfaceName (Object pObject, Class pClass, ClassLoader pClassLoader)
	{
		String interfaceName = null;

		// get interface name
		Class annotation = null;
		try  
		{
			// Looked up through the bean's loader without initializing. If javax.ejb.Remote is not
			// visible, nothing counts as remote.
			annotation = Class.forName("javax.ejb.Remote", false, pClassLoader);
		}
		catch (ClassNotFoundException e)
		{
			annotation = null;
		}

		Class interfaces[] = pClass.getInterfaces();

		String remoteInterface = null;
		String nonRemoteInterface = null;
		int remoteCount = 0;
		int nonRemoteCount = 0;

		for (int i=0; i < interfaces.length; i++) {
		    // Interfaces annotated with @Remote count as remote, all others as non-remote.
		    String currIFace = interfaces[i].getName();
		    // skip EJB framework and serialization interfaces
		    if (!currIFace.startsWith(kEJBPacakgePrefix) && !currIFace.equals(kSerializableInterface)
				    && !currIFace.equals(kExternalizableInterface)) {
			if (annotation != null && interfaces[i].getAnnotation(annotation) != null) {
			    if (remoteInterface != null)
				remoteInterface = remoteInterface + ";" + NameUtilities.parseSimpleClassName (currIFace);
			    else
				remoteInterface = NameUtilities.parseSimpleClassName (currIFace);
			    remoteCount++;
			} else {
			    nonRemoteCount++;
			    // Only the last non-remote interface is kept. It is used only when exactly one was
			    // counted.
			    nonRemoteInterface = NameUtilities.parseSimpleClassName (currIFace);
			}
		    }
		}
		//If the class has multiple remote interfaces report them all with seperators
		//If there is only one then report it
		//if there are no remote interfaces, report the single non-remote interface of a class annotated as remote
		if (remoteCount >= 1)
		    interfaceName = remoteInterface;
		if (remoteCount == 0 && nonRemoteCount == 1 && annotation != null && pClass.getAnnotation(annotation) != null)
		    interfaceName = nonRemoteInterface;
		
		return interfaceName;
	}
}
