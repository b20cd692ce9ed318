package com.calnozo.slunc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start command (see README): the stand-in server on stubs/data, UserActivity started as the
 * launcher starts it, the code given as -Dcode typed and the button pressed, and what each screen
 * shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() {
        UserActivity user = host.launch();
        System.out.println("== UserActivity: code field \"" + user.userText.getHint() + "\", button \""
                + user.userButton.getText() + "\"");
        String code = System.getProperty("code", "");
        if (code.isEmpty())
            return;
        user.userText.setText(code);
        user.userButton.performClick();
        System.out.println("typed \"" + code + "\", pressed \"" + user.userButton.getText() + "\"");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null || shadowOf(user).peekNextStartedActivity() != null);
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("alert: " + Host.alertText());
            return;
        }
        EventViewActivity events = Host.show((EventViewActivity) host.next(user));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StringBuilder out = new StringBuilder();
        Host.describe(events.m_EventsDelegate, "", out);
        System.out.print("== EventViewActivity\n" + out);
    }
}
