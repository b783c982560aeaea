/*
 * Contract for a unit of work that runs with an optional timeout and listener and yields a
 * TaskResult.
 */
package com.valvonex.sdk.task;

public interface Task<T> {
    Task<T> run();
    Task<T> withTimeout(long timeoutMillis);
    Task<T> withListener(TaskListener<T> listener);
    void cancel();
    void setResult(TaskResult<T> result);
    TaskResult<T> waitForResult();
    void destroy();
}
