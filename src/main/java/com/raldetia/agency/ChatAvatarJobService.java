/*
 * Runs a chat contact refresh as a scheduled job and keeps the ApiClient returned by
 * ChatPush.refreshContact for each job id, so that onStopJob can close it. The job's extras are
 * copied into a string field map for that call. The stopped set makes a completion callback that
 * arrives after the system stopped the job skip jobFinished.
 */
package com.raldetia.agency;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Background job that refreshes a chat contact from the job's extras. */
public final class ChatAvatarJobService extends JobService {
    private final Map<Integer, ApiClient> clients = new HashMap<>();
    private final Set<Integer> stopped = new HashSet<>();

    @Override
    public boolean onStartJob(JobParameters parameters) {
        final int jobId = parameters.getJobId();
        stopped.remove(jobId);
        Map<String, String> fields = new HashMap<>();
        PersistableBundle extras = parameters.getExtras();
        // getString with an empty default turns a missing or non-string value into an empty
        // string.
        for (String key : extras.keySet()) fields.put(key, extras.getString(key, ""));
        ApiClient client = ChatPush.refreshContact(this, fields, reschedule -> {
            clients.remove(jobId);
            if (!stopped.contains(jobId)) jobFinished(parameters, reschedule);
        });
        // A null client means nothing was started, so returning false tells the system the job is
        // already finished.
        if (client == null) return false;
        clients.put(jobId, client);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        int jobId = parameters.getJobId();
        stopped.add(jobId);
        ApiClient client = clients.remove(jobId);
        if (client != null) client.close();
        return true; // Reschedule the interrupted refresh.
    }
}
