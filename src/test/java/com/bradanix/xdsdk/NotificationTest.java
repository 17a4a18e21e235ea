/*
 * Tests the app's notifications through the shadow NotificationManager's list. Pushes arrive as
 * MESSAGING_EVENT intents with gcm.notification title and body extras sent to
 * MyFirebaseMessagingService. The pull side is the periodic PullJobService job, which asks
 * GameServers at /api/pull. A third test feeds PushBean JSON directly and covers a full entry, an
 * entry without a body, a nonzero ret and a missing data object.
 */
package com.bradanix.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.bradanix.AppHarness;
import com.bradanix.AppTestRunner;
import com.bradanix.xdsdk.pull.JobSchedulerManager;
import com.bradanix.xdsdk.pull.PullJobService;
import com.bradanix.xdsdk.pull.bean.PushBean;
import com.bradanix.xdsdk.utils.SP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import standin.GameServers;

/** Push and pull notifications. */
@RunWith(AppTestRunner.class)
public class NotificationTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = AppHarness.prepareDevice();
        // The static mJobManager is set back to null so that a manager kept from an earlier test's
        // application is not reused by getInstance.
        ReflectionHelpers.setStaticField(JobSchedulerManager.class, "mJobManager", null);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        GameServers.stop();
    }

    /**
     * The intent has no component; buildService adds the service class when it delivers it.
     */
    private static Intent message(String title, String body) {
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
    }

    private static void deliver(String title, String body) {
        // Every call builds a fresh service instance, then runs create and one start command with
        // flags 0 and startId 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, message(title, body)).create().startCommand(0, 1);
    }

    @Test
    public void pushShowsDeliveredMessageUnlessSwitchedOff() throws Exception {
        // A single instance is reused here, unlike deliver, so the test shows that startIds 1 and
        // 2 each produce a notification.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onStartCommand(message("Event", "Double drops today"), 0, 1);
        service.onStartCommand(message("Event", "Second"), 0, 2); // the running service shows the next message too
        assertEquals(2, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double drops today", shown.extras.getString(Notification.EXTRA_TEXT));
        // PendingIntent.send throws CanceledException for a cancelled intent, so both sends
        // passing means both notices still carry a live intent.
        shown.contentIntent.send();
        notifications.getAllNotifications().get(1).contentIntent.send(); // each notice opens the game, also after another was tapped

        // With the switch stored as false, the count stays at 2 after one more delivery.
        SP.putBoolean(app, Constants.FIREBASE_MESSAGE_SWITCH, false);
        deliver("Event", "Muted");
        assertEquals(2, notifications.size());
    }

    @Test
    public void pullJobIsScheduledAndShowsEachCurrentNotificationOnce() {
        // buildJob must run first; getPendingJob returns null for an unscheduled JOB_ID, and the
        // next line would then fail.
        JobSchedulerManager.getInstance(app).buildJob();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(JobSchedulerManager.JOB_ID);
        assertEquals(PullJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        // The APPID is stored before pulling because the request's appid parameter is read from
        // it, as the next assertion checks.
        SP.putString(app, Constants.APPID, "1001");
        PullJobService.pull(app);
        assertEquals("1001", GameServers.last("/api/pull").get("appid"));
        assertEquals(1, notifications.size());
        assertEquals("GameCaff", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // A second pull with the same server list leaves the count at 1, so a notice already shown
        // is not shown again.
        PullJobService.pull(app);
        assertEquals(1, notifications.size());
        // With nId reset to 0, the two pushes still add two entries and keep the pull's notice: 1
        // + 2 = 3.
        ReflectionHelpers.setStaticField(MyFirebaseMessagingService.class, "nId", 0);
        deliver("Event", "One");
        deliver("Event", "Two");
        assertEquals(3, notifications.size()); // the pushes leave the pull notice
    }

    @Test
    public void pushBeanParsesTheServersList() throws Exception {
        PushBean bean = new PushBean().parser(new JSONObject("{\"ret\":0,\"msg\":\"\",\"data\":{\"notifications\":["
                + "{\"id\":7,\"title\":\"T\",\"body\":\"B\",\"start_time\":\"2020-01-01 00:00:00\",\"stop_time\":\"2020-01-02 00:00:00\","
                + "\"time_zone\":\"GMT+08:00\",\"url\":\"http://127.0.0.1:18765/news\"},{\"id\":8,\"title\":\"U\"}]}}"));
        // The second entry has only id and title and still counts.
        assertEquals(2, bean.notifyBeans.size());
        PushBean.NotificationBean first = (PushBean.NotificationBean) bean.notifyBeans.get(0);
        assertEquals("7 T B 2020-01-01 00:00:00 2020-01-02 00:00:00 GMT+08:00 http://127.0.0.1:18765/news",
                first.id + " " + first.title + " " + first.body + " " + first.startTime + " " + first.stopTime + " " + first.timeZone + " " + first.url);
        // A missing body parses to an empty string, not null.
        assertEquals("", ((PushBean.NotificationBean) bean.notifyBeans.get(1)).body);
        // A nonzero ret makes parser return null, and so does an answer without data, as the next
        // line checks.
        assertNull(new PushBean().parser(new JSONObject("{\"ret\":1,\"msg\":\"no\",\"data\":{\"notifications\":[]}}")));
        assertNull(new PushBean().parser(new JSONObject("{\"ret\":0,\"msg\":\"\"}")));
    }
}
