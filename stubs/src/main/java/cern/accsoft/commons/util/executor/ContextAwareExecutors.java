/*
 * Every pool it makes shares one list of definitions and calls their suppliers afresh for each
 * submit or schedule call. In the fixed pool only execute is overridden; the JDK's submit goes
 * through execute, so submitted tasks are wrapped too. In the scheduled pool, validators run
 * before wrap, so a refused task creates no forwarders.
 */
package cern.accsoft.commons.util.executor;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Stand-in for the accelerator commons' context-aware executors, which are outside code. They wrap the JDK's pools:
 * for every task the forwarders of each context are created on the submitting thread, and on the worker their
 * contexts are set before the task and cleared after it. Every schedule call first asks a validator of each context,
 * created on the scheduling thread; its exception reaches the caller and nothing is scheduled.
 */
public final class ContextAwareExecutors {

    private final List<ContextDefinition> definitions;

    private ContextAwareExecutors(List<ContextDefinition> definitions) {
        this.definitions = definitions;
    }

    public static ContextAwareExecutors withContexts(ContextDefinition... definitions) {
        return new ContextAwareExecutors(List.of(definitions));
    }

    public ExecutorService newFixedThreadPool(int nThreads, ThreadFactory threadFactory) {
        return new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                threadFactory) {
            @Override
            public void execute(Runnable command) {
                super.execute(wrap(command));
            }
        };
    }

    public ScheduledExecutorService newScheduledThreadPool(int corePoolSize) {
        return newScheduledThreadPool(corePoolSize, Executors.defaultThreadFactory());
    }

    public ScheduledExecutorService newScheduledThreadPool(int corePoolSize, ThreadFactory threadFactory) {
        return new ScheduledThreadPoolExecutor(corePoolSize, threadFactory) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                createValidators().forEach(validator -> validator.validateSchedule(command, delay, unit));
                return super.schedule(wrap(command), delay, unit);
            }

            @Override
            public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
                createValidators().forEach(validator -> validator.validateSchedule(callable, delay, unit));
                return super.schedule(wrap(callable), delay, unit);
            }

            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
                createValidators().forEach(
                        validator -> validator.validateScheduleAtFixedRate(command, initialDelay, period, unit));
                return super.scheduleAtFixedRate(wrap(command), initialDelay, period, unit);
            }

            @Override
            public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
                createValidators().forEach(
                        validator -> validator.validateScheduleWithFixedDelay(command, initialDelay, delay, unit));
                return super.scheduleWithFixedDelay(wrap(command), initialDelay, delay, unit);
            }
        };
    }

    private List<ExecutionValidator> createValidators() {
        return definitions.stream().map(ContextDefinition::createValidator).collect(Collectors.toList());
    }

    private List<ContextForwarder> createForwarders() {
        return definitions.stream().map(ContextDefinition::createForwarder).collect(Collectors.toList());
    }

    private Runnable wrap(Runnable task) {
        List<ContextForwarder> forwarders = createForwarders();
        return () -> {
            forwarders.forEach(ContextForwarder::setContext);
            try {
                task.run();
            }
            finally {
                forwarders.forEach(ContextForwarder::clearContext);
            }
        };
    }

    private <V> Callable<V> wrap(Callable<V> task) {
        List<ContextForwarder> forwarders = createForwarders();
        return () -> {
            forwarders.forEach(ContextForwarder::setContext);
            try {
                return task.call();
            }
            finally {
                forwarders.forEach(ContextForwarder::clearContext);
            }
        };
    }
}
