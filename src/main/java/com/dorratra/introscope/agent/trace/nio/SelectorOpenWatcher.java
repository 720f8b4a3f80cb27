/*
 * Keeps a per-thread flag that is true while the traced method runs on that thread.
 * ITracer_startTrace sets it and ITracer_finishTrace clears it. SocketAcceptMappingTracer and
 * SocketAcceptPerIntervalCounter read it through isInSelectorOpen and skip their work while it is
 * set. The flag lives in a static ThreadLocal, so one instance serves every call, and separate
 * threads never see each other's flag.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class SelectorOpenWatcher extends ATracerFactory implements ITracer {
    /**
     * Computed once from the kNone default and returned by ITracerFactory_getReentrancyLevel.
     */
    private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public SelectorOpenWatcher(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object sampleTracedObject) {
        super(introscope, parameters, id, sampleTracedObject);
    }

    @Override
    public final ITracer ITracerFactory_allocateTracer(int tracerID, InvocationData data) {
        // The same instance is returned for every call, because all state is held per thread in
        // the static ThreadLocal.
        return this;
    }

    @Override
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return this.fReentrancyLevel;
    }

    @Override
    public final boolean ITracerFactory_isShutoff() {
        return false;
    }

    @Override
    public final void ITracerFactory_releaseTracer(int tracerID, ITracer tracer) {
    }

    @Override
    public final void ITracer_startTrace(int tracerID, InvocationData data) {
        // From here until finishTrace, isInSelectorOpen returns true on this thread.
        inSelectorOpen.set(Boolean.TRUE);
    }

    @Override
    public final void ITracer_finishTrace(int tracerID, InvocationData data) {
        // Resets the flag so that later accept calls on this thread are traced again.
        inSelectorOpen.set(Boolean.FALSE);
    }

    // Per-thread flag; anything other than a Boolean is stored as FALSE.
    private static ThreadLocal inSelectorOpen = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            // A thread that never entered the traced method reads FALSE, so isInSelectorOpen has a
            // Boolean to unbox from the first call.
            return Boolean.FALSE;
        }

        @Override
        public final void set(Object value) {
            super.set(value instanceof Boolean ? value : Boolean.FALSE);
        }
    };

    public static final boolean isInSelectorOpen() {
        // The cast always succeeds because initialValue and the overridden set only ever store a
        // Boolean.
        return ((Boolean) inSelectorOpen.get()).booleanValue();
    }

    @Override
    public final int ITracerFactory_getVersion() {
        // The factory version number, fixed at 1.
        return 1;
    }
}
