package cern.rbac.util.executor;

import cern.accsoft.commons.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * <p>
 * This class provides executor services that propagate the RBA token and the trace-id
 * from the calling thread to the threads that execute the submitted tasks.
 * </p>
 * <p>
 * Scheduling of repeated tasks (fixed rate or fixed delay) is not allowed, as the RBA token will
 * eventually expire. Tasks scheduled for a time after the token's expiry are rejected as well.
 * </p>
 *
 * @see RbaExecutorsDefinition#RBA_CONTEXT_DEFINITION
 */
public class RbaExecutors {

    /**
     * Creates new ExecutorService that propagates RbaToken to all threads that it will spawn,
     * with threads named using the "RbaExecutor-thread-" prefix.
     *
     * @param nThreads the number of threads in the pool
     * @return the newly created thread pool
     */
    public static ExecutorService newFixedThreadPool(int nThreads) {
        // Only the thread name prefix is fixed here. Token and trace-id propagation come from
        // RBA_EXECUTORS, as in every factory method of this class.
        return RbaExecutorsDefinition.RBA_EXECUTORS.newFixedThreadPool(nThreads, new DefaultThreadFactory("RbaExecutor-thread-"));
    }

    /**
     * Creates a new ExecutorService that propagates RbaToken to all threads that it will spawn.
     *
     * @param nThreads      the number of threads in the pool
     * @param threadFactory the factory to use when creating new threads
     * @return the newly created thread pool
     */
    public static ExecutorService newFixedThreadPool(int nThreads, ThreadFactory threadFactory) {
        // Propagation does not depend on the factory passed in. It is added by RBA_EXECUTORS
        // whatever thread factory is supplied.
        return RbaExecutorsDefinition.RBA_EXECUTORS.newFixedThreadPool(nThreads, threadFactory);
    }

    /**
     * Creates a new ScheduledExecutorService that provides context propagation of the RbaToken for
     * executed tasks.
     *
     * @param corePoolSize      the number of threads to keep in the pool, even if they are idle.
     * @return the newly created thread pool
     */
    public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize) {
        // One-shot schedule calls are checked against the token found on the scheduling thread. A
        // task due less than one minute before the token expires is rejected with
        // IllegalArgumentException.
        return RbaExecutorsDefinition.RBA_EXECUTORS.newScheduledThreadPool(corePoolSize);
    }

    /**
     * Creates a new context aware and trace-id aware ScheduledExecutorService that will spawn execution threads
     * with given ThreadFactory and it will also propagate the RbaToken and trace-id from the scheduling thread
     * to the execution threads.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle.
     * @param threadFactory the factory to use when creating new threads
     * @return the newly created thread pool
     */
    public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize, ThreadFactory threadFactory) {
        // Same validation as the one-argument variant. Only thread creation is delegated to the
        // given factory.
        return RbaExecutorsDefinition.RBA_EXECUTORS.newScheduledThreadPool(corePoolSize, threadFactory);
    }
}
