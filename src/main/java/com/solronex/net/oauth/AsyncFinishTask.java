/*
 * Runs run() on a new thread at once while a progress dialog is shown. Anything that needs the
 * activity goes through finish(), which runs on the main thread against whichever activity is
 * attached at that moment. If none is attached, the work is queued until newActivity(). mActivity,
 * mPending, mDialog and mRunning are read and written on the main thread, so newActivity() and
 * activityDestroyed() must be called there too. Because the constructor shows the dialog and
 * starts the thread, makeProgressDialog() and run() may begin before a subclass constructor has
 * set its own fields.
 */
package com.solronex.net.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs run() on a worker thread as soon as it is created, showing the progress dialog from
 * makeProgressDialog meanwhile. Work that needs the activity is handed to finish(Finisher) and is
 * done on the UI thread with whatever activity is attached then, so the task can outlive a
 * configuration change: the old activity calls activityDestroyed(), the new one newActivity().
 * Create it on the UI thread.
 */
public abstract class AsyncFinishTask<A extends Activity>
{

	public interface Finisher<A>
	{
		public void finish(A resource);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Finishers that arrive while no activity is attached, kept in order until newActivity() calls
	 * them.
	 */
	private final List<Finisher<A>> mPending = new ArrayList<Finisher<A>>();

	private A mActivity;

	private ProgressDialog mDialog;

	/**
	 * Changed only in the Runnable posted after run() returns. newActivity() uses it to decide
	 * whether to bring the dialog back.
	 */
	private boolean mRunning = true;

	public AsyncFinishTask(A activity)
	{
		mActivity = activity;
		showProgressDialog();
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The finally block runs even when run() throws, so the dialog is always
					// dismissed. The exception still ends the worker thread.
					AsyncFinishTask.this.run();
				}
				finally
				{
					// Posted after any finisher run() handed over, so those are done first.
					mHandler.post(new Runnable()
					{
						public void run()
						{
							mRunning = false;
							dismissProgressDialog();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The dialog shown while run() works, or null for none.
	 */
	protected ProgressDialog makeProgressDialog(A activity)
	{
		// Returning null means no dialog. Both show and dismiss then do nothing.
		return null;
	}

	/**
	 * The work, on the worker thread.
	 */
	protected abstract void run();

	/**
	 * Has the finisher called on the UI thread with the attached activity. While no activity is
	 * attached it waits, in order, for the next newActivity().
	 */
	protected void finish(final Finisher<A> finisher)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// The check happens on the main thread when the Runnable runs, not when finish()
				// is called. An activity destroyed in between is therefore not used.
				if (mActivity != null)
				{
					finisher.finish(mActivity);
				}
				else
				{
					mPending.add(finisher);
				}
			}
		});
	}

	/**
	 * Attaches the activity that replaced the destroyed one: the dialog comes back if the work
	 * still runs, and finishers that waited are called.
	 */
	public void newActivity(A activity)
	{
		mActivity = activity;
		if (mRunning)
		{
			showProgressDialog();
		}
		// The list is copied and cleared before any finisher runs, so finish() calls made while it
		// runs cannot change the list being walked.
		List<Finisher<A>> pending = new ArrayList<Finisher<A>>(mPending);
		mPending.clear();
		for (Finisher<A> finisher : pending)
		{
			finisher.finish(activity);
		}
	}

	/**
	 * Detaches the activity being destroyed and drops its dialog.
	 */
	public void activityDestroyed()
	{
		// Dismissed before the activity is dropped, while the dialog's window may still exist.
		dismissProgressDialog();
		mActivity = null;
	}

	private void showProgressDialog()
	{
		// A new dialog is built for each activity, because a dialog belongs to the activity it was
		// made for.
		mDialog = makeProgressDialog(mActivity);
		if (mDialog != null)
		{
			mDialog.show();
		}
	}

	private void dismissProgressDialog()
	{
		if (mDialog != null)
		{
			try
			{
				mDialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				// the dialog's window is already gone with its activity
			}
			// Cleared even when dismiss failed, so no later call tries to dismiss it again.
			mDialog = null;
		}
	}
}
