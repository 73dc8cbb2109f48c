/*
 * Each test gets a fresh MockWebServer that starts before it and shuts down after it. Helpers act
 * as the phone: signIn, boot and runJob, plus lookups of the pending job and the posted
 * notifications. One certificate, issued for the portal.example name, serves all tests.
 */
package com.mellefen.esmeaptcep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.net.InetAddress;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

/** A local HTTPS server on portal.example:443 (stubs/hosts points it here), trusted by the app's connections. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    /**
     * Static, so the certificate is generated once, and both the server's identity and the
     * client's trust list are built from it.
     */
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("portal.example").build();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final MockWebServer server = new MockWebServer();

    @Before public void startPortal() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        // Replaces the JVM-wide default for HttpsURLConnection, which then trusts only this
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(CERT.certificate()).build().sslSocketFactory());
        server.start(InetAddress.getByName("portal.example"), 443);
    }

    @After public void stopPortal() throws Exception { server.shutdown(); }

    /** Stores the session token where SecureStore reads it, as a signed-in phone holds it. */
    protected void signIn(String token) {
        // commit writes synchronously, so the token is stored before the test's next step reads
        // it.
        app.getSharedPreferences("esmeapt_secure_v1", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    /** Delivers BOOT_COMPLETED to the receivers that the manifest declares. */
    protected void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers broadcasts on the main looper, and idling it runs the receivers
        // before boot returns.
        ShadowLooper.idleMainLooper();
    }

    protected JobInfo pendingJob() { return app.getSystemService(JobScheduler.class).getPendingJob(AppConfig.JOB_ID); }

    protected List<Notification> posted() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    /** Runs the notification job as the phone would, and waits until it finishes. */
    protected ShadowJobService runJob() throws InterruptedException {
        NotificationJobService s = Robolectric.setupService(NotificationJobService.class);
        s.onStartJob(null);
        ShadowJobService shadow = shadowOf(s);
        // Waits at most 300 × 50 ms = 15 s for the polling thread to call jobFinished, then
        // returns the shadow whether or not the job finished.
        for (int i = 0; i < 300 && !shadow.getIsJobFinished(); i++) Thread.sleep(50);
        return shadow;
    }
}
