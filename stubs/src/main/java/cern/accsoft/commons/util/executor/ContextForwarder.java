package cern.accsoft.commons.util.executor;

/**
 * Stand-in for the accelerator commons' context forwarder, which is outside code. One is created on the thread that
 * submits a task and takes that thread's context; the worker calls setContext() before the task and clearContext()
 * after it.
 */
public interface ContextForwarder {

    void setContext();

    void clearContext();
}
