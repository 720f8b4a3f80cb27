package com.dorratra.util.classfile;

/**
 * A validated class name, available in reflection (dotted) and class-file (slashed) form.
 */
public interface IClassName
{
	/** The dotted binary name, as Class.getName() gives it, e.g. "a.b.C$D". */
	public String getReflectionFriendlyQualifiedNameString();

	/** The container (none for Java), package and name in class-file form, e.g. "a/b/C$D". */
	public String getContainerAndPackageAndNameString();

	/**
	 * The package of this class; its name string is empty for a class in the default package.
	 */
	public IPackageName getPackageName();
}
