/*
 * Holds one task outcome: a TaskStatus together with either a value (OK) or a reason and message
 * (FAILED, TIMED_OUT). The constructor is private, so the four static factories are the only way
 * to build one, and no setters exist.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;

public class TaskResult<T> {
    private TaskStatus taskStatus;
    private T value;
    private Reason reason;
    private String message;

    private TaskResult(TaskStatus taskStatus, T value, Reason reason, String message) {
        this.taskStatus = taskStatus;
        this.value = value;
        this.reason = reason;
        this.message = message;
    }

    /**
     * A canceled result carries no reason or message, so getReason and getMessage return null for
     * it.
     */
    public static TaskResult canceled() {
        return new TaskResult(TaskStatus.CANCELED, null, null, null);
    }

    public static TaskResult failed(Reason reason, String message) {
        return new TaskResult(TaskStatus.FAILED, null, reason, message);
    }

    public static <T> TaskResult<T> ok(T value) {
        return new TaskResult(TaskStatus.OK, value, null, null);
    }

    /**
     * The reason is always TIMED_OUT and the message embeds the limit; for example, timedOut(5000)
     * gives "Task timed out after 5000 millis".
     */
    public static TaskResult timedOut(long timeout) {
        return new TaskResult(TaskStatus.TIMED_OUT, null, Reason.TIMED_OUT, "Task timed out after " + timeout + " millis");
    }

    public String getMessage() {
        return message;
    }

    public Reason getReason() {
        return reason;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public T getValue() {
        return value;
    }

    /**
     * Only the OK status counts, and an OK result may still hold a null value, as ok(null) does.
     */
    public boolean isOk() {
        return taskStatus == TaskStatus.OK;
    }
}
