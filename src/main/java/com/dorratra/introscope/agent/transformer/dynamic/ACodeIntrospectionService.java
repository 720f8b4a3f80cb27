/*
 * Answers code-introspection queries for dynamic instrumentation by scanning the classes that the
 * transformer's redefined-class repository reports as loaded in the VM. Lookups match classes by
 * exact qualified name. They list a class's declared methods plus its visible superclass methods
 * as class/method pairs, list the classes of one package or the packages of all classes, and find
 * which class in a superclass chain declares a requested method.
 * filterMethodCallsForInstrumentation marks each requested pair as instrumentable, instrumented
 * and interface by resolving its method and asking the filter. The nested SimpleModeledClass and
 * SimpleModeledMethod adapt reflective Class and Method objects to the modeled interfaces the
 * filter consumes, and SimpleModeledMethod also serves as a reusable buffer that turns a Method
 * into its name-and-signature string.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate.IRedefinedClassRepository;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult.ClassMethodPair;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Each public lookup asks the transformer for its repository again instead of keeping one in a
 * field.
 */
public class ACodeIntrospectionService implements ICodeIntrospectionService
{
	private IAgent fAgent;
	private IModuleFeedbackChannel fFeedback;
	private IDynamicInstrumentationTransformer fTransformer;
	private IDynamicInstrumentationFilter fFilter;

	private static final Module kModule = new Module("CodeIntrospectionService");
	private static final String NOT_IMPLEMENTED = "Not implemented";
	private static final String INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid method name in dynamic intrumentation request: ";
	private static final String INVALID_CLASS_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid class name in dynamic intrumentation request: ";
    
	public ACodeIntrospectionService(IDynamicInstrumentationTransformer transformer, IDynamicInstrumentationFilter filter, IAgent agent, IModuleFeedbackChannel feedback) 
	{
		fAgent = agent;
		fFeedback = feedback;
		fTransformer = transformer;
		fFilter = filter;
	}
	
	/**
	 * Returns, in dot notation, the class of the first pair whose name-and-signature string equals
	 * methodPattern exactly. Declared pairs are added before inherited ones, so an override in the
	 * requested class B wins; a method found only in superclass A yields "A". With no match the
	 * input name comes back unchanged, and null is returned only when the transformer has no
	 * repository.
	 */
	public java.lang.String findClassWithMethod(java.lang.String classPattern, java.lang.String methodPattern)
	{
		// note: what is passed in to us as an input parameter is not just a class pattern,
		// but a specific class name. But leaving it as "pattern" to be consistent.
		fFeedback.trace(kModule, "input class = " + classPattern);

		IRedefinedClassRepository rep = fTransformer.getClasses();
		if (rep != null)
		{
			List targetMethodClassPairs = new ArrayList();
			getMethodsForClass(classPattern, true, rep, targetMethodClassPairs);
			for (Iterator i = targetMethodClassPairs.iterator(); i.hasNext();)
			{
                ClassMethodPair pair = (ClassMethodPair)i.next();
				if (pair.getMethodSignature().equals(methodPattern))
				{
                    fFeedback.trace("output class = " + pair.getClassName());
                    return convertToDotNotation(pair.getClassName());
				}
			}
			
			fFeedback.trace("output class = " + classPattern);
			return classPattern;
		}

		return null;
	}

    /**
     * Annotates each pair in place. The cache map lives only for this call and is passed to all
     * three per-pair lookups.
     */
    public void filterMethodCallsForInstrumentation(String requesterClass, Collection classMethodPairs)
    {
    	Map cache = new HashMap();
    	IRedefinedClassRepository rep = fTransformer.getClasses();
    	for (Iterator i = classMethodPairs.iterator(); i.hasNext();)
    	{
    		ClassMethodPair pair = (ClassMethodPair)i.next();
    		// Runs first so the skip, tracer and interface checks below resolve the method from
    		// the possibly retargeted class.
    		upgradeByRequesterClass(rep, requesterClass, pair);
    		// A pair whose method cannot be resolved among the loaded classes is marked not
    		// instrumentable.
    		if (shouldSkip(rep, cache, pair))
    			pair.setInstrumentable(false);
    		else    			
    			pair.setInstrumentable(true);
    		pair.setInstrumented(hasTracers(rep, cache, pair));
    		pair.setInterface(isInterface(rep, cache, pair));
    	}
    }
	

	public void getMethods(String classPattern, Collection methodClassPairs)
	{
		IRedefinedClassRepository rep = fTransformer.getClasses();
		getMethodsForClass(classPattern, true, rep, methodClassPairs);
	}
	
	// shared function for finding a class in the repository by its class name,
	// and getting a list of the methods for it.
	private void getMethodsForClass(String className, boolean actualImplementingClassAsResult, IRedefinedClassRepository rep, Collection targetMethodClassPairCollection)
	{
		// Receives the matched class's public methods (from getMethods), which addInheritedMethods
		// uses to decide which superclass methods remain visible.
		Set methods = new HashSet();
		// One buffer serves every method, so its fields reflect the latest setMethod call.
		SimpleModeledMethod smm = new SimpleModeledMethod(null);
		// The scan is linear, and the break below stops at the first class whose name matches, so
		// same-named classes from other loaders are never visited.
		for (int i = 0; i < rep.getAllClassInVM().length; i++)
		{
			Class clazz = (Class) rep.getAllClassInVM()[i];
			try 
			{
                IClassName name = ClassName.getClassName(clazz.getName());
                
                if (name.getReflectionFriendlyQualifiedNameString().equals(className))
				{
					try 
					{
						getDeclaredMethods(methods, smm, clazz, name, targetMethodClassPairCollection);
					} 
					catch (IllegalStateException e) 
					{
                        // the class data could not be parsed; skip this class
						continue;
					}

					if (actualImplementingClassAsResult)
					{
						// A null base name makes each inherited pair carry the superclass that
						// declares it.
						addInheritedMethods(null, clazz, methods, targetMethodClassPairCollection, smm);
					}
					else
					{
						// report inherited methods under the original class name
						addInheritedMethods(name, clazz, methods, targetMethodClassPairCollection, smm);
					}
                    
                    break;
				}
			} 
			catch (InvalidClassNameException e) 
			{
				fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
			}
			methods.clear();
		}
	}
    
    /**
     * Adds one pair per declared method of any visibility, flagged if abstract. It then records
     * the class's public methods, including inherited public ones, for the visibility test in
     * addInheritedMethods.
     */
    private void getDeclaredMethods(Set methods, SimpleModeledMethod smm, Class clazz, IClassName name, Collection methodClassPairs)
    {
        Method[] m = clazz.getDeclaredMethods();
        for (int j = 0; j < m.length; j++)
        {
            smm.setMethod(m[j]);
            ClassMethodPair pair = new ClassMethodPair(name.getReflectionFriendlyQualifiedNameString(), smm.methodName.getNameAndSignatureString());
            pair.setAbstractMethod(smm.isAbstract());
            methodClassPairs.add(pair);
        }
        
        methods.addAll(Arrays.asList(clazz.getMethods()));
    }
	
	// "inherited" methods = methods from the parent classes; interface methods are not included
	private void addInheritedMethods(IClassName originalBaseName, Class clazz, Set availableMethods, Collection result, SimpleModeledMethod smm) throws InvalidClassNameException
	{
		// Recursion ends when getSuperclass returns null, which happens after Object and
		// immediately for interfaces. A superclass method is kept if it is protected or equals a
		// public method of the subclass. Method.equals compares declaring classes, so the
		// superclass copy of a public method the subclass overrides is dropped. Private and
		// package-private methods are always dropped.
		Class superClass = clazz.getSuperclass();
		if (superClass != null)
		{
			IClassName name = ClassName.getClassName(superClass.getName());
			Method[] m = superClass.getDeclaredMethods();
			for (int j=0; j<m.length; j++)
			{
				if (MethodName.isProtected(m[j]) || availableMethods.contains(m[j]))
				{
					smm.setMethod(m[j]);
                    IClassName declaringClassName = name;
                    if (originalBaseName != null)
                        declaringClassName = originalBaseName;
                    
                    ClassMethodPair pair = new ClassMethodPair(declaringClassName.getReflectionFriendlyQualifiedNameString(), smm.methodName.getNameAndSignatureString());
                    pair.setAbstractMethod(smm.isAbstract());
                    result.add(pair);
				}
			}
			
			addInheritedMethods(originalBaseName, superClass, availableMethods, result, smm);
		}
	}
	
    /**
     * When the pair's class is a supertype of the requester, the pair is retargeted to the nearest
     * class in the requester's superclass chain that declares the same name and signature.
     * Example: pair (Base, run) with requester Impl extends Base overriding run becomes (Impl,
     * run); a pair naming an interface that Impl implements also becomes Impl. If either class is
     * not loaded, the pair is left alone.
     */
    private void upgradeByRequesterClass(IRedefinedClassRepository rep, String requesterClassName, ClassMethodPair pair)
    {
        Class requesterClass = getLoadedClass(rep, convertToDotNotation(requesterClassName));
        Class pairClass = getLoadedClass(rep, convertToDotNotation(pair.getClassName()));
        if (pairClass != null  &&  requesterClass != null  &&  pairClass.isAssignableFrom(requesterClass))
        {
            Object m = getMethod(requesterClass, pair.getMethodSignature());
            if (m != null)
            {
                Class declaringClass = ((Method)m).getDeclaringClass();
                if (!declaringClass.getName().equals(pair.getClassName()))
                {
                    // The new name comes from Class.getName, so it is in dot notation.
                    pair.setClassName(((Method)m).getDeclaringClass().getName());
                }
            }
        }
    }

    /**
     * The filter judges the method against its declaring class, which can be a superclass of the
     * pair's class.
     */
    private boolean shouldSkip(IRedefinedClassRepository rep, Map cache, ClassMethodPair pair)
    {
        SimpleModeledMethod m = this.getRedefinableMethod(rep, cache, pair.getClassName(), pair.getMethodSignature());
        if (m != null)
        {
            SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());
            return !fFilter.canRedefine(cls, m);
        }
        else
            return true;
    }

    private boolean hasTracers(IRedefinedClassRepository rep, Map cache, ClassMethodPair pair)
    {
        SimpleModeledMethod m = this.getRedefinableMethod(rep, cache, pair.getClassName(), pair.getMethodSignature());
        if (m != null)
        {
            SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());
            return fFilter.hasTracers(cls, m);
        }
        else
            return false;
    }

    /**
     * Because getMethod follows superclasses only, this is true only when the pair's own class is
     * an interface that declares the method.
     */
    private boolean isInterface(IRedefinedClassRepository rep, Map cache, ClassMethodPair pair)
    {
        SimpleModeledMethod m = this.getRedefinableMethod(rep, cache, pair.getClassName(), pair.getMethodSignature());
        if (m != null)
        {
            SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());
            return cls.isInterface();
        }
        else
            return false;
    }
    
    /**
     * Checks ownerClass's declared methods, then each superclass in turn, for an equal
     * name-and-signature string. The nearest declaration wins, implemented interfaces are not
     * searched, and null is returned once the chain ends. Callers cast the result to Method.
     */
    private Object getMethod(Class ownerClass, String methodSignature)
    {
        if (ownerClass == null)
            return null;
        
        SimpleModeledMethod buffer = new SimpleModeledMethod(null);
        Method[] m = ownerClass.getDeclaredMethods();
        for (int j=0; j < m.length; j++)
        {
            buffer.setMethod(m[j]);
            if (buffer.getMethodName().getNameAndSignatureString().equals(methodSignature))
                return m[j];
        }

        return getMethod(ownerClass.getSuperclass(), methodSignature);
    }
	
	/**
	 * A class is selected when packagePattern equals its package name either as returned or with
	 * slashes turned into dots. No wildcard matching is done.
	 */
	public void getClasses(String packagePattern, Collection result)
	{
		IRedefinedClassRepository rep = fTransformer.getClasses();
		for (int i = 0; i < rep.getAllClassInVM().length; i++)
		{
			Class clazz = (Class) rep.getAllClassInVM()[i];
			try 
			{
				IClassName name = ClassName.getClassName(clazz.getName());
				String packageName = name.getPackageName().getNameString();
				String packageNameReflectionFriently = convertToDotNotation(packageName);
				if (packageNameReflectionFriently.equals(packagePattern) || packageName.equals(packagePattern))
				{
					result.add(name.getReflectionFriendlyQualifiedNameString());
				}
			} 
			catch (InvalidClassNameException e) 
			{
				fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
			}
		}
	}

	/**
	 * Adds one package name per loaded class, so repeats are kept unless result is a Set.
	 */
	public void getPackagesOrAssemblies(Collection result)
	{
		IRedefinedClassRepository rep = fTransformer.getClasses();
		for (int i = 0; i < rep.getAllClassInVM().length; i++)
		{
			Class clazz = (Class) rep.getAllClassInVM()[i];
			try 
			{
				IClassName name = ClassName.getClassName(clazz.getName());
				
				String packageName = name.getPackageName().getNameString();
                String packageNameReflectionFriendly = convertToDotNotation(packageName);
				result.add(packageNameReflectionFriendly);
			} 
			catch (InvalidClassNameException e) 
			{
				fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
			}
		}
	}
	
	/**
	 * Never throws: null inputs return an empty result, while parse errors, an unloaded class and
	 * an undeclared method are stored as the exception plus a verbose message. Example: asking for
	 * C.m where only C's superclass B declares m yields class name B, while the interface flag
	 * still describes C.
	 */
	public ClassMethodName getClassMethodName(IRedefinedClassRepository rep, String className, String methodName) 
	{
		ClassMethodName result = new ClassMethodName();

		if (className == null	|| methodName == null) 
			return result;

		try 
		{
			result.setClassName(ClassName.getClassName(className));
			result.setMethodName(MethodName.getMethodName(methodName));

			Class clazz = getLoadedClass(rep, result.getClassName());
			
			if (clazz == null)
				throw new InvalidClassNameException(className);
			
			result.setInterface(clazz.isInterface());

			SortedSet methodClassPairs = new TreeSet();
            IClassName clazzName = result.getClassName();
			classLoop:
			while (clazz != null)
			{
                clazzName = ClassName.getClassName(clazz.getName());
                
				getDeclaredMethods(new HashSet(), new SimpleModeledMethod(null), clazz, clazzName, methodClassPairs);
	            for (Iterator i = methodClassPairs.iterator(); i.hasNext();)
	            {
	            	ClassMethodPair pair = (ClassMethodPair)i.next();
	            	if (pair.getClassName().equals(clazz.getName())  &&
	            	    pair.getMethodSignature().equals(result.getMethodName().getNameAndSignatureString()))
	            	{
	            		result.setAbstractMethod(pair.isAbstractMethod());
	            		
	            		break classLoop;	//found the right class, exit both loops
	            	}
	            }

				clazz = clazz.getSuperclass();
                methodClassPairs.clear(); //clear between classes, as we're passing thru superclasses now
			}
			
			// clazz is non-null only when the labeled break fired, so clazzName then names the
			// declaring class.
			if (clazz != null)
				result.setClassName(clazzName);
			else
				throw new NoSuchMethodException(className + "." + methodName);	//fell thru every class
		}
		
		catch (InvalidClassNameException e) 
		{
			result.setException(e);
			result.setVerbose(INVALID_CLASS_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + className);
		} 
		catch (InvalidMethodDescriptorException e) 
		{
			result.setException(e);
			result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodName);
		} 
		catch (InvalidMethodNameException e) 
		{
			result.setException(e);
			result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodName);
		} 
		catch (NoSuchMethodException e) 
		{
			result.setException(e);
			result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodName);
		}
		
		return result;
	}
	
	/**
	 * When foundClassMethods has no entry for className, the loaded class is looked up (slashes
	 * become dots). getMethod then finds the nearest declaration in its superclass chain, and that
	 * method is wrapped in a new SimpleModeledMethod. Null comes back when the class is not loaded
	 * or nothing declares the method.
	 */
	private SimpleModeledMethod getRedefinableMethod(IRedefinedClassRepository rep, Map foundClassMethods, String className, String methodSignature)
	{
		Class ownerClass = null;
		Object cachedClassMap = foundClassMethods.get(className);
		if (cachedClassMap == null)
		{
			cachedClassMap = new HashMap();
			ownerClass = getLoadedClass(rep, convertToDotNotation(className));
			((Map)cachedClassMap).put(className, ownerClass);
		}
		Object cachedMethod = null;
		if (ownerClass != null)
		{
			cachedMethod = ((Map)cachedClassMap).get(methodSignature);
			if (cachedMethod == null)
			{
				cachedMethod = getMethod(ownerClass, methodSignature);			
				if (cachedMethod != null)
				{
					Class methodClass = ((Method)cachedMethod).getDeclaringClass();
					if (!methodClass.equals(ownerClass))
					{
						cachedClassMap = foundClassMethods.get(methodClass.getName());
						if (cachedClassMap == null)
						{
							cachedClassMap = new HashMap();
							((Map)cachedClassMap).put(methodClass.getName(), methodClass);
						}
					}
					((Map)cachedClassMap).put(methodSignature, cachedMethod);
				}
			}
		}
				
		if (cachedMethod != null)
			return SimpleModeledMethod.getInstance((Method)cachedMethod);
		else
			return null;
	}

	private Class getLoadedClass(IRedefinedClassRepository rep, IClassName className)
	{
		String classNameReflectionFriendly = className.getReflectionFriendlyQualifiedNameString();
		return getLoadedClass(rep, classNameReflectionFriendly);
	}

    /**
     * Compares exact Class.getName values, so className must use dot notation. Returns the first
     * match in repository order, or null when the repository is null or nothing matches.
     */
    private Class getLoadedClass(IRedefinedClassRepository rep, String className)
	{
		if (rep != null)
		{
			for (int i = 0; i < rep.getAllClassInVM().length; i++)
			{
				Class clazz = (Class) rep.getAllClassInVM()[i];
				if (className.equals(clazz.getName()))
				{
					return clazz;
				}
			}
			return null;
		}
		else
			return null;
	}

	/**
	 * Example: "java/lang/String" becomes "java.lang.String"; null becomes an empty string.
	 */
	private static String convertToDotNotation(String input)
	{
		if (input != null)
			return input.replace('/', '.');
		return "";
	}

	/**
	 * Only the name, superclass, interface, primitive and assignability queries consult the
	 * wrapped Class. The annotation, reference and direct-interface queries answer false, and
	 * getAllDeclaredMethods returns null.
	 */
	static class SimpleModeledClass implements IModeledClass
	{
		Class cls;
	
		public boolean containsAnnotation(IClassName annotationName) 
		{
			return false;
		}
	
		public Iterator getAllDeclaredMethods() 
		{
			return null;
		}
	
		public IClassName getClassName() 
		{
			// A name that fails to parse prints a stack trace and yields null.
			try 
			{
				return ClassName.getClassName(cls.getName());
			} 
			catch (InvalidClassNameException e) 
			{
				e.printStackTrace();
			}
			return null;
		}
	
		public IClassName getSuperClassName() 
		{
			if (cls.getSuperclass() == null)
				return null;
			else
			{
				try 
				{
					return ClassName.getClassName(cls.getSuperclass().getName());
				} 
				catch (InvalidClassNameException e) 
				{
					e.printStackTrace();
				}
			}
			return null;
		}
	
		public boolean hasSuperClass() 
		{
			if (cls.getSuperclass() != null)
				return true;
			else
				return false;
		}
	
		public boolean inheritsDirectlyFromInterface(IClassName interfaceName) 
		{
			return false;
		}
	
		public boolean isInterface() 
		{
			return cls.isInterface();
		}
	
		public boolean isValueType() 
		{
			return cls.isPrimitive();
		}
	
		public boolean referencesClass(IClassName referencedName) 
		{
			return false;
		}
		
		public static SimpleModeledClass getInstance(Class c)
		{
			SimpleModeledClass result = new SimpleModeledClass();
			result.cls = c;
			return result;
		}
	
		public boolean isInstanceOf(IClassName interfaceName) 
		{
			try 
			{
				// Loads the named type without initializing it, through cls's own loader; a null
				// loader means the bootstrap loader.
				Class interfaceClass = Class.forName(interfaceName.getReflectionFriendlyQualifiedNameString(), false, cls.getClassLoader());
				return interfaceClass.isAssignableFrom(cls);
			} 
			catch (ClassNotFoundException e) 
			{
				return false;
			}
		}
		
		public void debugDump(PrintWriter log) { }
	}

	/**
	 * Queries that need the Method throw UnsupportedOperationException until a method has been
	 * set.
	 */
	static class SimpleModeledMethod implements IModeledMethod 
	{		
		IMethodName methodName;
		Method method;

		public void setMethod(Method m)
		{
			getMethodNameFromMethod(m);
		}
		
		public SimpleModeledMethod(Method m) 
		{
			getMethodNameFromMethod(m);
		}
		
		/**
		 * Null leaves both fields untouched. On a parse failure the assignment to methodName never
		 * completes, so neither field changes and a reused buffer keeps describing the previous
		 * method.
		 */
		private void getMethodNameFromMethod(Method m)
		{
			if (m == null)
				return;
			
			try 
			{
				methodName = MethodName.getMethodName(m, true);
				method = m;
			}
			catch (InvalidMethodDescriptorException e) 
			{
				e.printStackTrace();
			} 
			catch (InvalidMethodNameException e) 
			{
				e.printStackTrace();
			}
		}
	
		public boolean containsAnnotation(IClassName annotationName) 
		{
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}
	
		public IMethodName getMethodName()
		{
			return methodName;
		}

		public IModeledClass getModeledClass()
		{
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		/**
		 * Returns the declaring class, which for a method found in a superclass is that
		 * superclass, not the class the lookup started from.
		 */
		public Class getUnderlyingClass()
		{
			return method.getDeclaringClass();
		}
	
		public IMethodSignature getSignature() 
		{
			if (methodName != null)
				return methodName.getSignature();
			else
				throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}
	
		public boolean hasBytecode() 
		{
			if (method != null)
				return !isAbstract();
			else
				throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}
	
		public boolean isClassConstructor() 
		{
			if (method != null)
				return method.getName().equals("<clinit>");
			else
				throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		public boolean isComplex() 
		{		
			return true;
		}
	
		public boolean isComplex(boolean includeRestricted) 
		{		
			return true;
		}
	
		/**
		 * Matches any method named main, regardless of parameters or modifiers.
		 */
		public boolean isEntryPoint() 
		{
			if (method != null)
				return method.getName().equals("main");
			else
				throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}
	
		public boolean isInstanceConstructor() 
		{
			if (method != null)
				return method.getName().equals("<init>");
			else
				throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}
	
		/**
		 * True only when the throws clause lists java.rmi.RemoteException itself (subclasses don't
		 * match); any failure while loading that class yields false.
		 */
		public boolean isRemote() 
		{
			if (method != null)
			{
				try
				{
					Class remoteException = Class.forName("java.rmi.RemoteException");
                    return Arrays.asList(method.getExceptionTypes()).contains(remoteException);
				}
				catch(Throwable e)
				{
					return false;
				}
			}
			else
				throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}
	
		public boolean isStatic() 
		{
			if (method != null)
				return Modifier.isStatic(method.getModifiers());
			else
				throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}
		
		public static SimpleModeledMethod getInstance(Method m)
		{
			return new SimpleModeledMethod(m);
		}
    
        public boolean isAbstract()
        {
            return Modifier.isAbstract(method.getModifiers());
        }
	}
}
