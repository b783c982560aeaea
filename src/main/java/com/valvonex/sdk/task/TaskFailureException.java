package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.exception.ValvonexException;

/**
 * Carries a task failure's reason and message as a ValvonexException.
 */
public class TaskFailureException extends ValvonexException {

    public TaskFailureException(Reason reason, String message) {
        super(reason, message);
    }

    /**
     * Copies reason and message only, so the result's status is not kept.
     */
    public TaskFailureException(TaskResult taskResult) {
        this(taskResult.getReason(), taskResult.getMessage());
    }
}
