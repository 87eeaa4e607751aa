package cern.accsoft.commons.util.traceid;

import cern.accsoft.commons.util.executor.ContextDefinition;
import cern.accsoft.commons.util.executor.ContextForwarder;
import cern.accsoft.commons.util.executor.ExecutionValidator;

/**
 * Stand-in for the accelerator commons' trace ids, which are outside code: a trace id kept per thread, and the
 * context definition that forwards the submitting thread's trace id to the worker. A trace id does not expire, so
 * its validator refuses nothing.
 */
public final class TraceIds {

    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    public static final ContextDefinition TRACE_ID_CONTEXT_DEFINITION =
            new ContextDefinition(TraceIdForwarder::new, () -> new ExecutionValidator() {
            });

    private TraceIds() {
    }

    public static String getTraceId() {
        return TRACE_ID.get();
    }

    public static void setTraceId(String traceId) {
        TRACE_ID.set(traceId);
    }

    private static final class TraceIdForwarder implements ContextForwarder {

        private final String traceId = TRACE_ID.get();

        @Override
        public void setContext() {
            TRACE_ID.set(traceId);
        }

        @Override
        public void clearContext() {
            TRACE_ID.remove();
        }
    }
}
