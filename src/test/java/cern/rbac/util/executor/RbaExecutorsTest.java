/*
 * Checks the pools made by RbaExecutors. Tasks see the submitter's token in
 * MiddleTierRbaTokenHolder and its trace id, and both are cleared after the task. Scheduled pools
 * refuse repeated tasks, and one-shot tasks due too close to the token's end. The test thread's
 * trace id is cleared after each test.
 */
package cern.rbac.util.executor;

import cern.accsoft.commons.util.traceid.TraceIds;
import cern.rbac.common.RbaToken;
import cern.rbac.util.authentication.LoginService;
import cern.rbac.util.authentication.LoginServiceBuilder;
import cern.rbac.util.holder.ClientTierTokenHolder;
import cern.rbac.util.holder.MiddleTierRbaTokenHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RbaExecutorsTest {

    @AfterEach
    void clearContexts() {
        // The trace id is kept per thread, and the test thread set it; clearing it keeps it from
        // reaching later tests on that thread.
        TraceIds.setTraceId(null);
    }

    @Test
    void fixedThreadPoolTasksSeeTheSubmittersTokenAndTraceIdUntilTheyEnd() throws Exception {
        // Written by the worker thread once the pool's worker loop, which ran the task, has
        // returned.
        Object[] contextAfterTask = new Object[2];
        try (LoginService ignored = LoginServiceBuilder.newInstance().build()) {
            RbaToken token = ClientTierTokenHolder.getRbaToken();
            TraceIds.setTraceId("trace-1");
            // The factory wraps the pool's worker runnable, so the two reads run on the worker
            // after it stops taking tasks. They show what the task left on that thread.
            ExecutorService pool = RbaExecutors.newFixedThreadPool(1, task -> new Thread(() -> {
                task.run();
                contextAfterTask[0] = MiddleTierRbaTokenHolder.get();
                contextAfterTask[1] = TraceIds.getTraceId();
            }));
            // The callable reads both contexts on the worker thread while the task runs.
            Object[] contextInTask = pool.submit(() -> new Object[] {MiddleTierRbaTokenHolder.get(), TraceIds.getTraceId()})
                    .get(5, TimeUnit.SECONDS);
            pool.shutdown();
            assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));

            assertArrayEquals(new Object[] {token, "trace-1"}, contextInTask);
        }
        // After the task, the worker holds neither the token nor the trace id, because the
        // forwarders clear them.
        assertArrayEquals(new Object[] {null, null}, contextAfterTask);
    }

    @Test
    void scheduledPoolRefusesTasksDueWithinAMinuteOfTheTokensEndAndRepeatedTasks() throws Exception {
        // A one-minute token: a task due in 1 s falls within a minute of its end, so both schedule
        // overloads must refuse it.
        try (LoginService ignored = LoginServiceBuilder.newInstance().tokenLifetimeMins(1).build()) {
            ScheduledExecutorService pool = RbaExecutors.newScheduledThreadPool(1);
            assertThrows(IllegalArgumentException.class, () -> pool.schedule(() -> { }, 1, TimeUnit.SECONDS));
            assertThrows(IllegalArgumentException.class, () -> pool.schedule(() -> "done", 1, TimeUnit.SECONDS));
            // Fixed-rate and fixed-delay tasks are refused with a different exception type.
            assertThrows(UnsupportedOperationException.class,
                    () -> pool.scheduleAtFixedRate(() -> { }, 1, 1, TimeUnit.SECONDS));
            assertThrows(UnsupportedOperationException.class,
                    () -> pool.scheduleWithFixedDelay(() -> { }, 1, 1, TimeUnit.SECONDS));
            // Every call threw, so nothing was queued.
            assertTrue(pool.shutdownNow().isEmpty());
        }
    }

    @Test
    void scheduledTaskDueInTimeRunsWithTheToken() throws Exception {
        // Created before the login. Validators and forwarders are made at each schedule call, so
        // the token held at that call is the one that counts.
        ScheduledExecutorService pool = RbaExecutors.newScheduledThreadPool(1);
        try (LoginService ignored = LoginServiceBuilder.newInstance().build()) {
            RbaToken token = ClientTierTokenHolder.getRbaToken();
            // The method reference is taken as a Callable, and the worker returns the very token
            // that was held when it was scheduled.
            assertSame(token, pool.schedule(MiddleTierRbaTokenHolder::get, 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
        }
        // without a token no end limits the delay
        pool.schedule(() -> { }, 1, TimeUnit.DAYS).cancel(false);
        // The one-day task was cancelled at once; shutdownNow ends the worker so the test leaves
        // no thread behind.
        pool.shutdownNow();
    }
}
