package com.dorratra.introscope.agent.trace.parameter;

/**
 * A parameter holds the value of a traced method argument.
 */
public class Parameter {
    //////////////////////////////////////////////////
    // Accessor / Mutator functions
    //////////////////////////////////////////////////
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(byte value) {
        // ignored
    }
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(short value) {
        // ignored
    }
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(int value) {
        // ignored
    }
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(long value) {
        // ignored
    }
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(float value) {
        // ignored
    }
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(double value) {
        // ignored
    }
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(char value) {
        // ignored
    }
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(boolean value) {
        // ignored
    }
    /**
     * Set the underlying value - default does nothing.
     * @param value to set
     */
    public void setValue(Object value) {
        // ignored
    }
    // check type
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final byte value) {
        // False by default, so a parameter of another type rejects any value it does not override
        // for.
        return false;
    }
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final short value) {
        return false;
    }
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final int value) {
        return false;
    }
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final long value) {
        return false;
    }
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final float value) {
        return false;
    }
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final double value) {
        return false;
    }
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final char value) {
        return false;
    }
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final boolean value) {
        return false;
    }
    /**
     * Does the underlying object get created for this expected type?
     * @return false by default
     */
    public boolean isExpectedType(final Object value) {
        return false;
    }
    /**
     * @return the name of the expected type as a string. Default - "unknown")
     */
    public String getExpectedType() {
        // Subclasses return their own names such as "SInt32" or "object"; this text marks a plain
        // Parameter.
        return "unknown";
    }
    //////////////////////////////////////////////////
    // Helper functions
    //////////////////////////////////////////////////
    /**
     * @return null by default.
     */
    public Object toObject() {
        // No stored value exists in the base class, so callers get null rather than a boxed
        // default.
        return null;
    }
    /**
     * @return An empty string by default.
     */
    public String toString() {
        // Empty text by default, unlike Object.toString, so a plain Parameter adds nothing to a
        // formatted name.
        return "";
    }
    /**
     * Resets the underlying object to a default value.
     */
    public void reset() {
        // ignored
    }
}
