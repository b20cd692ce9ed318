/*
 * Robolectric tests of how a guest's events end up on screen, read back through Host.describe as
 * one text line per delegate with children indented. One test compares the whole screen and the
 * map marker's position with the stub data; another removes the invitation background and personal
 * message and checks that the screen still finishes with all its rows. The last checks that the
 * visit log sent in the background carries the guest code and the push token.
 */
package com.calnozo.slunc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventViewTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void showsEveryComponentOfEveryEvent() throws Exception {
        EventViewActivity events = host.enter(Host.GUEST);
        // One second of looper time lets the progress indicator hide after loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.INVISIBLE, events.findViewById(Config.self.R.id.progress).getVisibility());
        // 13 rows, one for each top-level line at two-space indent in the text below.
        assertEquals(13, events.m_EventsDelegate.table.getAdapter().getItemCount());
        // Whole days from now to the event's noon, cut down by integer division, so the expected
        // countdown follows the clock of the run.
        long days = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-06-16 12:00:00").getTime()
                - System.currentTimeMillis()) / 86400000L;
        StringBuilder out = new StringBuilder();
        Host.describe(events.m_EventsDelegate, "", out);
        // Only images around the visible page of a slider or gallery hold a bitmap, so the others
        // print with no size; the first questionnaire answer is already checked from the guest's
        // stored answers.
        assertEquals("[events]\n"
                + "  [event-invitation] \"Dear Ivana\" html: <h1>Ana &amp; Marko</h1><p>are getting married.</p><p><a href=\"https://example.org/our-story\">Our story</a></p> (background image)\n"
                + "  [event-slider] \"1/4\"\n"
                + "    [event-gallery-image] image 16x16\n"
                + "    [event-gallery-image] image 16x16\n"
                + "    [event-gallery-image]\n"
                + "    [event-gallery-image]\n"
                + "  [event-gallery] \"Photos\" \"1/3\"\n"
                + "    [event-gallery-image] image 8x8\n"
                + "    [event-gallery-image] image 8x8\n"
                + "    [event-gallery-image] image 8x8\n"
                + "    [event-gallery-image] image 8x8\n"
                + "    [event-gallery-image]\n"
                + "    [event-gallery-image]\n"
                + "  [event-gallery] \"Videos\" \"1/1\"\n"
                + "    [event-gallery-image] video proposal001\n"
                + "  [event-questionnaire] \"Questions\" \"1/2\"\n"
                + "    [event-questionnaire-entry] \"Will you come?\" (x) Yes ( ) No ( ) Not sure yet\n"
                + "    [event-questionnaire-entry] \"Your menu?\" ( ) Meat ( ) Fish ( ) Vegetarian ( ) Vegan\n"
                + "  [event-info] \"Good to know\" \"1/2\"\n"
                + "    [event-info-text] \"Dress code\" \"Summer formal\"\n"
                + "    [event-info-html] html: <p>Rooms are kept for guests at <a href=\"https://example.org/hotel\">the hotel</a>.</p>\n"
                + "  [event-location] \"Where\" map marker \"Villa Lavanda,Obala 12\"\n"
                + "  [event-savethedate] \"Save the date\" html: <html> <body style=\"text-align:center\"> <h2>16/06/2030</h2> <p>" + days + " days to go</p> </body> </html>\n"
                + "  [event-contact] field \"Your name\" field \"Write to us\" button \"Send\"\n"
                + "  [event-contact] field \"Leave a note\" button \"Send\"\n"
                + "  [event-playlist] \"Playlist\"\n"
                + "  [event-vectorimage] \"Monogram\"\n"
                + "  [event-personalization] html: <html> <body style=\"text-align:center\"> <p>Ivana, we kept you a seat by the window.</p> </body> </html>\n",
                out.toString());
        // Component 6 is the location; the marker's LatLng is kept as the tag of the map view's
        // first child.
        Event.UIPObjectDelegate location = Host.component(events, 6);
        com.google.android.gms.maps.model.LatLng marker = (com.google.android.gms.maps.model.LatLng) location.mapView.getChildAt(0).getTag();
        assertEquals(43.5081, marker.latitude, 0);
        assertEquals(16.4402, marker.longitude, 0);
    }

    @Test
    public void missingBackgroundOrPersonalMessageStillLetsTheScreenFinish() throws Exception {
        // With the background file gone and no personal_message, enter must still see the cover
        // removed, or it would time out.
        Files.delete(host.data.resolve("files/backgrounds/invitation.png"));
        java.nio.file.Path guest = host.data.resolve("guests/" + Host.GUEST + ".json");
        org.json.JSONObject data = new org.json.JSONObject(Files.readString(guest));
        data.getJSONArray("events").getJSONObject(0).getJSONObject("template_params").remove("personal_message");
        Files.writeString(guest, data.toString());
        EventViewActivity events = host.enter(Host.GUEST);

        Event.UIPObjectDelegate invitation = Host.component(events, 0);
        // Without the file the invitation's web view has no bitmap background.
        assertFalse(invitation.web.getBackground() instanceof BitmapDrawable);
        assertEquals(13, events.m_EventsDelegate.table.getAdapter().getItemCount());
    }

    @Test
    public void guestLogCarriesCodeAndPushToken() {
        host.enter(Host.GUEST);
        // The visit log goes out in the background, so the test waits for it to reach the server.
        Host.waitFor(() -> host.server.log.stream().anyMatch(c -> c.get("path").equals("api/guestlog.php")));

        Map<String, String> visit = host.server.log.stream().filter(c -> c.get("path").equals("api/guestlog.php")).findFirst().get();
        assertEquals(Host.GUEST, visit.get("guest"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), visit.get("token"));
    }
}
