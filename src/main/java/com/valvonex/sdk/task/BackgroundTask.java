/*
 * Runs doWork on a new thread and lets callers block for, or be notified of, a single result. The
 * first setResult call wins, whether it comes from doWork, a thrown exception, the timeout timer,
 * cancel or destroy; later calls are ignored. The result and the listener are accessed under
 * taskResultLock. The timeout must be set before run, which schedules the timer with the current
 * value, and a listener set after the result arrives is never called.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.util.Vlog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BackgroundTask<T> implements Task<T> {
    /**
     * waitForResult re-checks the result at this interval in milliseconds even when no notify
     * arrives.
     */
    private static final long RESULT_POLLING_DURATION = 250;

    private String name;
    private TaskListener taskListener;
    /**
     * Milliseconds, used unless withTimeout is called before run.
     */
    private long timeout = 3000;
    /**
     * Each task owns one Timer thread, which destroy stops and clears; after destroy, run
     * schedules no timeout.
     */
    private Timer timeoutTimer = new Timer();
    private TaskResult taskResult = null;
    private final Object taskResultLock = new Object();

    public BackgroundTask(String name) {
        this.name = name;
    }

    /**
     * destroy first settles the result as cancelled if none was set, which wakes any thread
     * blocked in waitForResult.
     */
    @Override
    public final void destroy() {
        //make sure the result is set
        setResult(TaskResult.canceled());

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // Exceptions from a subclass's cleanup are only logged, so destroy always finishes.
        try {
            doDestroy();
        }
        catch (Exception e) {
            Vlog.w(getClass().getName(), "Exception calling doDestroy() on task " + name + ": " + e.toString());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                /*
                The lock prevents the task from being destroyed before setResult() has completed.
                 */
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (taskResultLock) {
                    taskResult = null;
                    taskListener = null;
                }
            }
        }).start();
    }

    protected void doDestroy() {
        //no op, override in subclass
    }

    protected abstract void doWork() throws ValvonexException;

    protected boolean hasResult() {
        synchronized (taskResultLock) {
            return taskResult != null;
        }
    }

    protected long getTimeout() {
        return timeout;
    }

    @Override
    public Task<T> run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from doWork become failed results: a ValvonexException keeps its
                    // reason and message, and anything else is reported with Reason.UNKNOWN.
                    doWork();
                }
                catch (ValvonexException e) {
                    setResult(TaskResult.failed(e.getReason(), e.getMessage()));
                }
                catch (Throwable throwable) {
                    throwable.printStackTrace();
                    setResult(TaskResult.failed(Reason.UNKNOWN, "Exception executing doWork() on task " + name + ": " + throwable.toString()));
                }
            }
        }).start();

        if (timeoutTimer != null) {
            // The timer fires even if doWork has already finished; setResult then ignores the
            // timed-out result.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    setResult(TaskResult.timedOut(timeout));
                }
            }, timeout);
        }

        return this;
    }

    @Override
    public void setResult(TaskResult<T> taskResult) {
        synchronized (taskResultLock) {
            if (this.taskResult == null) {
                this.taskResult = taskResult;

                // The listener runs on its own thread, so setResult does not wait for it. That
                // thread holds the lock while it calls the listener, so a slow listener can delay
                // waiters, which need the same lock.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (taskResultLock) {
                            try {
                                if (taskListener != null) {
                                    taskListener.onTaskResult(BackgroundTask.this.taskResult);
                                }
                            } catch (Exception e) {
                                Vlog.w(getClass().getName(), "Exception calling onTaskResult() on task " + name + ": " + e.toString());
                            }
                        }
                    }
                }).start();

                // Cancelled results fall to the default branch and are not logged.
                if (!taskResult.isOk()) {
                    switch (taskResult.getTaskStatus()) {
                        case FAILED:
                            Vlog.i(getClass().getName(), "Task " + name + " did not complete with reason " + taskResult.getReason() + " and message " + taskResult.getMessage());
                            break;
                        case TIMED_OUT:
                            Vlog.i(getClass().getName(), "Task " + name + " timed out after " + timeout + " millis");
                            break;
                        default:
                            break;
                    }
                }

                taskResultLock.notifyAll();
            }
        }
    }

    @Override
    public TaskResult<T> waitForResult() {
        synchronized (taskResultLock) {
            // There is no deadline of its own here: the wait ends only when the timer or some
            // other setResult call supplies a result.
            while (taskResult == null) {
                try {
                    taskResultLock.wait(RESULT_POLLING_DURATION);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return taskResult;
        }
    }

    @Override
    public void cancel() {
        setResult(TaskResult.canceled());
    }

    @Override
    public Task<T> withListener(TaskListener taskListener) {
        this.taskListener = taskListener;
        return this;
    }

    @Override
    public Task<T> withTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }
}
