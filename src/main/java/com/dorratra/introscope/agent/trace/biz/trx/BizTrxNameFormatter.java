/*
 * Builds metric names by substituting business transaction values into name templates.
 * INameFormatter_format copies the template into a per-thread builder and replaces each
 * placeholder with a value read from the IBizTrx stored under "BusinessTrxData" in the invocation
 * data. Any failure is reported to the agent's feedback channel, and the template is returned
 * unchanged.
 */
package com.dorratra.introscope.agent.trace.biz.trx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

public class BizTrxNameFormatter implements INameFormatter {

    private IModuleFeedbackChannel fFeedback;
    /**
     * The placeholders are kept as char arrays because they are passed to the builder's indexOf.
     */
    private final static char[] kBusinessDefinitionPlaceHolder = new String("{Business Definition}").toCharArray();
    private final static char[] kBusinessProcessPlaceHolder = new String("{Business Process}").toCharArray();
    private final static char[] kBusinessTransactionPlaceHolder = new String("{Business Transaction}").toCharArray();
    private final static char[] kBusinessTransactionComponentPlaceHolder = new String("{Business Transaction Component}").toCharArray();

    /**
     * A builder is kept per thread and reused across calls, so concurrent formatting never shares
     * one; setString resets its contents on each use.
     */
    private static ThreadLocal NameFormatterBuilder = new ThreadLocal() {
        protected Object initialValue() {
            return new WilyStringBuilder();
        }
    };
    public BizTrxNameFormatter(IAgent pAgent) {
        fFeedback = pAgent.IAgent_getModuleFeedback();
    }

    /**
     * Each placeholder is replaced at its first occurrence only, in the fixed order definition,
     * process, transaction, component. Because "{Business Transaction}" ends with a brace, it does
     * not match inside "{Business Transaction Component}". For example, "{Business
     * Transaction}|Count" with transaction name "Checkout" becomes "Checkout|Count".
     */
    public String INameFormatter_format(String pUnformattedName, InvocationData pInvocationData) {
        Assertion.wilyAssert(pUnformattedName != null);
        // This is preset to the unformatted name, so any exception below leaves the template as
        // the return value.
        String result = pUnformattedName;
        try {
            WilyStringBuilder bldr = (WilyStringBuilder)NameFormatterBuilder.get();
            bldr.setString(pUnformattedName);
            
            int bizDefinitionIndex = bldr.indexOf(kBusinessDefinitionPlaceHolder);
            if (bizDefinitionIndex >= 0) {
                bldr = bldr.replace(bizDefinitionIndex, 
                                    bizDefinitionIndex+kBusinessDefinitionPlaceHolder.length, 
                                    getBusinessDefinitionName(pInvocationData));
            }
            
            int bizProcessIndex = bldr.indexOf(kBusinessProcessPlaceHolder);
            if (bizProcessIndex >= 0) {
                bldr = bldr.replace(bizProcessIndex, 
                                    bizProcessIndex+kBusinessProcessPlaceHolder.length, 
                                    getBusinessProcessName(pInvocationData));
            }
            
            int bizTrxIndex = bldr.indexOf(kBusinessTransactionPlaceHolder);
            if (bizTrxIndex >= 0) {
                bldr = bldr.replace(bizTrxIndex, 
                                    bizTrxIndex+kBusinessTransactionPlaceHolder.length, 
                                    getBusinessTransactionName(pInvocationData));
            }
            
            int bizTrxComponentIndex = bldr.indexOf(kBusinessTransactionComponentPlaceHolder);
            if (bizTrxComponentIndex >= 0) {
                bldr = bldr.replace(bizTrxComponentIndex, 
                                    bizTrxComponentIndex+kBusinessTransactionComponentPlaceHolder.length, 
                                    getBusinessTransactionComponentName(pInvocationData));
            }
            result = bldr.toString();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            // Reporting is guarded too, so a failing feedback channel cannot turn a formatting
            // error into an exception for the caller.
            try {
                fFeedback.error("An error occurred formatting business definition name.");
                fFeedback.verbose(t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // Best effort stuff.. move on...
            }
        }
        return result;
    }
    
    protected IBizTrx getBizTrx(InvocationData pInvocationData) {
        Assertion.wilyAssert(pInvocationData != null);
        // This is null when no business transaction was stored. The getters below then throw
        // NullPointerException, which format catches, and the raw name is returned.
        IBizTrx bizTrx = (IBizTrx)pInvocationData.get("BusinessTrxData");
        return bizTrx;
    }

    protected String getBusinessDefinitionName(InvocationData pInvocationData) {
        IBizTrx bizTrx = getBizTrx(pInvocationData);
        return bizTrx.getBizFullName();
    }
    
    protected String getBusinessProcessName(InvocationData pInvocationData) {
        IBizTrx bizTrx = getBizTrx(pInvocationData);
        return bizTrx.getBizProcessName();
    }
    
    protected String getBusinessTransactionName(InvocationData pInvocationData) {
        IBizTrx bizTrx = getBizTrx(pInvocationData);
        return bizTrx.getBizTrxName();
    }
    
    protected String getBusinessTransactionComponentName(InvocationData pInvocationData) {
        IBizTrx bizTrx = getBizTrx(pInvocationData);
        return bizTrx.getBizTrxComponentName();
    }
}
