package com.bridavik.async;

import android.os.Handler;
import android.widget.ListAdapter;

import com.bridavik.fragments.base.BaseBridavikFragment;
import com.solronex.async.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 
 * AsyncTask with clear and automatic interaction with UI
 *
 * @param <Owner>
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class AbsAsyncTask<Owner extends BaseBridavikFragment, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Weak so a task outliving its fragment does not keep it in memory; every UI callback checks
     * it for null before use.
     */
    protected WeakReference<Owner> ownerRef;
    
    
    /**
     * Default timeout in milliseconds (50 s) after which the manager cancels the task if it is
     * still running.
     */
    private static final long DEFAULT_EXECUTION_SPAN = 50000L;

    /**
     * Returns expected timeout of task execution 
     * @return
     */
    protected long getExecutionSpan(){
        return DEFAULT_EXECUTION_SPAN;
    }

    /**
     * If overridden to return false - progress indicator will never show (useful for background reloads) 
     * @return
     */
    protected boolean isProgressEnabled() {
        return true;
    }
    
    /**
     * Must run on a thread with a Looper: creating a Handler elsewhere throws, which becomes an
     * IllegalStateException; the Handler itself is not kept.
     */
    public AbsAsyncTask(Owner ownerFragment) {
        super();
        AsyncTaskManager mng = ownerFragment.getAsyncTaskManager();
        if (mng != null) {
            Handler h = null;
            try{  h = new Handler(); }
            catch(Exception e){ throw new IllegalStateException("Can't create managed task = " + getTaskName() + " on non-UI Thread"); }
            ownerRef = new WeakReference<Owner>(ownerFragment);
            // Registering schedules the timeout watchdog, so constructing the task starts its
            // timeout clock even before execute.
            mng.manageAsynkTask(this);
        } else {
            throw new IllegalStateException("Can't create managed task beacuse owner doesn's has AsyncTaskManager");
        }
    }

    protected void showProgressIfEnabled(Owner owner) {
        if (isProgressEnabled()) owner.showProgressBar();
    }
    
    /**
     * Notifies owner that the task was cancelled
     */
    @Override
    protected final void onCancelled() {
        // Only the owner-dependent hook is skipped when the fragment is gone; the superclass call
        // always runs.
        super.onCancelled();
        if (ownerRef.get() != null) {
            ownerRef.get().hideProgressBar();
            onTaskCancelled(ownerRef.get());
        }
    }

    /**
     * Override this method to create non-default behaviour on cancel
     * @param owner
     */
    protected void onTaskCancelled(Owner owner){
        
    }
    
    /**
     * Automatically hides progress bar and notifies owner.UI
     */
    @Override
    protected final void onPostExecute(Result result) {
        if (ownerRef.get() != null) {
            // Untracking cancels the task's watchdog so it does not fire after completion; it also
            // calls cancel(true) on this already-finished task.
            ownerRef.get().getAsyncTaskManager().untrackTask(this);
            // Only onTaskFinished is called here; onTaskResult is not invoked by this class.
            onTaskFinished(ownerRef.get(), result);
        }
    }

    /**
     * Called when task finished execution,to process result
     * 
     * @param owner
     * @param result
     */
    protected void onTaskResult(Owner owner, Result result) {
        owner.hideProgressBar();
    }
    
    /**
     * Called after task completes execution, to release resources
     * 
     * @param owner
     * @param result
     */
    protected void onTaskFinished(Owner owner, Result result) {
        if (owner != null) owner.hideProgressBar();
    }
    
    /**
     * Automatically shows progress bar (unless progress is disabled)
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (ownerRef.get() != null) {
            this.showProgressIfEnabled(ownerRef.get());
        }
    }

    /**
     * To update progress of task
     */
    @Override
    protected final void onProgressUpdate(Progress... values) {
        if (ownerRef.get() != null) {
            onTaskProgress(ownerRef.get(), values);
        }
    }
    /**
     * Override to do ui-update-calls, unlike onRogressUpdate() wont' be called, if owner.UI == null
     * @param owner
     * @param values
     */
    protected void onTaskProgress(Owner owner, Progress... values) {
    }

    
    protected String getTaskName() {
        return this.toString();
    }
    
    /**
     * Convenient for so-that situations when list adapter == null
     * or it's size == 0
     * 
     * @param adapter
     * @return
     */
    protected static final boolean isAdapterEmpty(ListAdapter adapter) {
        // Null and zero-count adapters are treated alike.
        return adapter == null || adapter.getCount() == 0;
    }
}
