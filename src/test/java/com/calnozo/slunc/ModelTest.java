/*
 * Tests of the model below the screens: how API answers map to error codes, how a GET call sends
 * its parameters, how event JSON becomes components, how a gallery splits into pages, and what a
 * past countdown shows. Events are built straight from JSON strings through a helper, with no
 * screen involved; only the gallery delegates need a parent view, which the launched UserActivity
 * provides.
 */
package com.calnozo.slunc;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: the API's answers, how events load, and how a gallery pages. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    @Rule
    public final Host host = new Host();
    UserActivity user;

    @Before
    public void setUp() {
        user = host.launch();
    }

    /**
     * Wraps the components in a single event with id 1, an empty personal message and the given
     * date literal, which may be a bare number or a quoted string.
     */
    static Event.PEvents events(String components, String date) throws Exception {
        Event.PEvents events = new Event.PEvents(null);
        events.Load(new JSONObject("{\"events\":[{\"id\":1,\"date\":" + date + ",\"template_params\":{\"personal_message\":\"\"},"
                + "\"components\":[" + components + "]}]}"));
        return events;
    }

    /**
     * For n = 3 this gives [{"src":"0.png"},{"src":"1.png"},{"src":"2.png"}]; for 0, [].
     */
    static String images(int n) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < n; i++)
            s.append(i == 0 ? "" : ",").append("{\"src\":\"").append(i).append(".png\"}");
        return s.append("]").toString();
    }

    @Test
    public void apiAnswersMapToErrors() throws Exception {
        // "ok" maps to NOERR; "nok" with an error maps to INVALIDAPIPROTOCOL and keeps its
        // message; "nok" without one maps to UNKNOWN; any other status, or a payload of a type
        // this call doesn't expect, maps to INVALIDAPIPROTOCOL.
        Data data = new Event.GuestLogData();
        assertEquals(Slunc.EError.NOERR, data.OnAPIResponse(new JSONObject("{\"status\":\"ok\"}")));
        assertEquals(Slunc.EError.INVALIDAPIPROTOCOL, data.OnAPIResponse(new JSONObject("{\"status\":\"nok\",\"error\":{\"code\":7,\"message\":\"Gone\"}}")));
        assertEquals("Gone", data.GetLastError());
        assertEquals(Slunc.EError.UNKNOWN, data.OnAPIResponse(new JSONObject("{\"status\":\"nok\"}")));
        assertEquals(Slunc.EError.INVALIDAPIPROTOCOL, data.OnAPIResponse(new JSONObject("{\"status\":\"maybe\"}")));
        assertEquals(Slunc.EError.INVALIDAPIPROTOCOL, data.OnAPIResponse(new JSONObject("{\"status\":\"ok\",\"payload\":{\"type\":\"events\"}}")));
    }

    @Test
    public void getCallSendsItsParametersInTheAddress() {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("q", "a b");
        Data data = new Event.GuestLogData();
        // The value's space must reach the server decoded as "a b".
        data.HTTPAPICall(Event.GuestLogData.APIEPActionGuestLog, params, Data.EHttpMethodType.GET, "guestlog");
        Host.waitFor(() -> data.GetCompletionState() != Data.ECompletionState.InProgress);
        assertEquals("a b", host.server.log.get(0).get("q"));
    }

    @Test
    public void galleryEntrySplitsIntoImagesAndVideosAndDatesReadBothForms() throws Exception {
        // One gallery entry with images and videos becomes two components, and the info entry of
        // unknown type "other" is dropped, which makes three components with one info entry.
        Event.PEvents events = events("{\"id\":30,\"type\":\"event-gallery\",\"url-image\":\"g\",\"images\":" + images(5)
                + ",\"videos\":[{\"ytid\":\"v1\",\"src\":\"t.png\"}]},{\"type\":\"event-info\",\"entries\":[{\"type\":\"other\"},"
                + "{\"type\":\"event-info-text\",\"name\":\"A\"}]}", "1900000000");
        Event.PEvents.PEvent event = events.events.get(0);

        assertEquals(3, event.components.size());
        Event.PEvents.PEvent.PGalleryComponent photos = (Event.PEvents.PEvent.PGalleryComponent) event.components.get(0);
        Event.PEvents.PEvent.PGalleryComponent videos = (Event.PEvents.PEvent.PGalleryComponent) event.components.get(1);
        // Photos keep uid 30 with 5 images; the videos component gets uid 35 with 1.
        assertEquals("30/5/35/1", photos.uid + "/" + photos.galleryimages.size() + "/" + videos.uid + "/" + videos.galleryimages.size());
        // A photo's Large URL is the API base, then url-image, then its src; a video's Small URL
        // is its src as given.
        assertEquals(Data.s_APIBaseURL + "g/3.png", photos.galleryimages.get(3).imageGetURL(Event.ImageType.Large));
        assertEquals("t.png", videos.galleryimages.get(0).imageGetURL(Event.ImageType.Small));
        assertEquals(1, ((Event.PEvents.PEvent.PInformationComponent) event.components.get(2)).entries.size());
        // A numeric date counts seconds: 1900000000 becomes 1900000000000 ms.
        assertEquals(1900000000000L, event.date.getTime());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2031-01-02 03:04:05"),
                events("", "\"2031-01-02 03:04:05\"").events.get(0).date);
    }

    @Test
    public void galleryPagesFollowItsImageCountUnlessRowsAndColumnsAreGiven() throws Exception {
        FrameLayout parent = new FrameLayout(user);
        // Each case is image count, rows, columns (0 for not given), cells per row, pages; for
        // instance 5 images in a given 1 by 2 grid fit 2 per page and take 3 pages, while 5
        // without a grid take 2 per row over 2 pages.
        int[][] cases = {{1, 0, 0, 1, 1}, {5, 0, 0, 2, 2}, {9, 0, 0, 3, 1}, {5, 1, 2, 2, 3}};
        for (int[] c : cases) {
            String rows = c[1] > 0 ? ",\"galleryrows\":" + c[1] + ",\"gallerycols\":" + c[2] : "";
            Event.PEvents events = events("{\"type\":\"event-gallery\",\"url-image\":\"g\",\"images\":" + images(c[0]) + rows + "}", "0");
            Event.UIPObjectDelegate gallery = new Event.UIPObjectDelegate(parent, events.events.get(0).components.get(0));
            assertEquals(c[0] + " images", c[3] + "x" + c[4], gallery.collectionGalleryCellsPerRow + "x" + gallery.getItemPages());
        }
    }

    @Test
    public void countdownOfAPastDateIsZeroDays() throws Exception {
        Event.PEvents events = events("{\"type\":\"event-savethedate\",\"dtg-format\":\"%d days to go\"}", "\"2001-01-01 00:00:00\"");
        // A date already past counts as 0 days, filled into the %d of dtg-format.
        assertEquals("0 days to go", events.events.get(0).components.get(0).GetValue("countdown"));
    }
}
