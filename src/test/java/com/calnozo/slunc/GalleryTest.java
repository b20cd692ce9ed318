/*
 * Robolectric tests of gallery paging, both in the events list and in the full-screen gallery
 * opened by a tap. Paging is driven by scrolling the collection a whole view width per page and
 * waiting until no image of the gallery is loading; what a page shows is read as the bitmap size
 * of each child. Further tests cover sharing the downloaded full-size image, and the error alert
 * when that download fails.
 */
package com.calnozo.slunc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public final Host host = new Host();
    EventViewActivity events;

    @Before
    public void setUp() throws Exception {
        events = host.enter(Host.GUEST);
    }

    /** The width and height of the bitmap an item shows, or null. */
    static String shown(Event.UIPObjectDelegate item) {
        // Null both when the drawable is not a BitmapDrawable and when it holds no bitmap.
        if (!(item.imageView.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) item.imageView.getDrawable()).getBitmap() == null)
            return null;
        return ((BitmapDrawable) item.imageView.getDrawable()).getBitmap().getWidth() + "x" + ((BitmapDrawable) item.imageView.getDrawable()).getBitmap().getHeight();
    }

    void scrollPages(Event.UIPObjectDelegate gallery, int pages) {
        // One page is taken to span the component's width, so 2 pages is a scroll of twice that
        // width.
        gallery.collection.scrollBy(pages * gallery.view.getWidth(), 0);
        Host.waitFor(() -> !Host.loading(gallery.object));
    }

    @Test
    public void scrollingLoadsPagesAroundTheVisibleOneAndReleasesTheRest() {
        // On the four-image slider, two pages on shows "3/4": image 0 has lost both its drawable
        // and its Large image, and image 3 is loaded.
        Event.UIPObjectDelegate slider = Host.scrollTo(events, 1);
        scrollPages(slider, 2);
        assertEquals("3/4", slider.progressOverlay.getText().toString());
        assertNull(shown(Host.child(slider, 0)));
        assertNull(slider.object.children.get(0).imageGet(Event.ImageType.Large));
        assertEquals("16x16", shown(Host.child(slider, 3)));

        // On the photo gallery one page on shows "2/3" and child 5 is loaded.
        Event.UIPObjectDelegate gallery = Host.scrollTo(events, 2);
        scrollPages(gallery, 1);
        assertEquals("2/3", gallery.progressOverlay.getText().toString());
        assertEquals("8x8", shown(Host.child(gallery, 5)));
    }

    @Test
    public void tappedImageOpensFullScreenAndBackKeepsThePage() {
        Event.UIPObjectDelegate gallery = Host.scrollTo(events, 2);
        scrollPages(gallery, 1);
        // Kept to check after going back that the list reuses this same paging state object, not a
        // new one.
        Event.UIPObjectDelegate.PDelegateData kept = (Event.UIPObjectDelegate.PDelegateData) gallery.object.user;
        // Tapping child 3 opens the full screen on that image, shown as page 4 of 6 with its
        // full-size bitmap.
        Host.child(gallery, 3).view.performClick();

        GalleryActivity full = (GalleryActivity) host.next(events);
        Host.waitFor(() -> !Host.loading(full.gdelegate.object));
        assertEquals("4/6", full.gdelegate.progressOverlay.getText().toString());
        assertEquals("16x16", shown(Host.child(full.gdelegate, 3)));
        // One full width further gives page 5 of 6.
        full.gdelegate.collection.scrollBy(full.gdelegate.collection.getWidth(), 0);
        Host.waitFor(() -> !Host.loading(full.gdelegate.object));
        assertEquals("5/6", full.gdelegate.progressOverlay.getText().toString());
        assertEquals("16x16", shown(Host.child(full.gdelegate, 4)));

        // Back finishes the full screen; the list's gallery keeps its page and bitmaps, and the
        // static link to the full-screen activity is cleared.
        host.back();
        assertTrue(gallery.object.user == kept);
        assertEquals("2/3", gallery.progressOverlay.getText().toString());
        assertEquals("8x8", shown(Host.child(gallery, 3)));
        assertNull(GalleryActivity.s_Activity);
    }

    GalleryActivity openFullScreen() {
        Event.UIPObjectDelegate gallery = Host.scrollTo(events, 2);
        Host.child(gallery, 1).view.performClick();
        GalleryActivity full = (GalleryActivity) host.next(events);
        Host.waitFor(() -> !Host.loading(full.gdelegate.object));
        return full;
    }

    @Test
    public void shareOffersTheDownloadedFullSizeImage() throws Exception {
        GalleryActivity full = openFullScreen();
        // Sharing first downloads the full-size file, so the chooser appears only after that has
        // finished.
        full.shareButton.performClick();

        Host.waitFor(() -> shadowOf(full).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share image", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file must match the server's full-size image byte for byte.
        assertArrayEquals(Files.readAllBytes(host.data.resolve("files/gallery/full/2.png")), Files.readAllBytes(new File(file.getPath()).toPath()));
    }

    @Test
    public void failedDownloadShowsError() throws Exception {
        // Without the file the download fails and the alert names the URL it tried.
        Files.delete(host.data.resolve("files/gallery/full/2.png"));
        GalleryActivity full = openFullScreen();
        full.shareButton.performClick();

        assertEquals("Error: 1832, -4, " + Data.s_APIBaseURL + "gallery/full/2.png", Host.alertText());
        assertNull(shadowOf(full).getNextStartedActivity());
        // A failed download leaves no loader behind.
        assertNull(full.fileLoader);
    }
}
