/*
 * Sends a GET request to every URL in the given list, one HttpTask per URL, and destroys each task
 * once its result arrives. A null list does nothing.
 */
package com.valvonex.sdk.util;

import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;

import java.util.List;

public class TrackingEventUtil {

    public static void fireTrackingEvent(List<String> trackingEventUrlList) {
        if(trackingEventUrlList == null) {
            return;
        }
        for (String url : trackingEventUrlList) {
            final HttpTask task = new HttpTask(url, HttpTask.RequestMethod.GET, null, null);
            // The listener captures the final task reference, so it destroys that same task
            // whatever the result.
            task.withListener(new TaskListener() {
                @Override
                public void onTaskResult(TaskResult result) {
                    task.destroy();
                }
            });
            task.run();
        }
    }
}
