/*
 * Holds typed wrappers for the values of traced method arguments: one for each Java primitive type
 * and one for Object, each built on Parameter. Every wrapper overrides only the setValue and
 * isExpectedType overloads for its own type. Calls with any other type fall through to Parameter,
 * where setValue does nothing and isExpectedType returns false. toObject boxes the stored value,
 * toString renders it for metric text, and reset returns the field to its type's default so an
 * instance can be reused. The static helper turns ':' and '|' into '_' and strips trailing spaces;
 * the byte, char and Object wrappers pass their text through it.
 */
package com.dorratra.introscope.agent.trace.parameter;

import com.dorratra.util.StringUtils;

/**
 * Set of typesafe parameters objects.
 */
public abstract class CoreParameters {
    ////////////////////////////////////////////////////
    // Private constructor (It's a set of classes).
    ////////////////////////////////////////////////////
    private CoreParameters() {
        // Private, so no CoreParameters instance can exist; the nested classes are static and need
        // none.
        super();
    }
    // This function is used by the core parameters to remove unsupported patterns
    public static String replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces(String input) {
        // For example, "a:b|c" becomes "a_b_c" before trailing spaces are stripped; a null input
        // throws NullPointerException at the first replace.
        return StringUtils.removeTrailingSpaces(input.replace(':', '_').replace('|', '_'));
    }
    ////////////////////////////////////////////////////
    // Typesafe classes for specific Java types
    ////////////////////////////////////////////////////
    public static final class SInt8Parameter extends Parameter {
        private byte fValue;
        public SInt8Parameter() {
            super();
        }
        public void setValue(final byte value) {
            this.fValue = value;
        }
        /**
         * Ignores the argument and returns true; which overload runs, and so whether true or the
         * base false comes back, depends on the argument's static type.
         */
        public boolean isExpectedType(final byte value) {
            return true;
        }
        public String getExpectedType() {
            return "SInt8";
        }
        public Object toObject() {
            // Allocates a new Byte on each call.
            return new Byte(this.fValue);
        }
        public String toString() {
            // Digits and a leading minus pass through the helper unchanged, so -5 renders as "-5".
            return replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces(String.valueOf(this.fValue));
        }
        public void reset() {
            this.fValue = 0;
        }
    }
    public static final class SInt16Parameter extends Parameter {
        private short fValue;
        public SInt16Parameter() {
            super();
        }
        public void setValue(final short value) {
            this.fValue = value;
        }
        public boolean isExpectedType(final short value) {
            return true;
        }
        public String getExpectedType() {
            return "SInt16";
        }
        public Object toObject() {
            return new Short(this.fValue);
        }
        public String toString() {
            return String.valueOf(this.fValue);
        }
        public void reset() {
            this.fValue = 0;
        }
    }
    public static final class SInt32Parameter extends Parameter {
        /**
         * Only the int overloads are overridden, so a long passed through a Parameter reference
         * reaches the base setValue(long) and is dropped.
         */
        private int fValue;
        public SInt32Parameter() {
            super();
        }
        public void setValue(final int value) {
            this.fValue = value;
        }
        public boolean isExpectedType(final int value) {
            return true;
        }
        public String getExpectedType() {
            return "SInt32";
        }
        public Object toObject() {
            return new Integer(this.fValue);
        }
        public String toString() {
            return String.valueOf(this.fValue);
        }
        public void reset() {
            this.fValue = 0;
        }
    }
    public static final class SInt64Parameter extends Parameter {
        private long fValue;
        public SInt64Parameter() {
            super();
        }
        public void setValue(final long value) {
            this.fValue = value;
        }
        public boolean isExpectedType(final long value) {
            return true;
        }
        public String getExpectedType() {
            return "SInt64";
        }
        public Object toObject() {
            return new Long(this.fValue);
        }
        public String toString() {
            return String.valueOf(this.fValue);
        }
        public void reset() {
            this.fValue = 0L;
        }
    }
    public static final class FloatParameter extends Parameter {
        private float fValue;
        public FloatParameter() {
            super();
        }
        public void setValue(final float value) {
            this.fValue = value;
        }
        public boolean isExpectedType(final float value) {
            return true;
        }
        public String getExpectedType() {
            return "float";
        }
        public Object toObject() {
            return new Float(this.fValue);
        }
        public String toString() {
            return String.valueOf(this.fValue);
        }
        public void reset() {
            // The int literal 0 widens to 0.0f.
            this.fValue = 0;
        }
    }
    public static final class DoubleParameter extends Parameter {
        private double fValue;
        public DoubleParameter() {
            super();
        }
        public void setValue(final double value) {
            this.fValue = value;
        }
        public boolean isExpectedType(final double value) {
            return true;
        }
        public String getExpectedType() {
            return "double";
        }
        public Object toObject() {
            return new Double(this.fValue);
        }
        public String toString() {
            return String.valueOf(this.fValue);
        }
        public void reset() {
            this.fValue = 0;
        }
    }
    public static final class BooleanParameter extends Parameter {
        private boolean fValue;
        public BooleanParameter() {
            super();
        }
        public void setValue(final boolean value) {
            this.fValue = value;
        }
        public boolean isExpectedType(final boolean value) {
            return true;
        }
        public String getExpectedType() {
            return "boolean";
        }
        public Object toObject() {
            // Returns the shared Boolean constants instead of allocating a new Boolean.
            return (this.fValue ? Boolean.TRUE : Boolean.FALSE);
        }
        public String toString() {
            return String.valueOf(this.fValue);
        }
        public void reset() {
            this.fValue = false;
        }
    }
    public static final class CharParameter extends Parameter {
        private char fValue;
        public CharParameter() {
            super();
        }
        public void setValue(final char value) {
            this.fValue = value;
        }
        public boolean isExpectedType(final char value) {
            return true;
        }
        public String getExpectedType() {
            return "char";
        }
        public Object toObject() {
            return new Character(this.fValue);
        }
        public String toString() {
            // A ':' or '|' character renders as "_", and a space renders as an empty string once
            // trailing spaces are removed.
            return replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces(String.valueOf(this.fValue));
        }
        public void reset() {
            // Resets to the char with code zero, not to the character '0'.
            this.fValue = 0;
        }
    }
    public static final class ObjectParameter extends Parameter {
        private Object fValue;
        public ObjectParameter() {
            super();
        }
        public void setValue(final Object value) {
            this.fValue = value;
        }
        public boolean isExpectedType(final Object value) {
            // Assumes it is ok to place all object types into an object.
            return true;
        }
        public String getExpectedType() {
            return "object";
        }
        public Object toObject() {
            // Returns the stored reference itself, so callers see later changes made to that
            // object.
            return this.fValue;
        }
        public String toString() {
            // When fValue is null or its toString throws, the fallback text is returned instead;
            // ThreadDeath is rethrown so that a thread being stopped still stops.
            try {
                return replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces(this.fValue.toString());
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable ignored) {
                return "unable to get toString value";

            }
        }
        public void reset() {
            // Clears the reference, so a reset wrapper no longer keeps the argument object
            // reachable.
            this.fValue = null;
        }
    }
}
