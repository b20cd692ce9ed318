package com.calnozo.slunc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    @Rule
    public final Host host = new Host();

    static void saveCode(String code) {
        // `commit` writes synchronously, so the code is stored before the activity launches and
        // reads it. `apply` could still be pending at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserProfile.PREFS_NAME, 0).edit().putString("id", code).commit();
    }

    @Test
    public void launcherShowsCodeFieldAndEmptyCodeSendsNothing() throws Exception {
        UserActivity user = host.launch();
        assertEquals(View.VISIBLE, user.userText.getVisibility());
        assertEquals(View.VISIBLE, user.userButton.getVisibility());
        assertEquals("", user.userText.getText().toString());

        user.userButton.performClick();
        // The sleep gives any background request time to start, and idling the main looper runs
        // what it posted. Only then does an empty log show that an empty code sent nothing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.server.log.isEmpty());
        assertNull(shadowOf(user).getNextStartedActivity());
    }

    @Test
    public void codeLoadsEventsSavesCodeAndOpensEventScreen() {
        UserActivity user = host.launch();
        user.userText.setText(Host.GUEST);
        user.userButton.performClick();

        // The events request runs off the main thread, so the test polls until the next activity
        // is started.
        Host.waitFor(() -> shadowOf(user).peekNextStartedActivity() != null);
        assertEquals(EventViewActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        assertEquals("api/events.php", host.server.log.get(0).get("path"));
        assertEquals(Host.GUEST, host.server.log.get(0).get("guest"));
        // This expects the server's data for `Host.GUEST` to hold two events, kept in the activity
        // after loading.
        assertEquals(2, user.eventsData.events.events.size());
        // A successful load stores the typed code, so the next launch can skip the field (see
        // `savedCodeOpensEventScreenWithoutTyping`).
        assertEquals(Host.GUEST, user.getSharedPreferences(UserProfile.PREFS_NAME, 0).getString("id", ""));
    }

    @Test
    public void unknownCodeShowsServerErrorAndStays() {
        UserActivity user = host.launch();
        user.userText.setText("NOPE");
        // The keyboard's Done action must send the code just as the button does.
        user.userText.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The alert carries the server's error message for an unknown code, after the app's own
        // prefix.
        assertEquals("Наупс!: 1832, -2, Unknown guest code NOPE", Host.alertText());
        assertNull(shadowOf(user).getNextStartedActivity());
        // The selection 0 to 4 covers all of "NOPE", so typing again replaces the rejected code.
        assertEquals(0, user.userText.getSelectionStart());
        assertEquals(4, user.userText.getSelectionEnd());
        // A failed code must not be saved, or the next launch would send it again without typing.
        assertEquals("", user.getSharedPreferences(UserProfile.PREFS_NAME, 0).getString("id", ""));
    }

    @Test
    public void savedCodeOpensEventScreenWithoutTyping() {
        saveCode(Host.GUEST);
        UserActivity user = host.launch();

        // With a saved code, launching alone requests the events and opens the events screen.
        EventViewActivity events = Host.show((EventViewActivity) host.next(user));
        assertEquals(Host.GUEST, host.server.log.get(0).get("guest"));
        // This expects 13 child views built from that guest's events.
        assertEquals(13, events.m_EventsDelegate.children.size());
    }

    @Test
    public void notificationShowsAlertAndEntersNothing() throws Exception {
        saveCode(Host.GUEST);
        Intent intent = new Intent("com.calnozo.slunc.notification")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("title", "Change of plans")
                .putExtra("body", "The ceremony starts at 5.");
        // The manifest decides which activity handles the notification action. Setting its class
        // name makes the intent explicit, and the cast expects it to be `UserActivity`.
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        UserActivity user = (UserActivity) host.start(intent.setClassName(RuntimeEnvironment.getApplication(), target));

        assertEquals("Change of plans\nThe ceremony starts at 5.", Host.alertText());
        // Even with a saved code, a notification launch must only show the alert: no events
        // request and no next screen.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.server.log.isEmpty());
        assertNull(shadowOf(user).getNextStartedActivity());
    }
}
