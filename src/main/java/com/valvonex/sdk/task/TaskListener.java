/*
 * Callback through which a task hands over its TaskResult.
 */
package com.valvonex.sdk.task;

public interface TaskListener<T> {
    void onTaskResult(TaskResult<T> result);
}
