package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Base class for the {@link IChildEditor IChildEditors} used by
 * WilyTransactionStructure to age nodes. Children meeting the aging
 * criterion are removed, and the whole subtree of a removed child is
 * notified and cleared.
 */
public abstract class AAgingChildrenEditor implements IChildEditor
{
	/** This editor's feedback channel. */
	protected final IModuleFeedbackChannel feedback;

	/**
	 * Constructs an aging children editor.
	 * 
	 * @param feedback
	 *            The editor's feedback channel.
	 */
	public AAgingChildrenEditor(IModuleFeedbackChannel feedback)
	{
		this.feedback = feedback;
	}

	@Override
	public boolean removeElement(ITransactionElement child, Object extra)
	{
		if (meetsAgingCriterion(child, extra))
		{
			feedback.debug(WilyTransactionStructure.kWilyHarvestingModule,
					child.toString() + " is aged out."); //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this child qualifies to be removed from the parent's
	 * children.
	 * 
	 * @param child
	 *            The child whose criterion is being checked.
	 * @param extra
	 *            Extra information for the criterion's calculation.
	 * @return <code>true</code> if aging satisfies the criterion;
	 *         <code>false</code> otherwise.
	 */
	protected abstract boolean meetsAgingCriterion(ITransactionElement child, Object extra);

	/**
	 * Walks the removed subtree with an explicit stack instead of recursion, so deep trees cannot
	 * overflow the call stack. Each element is notified, then its children are pushed through the
	 * editor before they are cleared, so every descendant is visited once.
	 */
	@Override
	public void onPostRemove(ITransactionElement child)
	{
		AChildReadEditorStack pendingEditors = new AChildReadEditorStack();
		pendingEditors.push(child);

		// The stack's editor pushes each child it is offered back onto this same stack.
		IChildRead aEditor = pendingEditors.getEditor();

		while (!pendingEditors.isEmpty())
		{
			ITransactionElement currentElement = (ITransactionElement) pendingEditors.pop();
			// Null entries on the stack are skipped
			if (currentElement != null)
			{
				currentElement.notifyRemoved();

				if (currentElement instanceof IEditableTransactionElement)
				{
					IEditableTransactionElement aCurrentEditedElement = (IEditableTransactionElement) currentElement;
					aCurrentEditedElement.offerChildrenForRead(aEditor);
					aCurrentEditedElement.clearAllChildren();
				}
			}
		}
	}
}
