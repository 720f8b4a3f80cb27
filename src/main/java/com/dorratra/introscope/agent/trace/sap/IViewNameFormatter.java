/*
 * Fills the {iviewname} and {rolename} placeholders in a metric name from the first traced
 * argument. It does this by calling getComponentContext on that argument and then getContextName
 * on the result, both through reflection. The Method objects are looked up on the first call and
 * cached in fields for later calls. The context name has ':' changed to '-', is trimmed, and is
 * split at its last '/' into a role part and a view part. Any failure leaves the unknown defaults
 * in place.
 */
package com.dorratra.introscope.agent.trace.sap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

public class IViewNameFormatter implements INameFormatter {
    private final IModuleFeedbackChannel fLogOutput;
    /**
     * Both caches are filled only in the lookup branch of INameFormatter_format; the cached path
     * is taken only when both are non-null, so a failed lookup is retried on the next call.
     */
    private Method fGetComponentContext = null;
    private Method fGetContextName = null;
    private static final String kUnknownIViewName = "<UnknownIView>";
    private static final String kUnknownRoleName = "<UnknownRole>";
    private static final String kDefaultIViewAndRole = kUnknownIViewName + "/" + kUnknownRoleName;
    private static final String kIViewPlaceHolder = "{iviewname}";
    private static final String kRolePlaceHolder = "{rolename}";

    public IViewNameFormatter(IAgent agent) {
        this.fLogOutput = agent.IAgent_getModuleFeedback();
    }

    public String INameFormatter_format(final String original, final InvocationData invocationData) {
        String iViewName = kUnknownIViewName;
        String roleName = kUnknownRoleName;

        // Needs more than one argument even though only argument 0 is read; otherwise both
        // placeholders get the unknown names.
        if (invocationData.hasInvocationParametersAvailable() && invocationData.getInvocationParameterCount() > 1) {
            Object view = invocationData.getInvocationParameterAsObject(0);
            String iViewAndRole = kDefaultIViewAndRole;

            try {
                if (fGetComponentContext != null && fGetContextName != null) {
                    // Passing null as the argument array invokes the no-argument method.
                    Object componentContext = fGetComponentContext.invoke(view, null);

                    iViewAndRole = (String) fGetContextName.invoke(componentContext, null);
                } else {
                    fGetComponentContext = view.getClass().getMethod("getComponentContext", null);
                    view = fGetComponentContext.invoke(view, null);
                    fGetContextName = view.getClass().getMethod("getContextName", null);
                    iViewAndRole = (String) fGetContextName.invoke(view, null);
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
                // Failures are logged at verbose level; iViewAndRole keeps the default, which
                // later splits back into the unknown view and role names.
                fLogOutput.verbose("[ IViewNameFormatter ] Could not get IView name for " + "\"" + original + "\"" + " because of: " + e.toString() + " - " + e.getMessage());
            }

            String s = ":";
            String r = "-";
            // For example, "sales:east/Orders" becomes "sales-east/Orders".
            iViewAndRole = StringUtils.replaceCharAndTrim(iViewAndRole, s.charAt(0), r.charAt(0));

            // extract iviewname and rolename from string
            int index = iViewAndRole.lastIndexOf('/');

            // Splitting "portal/sales/Orders" at its last '/' gives roleName "portal/sales" and
            // iViewName "Orders".
            if (-1 != index) {
                roleName = iViewAndRole.substring(0, index);
                iViewName = iViewAndRole.substring(index + 1);
            } else {
                // With no '/', the whole string is the view name and the role stays
                // "<UnknownRole>".
                iViewName = iViewAndRole;
            }
        } else {
            fLogOutput.verbose("[ IViewNameFormatter ] Parameters not available. Use Trace...WithParameters:");
        }

        // Runs on every path, so the placeholders are always replaced, either by the extracted
        // names or by the unknown defaults.
        String result = StringUtils.replace(original, kIViewPlaceHolder, iViewName);

        result = StringUtils.replace(result, kRolePlaceHolder, roleName);

        return result;
    }
}
