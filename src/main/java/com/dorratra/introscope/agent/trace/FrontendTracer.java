package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Blame point that opens a transaction: its component becomes the front boundary of the blame
 * stack while it runs. The "is.frontend.unless" parameter lists classes (comma separated) for
 * which the tracer does not act.
 */
public abstract class FrontendTracer extends BlamePointTracer {

	private static final String kIsFrontendUnlessKey = "is.frontend.unless";

	private final Set fClassesToSkip;

	/**
	 * The runtime class of a factory never changes, so once a skipped class is seen the tracer
	 * stays skipped.
	 */
	private volatile boolean fSkippedClass;

	public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fClassesToSkip = parseClassList(getParameter(kIsFrontendUnlessKey));
	}

	private static Set parseClassList(String list) {
		if (list == null) {
			// The shared empty set is immutable, and adding to it throws
			// UnsupportedOperationException.
			return Collections.EMPTY_SET;
		}
		Set result = new HashSet();
		for (StringTokenizer tokens = new StringTokenizer(list, ","); tokens.hasMoreTokens();) {
			// Example: " a.B , ,c.D" gives {a.B, c.D}, with blank entries dropped after trimming.
			String className = tokens.nextToken().trim();
			if (className.length() > 0) {
				result.add(className);
			}
		}
		return result;
	}

	protected Collection getClassesToSkip() {
		return fClassesToSkip;
	}

	protected void setSkippedClass() {
		// One-way: nothing in this class clears the flag again.
		fSkippedClass = true;
	}

	protected boolean isSkippedClass() {
		return fSkippedClass;
	}

	/**
	 * Starts the blame point, then marks its component as the front boundary.
	 */
	protected void doStartFrontendTrace(int tracerIndex, InvocationData data, String componentName) {
		doStartBlamePointTrace(tracerIndex, data, componentName);
		IBlameStack blameStack = data.getStack(getComponentTracer(), true);
		// With no stack, no boundary is set, although the blame point has already started.
		if (blameStack != null) {
			blameStack.setFrontBoundary(componentName);
		}
	}

	/**
	 * The boundary stays set while the blame point records, so the default backend of this
	 * frontend is still found; it is popped afterwards.
	 */
	protected void doFinishFrontendTrace(int tracerIndex, InvocationData data, String componentName) {
		doFinishBlamePointTrace(tracerIndex, data, componentName);
		IBlameStack blameStack = data.getStack(getComponentTracer(), false);
		if (blameStack != null) {
			blameStack.frontBoundaryPopped(componentName);
		}
	}
}
