/*
 * Lists the outcome kinds that a TaskResult can carry.
 */
package com.valvonex.sdk.task;

public enum TaskStatus {

    CANCELED,
    FAILED,
    OK,
    TIMED_OUT
}
