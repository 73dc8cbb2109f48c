// Stand-in for the phone that hosts the app, run under Robolectric: boots it against PortalStub and runs
// the job that boot scheduled for two periods. Not a test (mvn -B test leaves it out); it asserts nothing.
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.mellefen.esmeaptcep.AppPrefs;
import com.mellefen.esmeaptcep.PortalTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DeviceRun extends PortalTestBase {
    @Test public void run() throws Exception {
        server.setDispatcher(new PortalStub(System.getProperty("portal", "stubs/portal.json")));
        String token = System.getProperty("token", "");
        if (!token.isEmpty()) signIn(token);
        AppPrefs prefs = new AppPrefs(app);
        prefs.setMuted(Boolean.getBoolean("muted"));
        boot();
        // Runs pending jobs back to back, unlike a phone, which waits out the period between runs.
        for (int run = 1; run <= 2; run++) {
            List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
            if (jobs.isEmpty()) { System.out.println("no job scheduled"); return; }
            List<Notification> before = new ArrayList<>(posted());
            for (JobInfo job : jobs) runJob();
            System.out.println("run " + run + ":");
            for (Notification n : posted()) if (!before.contains(n))
                System.out.println("  " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            System.out.println("  lastId=" + prefs.lastId() + ", pending quiet=" + prefs.pendingQuietCount() + ", job " + (pendingJob() != null ? "still scheduled" : "cancelled"));
        }
    }
}
