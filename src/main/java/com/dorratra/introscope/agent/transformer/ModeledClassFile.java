/*
 * Reads a class's bytes once with ASM, keeping the header, the class and method annotations and
 * every method's name, descriptor, access and exceptions. Hierarchy questions walk supertype
 * names: the modeled class answers from its own header, any other type through getSupertypes,
 * which fills a per-loader map from class resources or loaded classes. The ClassReader is kept so
 * referencesClass can scan the constant pool later. Directives uses readResource with a null
 * loader and getAllDeclaredMethods to compare public constructors for ReplaceClass.
 */
package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * An IModeledClass read from class bytes with ASM (no code is parsed). Supertypes are resolved
 * without loading classes: from the class resources of the loader, else through
 * ThreadLocalClassHelper.
 */
public class ModeledClassFile implements IModeledClass {

	/**
	 * Keys are class loaders, or kBootLoader for a null loader; values map slashed names to a
	 * supertype array or kUnknown. Weak keys let an entry go once its loader is no longer strongly
	 * reachable.
	 */
	private static final Map kHierarchies = new WeakHashMap();
	/**
	 * Key used in kHierarchies when the loader is null.
	 */
	private static final Object kBootLoader = new Object();
	/**
	 * Stored for names that cannot be found, so a failed lookup is not repeated; getSupertypes
	 * returns null for it.
	 */
	private static final Object kUnknown = new Object();

	final String fName;
	final String fSuperName;
	final String[] fInterfaces;
	final int fAccess;
	final int fVersion;
	final ClassLoader fLoader;
	private final Set fAnnotations = new HashSet();
	private final List fMethods = new ArrayList();
	private final ClassReader fReader;

	public ModeledClassFile(byte[] bytes, ClassLoader loader) {
		this(new ClassReader(bytes), loader);
	}

	public ModeledClassFile(ClassReader reader, ClassLoader loader) {
		fReader = reader;
		fLoader = loader;
		fName = reader.getClassName();
		fSuperName = reader.getSuperName();
		fInterfaces = reader.getInterfaces();
		fAccess = reader.getAccess();
		// The class file format puts the major version at byte offset 6, after the 4-byte magic
		// and the 2-byte minor version.
		fVersion = reader.readUnsignedShort(6);
		// Code, debug info and frames are skipped, so only headers and annotations are visited;
		// hasBytecode therefore judges by access flags.
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
				fAnnotations.add(descriptor);
				return null;
			}

			// Methods are recorded in declaration order; the returned visitor adds each method
			// annotation to that method's own set.
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				final Method m = new Method(access, name, descriptor, exceptions);
				fMethods.add(m);
				return new MethodVisitor(Opcodes.ASM9) {
					public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
						m.fAnnotations.add(annotation);
						return null;
					}
				};
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
	}

	/** The model of a loaded class read from its class resource, or null when there is none. */
	public static ModeledClassFile forClass(Class cls) {
		byte[] bytes = readResource(cls.getName().replace('.', '/'), cls.getClassLoader());
		return bytes == null ? null : new ModeledClassFile(bytes, cls.getClassLoader());
	}

	/**
	 * Returns null when the resource is missing or any exception occurs; a null loader reads
	 * through the system class loader.
	 */
	static byte[] readResource(String internalName, ClassLoader loader) {
		try {
			InputStream in = loader != null ? loader.getResourceAsStream(internalName + ".class") : ClassLoader.getSystemResourceAsStream(internalName + ".class");
			if (in == null)
				return null;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The supertypes of a class (slashed names: [0] superclass or null, then the interfaces) and
	 * whether it is an interface ([last] "I" or "C"); null when it cannot be found.
	 */
	static String[] getSupertypes(String internalName, ClassLoader loader) {
		// The outer lock only finds or creates the per-loader map; the lookup runs outside any
		// lock, so two threads may compute the same name, and the later put stores an equal
		// result.
		Map cache;
		synchronized (kHierarchies) {
			Object key = loader != null ? (Object) loader : kBootLoader;
			cache = (Map) kHierarchies.get(key);
			if (cache == null)
				kHierarchies.put(key, cache = new HashMap());
		}
		Object result;
		synchronized (cache) {
			result = cache.get(internalName);
		}
		if (result == null) {
			result = lookupSupertypes(internalName, loader);
			synchronized (cache) {
				cache.put(internalName, result);
			}
		}
		return result == kUnknown ? null : (String[]) result;
	}

	/**
	 * Prefers the class resource; falls back to ThreadLocalClassHelper.findClass when there is
	 * none or ClassReader throws on its bytes.
	 */
	private static Object lookupSupertypes(String internalName, ClassLoader loader) {
		String[] result = null;
		byte[] bytes = readResource(internalName, loader);
		if (bytes != null) {
			try {
				ClassReader r = new ClassReader(bytes);
				String[] interfaces = r.getInterfaces();
				// Layout example: class Foo extends Bar implements A, B gives ["Bar", "A", "B",
				// "C"], interfaces plus two slots.
				result = new String[interfaces.length + 2];
				// ASM reports a null super name for java/lang/Object, so [0] may be null.
				result[0] = r.getSuperName();
				System.arraycopy(interfaces, 0, result, 1, interfaces.length);
				result[result.length - 1] = (r.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? "I" : "C";
			} catch (RuntimeException e) {
				result = null;
			}
		}
		if (result == null) {
			// The Class path reports dotted names; each is converted back to slashed form to match
			// the resource path.
			Class c = ThreadLocalClassHelper.findClass(internalName.replace('/', '.'), loader, false);
			if (c == null)
				return kUnknown;
			Class[] interfaces = c.getInterfaces();
			result = new String[interfaces.length + 2];
			result[0] = c.getSuperclass() == null ? null : c.getSuperclass().getName().replace('.', '/');
			for (int i = 0; i < interfaces.length; i++)
				result[i + 1] = interfaces[i].getName().replace('.', '/');
			result[result.length - 1] = c.isInterface() ? "I" : "C";
		}
		return result;
	}

	/**
	 * The modeled class's own name is answered from its header without reading any resource.
	 */
	String[] supertypesOf(String internalName) {
		if (internalName.equals(fName)) {
			String[] result = new String[fInterfaces.length + 2];
			result[0] = fSuperName;
			System.arraycopy(fInterfaces, 0, result, 1, fInterfaces.length);
			result[result.length - 1] = isInterface() ? "I" : "C";
			return result;
		}
		return getSupertypes(internalName, fLoader);
	}

	/** True if the class is the named type or one of its subtypes (slashed names). */
	boolean isSubtypeOf(String internalName, String target, Set seen) {
		if (internalName.equals(target))
			return true;
		if (!seen.add(internalName))
			return false;
		String[] supers = supertypesOf(internalName);
		if (supers == null)
			return false;
		// The last slot is the "I"/"C" marker, not a type, and a null superclass is skipped.
		for (int i = 0; i < supers.length - 1; i++) {
			if (supers[i] != null && isSubtypeOf(supers[i], target, seen))
				return true;
		}
		return false;
	}

	private static IClassName toClassName(String internalName) {
		try {
			return ClassName.getClassName(internalName);
		} catch (InvalidClassNameException e) {
			// Checked exception rethrown unchecked, since the name-based getters declare none.
			throw new IllegalStateException(e.getMessage());
		}
	}

	public int getVersion() {
		return fVersion;
	}

	public IClassName getClassName() {
		return toClassName(fName);
	}

	public boolean hasSuperClass() {
		return fSuperName != null;
	}

	public IClassName getSuperClassName() {
		return fSuperName == null ? null : toClassName(fSuperName);
	}

	public boolean isInterface() {
		return (fAccess & Opcodes.ACC_INTERFACE) != 0;
	}

	public boolean isValueType() {
		return false;
	}

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName) {
		// Direct interfaces only; inherited ones are not checked.
		return Arrays.asList(fInterfaces).contains(interfaceName.getContainerAndPackageAndNameString());
	}

	public boolean isInstanceOf(IClassName classOrInterfaceName) {
		// Also true for the class's own name, so Directives' inherited rule excludes that case
		// itself.
		return isSubtypeOf(fName, classOrInterfaceName.getContainerAndPackageAndNameString(), new HashSet());
	}

	public Iterator getAllDeclaredMethods() {
		return fMethods.iterator();
	}

	public boolean containsAnnotation(IClassName annotationName) {
		// ASM reports annotations as descriptors such as "Lpkg/Name;"; visible and invisible ones
		// are both recorded.
		return fAnnotations.contains("L" + annotationName.getContainerAndPackageAndNameString() + ";");
	}

	public boolean referencesClass(IClassName referencedName) {
		String name = referencedName.getContainerAndPackageAndNameString();
		// Scans constant pool items from index 1; getItem gives the offset after the tag byte and
		// is 0 for the unused slot after a long or double. Tag 7 is CONSTANT_Class, whose name
		// readUTF8 resolves, so names occurring only in descriptors are not found.
		char[] buffer = new char[fReader.getMaxStringLength()];
		for (int i = 1; i < fReader.getItemCount(); i++) {
			int offset = fReader.getItem(i);
			if (offset > 0 && fReader.readByte(offset - 1) == 7 && name.equals(fReader.readUTF8(offset, buffer)))
				return true;
		}
		return false;
	}

	public void debugDump(PrintWriter log) {
		log.println("class " + fName + " extends " + fSuperName + " implements " + Arrays.asList(fInterfaces));
		for (int i = 0; i < fMethods.size(); i++)
			log.println("  " + ((Method) fMethods.get(i)).fName + ((Method) fMethods.get(i)).fDescriptor);
	}

	/** A method of the class file. */
	final class Method implements IModeledMethod {
		/**
		 * Inner, not static, so getModeledClass returns the enclosing model.
		 */
		final int fAccess;
		final String fName;
		final String fDescriptor;
		final String[] fExceptions;
		final Set fAnnotations = new HashSet();

		Method(int access, String name, String descriptor, String[] exceptions) {
			fAccess = access;
			fName = name;
			fDescriptor = descriptor;
			// Null exceptions become an empty array, so isRemote needs no null check.
			fExceptions = exceptions == null ? new String[0] : exceptions;
		}

		public IModeledClass getModeledClass() {
			return ModeledClassFile.this;
		}

		public IMethodName getMethodName() {
			// Name and descriptor joined, e.g. "run" and "()V" give "run()V".
			return MethodName.getMethodName(fName + fDescriptor);
		}

		public IMethodSignature getSignature() {
			return getMethodName().getSignature();
		}

		public boolean isInstanceConstructor() {
			return fName.equals("<init>");
		}

		public boolean isClassConstructor() {
			return fName.equals("<clinit>");
		}

		public boolean isStatic() {
			return (fAccess & Opcodes.ACC_STATIC) != 0;
		}

		public boolean isEntryPoint() {
			return isStatic() && (fAccess & Opcodes.ACC_PUBLIC) != 0 && fName.equals("main") && fDescriptor.equals("([Ljava/lang/String;)V");
		}

		public boolean hasBytecode() {
			// Abstract and native methods carry no code.
			return (fAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0;
		}

		/** A method worth a probe: it has bytecode and is not synthetic or a bridge. */
		public boolean isComplex() {
			return isComplex(false);
		}

		public boolean isComplex(boolean ignoreAgentRestrictions) {
			// Passing true drops the synthetic and bridge exclusion, leaving only the bytecode
			// test.
			return hasBytecode() && (ignoreAgentRestrictions || (fAccess & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) == 0);
		}

		public boolean isRemote() {
			// Matches only RemoteException itself in the throws clause; a declared subclass does
			// not count.
			return Arrays.asList(fExceptions).contains("java/rmi/RemoteException");
		}

		public boolean containsAnnotation(IClassName annotationName) {
			return fAnnotations.contains("L" + annotationName.getContainerAndPackageAndNameString() + ";");
		}
	}
}
