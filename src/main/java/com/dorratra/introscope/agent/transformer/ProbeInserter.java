/*
 * Rewrites one class file with ASM so that the methods the directives pick report to a tracer, and
 * so that a "new" of a replaced class and its constructor call name the replacement. instrument
 * first asks the directives for a probe encoding per method and collects the replacements this
 * class refers to, then streams the class through a ClassVisitor that wraps the affected methods
 * in a Probe. A Probe loads a tracer through the shim at method entry (in constructors, after the
 * super or this call), reports at each return and in a catch-all handler appended at the end, and
 * keeps the tracer in a reserved local by moving later locals up by one. Input frames are skipped;
 * for class versions from 50 on the ClassWriter computes new ones, with a common-superclass lookup
 * that walks supertypes from the class model instead of loading classes.
 */
package com.dorratra.introscope.agent.transformer;

import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites the methods the directives pick so that each one loads its parameterized tracer from
 * agent.main.AgentShim, hands it the arguments, starts it, and on every exit hands it the return
 * value or the thrown exception and finishes it; and makes every "new" of a replaced class create
 * its replacement. No field or method is added, so the result can also replace a loaded class;
 * the same input always gives the same bytes.
 */
public class ProbeInserter {

	static final String kShim = "agent/main/AgentShim";
	static final String kLoadMethod = "ProbeBuilderEntryPoint_loadParameterizedTracer";
	/**
	 * The shim's loader takes, in the order enter pushes them, the probe id, the dotted owner
	 * name, the method name, the descriptor, the receiver (null for static methods) and the
	 * encoding.
	 */
	static final String kLoadDescriptor = "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;";
	/**
	 * setParameter, setReturnValue and setThrownException go through this interface, startTrace
	 * and finishTrace through kMethodTracer, all on the one tracer in the reserved local.
	 */
	static final String kTracer = "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer";
	static final String kMethodTracer = "com/dorratra/introscope/agent/trace/IMethodTracer";

	/** The rewritten class, or null when no directive picks a method of it. */
	public static byte[] instrument(byte[] bytes, ClassLoader loader, Directives directives) throws InvalidClassNameException {
		ClassReader reader = new ClassReader(bytes);
		final ModeledClassFile model = new ModeledClassFile(reader, loader);
		// Interfaces are never rewritten, whatever the directives say.
		if (model.isInterface())
			return null;
		Set flags = directives.flagsOf(model);
		final Map encodings = new HashMap();
		for (Iterator i = model.getAllDeclaredMethods(); i.hasNext();) {
			ModeledClassFile.Method m = (ModeledClassFile.Method) i.next();
			// Keyed by name plus descriptor so overloads stay apart; visitMethod looks them up by
			// the same key.
			String encoding = directives.encodingFor(model, flags, (IModeledMethod) m);
			if (encoding != null)
				encodings.put(m.fName + m.fDescriptor, encoding);
		}
		final Map replacements = new HashMap();
		// For a skipped class the condition fails before the first entry, so it gets no
		// replacements, though encodings may still give it probes.
		for (Iterator i = directives.getReplacements().entrySet().iterator(); i.hasNext() && !directives.isSkipped(model.fName);) {
			Map.Entry e = (Map.Entry) i.next();
			// Only replacements of classes this class refers to are kept, so an unrelated class
			// with no encodings ends at the null return below.
			if (model.referencesClass(ClassName.getClassName((String) e.getKey())))
				replacements.put(e.getKey(), e.getValue());
		}
		if (encodings.isEmpty() && replacements.isEmpty())
			return null;
		final String owner = model.fName.replace('/', '.');
		// ASM keeps the major version in the low 16 bits and V1_6 is 50; older classes carry no
		// stack map frames, so only the maximum stack and locals are computed for them.
		boolean frames = (model.getVersion() & 0xFFFF) >= Opcodes.V1_6;
		ClassWriter writer = new ClassWriter(frames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS) {
			// Without this override ASM would load the two classes through a class loader.
			protected String getCommonSuperClass(String type1, String type2) {
				return commonSuperClass(model, type1, type2);
			}
		};
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
				String encoding = (String) encodings.get(name + descriptor);
				// While replacements exist every method is wrapped, since a "new" can appear in
				// any of them; a Probe with a null encoding has fSlot at Integer.MAX_VALUE, so it
				// only retargets.
				return encoding == null && replacements.isEmpty() ? mv : new Probe(mv, access, owner, name, descriptor, encoding, replacements);
			}
		}, ClassReader.SKIP_FRAMES);
		return writer.toByteArray();
	}

	/** The nearest common superclass, found without loading classes; fails if a type is unknown. */
	static String commonSuperClass(ModeledClassFile model, String type1, String type2) {
		Set chain = new HashSet();
		// Example: for A extends B and C extends B, the chain of A is {A, B, java/lang/Object};
		// walking up from C, C is not in it and B is, so B is returned.
		for (String t = type1; t != null; t = superOf(model, t))
			chain.add(t);
		for (String t = type2; t != null; t = superOf(model, t)) {
			if (chain.contains(t))
				return t;
		}
		return "java/lang/Object";
	}

	private static String superOf(ModeledClassFile model, String type) {
		if (type.equals("java/lang/Object"))
			return null;
		String[] supers = model.supertypesOf(type);
		// This exception leaves toByteArray and instrument;
		// TransformerAdministrator.transformClass catches it, logs a warning and keeps the class
		// unchanged.
		if (supers == null)
			throw new IllegalStateException("Cannot resolve the class " + type + " to compute frames");
		// A supertype list ending in "I" goes straight to java/lang/Object; otherwise the first
		// entry is taken as the superclass.
		return supers[supers.length - 1].equals("I") ? "java/lang/Object" : supers[0];
	}

	/**
	 * The probe (when there is an encoding) and the replacements of one method; with a probe, locals
	 * from the first non-argument slot on move up by one.
	 */
	static final class Probe extends MethodVisitor {
		private final String fOwner, fName, fDescriptor, fEncoding;
		private final boolean fStatic, fConstructor;
		private final int fSlot;
		private final Map fReplacements;
		private final Label fStart = new Label();
		private boolean fStarted;
		/** One entry per "new" whose constructor call is still to come: the replacement or null. */
		private final List fPendingNew = new ArrayList();

		Probe(MethodVisitor mv, int access, String owner, String name, String descriptor, String encoding, Map replacements) {
			super(Opcodes.ASM9, mv);
			fOwner = owner;
			fName = name;
			fDescriptor = descriptor;
			fEncoding = encoding;
			fReplacements = replacements;
			fStatic = (access & Opcodes.ACC_STATIC) != 0;
			fConstructor = name.equals("<init>");
			// ASM packs the argument size (this included) above two low bits; example: instance
			// (IJ)V has size 1+1+2=4, so the tracer goes to slot 4, while static (IJ)V gives 3.
			fSlot = encoding == null ? Integer.MAX_VALUE : (Type.getArgumentsAndReturnSizes(descriptor) >> 2) - (fStatic ? 1 : 0);
		}

		public void visitCode() {
			super.visitCode();
			// A constructor cannot pass this to the loader before the super or this call, so
			// visitMethodInsn starts it instead.
			if (!fConstructor && fEncoding != null)
				enter();
		}

		public void visitTypeInsn(int opcode, String type) {
			if (opcode == Opcodes.NEW) {
				String replacement = (String) fReplacements.get(type);
				// Added even when null, so that each constructor call pops the entry of its own
				// "new".
				fPendingNew.add(replacement);
				if (replacement != null)
					type = replacement;
			}
			super.visitTypeInsn(opcode, type);
		}

		/**
		 * A constructor call with no "new" pending is the super(...) or this(...) call: it is never
		 * replaced, and a constructor's probe starts right after it.
		 */
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
			boolean initializesThis = false;
			if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
				// Entries pair last-in first-out: for new A(new B()), NEW A and NEW B are pushed,
				// B's constructor call pops B and A's pops A.
				if (fPendingNew.isEmpty())
					initializesThis = true;
				else if (fPendingNew.get(fPendingNew.size() - 1) != null)
					owner = (String) fPendingNew.remove(fPendingNew.size() - 1);
				else
					fPendingNew.remove(fPendingNew.size() - 1);
			}
			super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
			// Only the first initializing call starts the probe; fStarted keeps a second from
			// entering again.
			if (initializesThis && fConstructor && !fStarted && fEncoding != null)
				enter();
		}

		private void enter() {
			// The id mixes the hash of owner.name+descriptor with the hash of the encoding, so a
			// changed encoding gives another id.
			mv.visitLdcInsn(Integer.valueOf((fOwner + '.' + fName + fDescriptor).hashCode() * 31 + fEncoding.hashCode()));
			mv.visitLdcInsn(fOwner);
			mv.visitLdcInsn(fName);
			mv.visitLdcInsn(fDescriptor);
			if (fStatic)
				mv.visitInsn(Opcodes.ACONST_NULL);
			else
				mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(fEncoding);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, kShim, kLoadMethod, kLoadDescriptor, false);
			// Inserted code writes to mv directly, so shift does not move its slots and
			// visitTypeInsn and visitMethodInsn do not see its calls.
			mv.visitVarInsn(Opcodes.ASTORE, fSlot);
			Type[] arguments = Type.getArgumentTypes(fDescriptor);
			// Arguments start at slot 0 for static methods and 1 otherwise; long and double take
			// two slots, so for (JI) the int is read from slot 3 in an instance method.
			for (int i = 0, local = fStatic ? 0 : 1; i < arguments.length; local += arguments[i++].getSize()) {
				mv.visitVarInsn(Opcodes.ALOAD, fSlot);
				mv.visitLdcInsn(Integer.valueOf(i));
				mv.visitVarInsn(arguments[i].getOpcode(Opcodes.ILOAD), local);
				mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, kTracer, "IParameterizedMethodTracer_setParameter", "(I" + slotType(arguments[i]) + ")V", true);
			}
			mv.visitVarInsn(Opcodes.ALOAD, fSlot);
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, kMethodTracer, "IMethodTracer_startTrace", "()V", true);
			// The protected range starts after startTrace, so an exception from loading or
			// starting the tracer does not reach the handler.
			mv.visitLabel(fStart);
			fStarted = true;
		}

		public void visitInsn(int opcode) {
			// IRETURN through RETURN are one contiguous opcode range; ATHROW is left to the
			// handler, and a return before a constructor's probe starts gets nothing.
			if (fStarted && opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
				Type result = Type.getReturnType(fDescriptor);
				if (result.getSize() == 1) {
					// One-slot value: value, value, then tracer, swapped to value, tracer, value;
					// the call takes the last two and leaves the value to return.
					mv.visitInsn(Opcodes.DUP);
					mv.visitVarInsn(Opcodes.ALOAD, fSlot);
					mv.visitInsn(Opcodes.SWAP);
				} else if (result.getSize() == 2) {
					// Two-slot value: v v, then v v t; DUP_X2 gives v t v t and POP leaves v t v,
					// so the call again leaves one copy to return.
					mv.visitInsn(Opcodes.DUP2);
					mv.visitVarInsn(Opcodes.ALOAD, fSlot);
					mv.visitInsn(Opcodes.DUP_X2);
					mv.visitInsn(Opcodes.POP);
				}
				if (result.getSize() > 0)
					mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, kTracer, "IParameterizedMethodTracer_setReturnValue", "(" + slotType(result) + ")V", true);
				finish();
			}
			super.visitInsn(opcode);
		}

		private void finish() {
			mv.visitVarInsn(Opcodes.ALOAD, fSlot);
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, kMethodTracer, "IMethodTracer_finishTrace", "()V", true);
		}

		/** Every exception leaving the body reaches the tracer, then goes on unchanged. */
		public void visitMaxs(int maxStack, int maxLocals) {
			if (fStarted) {
				// A null type catches every throwable; placing end before handler keeps the
				// handler out of its own range.
				Label end = new Label(), handler = new Label();
				mv.visitLabel(end);
				mv.visitTryCatchBlock(fStart, end, handler, null);
				mv.visitLabel(handler);
				mv.visitInsn(Opcodes.DUP);
				mv.visitVarInsn(Opcodes.ALOAD, fSlot);
				mv.visitInsn(Opcodes.SWAP);
				mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, kTracer, "IParameterizedMethodTracer_setThrownException", "(Ljava/lang/Object;)V", true);
				finish();
				mv.visitInsn(Opcodes.ATHROW);
			}
			// One more local for the tracer.
			super.visitMaxs(maxStack, maxLocals + 1);
		}

		private int shift(int local) {
			// Example: with fSlot 4, the method's own local 4 becomes 5 and its arguments in 0 to
			// 3 stay put.
			return local >= fSlot ? local + 1 : local;
		}

		public void visitVarInsn(int opcode, int local) {
			super.visitVarInsn(opcode, shift(local));
		}

		public void visitIincInsn(int local, int increment) {
			super.visitIincInsn(shift(local), increment);
		}

		public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
			super.visitLocalVariable(name, descriptor, signature, start, end, shift(index));
		}

		public org.objectweb.asm.AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String descriptor, boolean visible) {
			int[] shifted = new int[index.length];
			for (int i = 0; i < index.length; i++)
				shifted[i] = shift(index[i]);
			return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, shifted, descriptor, visible);
		}

		private static String slotType(Type type) {
			// Arrays and objects (sorts from ARRAY on) are passed as Object, so one setter
			// overload serves every reference type; primitives keep their own descriptor.
			return type.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : type.getDescriptor();
		}
	}
}
