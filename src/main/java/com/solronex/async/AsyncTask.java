/*
 * Each task wraps its background work in one FutureTask run on a static pool and moves results
 * back through a Handler bound to the main looper. Completion is reported once: the Callable posts
 * the result in its finally block, and done posts only when the Callable never started, as after a
 * cancel before it ran. mCancelled decides in finish whether onPostExecute or onCancelled runs,
 * and mStatus guards execute against a second call.
 */
package com.solronex.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a shared thread pool and every other callback on the main thread, in the
 * order onPreExecute, doInBackground, onProgressUpdate (once per publishProgress), then
 * onPostExecute, or onCancelled instead of onPostExecute once cancel was called.
 * A task can be executed only once.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE_SECONDS = 1;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * Bounded to ten, so once five threads are busy further tasks queue here first; when the queue
	 * is full and 128 threads are busy, the pool's execute throws RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(10);

	/**
	 * Tasks run in parallel: up to five threads are kept, and more are started (up to 128) only
	 * while ten tasks are already waiting.
	 */
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
			MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

	static {
		// Idle threads end after the keep-alive, so an idle pool holds no thread.
		sExecutor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Indicates the current status of the task.
	 */
	public enum Status {
		/** The task has not been executed yet. */
		PENDING,
		/** The task is running. */
		RUNNING,
		/** onPostExecute or onCancelled has finished. */
		FINISHED,
	}

	private final Handler mHandler;
	private final FutureTask<Result> mFuture;

	private volatile Status mStatus = Status.PENDING;
	private volatile Params[] mParams;

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	/**
	 * Set when the Callable starts, so done can tell a task that never ran from one whose Callable
	 * has already posted its result.
	 */
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

	public AsyncTask() {
		mHandler = new Handler(Looper.getMainLooper());
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			public Result call() throws Exception {
				mTaskInvoked.set(true);
				Result result = null;
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					// The parameters reach the worker through mParams, which execute sets before
					// the future is handed to the pool.
					result = doInBackground(mParams);
				} catch (Throwable tr) {
					// A failed background run ends with onCancelled, not onPostExecute.
					mCancelled.set(true);
					// Rethrown so the FutureTask records the failure, which done then logs as an
					// ExecutionException.
					throw tr;
				} finally {
					// Runs on success and failure alike, so finish is always reached once the
					// Callable has started; after a throw, result is still null.
					postResult(result);
				}
				return result;
			}
		}) {
			@Override
			protected void done() {
				try {
					// After a normal run get returns the result, but mTaskInvoked is set, so
					// nothing is posted twice; failures were already posted by the Callable and
					// are only logged here.
					postResultIfNotInvoked(get());
				} catch (InterruptedException e) {
					Log.w("AsyncTask", e);
				} catch (ExecutionException e) {
					Log.w("AsyncTask", "An error occurred while executing doInBackground()",
							e.getCause());
				} catch (CancellationException e) {
					// Cancelled before it ran: onCancelled still gets called on the main thread.
					postResultIfNotInvoked(null);
				}
			}
		};
	}

	private void postResultIfNotInvoked(Result result) {
		if (!mTaskInvoked.get()) {
			postResult(result);
		}
	}

	private void postResult(final Result result) {
		mHandler.post(new Runnable() {
			public void run() {
				finish(result);
			}
		});
	}

	private void finish(Result result) {
		// Checked on the main thread at delivery time, so a cancel that arrives after
		// doInBackground returned still turns onPostExecute into onCancelled.
		if (isCancelled()) {
			onCancelled();
		} else {
			onPostExecute(result);
		}
		// Set only after the callback returns; if the callback throws, the status stays RUNNING.
		mStatus = Status.FINISHED;
	}

	/**
	 * Returns the current status of this task.
	 */
	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Runs on a background thread with the parameters given to execute.
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * Runs on the main thread before doInBackground.
	 */
	protected void onPreExecute() {
	}

	/**
	 * Runs on the main thread after doInBackground, unless the task was cancelled.
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * Runs on the main thread for each publishProgress call.
	 */
	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * Runs on the main thread instead of onPostExecute when the task was cancelled.
	 */
	protected void onCancelled() {
	}

	/**
	 * Returns true if cancel was called, or doInBackground threw.
	 */
	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * Attempts to cancel the task; once cancelled, onCancelled is called instead of
	 * onPostExecute. With mayInterruptIfRunning the running background thread is interrupted.
	 * Returns false if the task could not be cancelled, typically because it already completed.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		// mCancelled is set even when the future can no longer be cancelled, so a task whose
		// background work finished but whose result is still queued on the main thread ends with
		// onCancelled.
		return mFuture.cancel(mayInterruptIfRunning);
	}

	/**
	 * Executes the task with the given parameters and returns this task. onPreExecute runs right
	 * away when called on the main thread, otherwise it is posted to the main thread and the
	 * background work starts after it.
	 *
	 * @throws IllegalStateException if the task is already running or has finished
	 */
	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		// PENDING is the only state that gets past this check, so the default branch is never
		// reached.
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task: the task has already been executed "
							+ "(a task can be executed only once)");
				default:
					break;
			}
		}

		// The status changes before onPreExecute runs, so a later execute call on this task
		// throws.
		mStatus = Status.RUNNING;
		mParams = params;

		// Off the main thread, start is posted, so onPreExecute still runs on the main thread and
		// the work is queued only after it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			start();
		} else {
			mHandler.post(new Runnable() {
				public void run() {
					start();
				}
			});
		}
		return this;
	}

	private void start() {
		onPreExecute();
		sExecutor.execute(mFuture);
	}

	/**
	 * Called from doInBackground to have onProgressUpdate run on the main thread; ignored once the
	 * task is cancelled.
	 */
	protected final void publishProgress(final Progress... values) {
		// Checked when posting, not when the update runs, so an update posted just before cancel
		// still reaches onProgressUpdate.
		if (!isCancelled()) {
			mHandler.post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}
}
