/*
 * Runs ChatPush.refreshToken as a scheduled job and keeps the returned client so onStopJob can
 * close it. onStopJob returns true to have the job rescheduled.
 */
package com.raldetia.agency;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Background job that refreshes the chat push token registration. */
public final class ChatTokenJobService extends JobService {
    private ApiClient client;
    private boolean stopped;

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        stopped = false;
        client = ChatPush.refreshToken(this, reschedule -> {
            // After a stop, a late callback must not call jobFinished, because the system has
            // already ended that job.
            if (!stopped) jobFinished(parameters, reschedule);
        });
        return client != null;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        if (client != null) client.close();
        client = null;
        return true;
    }
}
