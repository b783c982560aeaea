/*
 * Checks the callback order and threads of this package's AsyncTask with a Recording subclass that
 * logs each callback and whether it ran on the main looper. doInBackground publishes 50 and then
 * blocks on a latch, so a test can act between progress and result: it either releases the latch
 * for a normal finish or cancels to interrupt the wait. The log is a CopyOnWriteArrayList because
 * both the worker and the main thread append to it.
 */
package com.solronex.async;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.bridavik.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

	private final List<String> calls = new CopyOnWriteArrayList<>();

	private String thread() {
		// Only the main looper counts as main; a pool thread has no looper and reads as
		// background.
		return Looper.myLooper() == Looper.getMainLooper() ? "main" : "background";
	}

	private class Recording extends AsyncTask<String, Integer, String> {
		/**
		 * Holds doInBackground after its progress until the test counts down.
		 */
		final CountDownLatch release = new CountDownLatch(1);

		@Override
		protected void onPreExecute() {
			calls.add("pre:" + thread());
		}

		@Override
		protected String doInBackground(String... params) {
			calls.add("background:" + thread());
			publishProgress(50);
			try {
				// cancel(true) interrupts this wait, and the interruption is logged.
				release.await();
			} catch (InterruptedException e) {
				calls.add("interrupted");
			}
			// The result appends ! to the first argument, giving done!.
			return params[0] + "!";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			calls.add("progress " + values[0] + ":" + thread());
		}

		@Override
		protected void onPostExecute(String result) {
			calls.add("post " + result + ":" + thread());
		}

		@Override
		protected void onCancelled() {
			calls.add("cancelled:" + thread());
		}
	}

	@Test
	public void callbacksRunInOrderWithTheResultOnTheMainThread() {
		Recording task = new Recording();
		task.execute("done");
		// Waits for the progress callback first, so the latch is released only after it has run.
		AppFlow.idleUntil(() -> calls.contains("progress 50:main"));
		task.release.countDown();
		AppFlow.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

		assertEquals(List.of("pre:main", "background:background", "progress 50:main", "post done!:main"), calls);
	}

	@Test
	public void aCancelledTaskGetsOnCancelledInsteadOfItsResult() {
		Recording task = new Recording();
		task.execute("done");
		AppFlow.idleUntil(() -> calls.contains("progress 50:main"));
		// Cancels while the worker is still blocked on the latch.
		task.cancel(true);
		AppFlow.idleUntil(() -> calls.contains("cancelled:main"));

		// No post entry: onCancelled runs in place of onPostExecute, and the interruption comes
		// before it.
		assertEquals(List.of("pre:main", "background:background", "progress 50:main", "interrupted", "cancelled:main"), calls);
	}

	@Test
	public void aTaskWhoseBackgroundWorkThrowsEndsWithOnCancelledAndNothingUncaught() throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		List<Thread> worker = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects anything thrown on a thread without its own handler; the old handler is
		// restored in finally for the other tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			new Recording() {
				@Override
				protected String doInBackground(String... params) {
					worker.add(Thread.currentThread());
					// With no progress and no latch, the log holds only the pre and cancelled
					// entries.
					throw new IllegalStateException("no connection");
				}
			}.execute("done");
			AppFlow.idleUntil(() -> calls.contains("cancelled:main"));
			// The idle pool thread ends after its keep-alive; an uncaught exception is handled before that.
			worker.get(0).join(5_000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		assertEquals(List.of("pre:main", "cancelled:main"), calls);
		// Nothing reached the default handler, so the task handled the exception itself.
		assertEquals(List.of(), uncaught);
	}
}
