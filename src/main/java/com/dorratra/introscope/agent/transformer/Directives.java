package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import org.objectweb.asm.Opcodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The directive (.pbd) reader and the model it builds. One directive per line, "Keyword: args",
 * arguments separated by white space, a metric name in double quotes; '#' starts a comment line.
 * Class names are dotted; a method is "name" (every overload) or "name(descriptor)".
 * <pre>
 * SetTracerClassMapping: &lt;Tracer&gt; &lt;factory class&gt;   (unmapped names without '.' are taken from package agent.trace)
 * TurnOn: &lt;Flag&gt;                                      (only flags turned on identify classes)
 * IdentifyClassAs: &lt;class&gt; &lt;Flag&gt;
 * IdentifyInheritedAs: &lt;class or interface&gt; &lt;Flag&gt;  (its subtypes, not itself)
 * IdentifyAnnotatedClassAs: &lt;annotation&gt; &lt;Flag&gt;
 * SkipClass: &lt;class&gt;
 * SkipPackage: &lt;package&gt;                               (and its sub-packages; but see mayMatch)
 * SkipIfInheritedForFlag: &lt;class&gt; &lt;Flag&gt;             (the class and its subtypes are not identified for Flag)
 * TraceOneMethodOfClass: &lt;class&gt; &lt;method&gt; &lt;Tracer&gt; "&lt;metric name&gt;" [key=value ...]
 * TraceAllMethodsOfClass: &lt;class&gt; &lt;Tracer&gt; "&lt;metric name&gt;" [key=value ...]
 * TraceOneMethodIfFlagged: &lt;Flag&gt; &lt;method&gt; &lt;Tracer&gt; "&lt;metric name&gt;" [key=value ...]
 * TraceAllMethodsIfFlagged: &lt;Flag&gt; &lt;Tracer&gt; "&lt;metric name&gt;" [key=value ...]
 * ReplaceClass: &lt;class&gt; &lt;replacement class&gt;       (every "new class(...)" makes the replacement, a
 *                                                 subclass declaring each public constructor of the class)
 * </pre>
 * "All methods" means the declared methods with bytecode, without constructors and synthetic ones.
 * Each probe compiles to the tracer encoding ",&lt;factory class&gt;,name=&lt;metric&gt;&amp;key=value".
 */
public class Directives {

	/**
	 * Shared empty model. Never load into it, because every user would see the change.
	 */
	public static final Directives kEmpty = new Directives();

	private static final String kDefaultTracerPackage = "com.dorratra.introscope.agent.trace.";
	/**
	 * Values of Identify.fKind.
	 */
	private static final int kClass = 0, kInherited = 1, kAnnotated = 2;

	private final Map fTracerClasses = new HashMap();
	private final Set fOnFlags = new HashSet();
	private final List fIdentify = new ArrayList();			// Identify
	/**
	 * These rules use isInstanceOf, so unlike IdentifyInheritedAs they also match the named class
	 * itself.
	 */
	private final List fSkipInherited = new ArrayList();	// Identify, kind = kInherited
	private final Set fSkipClasses = new HashSet();
	private final List fSkipPackages = new ArrayList();
	private final List fTraces = new ArrayList();			// Trace
	/**
	 * Slashed names of classes named by a trace directive or by IdentifyClassAs for a flag that is
	 * on. mayMatch uses them.
	 */
	private final Set fNamedClasses = new HashSet();
	private final Map fReplacements = new HashMap();
	/**
	 * Set when an inherited or annotated rule has a flag that is on; then a class cannot be ruled
	 * out by its name.
	 */
	private boolean fHierarchyRules;
	/**
	 * Directives accepted, less the traces that finish drops.
	 */
	private int fCount;

	/** Reads the files in order; a directory stands for its *.pbd files sorted by name. */
	public static Directives read(List files, IModuleFeedbackChannel feedback) {
		Directives d = new Directives();
		for (Iterator i = files.iterator(); i.hasNext();) {
			File f = (File) i.next();
			// A missing plain file is still tried, so its open fails and is warned. An unreadable
			// directory gives null and is skipped.
			File[] list = f.isDirectory() ? f.listFiles() : new File[] { f };
			if (list == null)
				continue;
			// Sorting keeps the load order, and so the order of the tracer encodings, stable
			// across runs.
			Arrays.sort(list);
			for (int j = 0; j < list.length; j++) {
				// Subdirectories are not read. A file named directly is read whatever its
				// extension.
				if (list[j].isDirectory() || (f.isDirectory() && !list[j].getName().endsWith(".pbd")))
					continue;
				try {
					Reader r = new InputStreamReader(new FileInputStream(list[j]), "UTF-8");
					try {
						d.load(r, list[j].getPath(), feedback);
					} finally {
						r.close();
					}
				} catch (IOException e) {
					warn(feedback, "Cannot read directive file " + list[j] + ": " + e.getMessage());
				}
			}
		}
		return d.finish(feedback);
	}

	/** Parses one source of directive lines into this model. */
	public void load(Reader reader, String source, IModuleFeedbackChannel feedback) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		String line;
		for (int n = 1; (line = in.readLine()) != null; n++) {
			line = line.trim();
			// Only a leading '#' makes a comment. A '#' later on the line is part of the
			// arguments.
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			String error;
			try {
				error = parse(line);
			} catch (InvalidClassNameException e) {
				error = e.getMessage();
			}
			if (error != null)
				warn(feedback, "Directive ignored (" + error + ") at " + source + ":" + n + ": " + line);
		}
	}

	public Directives finish() {
		return finish(null);
	}

	/**
	 * Resolves tracer names to factory classes; call once after the last load. A directive naming
	 * a tracer without a package (taken from agent.trace) that the agent lacks is logged and dropped
	 * (a factory class named in full may come from an extension, e.g. the JDBC tracers, and is
	 * looked up when first used).
	 */
	public Directives finish(IModuleFeedbackChannel feedback) {
		for (Iterator i = fTraces.iterator(); i.hasNext();) {
			Trace t = (Trace) i.next();
			String factory = (String) fTracerClasses.get(t.fTracer);
			// The factory is looked up in this order: the mapping, then a name containing '.',
			// then the default package. For example, an unmapped "MyTracer" becomes
			// "com.dorratra.introscope.agent.trace.MyTracer".
			factory = factory != null ? factory : t.fTracer.indexOf('.') >= 0 ? t.fTracer : kDefaultTracerPackage + t.fTracer;
			// Only names that resolve to the default package are checked now, including a mapping
			// that points there.
			if (factory.equals(kDefaultTracerPackage + t.fTracer) && !isTracerFactory(factory)) {
				warn(feedback, "Directive ignored (unknown tracer " + t.fTracer + ") for " + (t.fClass != null ? t.fClass.replace('/', '.') : t.fFlag) + (t.fMethod != null ? " " + t.fMethod : ""));
				i.remove();
				// Keeps size() equal to the directives kept.
				fCount--;
				continue;
			}
			// With factory "a.b.F" and parameters "name=M&k=v" this gives ",a.b.F,name=M&k=v". The
			// leading comma lets encodingFor join several encodings.
			t.fEncoding = "," + factory + "," + t.fParameters;
		}
		for (Iterator i = fIdentify.iterator(); i.hasNext();) {
			Identify id = (Identify) i.next();
			// This runs after all loads, so TurnOn may come before or after the Identify lines in
			// any file.
			if (fOnFlags.contains(id.fFlag)) {
				if (id.fKind == kClass)
					fNamedClasses.add(id.fName.getContainerAndPackageAndNameString());
				else
					fHierarchyRules = true;
			}
		}
		return this;
	}

	private String parse(String line) throws InvalidClassNameException {
		// The first colon ends the keyword; any later colon belongs to the arguments.
		int colon = line.indexOf(':');
		if (colon < 0)
			return "no keyword";
		String keyword = line.substring(0, colon).trim();
		String[] a = tokenize(line.substring(colon + 1));
		if (a == null)
			return "unbalanced quote";
		int n = a.length;
		// Most keywords need an exact argument count. Trace keywords take any extra tokens as
		// key=value parameters.
		if (keyword.equals("SetTracerClassMapping") && n == 2)
			fTracerClasses.put(a[0], a[1]);
		else if (keyword.equals("TurnOn") && n == 1)
			fOnFlags.add(a[0]);
		else if (keyword.equals("IdentifyClassAs") && n == 2)
			fIdentify.add(new Identify(kClass, a[0], a[1]));
		else if (keyword.equals("IdentifyInheritedAs") && n == 2)
			fIdentify.add(new Identify(kInherited, a[0], a[1]));
		else if (keyword.equals("IdentifyAnnotatedClassAs") && n == 2)
			fIdentify.add(new Identify(kAnnotated, a[0], a[1]));
		else if (keyword.equals("SkipClass") && n == 1)
			fSkipClasses.add(ClassName.getClassName(a[0]).getContainerAndPackageAndNameString());
		else if (keyword.equals("SkipPackage") && n == 1)
			fSkipPackages.add(a[0].replace('.', '/') + "/");
		else if (keyword.equals("SkipIfInheritedForFlag") && n == 2)
			fSkipInherited.add(new Identify(kInherited, a[0], a[1]));
		else if (keyword.equals("ReplaceClass") && n == 2)
			return addReplacement(ClassName.getClassName(a[0]).getContainerAndPackageAndNameString(), ClassName.getClassName(a[1]).getContainerAndPackageAndNameString());
		else if (keyword.equals("TraceOneMethodOfClass") && n >= 4)
			return addTrace(a, false, a[1], 2);
		else if (keyword.equals("TraceAllMethodsOfClass") && n >= 3)
			return addTrace(a, false, null, 1);
		else if (keyword.equals("TraceOneMethodIfFlagged") && n >= 4)
			return addTrace(a, true, a[1], 2);
		else if (keyword.equals("TraceAllMethodsIfFlagged") && n >= 3)
			return addTrace(a, true, null, 1);
		else
			return "unknown keyword or wrong number of arguments";
		// Only the inline branches reach this point. addTrace and addReplacement count themselves.
		fCount++;
		return null;
	}

	private String addTrace(String[] a, boolean byFlag, String method, int tracerIndex) throws InvalidClassNameException {
		// The metric name follows the tracer. For {C, m, T, "My M", k=v} with tracerIndex 2 this
		// gives "name=My M&k=v".
		StringBuffer parameters = new StringBuffer("name=").append(a[tracerIndex + 1]);
		for (int i = tracerIndex + 2; i < a.length; i++) {
			if (a[i].indexOf('=') < 0)
				return "parameter is not key=value: " + a[i];
			parameters.append('&').append(a[i]);
		}
		// ',' separates the fields of the encoding, so it cannot occur in a name or value.
		if (parameters.indexOf(",") >= 0)
			return "a metric name or parameter may not contain ','";
		Trace t = new Trace();
		t.fFlag = byFlag ? a[0] : null;
		t.fClass = byFlag ? null : ClassName.getClassName(a[0]).getContainerAndPackageAndNameString();
		if (t.fClass != null)
			fNamedClasses.add(t.fClass);
		t.fMethod = method;
		t.fTracer = a[tracerIndex];
		t.fParameters = parameters.toString();
		fTraces.add(t);
		fCount++;
		return null;
	}

	/** Allowed only if the replacement (read through the system class loader) declares every public constructor of the class. */
	private String addReplacement(String original, String replacement) {
		// Both classes are read through the system class loader, so a class visible only to an
		// application loader reports "class not found".
		byte[] originalBytes = ModeledClassFile.readResource(original, null), replacementBytes = ModeledClassFile.readResource(replacement, null);
		if (originalBytes == null || replacementBytes == null)
			return "class not found";
		Set constructors = new HashSet();
		for (Iterator i = new ModeledClassFile(replacementBytes, null).getAllDeclaredMethods(); i.hasNext();) {
			ModeledClassFile.Method m = (ModeledClassFile.Method) i.next();
			// Descriptors must match exactly. The replacement may declare extra constructors.
			if (m.isInstanceConstructor() && (m.fAccess & Opcodes.ACC_PUBLIC) != 0)
				constructors.add(m.fDescriptor);
		}
		for (Iterator i = new ModeledClassFile(originalBytes, null).getAllDeclaredMethods(); i.hasNext();) {
			ModeledClassFile.Method m = (ModeledClassFile.Method) i.next();
			if (m.isInstanceConstructor() && (m.fAccess & Opcodes.ACC_PUBLIC) != 0 && !constructors.contains(m.fDescriptor))
				return "the replacement lacks the constructor " + m.fDescriptor;
		}
		// A later ReplaceClass for the same class overrides the earlier one.
		fReplacements.put(original, replacement);
		fCount++;
		return null;
	}

	/** White-space separated tokens; "..." is one token without its quotes. Null if a quote is open. */
	static String[] tokenize(String s) {
		List result = new ArrayList();
		int i = 0, n = s.length();
		// A quote opens a token only at a token's start; inside a token it is an ordinary
		// character. "" gives an empty token. For example, T "My M" k=v gives [T, My M, k=v].
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				int end = s.indexOf('"', i + 1);
				if (end < 0)
					return null;
				result.add(s.substring(i + 1, end));
				i = end + 1;
			} else {
				int start = i;
				while (i < n && !Character.isWhitespace(s.charAt(i)))
					i++;
				result.add(s.substring(start, i));
			}
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	private static boolean isTracerFactory(String className) {
		try {
			// With initialize false, the factory's static initializer does not run. A LinkageError
			// counts as not a factory.
			return ITracerFactory.class.isAssignableFrom(Class.forName(className, false, Directives.class.getClassLoader()));
		} catch (ClassNotFoundException e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}

	private static void warn(IModuleFeedbackChannel feedback, String message) {
		// finish() passes null, so its warnings are dropped.
		if (feedback != null)
			feedback.warn(message);
	}

	/** The number of directives read. */
	public int size() {
		return fCount;
	}

	/** True if no directive traces or replaces anything. */
	public boolean isEmpty() {
		// Identify, skip and mapping directives alone leave the model empty.
		return fTraces.isEmpty() && fReplacements.isEmpty();
	}

	/** Replaced class to replacement (slashed names). */
	public Map getReplacements() {
		// The live map is returned, so any change to it changes this model.
		return fReplacements;
	}

	/** True if a SkipClass or SkipPackage directive names the class (slashed name). */
	public boolean isSkipped(String internalName) {
		if (fSkipClasses.contains(internalName))
			return true;
		for (int i = 0; i < fSkipPackages.size(); i++) {
			if (internalName.startsWith((String) fSkipPackages.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * A cheap pre-check on the name alone: false means no directive can apply to the class. A class
	 * that SkipClass names gets nothing; one of a package that SkipPackage names gets no replacement,
	 * but the tracers of a directive that names it or of a flag that identifies it.
	 */
	public boolean mayMatch(String internalName) {
		// With hierarchy rules on, SkipClass is the only way to exclude a class by name.
		return !fSkipClasses.contains(internalName) && (fHierarchyRules || fNamedClasses.contains(internalName) || !fReplacements.isEmpty() && !isSkipped(internalName));
	}

	/** The flags turned on that identify the class. */
	public Set flagsOf(IModeledClass cls) {
		Set flags = new HashSet();
		for (int i = 0; i < fIdentify.size(); i++) {
			Identify id = (Identify) fIdentify.get(i);
			// Each flag is added once; its first matching rule is enough.
			if (fOnFlags.contains(id.fFlag) && !flags.contains(id.fFlag) && id.matches(cls))
				flags.add(id.fFlag);
		}
		for (int i = 0; !flags.isEmpty() && i < fSkipInherited.size(); i++) {
			Identify id = (Identify) fSkipInherited.get(i);
			if (flags.contains(id.fFlag) && cls.isInstanceOf(id.fName))
				flags.remove(id.fFlag);
		}
		return flags;
	}

	/** True if some trace directive applies to the class. */
	public boolean hasTracers(IModeledClass cls) {
		String name = cls.getClassName().getContainerAndPackageAndNameString();
		Set flags = flagsOf(cls);
		for (int i = 0; i < fTraces.size(); i++) {
			if (((Trace) fTraces.get(i)).appliesTo(name, flags))
				return true;
		}
		return false;
	}

	/** The tracer encoding for the method, or null when no directive traces it. */
	public String encodingFor(IModeledClass cls, Set flags, IModeledMethod method) {
		String name = cls.getClassName().getContainerAndPackageAndNameString();
		String nameAndDescriptor = method.getMethodName().getNameAndSignatureString();
		// A LinkedHashSet drops duplicate encodings from repeated directives and keeps directive
		// order. Two traces give ",F1,name=A,F2,name=B".
		Set encodings = new LinkedHashSet();
		for (int i = 0; i < fTraces.size(); i++) {
			Trace t = (Trace) fTraces.get(i);
			if (t.appliesTo(name, flags) && t.matches(method, nameAndDescriptor))
				encodings.add(t.fEncoding);
		}
		if (encodings.isEmpty())
			return null;
		StringBuffer result = new StringBuffer();
		for (Iterator i = encodings.iterator(); i.hasNext();)
			result.append((String) i.next());
		return result.toString();
	}

	private static final class Identify {
		final int fKind;
		final IClassName fName;
		final String fFlag;

		Identify(int kind, String name, String flag) throws InvalidClassNameException {
			fKind = kind;
			fName = ClassName.getClassName(name);
			fFlag = flag;
		}

		boolean matches(IModeledClass cls) {
			boolean same = fName.getContainerAndPackageAndNameString().equals(cls.getClassName().getContainerAndPackageAndNameString());
			if (fKind == kClass)
				return same;
			if (fKind == kInherited)
				return !same && cls.isInstanceOf(fName);
			return cls.containsAnnotation(fName);
		}
	}

	private static final class Trace {
		String fFlag, fClass, fMethod, fTracer, fParameters, fEncoding;

		boolean appliesTo(String internalName, Set flags) {
			// A trace without a flag always has fClass set by addTrace.
			return fFlag != null ? flags.contains(fFlag) : fClass.equals(internalName);
		}

		boolean matches(IModeledMethod method, String nameAndDescriptor) {
			// Static initializers and abstract or native methods are never traced, even when
			// named.
			if (!method.hasBytecode() || method.isClassConstructor())
				return false;
			if (fMethod == null)
				return !method.isInstanceConstructor() && method.isComplex();
			// "run" matches "run()V" and "run(I)V" but not "runAll()V". A name with '(' must equal
			// the whole name and descriptor, e.g. "run(I)V".
			return fMethod.indexOf('(') >= 0 ? fMethod.equals(nameAndDescriptor)
					: nameAndDescriptor.startsWith(fMethod) && nameAndDescriptor.length() > fMethod.length() && nameAndDescriptor.charAt(fMethod.length()) == '(';
		}
	}
}
