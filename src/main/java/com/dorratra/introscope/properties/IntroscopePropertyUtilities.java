/*
 * Sets JVM system properties from a comma-separated list of name=value pairs; null does nothing.
 */
package com.dorratra.introscope.properties;

public class IntroscopePropertyUtilities {

    public static void loadSystemProperties(String properties) {
        if (properties != null) {
            String[] propertySet = properties.split(",");
            
            if (propertySet != null && propertySet.length > 0) {
                for (int index = 0; index < propertySet.length; index++) {
                    // Entries without exactly one "=" are skipped, e.g. "a=b=c".
                    String property[] = propertySet[index].split("=");
                    if (property != null && property.length == 2) {
                        System.setProperty(property[0], property[1]);
                    }
                }
            }
        }
    }
}
