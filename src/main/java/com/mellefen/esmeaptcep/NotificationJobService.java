/*
 * Polls the portal for new notifications on a periodic job and posts them. onStartJob runs poll on
 * a thread, and poll ends the job with jobFinished. Each request sends the last handled item id
 * kept in AppPrefs, so a run fetches only newer items.
 */
package com.mellefen.esmeaptcep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationJobService extends JobService {
    private static final String CHANNEL = "portal_notifications";

    /** Schedules the periodic notification job; scheduling again replaces it. */
    public static void schedule(Context c) {
        // The period is 900,000 ms (15 minutes), the shortest period JobScheduler allows, and the
        // job waits for any network connection.
        c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(AppConfig.JOB_ID, new ComponentName(c, NotificationJobService.class))
                .setPeriodic(15 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    @Override public boolean onStartJob(JobParameters p) {
        // onStartJob is called on the main thread, where the network can't be used. Returning true
        // keeps the job open until poll calls jobFinished.
        new Thread(() -> poll(p)).start();
        return true;
    }

    private void poll(JobParameters p) {
        try {
            AppPrefs prefs = new AppPrefs(this);
            JSONArray items = new ApiClient(this).get("notifications", "after_id=" + prefs.lastId()).optJSONArray("items");
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Portal bildirimleri", NotificationManager.IMPORTANCE_DEFAULT));
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                long id = it.getLong("id");
                if (prefs.muted()) prefs.setPendingQuietCount(prefs.pendingQuietCount() + 1);
                else nm.notify((int) id, new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(it.optString("title")).setContentText(it.optString("body")).build());
                // Saving the cursor after each item means that, if a later item fails, the retry
                // asks only for items past those already handled.
                prefs.setLastId(id);
            }
            jobFinished(p, false);
        } catch (SecurityException e) {
            // The session has ended: stop polling with a dead token.
            getSystemService(JobScheduler.class).cancel(AppConfig.JOB_ID);
            jobFinished(p, false);
        } catch (Exception e) {
            // Any other failure, such as an HTTP 500 reply, finishes with a reschedule request so
            // the scheduler runs the job again.
            jobFinished(p, true);
        }
    }

    @Override public boolean onStopJob(JobParameters p) { return true; }
}
