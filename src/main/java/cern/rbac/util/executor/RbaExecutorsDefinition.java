package cern.rbac.util.executor;

import cern.accsoft.commons.util.executor.ContextAwareExecutors;
import cern.accsoft.commons.util.executor.ContextDefinition;
import cern.accsoft.commons.util.executor.ContextForwarder;
import cern.accsoft.commons.util.executor.ExecutionValidator;
import cern.accsoft.commons.util.traceid.TraceIds;
import cern.rbac.common.RbaToken;
import cern.rbac.util.holder.MiddleTierRbaTokenHolder;
import cern.rbac.util.lookup.RbaTokenLookup;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Encapsulates the ContextDefinition of the Rba context that provides the {@link cern.accsoft.commons.util.executor.ContextForwarder}
 * and {@link cern.accsoft.commons.util.executor.ExecutionValidator} implementations. As well, this class provides
 * ContextAwareExecutors, which propagate the RbaToken and the trace-id.
 * </p>
 * <p>
 * Clients are expected to use {@link RbaExecutors}.
 * </p>
 */
public class RbaExecutorsDefinition {

    private static final Logger LOGGER = LoggerFactory.getLogger(RbaExecutorsDefinition.class);
    /**
     * Safety margin: a task must be due at least this long before the token's end time.
     */
    private static final long ONE_MINUTE_IN_MILLIS = TimeUnit.MINUTES.toMillis(1);

    /**
     * This ContextDefinition propagates the RbaToken
     */
    public static final ContextDefinition RBA_CONTEXT_DEFINITION = new ContextDefinition(
            () -> new RbaContextForwarder(), () -> new RbaExecutionValidator()
    );

    /**
     * Executors providing the RbaToken and trace-id propagation.
     */
    public static final ContextAwareExecutors RBA_EXECUTORS = ContextAwareExecutors.withContexts(
            RBA_CONTEXT_DEFINITION,
            TraceIds.TRACE_ID_CONTEXT_DEFINITION
    );

    /**
     * ContextForwarder for RbaToken. It acquires the RbaToken from the calling thread and sets it to the acquired value
     * in any thread that will invoke setContext.
     */
    private static final class RbaContextForwarder implements ContextForwarder {

        private final RbaToken rbaToken;

        public RbaContextForwarder() {
            // The token is captured once, when the forwarder is constructed. setContext installs
            // that snapshot even if the source token changes afterwards.
            this.rbaToken = RbaTokenLookup.findRbaToken();
        }

        @Override
        public void setContext() {
            // This always writes the middle-tier holder, even if the captured token came from the
            // client tier.
            MiddleTierRbaTokenHolder.set(rbaToken);
        }

        @Override
        public void clearContext() {
            // Sets the executing thread's holder to null so the forwarded token does not remain on
            // that thread.
            MiddleTierRbaTokenHolder.clear();
        }
    }

    /**
     * ExecutionValidator for RbaToken. It looks up the RbaToken from the scheduling thread and rejects a task
     * if its scheduled time, plus a margin of one minute, is after the token's expiry time. Scheduling of
     * repeated tasks is always rejected, since the token will eventually expire.
     */
    private static final class RbaExecutionValidator implements ExecutionValidator {

        private final RbaToken rbaToken;

        public RbaExecutionValidator() {
            // A null token here disables the expiry check entirely.
            this.rbaToken = RbaTokenLookup.findRbaToken();
        }

        @Override
        public void validateSchedule(Runnable command, long delay, TimeUnit unit) {
            assertTokenValid(delay, unit);
        }

        @Override
        public <V> void validateSchedule(Callable<V> callable, long delay, TimeUnit unit) {
            assertTokenValid(delay, unit);
        }

        @Override
        public void validateScheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            // Always thrown, whatever the arguments, even when there is no token.
            throw createUnsupportedOperationException();
        }

        @Override
        public void validateScheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            throw createUnsupportedOperationException();
        }

        private static UnsupportedOperationException createUnsupportedOperationException() {
            return new UnsupportedOperationException("Scheduling a repeated task is not supported as the Rba token will eventually expire");
        }

        private void assertTokenValid(long delay, TimeUnit unit) {
            // With no token, any delay is accepted.
            if (rbaToken != null) {
                long expirationTimeStamp = rbaToken.getEndTime().getTime();
                // Example: with delay 10 min the check time is now + 11 min. A token ending at now
                // + 11 min passes, because the test is strictly greater. One ending at now + 10.5
                // min is rejected.
                long scheduledTimeStamp = System.currentTimeMillis() + unit.toMillis(delay) + ONE_MINUTE_IN_MILLIS;
                Date scheduledDate = new Date(scheduledTimeStamp);

                LOGGER.debug("Rba Token expires at " + new Date(expirationTimeStamp) + " task scheduled at " + scheduledDate);
                if (scheduledTimeStamp > expirationTimeStamp) {
                    LOGGER.warn("Rba token will not be valid at the execution time. Execution time: {}, token: {}", scheduledDate, rbaToken);
                    throw new IllegalArgumentException("Rba token will not be valid at the execution time. Execution time: " + scheduledDate + ", token: " + rbaToken);
                }
            }
        }
    }
}
