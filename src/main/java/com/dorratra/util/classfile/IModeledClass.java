package com.dorratra.util.classfile;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * A class as the transformer sees it (from class bytes, reflection or a bare name).
 */
public interface IModeledClass
{
	public IClassName getClassName();

	public boolean hasSuperClass();

	/**
	 * Pair with hasSuperClass, which says whether this class has a superclass.
	 */
	public IClassName getSuperClassName();

	public boolean isInterface();

	public boolean isValueType();

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName);

	/**
	 * Takes either a class or an interface name.
	 */
	public boolean isInstanceOf(IClassName classOrInterfaceName);

	/** Iterator of IModeledMethod; may be null when the model has no method data. */
	public Iterator getAllDeclaredMethods();

	public boolean containsAnnotation(IClassName annotationName);

	public boolean referencesClass(IClassName referencedName);

	/**
	 * Writes a readable dump of this model to log.
	 */
	public void debugDump(PrintWriter log);
}
