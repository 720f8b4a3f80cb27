package com.dorratra.introscope.agent;

/**
 * Decides whether a copy of a transaction trace is recorded.
 */
public interface TraceRecorder {
    /**
     * @return <code>true</code> if a copy of the resulting transaction trace
     * should be recorded, <code>false</code> otherwise.
     */
    public boolean record();
}
