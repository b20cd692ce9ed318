package com.calnozo.slunc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.ApiServer;

/**
 * The host's part of a run in Robolectric: the stand-in API server on a fresh copy of stubs/data,
 * the app's activities started from the intents it sends, and the page-finished callbacks that
 * Robolectric's WebView doesn't make.
 */
class Host extends ExternalResource {
    static final String GUEST = "ANA2030";
    static final int PORT = freePort();

    Path data;
    ApiServer server;
    final List<ActivityController<?>> controllers = new ArrayList<>();

    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            // Config reads this when the app first touches it, which is after this point.
            System.setProperty("slunc.domain", "http://localhost:" + s.getLocalPort() + "/");
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void before() throws IOException {
        data = Files.createTempDirectory("slunc");
        Path from = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to);
            }
        }
        server = new ApiServer(data, PORT, Config.self.C.APP_PREFIX);
    }

    /** Starts UserActivity as the launcher does. */
    UserActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (UserActivity) start(intent);
    }

    Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that from asked for, once it has asked; from goes to the background. */
    Activity next(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        ActivityController<?> below = controllers.get(controllers.size() - 1);
        below.pause();
        Activity started = start(shadowOf(from).getNextStartedActivity());
        below.stop();
        return started;
    }

    /** The back key: the top activity finishes and the one below comes back. */
    void back() {
        ActivityController<?> top = controllers.remove(controllers.size() - 1);
        top.pause();
        controllers.get(controllers.size() - 1).restart().resume();
        top.stop().destroy();
    }

    /** The delegate of the top-level component at index. */
    static Event.UIPObjectDelegate component(EventViewActivity events, int index) {
        return child(events.m_EventsDelegate, index);
    }

    /** The delegate of a delegate's child at index. */
    static Event.UIPObjectDelegate child(Event.UIPObjectDelegate parent, int index) {
        return ((Event.UIPObjectDelegate.PDelegateData) parent.children.get(index).user).delegate;
    }

    /** Scrolls the events list to the component at index and lays it out. */
    static Event.UIPObjectDelegate scrollTo(EventViewActivity events, int index) {
        events.m_EventsDelegate.table.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return component(events, index);
    }

    /** The text that the latest alert shows. */
    static String alertText() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the code as a guest does, presses the button and shows the event screen it opens. */
    EventViewActivity enter(String code) {
        UserActivity user = launch();
        user.userText.setText(code);
        user.userButton.performClick();
        return show((EventViewActivity) next(user));
    }

    /**
     * Waits until the event screen has taken its cover away and no image is loading, finishing its
     * web pages as they load.
     */
    static EventViewActivity show(EventViewActivity events) {
        View cover = events.findViewById(Config.self.R.id.blackwindow);
        waitFor(() -> {
            if (events.m_EventsDelegate != null)
                finishPages(events.m_EventsDelegate);
            return cover.getVisibility() == View.GONE && !loading(events.m_EventsDelegate.object);
        });
        return events;
    }

    static boolean loading(Event.PObject object) {
        for (int i = 0; object.images != null && i < object.images.size(); i++)
            if (object.images.get(i).imageLoader != null)
                return true;
        for (Event.PObject child : object.children)
            if (loading(child))
                return true;
        return false;
    }

    static void finishPages(Event.UIPObjectDelegate delegate) {
        if (delegate.web != null) {
            WebViewClient client = shadowOf(delegate.web).getWebViewClient();
            if (client != null)
                client.onPageFinished(delegate.web, Data.s_APIBaseURL);
        }
        for (Event.PObject child : new ArrayList<>(delegate.children))
            if (child.user instanceof Event.UIPObjectDelegate.PDelegateData)
                finishPages(((Event.UIPObjectDelegate.PDelegateData) child.user).delegate);
    }

    /** What a delegate's views show, then its children's, one line each. */
    static void describe(Event.UIPObjectDelegate d, String indent, StringBuilder out) {
        out.append(indent).append('[').append(d.object.type).append(']');
        for (android.widget.TextView t : new android.widget.TextView[] {d.title, d.label, d.description, d.progress, d.progressOverlay})
            if (t != null && t.getVisibility() == View.VISIBLE && t.getText().length() > 0)
                out.append(" \"").append(t.getText()).append('"');
        if (d.web != null && shadowOf(d.web).getLastLoadDataWithBaseURL() != null)
            out.append(" html: ").append(shadowOf(d.web).getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " ").trim());
        if (d.web != null && d.web.getBackground() instanceof android.graphics.drawable.BitmapDrawable)
            out.append(" (background image)");
        for (android.widget.RadioButton rb : d.radioButtons)
            if (rb.getVisibility() == View.VISIBLE)
                out.append(rb.isChecked() ? " (x) " : " ( ) ").append(rb.getText());
        for (android.widget.TextView t : new android.widget.TextView[] {d.contactFromText, d.contactText})
            if (t != null)
                out.append(" field \"").append(t.getText().length() > 0 ? t.getText() : t.getHint()).append('"');
        if (d.contactButton != null)
            out.append(" button \"").append(d.contactButton.getText()).append('"');
        if (d.imageView != null && d.imageView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d.imageView.getDrawable()).getBitmap();
            out.append(" image ").append(b.getWidth()).append('x').append(b.getHeight());
        }
        if (d.ytThumb != null)
            out.append(" video ").append(d.ytThumb.getTag());
        for (int i = 0; d.mapView != null && i < d.mapView.getChildCount(); i++)
            if (d.mapView.getChildAt(i) instanceof android.widget.TextView)
                out.append(" map marker \"").append(((android.widget.TextView) d.mapView.getChildAt(i)).getText().toString().replace('\n', ',')).append('"');
        out.append('\n');
        // A questionnaire entry shows its answers on its radio buttons.
        for (Event.PObject child : d.type == Event.UIPObjectDelegate.UIType.QuestionnaireEntry ? new ArrayList<Event.PObject>() : d.children)
            if (child.user instanceof Event.UIPObjectDelegate.PDelegateData)
                describe(((Event.UIPObjectDelegate.PDelegateData) child.user).delegate, indent + "  ", out);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends every activity, the top one first, as when the app's task is closed. */
    void closeActivities() {
        for (int i = controllers.size() - 1; i >= 0; i--)
            controllers.get(i).close();
        controllers.clear();
    }

    @Override
    protected void after() {
        closeActivities();
        EventViewActivity.s_GalleryComponent = null;
        EventViewActivity.s_GalleryActivePage = -1;
        Data.s_RemoteNotificationsDeviceToken = "0";
        server.stop();
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
