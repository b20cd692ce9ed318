/*
 * Robolectric tests of what a guest can do on the event screen: answer a questionnaire entry, send
 * a contact message, start a video and follow links in HTML. The Host rule gives each test a fresh
 * copy of the stub data and a running local API server, and setUp enters the guest code so every
 * test starts on a finished event screen. Requests the app makes are checked through the server's
 * log, and some tests edit the guest's stub file first so that the server refuses.
 */
package com.calnozo.slunc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    @Rule
    public final Host host = new Host();
    EventViewActivity events;

    @Before
    public void setUp() throws Exception {
        events = host.enter(Host.GUEST);
    }

    /**
     * Every logged request to path, in log order, each as a map of its fields with "path" among
     * them; the list is empty when no such request arrived, which the empty-contact test relies
     * on.
     */
    List<Map<String, String>> calls(String path) {
        return host.server.log.stream().filter(c -> c.get("path").equals(path)).collect(Collectors.toList());
    }

    /**
     * Component 4 is the questionnaire; scrolling to it first lays its row out so the entry's
     * views exist before they are read.
     */
    Event.UIPObjectDelegate entry(int index) {
        return Host.child(Host.scrollTo(events, 4), index);
    }

    @Test
    public void answerIsPostedAndNextUnansweredEntryScrollsIn() throws Exception {
        // Index 1 is the second answer, "No".
        RadioButton no = entry(0).radioButtons.get(1);
        no.performClick();
        // The spinner hides once the post has been answered; the extra two seconds of looper time
        // let delayed work such as paging to the next unanswered entry run.
        Host.waitFor(() -> events.m_HUDSpinner.getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Map<String, String> post = calls("api/do-event-questionnaire-entry.php").get(0);
        // Event 1, questionnaire 14, entry 141, and "selected" carries the zero-based answer
        // index, 1 for "No".
        assertEquals("1/14/141/1", post.get("event") + "/" + post.get("questionnaire") + "/" + post.get("entry") + "/" + post.get("selected"));
        assertTrue(no.isChecked());
        assertEquals("2/2", Host.component(events, 4).progress.getText().toString());
        // A fresh events request with the guest's identity header shows that the server stored the
        // answer as useranswers [1].
        HttpURLConnection later = (HttpURLConnection) new URL(Data.s_APIBaseURL + "api/events.php").openConnection();
        later.setRequestProperty(Config.self.C.APP_PREFIX + "-user-identity", Host.GUEST);
        try (InputStream in = later.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body, body.contains("\"id\":141,\"question\":\"Will you come?\",\"answers\":[\"Yes\",\"No\",\"Not sure yet\"],\"answers-type\":\"radio\",\"useranswers\":[1]"));
        }
    }

    @Test
    public void refusedAnswerShowsErrorAndUnchecksTheChoice() throws Exception {
        // Renaming entry 142 to 999 in the guest's file leaves the client holding an id the server
        // no longer knows, so the post is refused.
        Path guest = host.data.resolve("guests/" + Host.GUEST + ".json");
        Files.writeString(guest, Files.readString(guest).replace("\"id\": 142", "\"id\": 999"));
        RadioButton fish = entry(1).radioButtons.get(1);
        fish.performClick();

        assertEquals("Error: 1832, -2, No such questionnaire entry", Host.alertText());
        // A refused answer is unchecked again and the entry's selection goes back to -1, none.
        assertFalse(fish.isChecked());
        assertEquals(-1, entry(1).radioButtonSelected);
    }

    @Test
    public void contactMessageIsPostedAndSenderKept() {
        // Component 8 is the contact form that has both a name field and a message field.
        Event.UIPObjectDelegate contact = Host.scrollTo(events, 8);
        contact.contactFromText.setText("Ivana");
        contact.contactText.setText("See you there!");
        contact.contactButton.performClick();
        // The hint turns to "OK!" once the server has accepted the message.
        Host.waitFor(() -> "OK!".equals(String.valueOf(contact.contactText.getHint())));

        Map<String, String> post = calls("api/do-event-contact.php").get(0);
        assertEquals("2/22/See you there!/Ivana", post.get("event") + "/" + post.get("contact") + "/" + post.get("text") + "/" + post.get("from"));
        assertEquals("", contact.contactText.getText().toString());
        // After about a second the hint goes back to the message field's own text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Write to us", contact.contactText.getHint().toString());

        // A new launch goes straight from the launcher activity to the event screen, and the name
        // typed before is filled in again.
        host.closeActivities();
        EventViewActivity again = Host.show((EventViewActivity) host.next(host.launch()));
        assertEquals("Ivana", Host.component(again, 8).contactFromText.getText().toString());
    }

    @Test
    public void emptyContactFieldGetsFocusAndNothingIsSent() throws Exception {
        Event.UIPObjectDelegate contact = Host.scrollTo(events, 8);
        contact.contactText.setText("See you there!");
        contact.contactButton.performClick();
        // With the name empty, focus goes to the name field before anything is sent.
        assertTrue(contact.contactFromText.isFocused());

        contact.contactFromText.setText("Ivana");
        contact.contactText.setText("");
        contact.contactButton.performClick();
        assertTrue(contact.contactText.isFocused());
        // Real time plus a looper idle give any background request the chance to reach the server,
        // so an empty log here means nothing was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls("api/do-event-contact.php").isEmpty());
    }

    @Test
    public void videoShowsThumbnailAndTapStartsPlayer() {
        // Component 3 is the video gallery; its child 0 is the single video.
        Event.UIPObjectDelegate video = Host.child(Host.scrollTo(events, 3), 0);
        assertTrue(video.ytThumb.getDrawable() != null);

        // A tap starts an ACTION_VIEW intent on a vnd.youtube: URI built from the video's id.
        video.view.performClick();
        Intent play = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("vnd.youtube:proposal001", play.getDataString());
    }

    @Test
    public void linksInHtmlLeaveTheApp() {
        Event.UIPObjectDelegate invitation = Host.component(events, 0);
        // True means the WebView does not load the link itself and the app hands it on as an
        // ACTION_VIEW intent.
        assertTrue(shadowOf(invitation.web).getWebViewClient().shouldOverrideUrlLoading(invitation.web, "https://example.org/our-story"));
        Intent story = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, story.getAction());
        assertEquals("https://example.org/our-story", story.getDataString());

        // Child 1 of component 5 is the HTML entry of the information block.
        Event.UIPObjectDelegate html = Host.child(Host.component(events, 5), 1);
        shadowOf(html.web).getWebViewClient().shouldOverrideUrlLoading(html.web, "https://example.org/hotel");
        assertEquals("https://example.org/hotel", shadowOf(events).getNextStartedActivity().getDataString());
    }
}
