package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Removes one given element from a transaction structure and then tears down the removed subtree.
 * removeElement matches the target by identity, looking inside a SetElement wrapper. onPostRemove
 * walks the subtree with a stack whose read handle is offered each element's children, until the
 * stack is empty.
 */
class RemoveSubtreeEditor implements IChildEditor{
    private final boolean isTraceEnabled;
    private final IModuleFeedbackChannel feedback;
    private final ITransactionElement fChild;

	RemoveSubtreeEditor(IModuleFeedbackChannel feedback, ITransactionElement element){
		this.feedback = feedback;
		fChild = element;
		// The trace flag for the harvesting module is read once, at construction.
		isTraceEnabled = feedback.isTraceEnabled(WilyTransactionStructure.kWilyHarvestingModule);
	}
	
	/**
     * Removes the element if it (or the element wrapped by a SetElement) is the child to remove.
     */
    public boolean removeElement(ITransactionElement e, Object key) {
        ITransactionElement element = e;
        // A SetElement is unwrapped so that a wrapped copy of the target also matches.
        if(e instanceof SetElement){
        	element = ((SetElement)e).getElement();
        }
        // Comparison is by reference, not equals, and key plays no part in the match.
        if(element == fChild) {
        	return true;
        }
        return false;
    }
    
    /**
     * Notifies every element of the removed subtree that it is removed and clears its children.
     */
	public void onPostRemove(ITransactionElement removed) {
        AChildReadEditorStack stack = new AChildReadEditorStack();
        stack.push(removed);
        IChildRead read = stack.getEditor();
        while(!stack.isEmpty()) {
        	ITransactionElement e = (ITransactionElement) stack.pop();
        	// Null entries popped from the stack are skipped.
        	if(e != null){
        		e.notifyRemoved();
        		if(e instanceof IEditableTransactionElement) {
        			IEditableTransactionElement ee = (IEditableTransactionElement)e;
        			// Children are offered to the stack's read handle before clearAllChildren
        			// runs, so they are handed over before the element drops them.
        			ee.offerChildrenForRead(read);
        			ee.clearAllChildren();
        		}
        	}
        }
	}
    
    
}
