package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Collection;

public interface ICodeIntrospectionService {

	/**
	 * Given the specifier (class.method), create a collection of ClassMethodName.
	 * If the specifier is unqualified, return all matching items in the Collection.
	 * If the specifier is qualified and matches a single entry, return a single item in the Collection.
	 * If the specifier is qualified, but is a magic specifier like IFoo*, return multiple items in the Collection.
	 * If the specifier is qualified, but does not find a matching method, log that in the ClassMethodName.
	 * @param specifier
	 * @param classCollector
	 */
	void filterMethodCallsForInstrumentation(String specifier, Collection classCollector);
	/**
	 * Given a specifier, return matching classes in the caller's buffer.
	 * @param specifier
	 * @param classCollector
	 */
	void getClasses(String specifier, Collection classCollector);

	/**
	 * Given a specifier, return matching methods in the caller's buffer.
	 * @param specifier
	 * @param collectionOfMethods
	 */
	void getMethods(String specifier, Collection collectionOfMethods);
	/**
	 * Given a class name and a method name, return the name of the first super-class in the inheritance
	 * hierarchy that contains the named method.
	 * @param className
	 * @param methodName
	 */
	String findClassWithMethod(String className, String methodName);

	/**
	 * Adds packages or assemblies to the caller's collection rather than returning a new one.
	 */
	void getPackagesOrAssemblies(Collection classCollector);
	
	/**
	 * Mutable result record for one class and method lookup. It counts as an error exactly when an
	 * exception is attached, whatever the other fields hold.
	 */
	public class ClassMethodName {
		private IClassName className;
		private IMethodName methodName;
		private String verbose;
		private Throwable exception;
		private boolean fIsInterface;
		private boolean fIsAbstractMethod;

		/**
		 * Looks only at the exception, so a record with null names but no exception is not an
		 * error.
		 */
		public boolean isError() {
			return getException() != null;
		}
		public IClassName getClassName() {
			return className;
		}
		public void setException(Throwable e) {
			this.exception = e;
		}
		public Throwable getException() {
			return exception;
		}
		public void setVerbose(String verbose) {
			this.verbose = verbose;
		}
		public String getVerbose() {
			return verbose;
		}
		public void setMethodName(IMethodName name) {
			this.methodName = name;
		}
		public void setClassName(IClassName name) {
			this.className = name;
		}
		public IMethodName getMethodName() {
			return methodName;
		}
		public boolean isInterface() {
			return fIsInterface;
		}
		public void setInterface(boolean aBoolean) {
			fIsInterface = aBoolean;
		}
		public boolean isAbstractMethod() {
			return fIsAbstractMethod;
		}
		public void setAbstractMethod(boolean aBoolean) {
			fIsAbstractMethod = aBoolean;
		}
	}
	
	/**
	 * Resolves one class and method against the given repository instead of the loaded classes.
	 */
	ClassMethodName getClassMethodName(IClassRedefinitionDelegate.IRedefinedClassRepository repository, String className, String methodName);
}
