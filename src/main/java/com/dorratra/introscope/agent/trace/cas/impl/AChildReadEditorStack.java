package com.dorratra.introscope.agent.trace.cas.impl;

import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.ArrayList;

/**
 * Work stack for walking a transaction structure without recursion: its editor pushes every child
 * it is offered, so popping until empty visits the whole subtree. Not thread safe.
 */
public class AChildReadEditorStack {

	private final ArrayList fStack = new ArrayList();

	/**
	 * One editor serves the whole walk: hand it to each popped element's children so that they get
	 * pushed.
	 */
	private final IChildRead fEditor = new IChildRead() {
		public void readElement(ITransactionElement element) {
			push(element);
		}
	};

	public AChildReadEditorStack() {
	}

	public void push(ITransactionElement element) {
		fStack.add(element);
	}

	/**
	 * Null when the stack is empty.
	 */
	public Object pop() {
		int size = fStack.size();
		// Last in, first out: removing the last entry avoids shifting the rest of the list.
		return size == 0 ? null : fStack.remove(size - 1);
	}

	public boolean isEmpty() {
		return fStack.isEmpty();
	}

	public void clear() {
		fStack.clear();
	}

	public IChildRead getEditor() {
		return fEditor;
	}
}
