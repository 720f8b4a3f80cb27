package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.transformer.Directives;
import com.dorratra.introscope.agent.transformer.ModeledClassFile;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers for the current directives: a class may be redefined if the JVM allows it and it is not
 * the agent's own; it has tracers if a trace directive applies to it.
 */
public class DynamicInstrumentationFilter implements IDynamicInstrumentationFilter {

	private final TransformerAdministrator fAdministrator;
	private final DynamicInstrumentationTransformer fTransformer;
	private final List fFilters = new CopyOnWriteArrayList();

	public DynamicInstrumentationFilter(TransformerAdministrator administrator, DynamicInstrumentationTransformer transformer) {
		fAdministrator = administrator;
		fTransformer = transformer;
	}

	/** Further filters; each must also allow a class to be redefined. */
	public void add(IDynamicInstrumentationFilter filter) {
		fFilters.add(filter);
	}

	public boolean canRedefine(Class cls) {
		// Arrays, primitives and the agent's own classes can never be redefined.
		if (cls == null || cls.isArray() || cls.isPrimitive() || TransformerAdministrator.isExcluded(cls.getName().replace('.', '/')))
			return false;
		Object instrumentation = fTransformer.getInstrumentation();
		// The JVM's isModifiableClass check applies only when the stored object is an
		// Instrumentation.
		if (instrumentation instanceof Instrumentation && !((Instrumentation) instrumentation).isModifiableClass(cls))
			return false;
		// Every added filter must agree. The copy-on-write list lets filters be added while this
		// runs.
		for (int i = 0; i < fFilters.size(); i++) {
			if (!((IDynamicInstrumentationFilter) fFilters.get(i)).canRedefine(cls))
				return false;
		}
		return true;
	}

	/** True if the class will get probes now, or had probes that may go. */
	public boolean isLikelyToChangeIfRedefined(Class cls) {
		// wasInstrumented covers classes whose probes would be removed under the current
		// directives.
		return !cls.isInterface() && (fAdministrator.wasInstrumented(cls.getName()) || hasTracers(cls));
	}

	public boolean hasTracers(Class cls) {
		String name = cls.getName().replace('.', '/');
		Directives directives = fAdministrator.getDirectives();
		// The cheap name checks come first. Modeling the class is the expensive step.
		if (cls.isInterface() || cls.isArray() || cls.isPrimitive() || directives.isEmpty() || TransformerAdministrator.isExcluded(name) || !directives.mayMatch(name))
			return false;
		IModeledClass model = null;
		try {
			model = ModeledClassFile.forClass(cls);
		} catch (RuntimeException e) {
		}
		return directives.hasTracers(model != null ? model : ACodeIntrospectionService.SimpleModeledClass.getInstance(cls));
	}

	public boolean canRedefine(IModeledClass cls, IModeledMethod method) {
		String name = cls.getClassName().getContainerAndPackageAndNameString();
		// Methods without bytecode, such as abstract or native ones, cannot take a probe.
		return !cls.isInterface() && method.hasBytecode() && !TransformerAdministrator.isExcluded(name) && !fAdministrator.getDirectives().isSkipped(name);
	}

	public boolean hasTracers(IModeledClass cls, IModeledMethod method) {
		Directives directives = fAdministrator.getDirectives();
		return canRedefine(cls, method) && directives.encodingFor(cls, directives.flagsOf(cls), method) != null;
	}
}
