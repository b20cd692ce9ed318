package com.calnozo.slunc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final Host host = new Host();

    /** Starts the app's service for a Firebase event, as the Firebase host does. */
    static void deliver(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Limits resolution to this app's manifest. If no service there handles the action,
        // `resolveService` gives null and the next line throws.
        intent.setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // `startCommand(0, 1)` runs `onStartCommand` with start id 1. In the stubs this turns a
        // messaging event into `onMessageReceived` and an instance-id event into `onTokenRefresh`.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    static Notification push(String title, String body, String action) throws Exception {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title).putExtra("body", body);
        if (action != null)
            message.putExtra("click_action", action);
        deliver(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test reads only notification id 1, so the app must post under that id. With none,
        // this is null and the callers fail on its fields.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void messageBecomesNotificationWhoseTapShowsIt() throws Exception {
        // A null action leaves out the `click_action` extra, so the tap intent should carry the
        // default notification action checked below.
        Notification shown = push("Change of plans", "The ceremony starts at 5.", null);
        assertEquals("Change of plans", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The ceremony starts at 5.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Config.self.R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), shown.sound);

        // The saved intent is the one wrapped in the notification's `PendingIntent`, which is what
        // a tap would fire.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.calnozo.slunc.notification", tap.getAction());
        // Starting the tapped intent should show an alert with the title and body joined by a
        // newline.
        host.start(tap);
        assertEquals("Change of plans\nThe ceremony starts at 5.", Host.alertText());

        // With `click_action` set, the tap intent's action is that value rather than the default
        // one.
        assertEquals("com.calnozo.slunc.NEWS", shadowOf(push("News", "Photos are up", "com.calnozo.slunc.NEWS").contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void dataOnlyMessageShowsNoNotification() throws Exception {
        // With none of title, body or `click_action` in the extras, the stub `RemoteMessage` has
        // no notification part, so nothing may be posted.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("album", "2"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void refreshedTokenGoesWithRequestsAndGuestLogIsSentAgain() throws Exception {
        UserActivity user = host.launch();
        // The token refresh comes before any code is entered. The events request sent next must
        // still carry this process's stub token.
        deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        user.userText.setText(Host.GUEST);
        user.userButton.performClick();
        Host.show((EventViewActivity) host.next(user));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), host.server.log.get(0).get("token"));
        // The guest log is sent off the main thread, so the test polls for it. One login gives one
        // call.
        Host.waitFor(() -> guestLogs() == 1);

        // A second refresh, now that a guest code is known, must send the guest log again,
        // bringing the count to two.
        deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        Host.waitFor(() -> guestLogs() == 2);
    }

    long guestLogs() {
        // The log is recounted on every poll, so calls the server adds between polls are seen.
        return host.server.log.stream().filter(c -> c.get("path").equals("api/guestlog.php")).count();
    }
}
