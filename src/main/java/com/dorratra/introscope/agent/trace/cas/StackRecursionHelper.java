/*
 * Walks parent links from a stack or transaction element and calls a callback on each, with a step
 * cap so a cyclic or very deep chain cannot loop forever. The cap defaults to the shared
 * kMaxRecursive, which initializeMaxRecursionHelper replaces.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

public class StackRecursionHelper {
	
	public static volatile int kMaxRecursive = 4096;
	
	public static IStackElement staticSafeRecurseAccessParent(final IStackElement stackElement, final IStackElementCallbackOnRecursion callback) {
		return staticSafeRecurseAccessParent(stackElement,callback,kMaxRecursive);
	}
	
	/**
	 * Returns the first element for which the callback returns true, or null when the chain ends.
	 * The cap is checked after each step, even a step that reached null: with maxRecursion 2 the
	 * third step throws, so at most three elements are visited.
	 */
	public static IStackElement staticSafeRecurseAccessParent(final IStackElement stackElement, final IStackElementCallbackOnRecursion callback, final int maxRecursion) {
		IStackElement pivot = stackElement;
		int i = 0;
		while(pivot != null) {
			if(callback.doOnElement(pivot)) return pivot;
			pivot =  pivot.getParent();
			if(++i > maxRecursion) throw new TransactionTransitionException("Max number of element in the stack exceeded");
		}
		return pivot;
	}	

	/**
	 * Callback results are ignored here, and reaching the cap stops the walk without an error.
	 */
	public static void staticSafeRecurseAccessAll(final IStackElement stackElement, final IStackElementCallbackOnRecursion callback, final int maxRecursion) {
		IStackElement pivot = stackElement;
		int i = 0;
		while(pivot != null) {
			callback.doOnElement(pivot);
			pivot =  pivot.getParent();
			if(++i > maxRecursion) return;
		}		
	}	
	
	/**
	 * Same walk and cap as the stack version, over transaction elements.
	 */
	public static ITransactionElement staticSafeRecurseAccessParent(final ITransactionElement txnElement, final ITransactionElementCallbackOnRecursion callback, final int maxRecursion) {
		ITransactionElement pivot = txnElement;
		int i = 0;
		while(pivot != null) {
			if(callback.doOnElement(pivot)) return pivot;
			pivot =  pivot.getParent();
			if(++i > maxRecursion) throw new TransactionTransitionException("Max number of transaction elements in the stack exceeded");
		}
		return pivot;
	}
	
	public static void initializeMaxRecursionHelper(final int value) {
		kMaxRecursive = value;
	}

}
