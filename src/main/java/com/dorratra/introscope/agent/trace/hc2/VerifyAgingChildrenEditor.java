package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.AbstractTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

// Ages out children that have not been touched within the cutoff for more than the allowed number of attempts.
class VerifyAgingChildrenEditor implements IChildEditor{
	
	private final boolean isTraceEnabled;
	private final long nowInMillis, cutoffDate;
	private final int agingAttemptCount;
	private final IModuleFeedbackChannel feedback;
	
	VerifyAgingChildrenEditor(IModuleFeedbackChannel feedback, long nowInMillis, long cutoff, int agingAttempt){
		this.nowInMillis = nowInMillis; cutoffDate = cutoff; agingAttemptCount = agingAttempt; this.feedback = feedback;
		isTraceEnabled = feedback.isTraceEnabled(WilyTransactionStructure.kWilyHarvestingModule);
	}
	
	public boolean removeElement(ITransactionElement e, Object key){
		ITransactionElement element = e;
		// Idle time is measured on the outer element e, while the aging count is kept on the
		// wrapped element.
		if (element instanceof SetElement) {
			element = ((SetElement) element).getElement();
		}
		
		if (element instanceof AbstractTransactionElement) {
			AbstractTransactionElement operativeElement = (AbstractTransactionElement) element;
			if(nowInMillis - e.lastTouched() >= cutoffDate){
	            int agingCount = operativeElement.increaseAgingCount();
	            if(isTraceEnabled){
	            	feedback.trace(WilyTransactionStructure.kWilyHarvestingModule, e.toString() + " is aging out candidate. The aging count is " + agingCount);
	            }
	            // Uses strictly greater than, so an agingAttemptCount of 2 removes the element on
	            // its third idle check.
	            if(agingCount > agingAttemptCount){
	            	if(isTraceEnabled){
	            		feedback.trace(WilyTransactionStructure.kWilyHarvestingModule, e.toString() + " is aging out.");
	            	}
	            	return true; //kill it
	            }
			}else{
				operativeElement.resetAgingCount();
			}
		}
		// Elements that are not AbstractTransactionElement are never aged out here.
		return false; //this does not deal with us, defer to others to manage termination
	}

	/**
	 * Walks the removed subtree with an explicit stack rather than recursion, notifying each
	 * element. Children are offered to the stack's reader before they are cleared.
	 */
	public void onPostRemove(ITransactionElement removed){
		AChildReadEditorStack stack = new AChildReadEditorStack();
		stack.push(removed);
		IChildRead read = stack.getEditor();
		while(!stack.isEmpty()){
			ITransactionElement e = (ITransactionElement) stack.pop();
			if(e != null){
				e.notifyRemoved();
				if(e instanceof IEditableTransactionElement){
					IEditableTransactionElement ee = (IEditableTransactionElement) e;ee.offerChildrenForRead(read);
					ee.clearAllChildren(); // this is not necessary since the remove operation will make this unreachable with just a wipe (null out the children), but again
										   // it is a safety precaution against any weirdness the gods of recursion may throw at us
				}
			}
		}
	}

}
