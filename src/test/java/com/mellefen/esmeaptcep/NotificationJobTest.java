/*
 * Drives NotificationJobService through PortalTestBase. Boot must schedule the job only once a
 * token is stored, and runJob executes poll against queued portal replies. Each run checks the
 * request, the posted notifications, the saved cursor and whether the job asked to be rescheduled.
 */
package com.mellefen.esmeaptcep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowJobService;

public class NotificationJobTest extends PortalTestBase {
    @Test public void bootSchedulesTheJobOnlyWithAToken() {
        boot();
        assertNull(pendingJob());
        signIn("tk");
        boot();
        assertEquals(NotificationJobService.class.getName(), pendingJob().getService().getClassName());
    }

    @Test public void jobPostsNewItemsAndAdvancesTheCursor() throws Exception {
        signIn("tk");
        AppPrefs prefs = new AppPrefs(app);
        prefs.setLastId(3);
        server.enqueue(new MockResponse().setBody("{\"ok\":true,\"items\":[{\"id\":4,\"title\":\"Aidat\",\"body\":\"Ödeme alındı\"},{\"id\":9,\"title\":\"Duyuru\",\"body\":\"Su kesintisi\"}]}"));
        ShadowJobService job = runJob();
        RecordedRequest r = server.takeRequest();
        assertEquals("GET", r.getMethod());
        // after_id carries the cursor set to 3 above, so the portal is asked only for newer items.
        assertEquals("/mobile_api.php?action=notifications&after_id=3", r.getPath());
        assertEquals("Bearer tk", r.getHeader("Authorization"));
        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());
        // Notifications are posted under the item id, so id 9 finds the second item.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9);
        assertEquals("Duyuru", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Su kesintisi", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, posted().size());
        assertEquals(9, prefs.lastId());
    }

    @Test public void jobBranches() throws Exception {
        signIn("tk");
        AppPrefs prefs = new AppPrefs(app);
        prefs.setMuted(true);
        server.enqueue(new MockResponse().setBody("{\"ok\":true,\"items\":[{\"id\":1,\"title\":\"a\",\"body\":\"b\"},{\"id\":2,\"title\":\"c\",\"body\":\"d\"}]}"));
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals(0, posted().size());
        // While muted, both items are counted instead of posted, and the cursor still moves to 2
        // so they are not fetched again.
        assertEquals(2, prefs.pendingQuietCount());
        assertEquals(2, prefs.lastId());

        // Scheduling here gives the 401 run a pending job to cancel, and the null check after it
        // proves the cancellation.
        NotificationJobService.schedule(app);
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"ok\":false,\"message\":\"Oturum gerekli.\"}"));
        ShadowJobService ended = runJob();
        assertTrue(ended.getIsJobFinished());
        assertFalse(ended.getIsRescheduleNeeded());
        assertNull(pendingJob());

        // The job is cancelled by now, but runJob starts the service directly, so a 500 reply
        // still exercises the retry branch.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>Hata</html>"));
        ShadowJobService failed = runJob();
        assertTrue(failed.getIsJobFinished());
        assertTrue(failed.getIsRescheduleNeeded());
    }
}
