/*
 * Builds TransactionComponentData snapshot trees from a chain of intelligent-instrumentation stack
 * elements and the InvocationData frames found through parent links. getElementStack and
 * populateInvocationDataStack each push innermost first, so popping yields outermost first. Each
 * popped element is matched by invocation id to an InvocationData. A match contributes that
 * frame's blame components with full parameters; otherwise the element alone becomes one
 * component. Each new piece is hung under the deepest first-child of the tree built so far, and
 * realizeSubcomponent turns the pending tempChildren lists into subnode arrays. The result may be
 * wrapped in a business component, then tagged and validated.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class encapsulates the high performance intelligent instrumentation helper logic
 *
 */

public class HighPerformanceIntelligentStackHelper {

	/**
	 * Throttle state: no throttling.
	 */
	public final static int kThrottleState_None = 11;

	/**
	 * Throttle state: reduce Intelligent Instrumentation.
	 */
	public final static int kThrottleState_ReduceII = 12;
	/**
	 * Throttle state: disable Intelligent Instrumentation.
	 */
	public final static int kThrottleState_DisableII = 13;

	/**
	 * Volatile, so a value set by one thread is seen by others without locking.
	 */
	public static volatile int kThrottleReduceIITopCount = 3;

	/**
	 * Separates ClassName and MethodName
	 */
	public static final String kClassNameMethodNameSeparator = "::";
	/**
	 * The element chain ends at lastChildWithException when one is given, otherwise at
	 * elementWithMTERTracer. Until the element whose InvocationData is data has been processed,
	 * components carry the caller's errorMessage. That element gets error itself. After it, deeper
	 * components get an empty message unless their own element recorded a thrown exception.
	 * Returns null when no root component can be built.
	 */
	public static TransactionComponentData getErrorTransactionSnapshotFromStack(IStackElement data, IIntelligentInstrumentationStackElement elementWithMTERTracer, Runnable t, Throwable error, String errorMessage, IIntelligentInstrumentationStackElement lastChildWithException)
	{
		Stack deepElementsStack = new Stack();

		IIntelligentInstrumentationStackElement lastElement = (lastChildWithException != null ? lastChildWithException : elementWithMTERTracer);

		// Counted before any pops, so "Total Methods" reports every element collected, root
		// included, after the depth limit in getElementStack.
		getElementStack(deepElementsStack, lastElement);

		int stackLength = deepElementsStack.size();

		Stack invocationDataStack = new Stack();
		populateInvocationDataStack(invocationDataStack, data);

		IIntelligentInstrumentationStackElement popped = (IIntelligentInstrumentationStackElement) deepElementsStack.pop();
		Throwable errorForData = null;
		String errorMessageForData = errorMessage;
		if(lastChildWithException != null)
		{
			if(popped == lastChildWithException)
			{
				errorForData = lastChildWithException.getInvocationThrownException();
				errorMessageForData = HighPerformanceIntelligentErrorFeature.constructErrorMessage(lastChildWithException);
			}
		}
		TransactionComponentData root = null;
		InvocationData poppedInvocationData = null;

		// stackCursor starts at the outermost InvocationData. It moves one frame deeper only after
		// a match, so each id lookup walks parents from the next frame that has not been used yet.
		IStackElement stackCursor = (IStackElement) invocationDataStack.pop();
		int invocationId = popped.getInvocationId();
		boolean triggerElementPopped = false;

		if(invocationId != -1)
			poppedInvocationData = getInvocationDataFromStack(invocationId, stackCursor);

		long currTimeInMillisend = MasterClock.currentTimeMillis();
		if(poppedInvocationData != null)
		{
			if(poppedInvocationData == data)
			{
				errorForData = error;
				errorMessageForData = errorMessage;
				triggerElementPopped = true;
			}
			if(! invocationDataStack.empty())
				stackCursor = (IStackElement) invocationDataStack.pop();
			root = getTransanctionSnapShotFromInvocationData(t, errorMessage, errorForData, poppedInvocationData, currTimeInMillisend);
		}
		else
			root = getTransanctionSnapshotFromStackElement(t, errorMessage, errorForData, popped, currTimeInMillisend);

		if(root == null)
			return null;

		TransactionComponentData cursor = null;
		// New children attach to the deepest first-child, so the snapshot is a single chain from
		// root to the innermost element.
		cursor = getLastComponent(root);
		if(cursor != null)
		{
			errorMessageForData = errorMessage;
			while(! deepElementsStack.isEmpty())
			{
				poppedInvocationData = null;
				popped = (IIntelligentInstrumentationStackElement) deepElementsStack.pop();
				errorForData = null;
				// Once the trigger element has been processed, the message is reset on every pass
				// and is only refilled for elements that themselves hold an exception.
				if(triggerElementPopped)
					errorMessageForData = "";
				if(lastChildWithException != null && popped == lastChildWithException)
				{
					errorForData = lastChildWithException.getInvocationThrownException();
					errorMessageForData = HighPerformanceIntelligentErrorFeature.constructErrorMessage(popped);
				}else
				{
					if(triggerElementPopped)
					{
						if(popped.hasInvocationThrownException())
						{
							errorMessageForData = HighPerformanceIntelligentErrorFeature.constructErrorMessage(popped);
							errorForData = null;
						}
					}
				}
				TransactionComponentData child = null;
				invocationId = popped.getInvocationId();
				if(invocationId != -1)
					poppedInvocationData = getInvocationDataFromStack(invocationId, stackCursor);
				if(poppedInvocationData != null)
				{
					if(poppedInvocationData == data)
					{
						errorForData = error;
						triggerElementPopped = true;
					}
					if(! invocationDataStack.empty())
						stackCursor = (IStackElement) invocationDataStack.pop();
					child = getTransanctionSnapShotFromInvocationData(t, errorMessageForData, errorForData, poppedInvocationData, currTimeInMillisend);
				}
				if(child == null)
						child = getTransanctionSnapshotFromStackElement(t, errorMessageForData, errorForData, popped, currTimeInMillisend);
				if(child != null)
				{
					cursor.tempChildren.add(child);
					// Realizing the cursor also realizes the new child, which gives a lone
					// stack-element child kNoCalledComponents before getLastComponent reads its
					// subnode count.
					realizeSubcomponent(cursor);
					cursor = getLastComponent(child);
					if(poppedInvocationData == data)
					{
						// The failing frame's component parameters are copied and stored in the
						// error container under that frame's invocation id.
						HashMap paramMap = extractParametersFromTCD(child);
						ErrorElementsParameterContainer errorContainer = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getErrorElementsParameterContainer();
						errorContainer.addParameters(poppedInvocationData.getInvocationId(), paramMap);
					}
				}

			}
			// A root that is not already a business segment may be wrapped by the business
			// component built from it. When a wrapper is returned it becomes the root, so the tags
			// below land on the wrapper.
			if(! root.getResource().startsWith("Business Segment"))
			{
				TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
				if(bizDefComponent != null)
				{
					realizeSubcomponent(bizDefComponent);
					root = bizDefComponent;
				}
			}
			root.setParameterValue("Trace Type", "ErrorSnapshot");
			root.setParameterValue("Total Methods", new Integer(stackLength).toString());
			IntelligentTransactionHarvesterHelper.validateTransactionFromIntelligentInstrumentation(root, null);
			return root;
		}
		return root;
	}
	/**
	 * Copies each key and value into a new HashMap; the values themselves are shared with the
	 * component.
	 */
	private static HashMap extractParametersFromTCD(TransactionComponentData child) {
		HashMap map = new HashMap();
		Map paramMap = child.getParameters();
		Set keys = paramMap.keySet();
		Iterator it = keys.iterator();
		while(it.hasNext())
		{
			String key = (String) it.next();
			map.put(key, paramMap.get(key));
		}

		return map;

	}

	/**
	 * Snapshots the transaction in progress, starting from the outermost InvocationData on the
	 * parent chain. Returns null if there is no such frame, if that frame carries no
	 * high-performance virtual stack, if currentElement finds no element, or if no root component
	 * is built.
	 */
	public static TransactionComponentData getTransactionSnapshotFromStack(IStackElement data, Runnable t, Throwable error, String errorMessage)
	{
		Stack<IStackElement> invocationDataStack = new Stack<IStackElement>();
		populateInvocationDataStack(invocationDataStack, data);
		if(invocationDataStack.isEmpty())
			return null;
		IStackElement topElement = invocationDataStack.peek();
		if(! (topElement instanceof InvocationData))
			return null;

		InvocationData topElementData = (InvocationData) topElement;
		Object highPerfVirtualStack = topElementData.getHighPerformanceIntelligenceStackElementVirtualStack();
		if(highPerfVirtualStack == null || (! (highPerfVirtualStack instanceof HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack)))
			return null;

		HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack iiVirtualStack = (HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack) highPerfVirtualStack;
		Stack<IIntelligentInstrumentationStackElement> deepElementsStack = new Stack<IIntelligentInstrumentationStackElement>();
		IIntelligentInstrumentationStackElement lastDeepElement = currentElement(topElementData, iiVirtualStack);
		if(lastDeepElement == null)
			return null;

		getElementStack(deepElementsStack, lastDeepElement);

		int stackLength = deepElementsStack.size();

		IIntelligentInstrumentationStackElement popped = (IIntelligentInstrumentationStackElement) deepElementsStack.pop();
		Throwable errorForData = null;
		String errorMessageForData = errorMessage;
		TransactionComponentData root = null;
		InvocationData poppedInvocationData = null;

		// As in the error variant, only errorForData set for the root match flows into every later
		// child, because the loop never resets it.
		IStackElement stackCursor = invocationDataStack.pop();
		int invocationId = popped.getInvocationId();
		if(invocationId != -1)
			poppedInvocationData = getInvocationDataFromStack(invocationId, stackCursor);

		long currTimeInMillisend = MasterClock.currentTimeMillis();
		if(poppedInvocationData != null)
		{
			if(poppedInvocationData == data)
			{
				errorForData = error;
				errorMessageForData = errorMessage;
			}
			if(! invocationDataStack.empty())
				stackCursor = (IStackElement) invocationDataStack.pop();
			root = getTransanctionSnapShotFromInvocationData(t, errorMessage, errorForData, poppedInvocationData, currTimeInMillisend);
		}
		else
			root = getTransanctionSnapshotFromStackElement(t, errorMessage, errorForData, popped, currTimeInMillisend);

		if(root == null)
			return null;

		TransactionComponentData cursor = null;
		cursor = getLastComponent(root);
		if(cursor != null)
		{
			errorMessageForData = errorMessage;
			while(! deepElementsStack.isEmpty())
			{
				poppedInvocationData = null;
				popped = deepElementsStack.pop();
				TransactionComponentData child = null;
				invocationId = popped.getInvocationId();
				if(invocationId != -1)
					poppedInvocationData = getInvocationDataFromStack(invocationId, stackCursor);
				if(poppedInvocationData != null)
				{
					if(! invocationDataStack.empty())
						stackCursor = (IStackElement) invocationDataStack.pop();
					child = getTransanctionSnapShotFromInvocationData(t, errorMessageForData, errorForData, poppedInvocationData, currTimeInMillisend);
				}
				if(child == null)
						child = getTransanctionSnapshotFromStackElement(t, errorMessageForData, errorForData, popped, currTimeInMillisend);
				if(child != null)
				{
					cursor.tempChildren.add(child);
					realizeSubcomponent(cursor);
					cursor = getLastComponent(child);
				}

			}
			// Checked after the tree is built, so an element that finished meanwhile also discards
			// the snapshot.
			if(lastDeepElement.isFinished())
				return null;
			if(! root.getResource().startsWith("Business Segment"))
			{
				TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
				if(bizDefComponent != null)
				{
					realizeSubcomponent(bizDefComponent);
					root = bizDefComponent;
				}
			}
			root.setParameterValue("Trace Type", "ErrorSnapshot");
			root.setParameterValue("Total Methods", new Integer(stackLength).toString());
			IntelligentTransactionHarvesterHelper.validateTransactionFromIntelligentInstrumentation(root, null);
			return root;
		}
		return root;
	}

	/**
	 * Pushes each InvocationData reached from data through its parents, starting with data. The
	 * callback always returns false, so the walk never stops early, and the outermost frame ends
	 * up on top.
	 */
	private static void populateInvocationDataStack(final Stack<IStackElement> stack, IStackElement data) {
		IStackElement cursorData = data;

		StackRecursionHelper.staticSafeRecurseAccessParent(cursorData, new IStackElementCallbackOnRecursion() {
			public boolean doOnElement(IStackElement pivot) {
				if(pivot instanceof InvocationData)
					stack.push(pivot);
				return false;
			}
		});
	}

	/**
	 * Walks down the first subnodes until finding the "last"
	 * TransactionComponentData.
	 *
	 * @param root
	 *            The TranscationComponentData (inclusive) under which the last
	 *            TransactionComponentData is searched; cannot be null
	 * @return The last TransactionComponentData.
	 */
	private static TransactionComponentData getLastComponent(TransactionComponentData root) {
		TransactionComponentData temp = root;
		while (temp.getSubNodeCount() > 0) {
			temp = (TransactionComponentData)temp.getSubNode(0);
		}
		return temp;
	}

	/**
	 *
	 * @param data - cannot be null
	 * @param r
	 * @param errorMessage
	 * @param error
	 */
	private static void fillComponentParams(TransactionComponentData component, InvocationData data, Runnable r, String errorMessage, Throwable error) {

		// data must not be null, and its probe information must supply the identification and the
		// callback array used below.
		ProbeIdentification dataProbIdentification = data.getProbeInformation().getProbeIdentification();

		HashMap parameters = new HashMap();
		// The map is attached before it is filled, so the component holds every entry added below.
		component.setParameters(parameters);
		parameters.put("Method", dataProbIdentification.getProbeMethodName());
		parameters.put("Method Descriptor", dataProbIdentification.getProbeMethodDescriptor());
		parameters.put("Class", dataProbIdentification.getRuntimeFullClassName());
		parameters.put("Resource Name", component.getResource());

		// add optional parameters from agent or probe extension via callback
		data.addParameterCallbacks(parameters);
		IFactoryLevelParameterCallback[] staticCallbacks = data.getProbeInformation().getCallbacks();
		for (int i = 0; i < staticCallbacks.length; i++) {
			if (staticCallbacks[i] != null)
				staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
		}

		// A Thread contributes its name and, when present, its group name. Any other runnable
		// contributes its toString() and the group name "NA". A null runnable adds neither entry.
		if(r instanceof Thread)
		{
			Thread t = (Thread) r;
			ThreadGroup tg = t.getThreadGroup();
			String name = InvocationData.limitSize(t.getName());
			if(name != null)
			{
				parameters.put("Thread Name", name);
			}
			if (tg != null)
			{
				name = InvocationData.limitSize(tg.getName());
				if(name != null)
				{
					parameters.put("Thread Group Name", name);
				}
			} else {
				if (Logger.isDebugEnabled())
					Logger.logDebugMessage("Threadgroup for thread "+t+" is null");
			}
		}
		else if(r != null)
		{
			String name = InvocationData.limitSize(r.toString());
			if(name != null)
			{
				parameters.put("Thread Name", name);
			}
			parameters.put("Thread Group Name", "NA");
		}

		// Error entries are added only when a message is given. "Exception" uses the top stack
		// frame, or the message if the trace is empty; for example, a trace whose first frame
		// prints "a.B.run(B.java:7)" stores that string.
		if(errorMessage != null)
		{
			parameters.put("Error Message", InvocationData.limitSize(errorMessage));
			parameters.put("Trace Type", "ErrorSnapshot");

			if(error != null)
			{
				StackTraceElement[] stackTraceElements = error.getStackTrace();
				if(stackTraceElements.length > 0)
					parameters.put("Exception", InvocationData.limitSize(stackTraceElements[0].toString()));
				else
					parameters.put("Exception", InvocationData.limitSize(errorMessage));
			}
		}
	}

	public static InvocationData getInvocationDataFromStack(int invocationId, IStackElement lastInStack)
	{
		// With no starting point, the search begins at the top of VirtualStack.
		if(lastInStack == null)
			lastInStack = VirtualStack.peek();

		final int id= invocationId;
		// The callback returns true on the first InvocationData whose id matches, and that element
		// is the one cast and returned.
		InvocationData result = (InvocationData) StackRecursionHelper.staticSafeRecurseAccessParent(lastInStack, new IStackElementCallbackOnRecursion() {
			public boolean doOnElement(IStackElement pivot) {
				if(pivot instanceof InvocationData)
				{
					InvocationData current = (InvocationData) pivot;
					if(current.getInvocationId() == id)
						return true;
				}
				return false;
			}
		});

		return result;
	}

	/**
	 *
	 * @param data
	 * @return the root of the TransactionComponentData tree built from the invocation data, or null if there is none
	 */
	public static TransactionComponentData getTransanctionSnapShotFromInvocationData(Runnable t, String errorMessage, Throwable error, InvocationData data, long currTimeInMillisend) {
		if(data.getCursor() == null)
			return null;

		// Every component in the chain gets the same start time and the same rough duration,
		// measured from the frame's wall-clock start to the shared end time.
		long startTime = data.getWallClockStartTime();
		long roughlyDuration = currTimeInMillisend - startTime;
		ITransactionElement element;
		TransactionComponentData root = null;
		TransactionComponentData curComponent = null;
		TransactionComponentData nextComponent = null;
		boolean isRootComponentAlreadySet = false;
		int i = 0;
		// Only BlameTransactionElement cursors become components. The first becomes the root and
		// each later one nests under the previous one; for example, cursors [blame A, other, blame
		// B] give A with child B. With no blame cursors the root stays null, realizeSubcomponent
		// ignores it, and null is returned.
		while(i < data.getStartCursorsCount())
		{
			element = data.getStartCursorAt(i);
			if(element instanceof BlameTransactionElement)
			{
				nextComponent = TransactionComponentData.createMilliSecTransactionComponentData(((BlameTransactionElement)element).getComponentName(), startTime, roughlyDuration);
				fillComponentParams(nextComponent, data, t, errorMessage, error);

				nextComponent.tempChildren = new ArrayList<TransactionComponentData>(4);

				if (!isRootComponentAlreadySet) {
					root = nextComponent;
					curComponent = root;
					isRootComponentAlreadySet = true;
				}
				else {
					curComponent.tempChildren.add(nextComponent);
					curComponent = nextComponent;
				}
			}
			i++;
		}
		realizeSubcomponent(root);
		return root;

	}

	/**
	 * Builds one component with only method, descriptor and class plus any error entries. Its
	 * empty tempChildren list makes realization give it no called components.
	 */
	public static TransactionComponentData getTransanctionSnapshotFromStackElement(Runnable t, String errorMessage, Throwable error, IIntelligentInstrumentationStackElement data, long currTimeInMillisend) {

		long startTime = data.getWallClockStartTime();
		long duration = currTimeInMillisend - startTime;

		TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(data.getComponentName(), startTime, duration);

		HashMap parameters = new HashMap();
		component.setParameters(parameters);
		parameters.put("Method", data.getProbeMethodName());
		parameters.put("Method Descriptor", data.getProbeMethodDescriptor());
		parameters.put("Class", data.getProbeClassName());

		if(error != null)
		{
			StackTraceElement[] stackTraceElements = error.getStackTrace();
			if(stackTraceElements.length > 0)
				parameters.put("Exception", InvocationData.limitSize(stackTraceElements[0].toString()));
			else
				parameters.put("Exception", InvocationData.limitSize(errorMessage));
		}
		if(errorMessage != null)
			parameters.put("Error Message", errorMessage);

		component.tempChildren = new ArrayList<TransactionComponentData>(4);
		return component;
	}

	/**
	 * Recursively turns each tempChildren list into the node's subnode array, then clears the
	 * list. An empty list leaves subnodes that are already set untouched, so realizing a node a
	 * second time keeps its children.
	 */
	public static void realizeSubcomponent(TransactionComponentData root) {
		if (root == null) return;

		List tempChildren = root.tempChildren;
		int size = tempChildren.size();

		if (size == 0) {
			if (root.getSubNodes() == null) root.setSubNodes(TransactionComponentData.kNoCalledComponents);
			return;
		}

		TransactionComponentData[] subComponent = new TransactionComponentData[size];
		root.setSubNodes((TransactionComponentData[]) tempChildren.toArray(subComponent));
		root.tempChildren.clear();
		for (int j = 0; j < size; j++) realizeSubcomponent(subComponent[j]);
	}


	/**
	 * Pushes lastElement, then its ancestors, and always pushes the element with no parent, which
	 * ends up on top.
	 */
	private static void getElementStack(Stack<IIntelligentInstrumentationStackElement> inStack, IIntelligentInstrumentationStackElement lastElement) {

		int hardMaxLimit = StackRecursionHelper.kMaxRecursive;
		int numThrottledHard = 0;
		inStack.push(lastElement);
		IIntelligentInstrumentationStackElement currElement = (IIntelligentInstrumentationStackElement) lastElement.getParent();
		IIntelligentInstrumentationStackElement parentElement = null;

		while(currElement != null)
		{
			parentElement = (IIntelligentInstrumentationStackElement) currElement.getParent();
			if(parentElement == null)
			{
				inStack.push(currElement);
				break;
			}
			// Once the stack holds kMaxRecursive - 1 elements, further middle ancestors are
			// counted instead of pushed. The snapshot then keeps the innermost part of the chain
			// plus the outermost element.
			if(inStack.size()+1 >= hardMaxLimit)
			{
				numThrottledHard++;
			}
			else {
					inStack.push(currElement);
			}
			currElement = parentElement;
		}
		// Only reports sizes in a debug message; any exception from it is ignored so the collected
		// stack is still returned.
		try
		{
			IAgent agent = AgentShim.getAgent();
			if(agent != null)
			{
				if(agent.IAgent_getModuleFeedback().isDebugEnabled())
				{
					currElement = inStack.peek();
					if(currElement != null)
					{
						String funcName = currElement.getComponentName();
						agent.IAgent_getModuleFeedback().debug("Intelligent Error Snapshot has " + inStack.size() + " components. It skipped " + numThrottledHard + " intelligent components for " + funcName);
					}
				}
			}
		}catch(Exception ex)
		{
		}
	}

	/**
	 * Returns null when data has invocation id -1. Otherwise it copies the top element of the
	 * virtual stack, sharing its stack, and walks up the parents. It stops at the element whose id
	 * matches data, at the first stalled element, or at null when it runs out of parents.
	 */
	public static HighPerformanceIntelligenceStackElement currentElement(InvocationData data, HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack iiVirtualStack) {

		HighPerformanceIntelligenceStackElement current = null;
		int id = data.getInvocationId();
		if(id != -1)
		{
			HighPerformanceIntelligenceStackElement peeked = (HighPerformanceIntelligenceStackElement) HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.peek(iiVirtualStack);
			current = new HighPerformanceIntelligenceStackElement(peeked.fCurrentCursor);
			current.fStack = peeked.fStack; // short cut
			long stallThreshold = StallFeatureBase.sStallThreshold.get();
			// An element counts as not stalled if it finished in under the threshold or is still
			// running with elapsed time under it. For example, with a 5000 ms threshold, a top
			// element running 2000 ms is checked and left, and a parent running 6000 ms is
			// returned. A stalled top element is returned at once.
			boolean hasFinished = current.isFinished();
				// no stall
			while((hasFinished && (current.getDuration() < stallThreshold)) || (!hasFinished && (System.currentTimeMillis()-current.getStartTime() < stallThreshold)))
			{
				if(current.getInvocationId() == id)
					break;
				current = (HighPerformanceIntelligenceStackElement) current.getParent();
				if(current == null)
					break;
				hasFinished = current.isFinished();
			}
		}
		return current;
	}

	/**
	 * Class name and method name joined by the separator
	 *
	 * @return name
	 */
	public static String getElementName(ProbeIdentification probeIdentity) {
		// Joins class and method with "::"; for example, class "a.B" and method "run" give
		// "a.B::run".
		return probeIdentity.getProbeClassName() + HighPerformanceIntelligentStackHelper.kClassNameMethodNameSeparator + probeIdentity.getProbeMethodName();
	}

}
