/*
 * Presents a method known only by its class name, method name and descriptor strings as an
 * IModeledMethod. The strings are stored raw and parsed only when
 * getModeledClass().getClassName(), getMethodName() or getSignature() is called. A parse failure
 * is logged through the agent's feedback channel, with the exception at debug level, and yields
 * null. No class file is read, so every other question about the class or method gets a fixed
 * answer. Equality and hashing cover exactly the three strings.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Minimal modeled method built only from the class name, method name and descriptor.
 */
public final class RemoteModeledMethod implements IModeledMethod
{
    private final IModuleFeedbackChannel fFeedback;
	private final String methodName;
	private final String className;
	private final String methodDescriptor;
	
	public RemoteModeledMethod(IAgent agent, String methodName, String className, String methodDescriptor)
	{
		this.methodName = methodName;
		this.className = className;
		this.methodDescriptor = methodDescriptor;
		fFeedback = agent.IAgent_getModuleFeedback();
	}
	
	public IModeledClass getModeledClass()
	{
		// A new anonymous class model is built on every call, so two calls return distinct
		// objects; it reads className and fFeedback from the enclosing instance.
		return new IModeledClass()
		{
	        public IClassName getClassName()
            {
                try
                {
                    // The name is parsed again on each call; an invalid name logs an error and
                    // returns null.
                    return ClassName.getClassName(className);
                }
                catch (InvalidClassNameException e)
                {
                    fFeedback.error("Invalid class name: " + className + " " + e.getMessage());
                    if (fFeedback.isDebugEnabled()) fFeedback.debug(e);
                }
                
                return null;
            }

            public boolean hasSuperClass()
            {
                return false;
            }

            public IClassName getSuperClassName()
            {
                return null;
            }

            public boolean isInterface()
            {
                return false;
            }

            public boolean isValueType()
            {
                return false;
            }

            public boolean inheritsDirectlyFromInterface(IClassName interfaceName)
            {
                return false;
            }

            public boolean isInstanceOf(IClassName classOrinterfaceName)
            {
                return false;
            }

            // Returns null rather than an empty iterator, so callers must check before iterating.
            public Iterator getAllDeclaredMethods()
            {
                return null;
            }

            public boolean containsAnnotation(IClassName annotationName)
            {
                return false;
            }

            public boolean referencesClass(IClassName referencedName)
            {
                return false;
            }

            public void debugDump(PrintWriter log)
            {
                // Prints the raw class name string, even one that would not parse.
                log.println(className);
            }
		};
	}

	/*
	 * @see com.dorratra.util.classfile.IModeledMethod#getMethodName()
	 * @return MethodName if parseable, otherwise null
	 */
	public IMethodName getMethodName()
    {
	    // The two exception types are caught separately only to log different messages; either way
	    // the result is null.
	    try
        {
            return MethodName.getMethodName(methodName);
        }
        catch (InvalidMethodDescriptorException e)
        {
            fFeedback.error("Invalid method desriptor: " + className + "." + methodName + " " + methodDescriptor + " " + e.getMessage());
            if (fFeedback.isDebugEnabled()) fFeedback.debug(e);
        }
        catch (InvalidMethodNameException e)
        {
            fFeedback.error("Invalid method name: " + className + "." + methodName + " " + methodDescriptor + " " + e.getMessage());
            if (fFeedback.isDebugEnabled()) fFeedback.debug(e);
        }
	    return null;
    }

	/*
	 * @see com.dorratra.util.classfile.IModeledMethod#getSignature()
	 * @return IMethodSignature if parseable, otherwise null
	 */
	public IMethodSignature getSignature()
	{
	    try
        {
	        // A null or empty descriptor is replaced by ()V, a void method with no arguments, so
	        // only a malformed non-empty descriptor can lead to null.
	        if (this.methodDescriptor != null && this.methodDescriptor.length() > 0)
	        {
                return new ClassFileMethodDescriptor(this.methodDescriptor);
	        }

	        return new ClassFileMethodDescriptor("()V");
        }
        catch (InvalidMethodDescriptorException e)
        {
            fFeedback.error("Invalid method desriptor: " + className + "." + methodName + " " + methodDescriptor + " " + e.getMessage());
            if (fFeedback.isDebugEnabled()) fFeedback.debug(e);
        }
        return null;
	}

	public boolean isInstanceConstructor()
	{
		// Compares raw strings: true only when the method name equals the class name exactly, for
		// example both "Foo". methodName must not be null here, unlike in equals and hashCode.
		return methodName.equals(className);
	}

	public boolean isClassConstructor()
	{
		return false;
	}

	public boolean isStatic()
	{
		return false;
	}

	public boolean isEntryPoint()
	{
		return false;
	}

	/**
	 * hasBytecode and both isComplex methods report true without any bytecode being examined.
	 */
	public boolean hasBytecode()
	{
		return true;
	}

	public boolean isComplex()
	{
		return true;
	}
	
	public boolean containsAnnotation(IClassName annotationName)
	{
		return false;
	}

    /*
     * @see com.dorratra.util.classfile.IModeledMethod#isComplex(boolean)
     */
    public boolean isComplex(boolean ignoreAgentRestrictions)
    {
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.dorratra.util.classfile.IModeledMethod#isRemote()
     */
    public boolean isRemote()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // A null field contributes 0, matching equals, which treats two null fields as equal. With
        // all three fields null the result is 31*31*31 = 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((className == null) ? 0 : className.hashCode());
        result = prime * result + ((methodDescriptor == null) ? 0 : methodDescriptor.hashCode());
        result = prime * result + ((methodName == null) ? 0 : methodName.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final RemoteModeledMethod other = (RemoteModeledMethod) obj;
        // Each field is compared null-safely, over the same three fields as hashCode.
        if (className == null)
        {
            if (other.className != null)
                return false;
        }
        else if (!className.equals(other.className))
            return false;
        if (methodDescriptor == null)
        {
            if (other.methodDescriptor != null)
                return false;
        }
        else if (!methodDescriptor.equals(other.methodDescriptor))
            return false;
        if (methodName == null)
        {
            if (other.methodName != null)
                return false;
        }
        else if (!methodName.equals(other.methodName))
            return false;
        return true;
    }
}
