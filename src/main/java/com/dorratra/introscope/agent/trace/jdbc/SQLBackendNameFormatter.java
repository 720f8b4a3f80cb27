/*
 * Builds a backend metric name under 'Backends|' for a traced invocation. When the invoked object
 * is a JDBC Statement, the SQL name formatter utilities derive the name from it. If the object is
 * not a Statement, or the utilities return null or throw SQLException, the given name is used with
 * each ':' replaced instead.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.text.IStringLocalizer;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class constructs the rollup backend name.
 */
public class SQLBackendNameFormatter implements INameFormatter {

    private IAgent fAgent;
    private IDBNameFormatter fDefaultFormatter;
    
    /** replaces ':' in the name when no formatted SQL name is available */
    private static final char kColonReplaceChar = '%';
    
    public SQLBackendNameFormatter(IAgent agent) {
        fAgent = agent;
        // Fallback formatter; it ignores the localizer argument.
        fDefaultFormatter = new IDBNameFormatter() {
           public String format(String inString, IStringLocalizer localizer) {
              return inString.replace(':', kColonReplaceChar);
           }
        };
    }
    
    /**
     * @see com.dorratra.introscope.agent.trace.INameFormatter#INameFormatter_format(java.lang.String, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public String INameFormatter_format(String name, InvocationData data) {
        String result = name;
        String formattedName = null;
        Statement stmt = null;
        Object invocationObj = data.getInvocationObject();
        if (invocationObj instanceof Statement) {
        	stmt = (Statement) invocationObj;
            SQLNameFormatterUtilities utilities = SQLNameFormatterUtilities.getInstance();
            try {
                formattedName = utilities.getFormattedString(stmt, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());   
            } catch (SQLException sqle) {
                fAgent.IAgent_getModuleFeedback().error("An error occurred formatting SQL backend name");
                fAgent.IAgent_getModuleFeedback().verbose("An error occurred formatting SQL backend name", sqle);    
            }
        }
        if (formattedName != null) {
            result = formattedName;
        } else {
            // For example, the name 'jdbc:db:host' becomes 'jdbc%db%host', and the returned value
            // is 'Backends|jdbc%db%host'.
            result = fDefaultFormatter.format(name, fAgent.IAgent_getStringLocalizer()); 
        }
        result = "Backends|" + result;
        return result;
    }
}
