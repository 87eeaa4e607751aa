package cern.accsoft.commons.util.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the accelerator commons' execution validator, which is outside code. One is created on the thread
 * that schedules a task and is asked before the task is scheduled; an exception that it throws refuses the task.
 * A validator refuses nothing that it does not override.
 */
public interface ExecutionValidator {

    default void validateSchedule(Runnable command, long delay, TimeUnit unit) {
    }

    default <V> void validateSchedule(Callable<V> callable, long delay, TimeUnit unit) {
    }

    default void validateScheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
    }

    default void validateScheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
    }
}
