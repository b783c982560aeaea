/*
 * Enforces a timeout on asynchronous tasks. Each registered task gets a SuicideTask watcher,
 * scheduled on one shared timer, that cancels the task if it is still running when its span runs
 * out. On normal completion, AbsAsyncTask.onPostExecute calls untrackTask to stop the watcher
 * early. release cancels every task that is still running, along with all watchers. The watcher
 * list is shared between the manager and its watchers, so every pass over it holds the list's
 * lock.
 */
package com.bridavik.async;

import android.os.Handler;
import android.util.Log;

import com.solronex.async.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncTaskManager  {
    
    private static final String TAG = AsyncTaskManager.class.getName();
    
    /**
     * A synchronized list still needs its own lock held while iterating, so every loop over it
     * runs inside synchronized(suicideList).
     */
    private List<SuicideTask> suicideList;
    private Handler handler;
    /**
     * A single daemon timer thread serves all managers, so pending watchers never keep the process
     * alive.
     */
    private static final Timer killer = new Timer("AsyncTaskManager::Killer", true);
    /**
     * Span in milliseconds for tasks that are not AbsAsyncTask, which supply their own span.
     */
    private long NON_MANAGED_TAKS_LIFESPAN = 40000l;
    public AsyncTaskManager() {
        super();
        handler = new Handler();
        if (handler.getLooper() == null) {
            throw new IllegalStateException("Should be created on UI thread");
        }
        suicideList = Collections.synchronizedList(new ArrayList<SuicideTask>(50));
    }
    
    /**
     * Tasks are matched by identity. The loop breaks right after the removal because the for-each
     * iterator would fail on its next step once the list has changed.
     */
    void untrackTask(AbsAsyncTask<?, ?, ?, ?> task) {
        synchronized (suicideList) {
        for (SuicideTask sTask : suicideList) {
            AsyncTask<?, ?, ?> atask = sTask.asyncTaskRef.get();
            if (atask != null && atask == task) {
                atask.cancel(true);
                sTask.cancel();   
                suicideList.remove(sTask);
                // Drops cancelled watchers from the timer's queue.
                killer.purge();
                AbsAsyncTask<?, ?, ?, ?> absTask = tryCastToManagedTask(task);
                Log.d(TAG, 
                        "AsyncTask" + (absTask == null ? " non-managed" : (" managed " + absTask.getTaskName())) 
                        + " completed" );
                break;
            }
        }    
        }
    }
        
    public void manageAsynkTask(AsyncTask<?, ?, ?> task) {
        if (task == null) {
            throw new IllegalArgumentException("Can't manage null-AsyncTask");
        }
        AbsAsyncTask<?, ?, ?, ?> mtask = tryCastToManagedTask(task);
        // For example, an AbsAsyncTask with the default span is watched for 50000 ms, and a plain
        // AsyncTask for 40000 ms.
        long span = (mtask == null) ? NON_MANAGED_TAKS_LIFESPAN : mtask.getExecutionSpan();
        // The watcher's constructor adds it to suicideList before it is scheduled.
        SuicideTask t = new SuicideTask(task, this.suicideList);
        killer.schedule(t, span);
        Log.d(TAG, 
                "New" + (mtask == null ? " non-managed" : (" managed " + mtask.getTaskName())) 
                + " asyncTask observed" );
    }
    
    
    /**
     * Only tasks that are neither cancelled nor finished get cancelled, but every watcher whose
     * task is still reachable has its timer entry cancelled. clear then drops all entries,
     * including those whose task was already collected.
     */
    public void release() {
        synchronized (suicideList) {
        for (SuicideTask sTask : suicideList) {
            if (sTask.asyncTaskRef.get() != null) {
               AsyncTask<?, ?, ?> atask = sTask.asyncTaskRef.get();
               if (atask != null && !atask.isCancelled() && atask.getStatus() != AsyncTask.Status.FINISHED) {
                   atask.cancel(true);
                   AbsAsyncTask<?, ?, ?, ?> absTask = tryCastToManagedTask(atask);
                   Log.d(TAG, 
                           "AsyncTask" + (absTask == null ? " non-managed" : (" managed " + absTask.getTaskName())) 
                           + " released" );
                }
               sTask.cancel();
            }
        }    
        suicideList.clear();
        }
        killer.purge();
    }
    
    /**
     * Returns null for a plain AsyncTask; callers use this to choose the span and the log label.
     */
    private static AbsAsyncTask<?, ?, ?, ?> tryCastToManagedTask(AsyncTask<?, ?, ?> asyncTask){
        if (asyncTask instanceof AbsAsyncTask<?, ?, ?, ?>) {
            return (AbsAsyncTask<?, ?, ?, ?>) asyncTask;
        }
        return null;
    }
    
    /**
     * This task is a watch-keeper, who will throw task into void, if it does not
     * completes during span 
     */
    private static class SuicideTask extends TimerTask {
        
        /**
         * Held weakly so a pending watcher does not keep a task alive for the whole span.
         */
        private WeakReference<AsyncTask<?, ?, ?>> asyncTaskRef;
        private final List<SuicideTask> suicideTasks;
                
        private SuicideTask(AsyncTask<?, ?, ?> task, List<SuicideTask> suicideTasks) {
            super();
            this.asyncTaskRef = new WeakReference<AsyncTask<?,?,?>>(task);
            this.suicideTasks = suicideTasks;
            suicideTasks.add(this);
        }
        
        
        /**
         * Runs once on the timer thread after the span. A task that is still running is cancelled
         * and logged as terminated. The entry leaves the shared list whenever the task is still
         * reachable.
         */
        @Override
        public void run() {
            if(asyncTaskRef.get() != null) {
                AsyncTask<?, ?, ?>atask = asyncTaskRef.get();
                if (atask != null && !atask.isCancelled() && atask.getStatus() != AsyncTask.Status.FINISHED) {
                    atask.cancel(true);
                    this.cancel();   
                    killer.purge();
                    AbsAsyncTask<?, ?, ?, ?> absTask = tryCastToManagedTask(atask);
                    Log.e(TAG, 
                        "AsyncTask" + (absTask == null ? " non-managed" : (" managed " + absTask.getTaskName())) 
                        + " TERMINATED" );
               }
               synchronized(suicideTasks) {
                   suicideTasks.remove(this);
               }
            }
        }
    }
    
    
}
