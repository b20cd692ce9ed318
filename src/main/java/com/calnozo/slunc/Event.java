/*
 * Builds and shows a tree of event data read from a JSON web API, then lets the user post
 * questionnaire answers and contact messages back. PEvents holds a list of PEvent nodes; each
 * PEvent holds components, and some components hold entries, answers or gallery images, all as
 * PObject nodes whose constructor links them into the parent's children list. Each node's Load
 * reads its base JSON keys first and then the keys of its subclass, and returns INVALIDAPIPROTOCOL
 * on a null root. A UIPObjectDelegate stored in a node's user field chooses a UI type, inflates a
 * layout and wires or unwires its views in LoadPObjectComponents. Images load on demand through
 * reference-counted ImageData slots and report back through IImageProtocol, while placeholder
 * strings resolve up the parent chain to the event's template params and the TemplateManager's
 * constant table.
 */
package com.calnozo.slunc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {

    /**
     * Sends one GET to the guest-log endpoint with no parameters; the request carries the tag
     * "guestlog" so a completion handler can tell this call apart from others made on the same
     * Data object.
     */
    public static class GuestLogData extends Data {
        /**
         * Relative endpoint path handed to HTTPAPICall, which is declared outside this class.
         */
        static String APIEPActionGuestLog = "api/guestlog.php";

        /**
         * Returns whatever error HTTPAPICall gives when it starts the request; any result arrives
         * later through the Data completion path, not as this return value.
         */
        Slunc.EError ActionGuestLog() {
            return HTTPAPICall(
                    APIEPActionGuestLog,
                    null,
                    Data.EHttpMethodType.GET,
                    ActionGuestLogTag()
            );
        }

        static String ActionGuestLogTag() {
            return "guestlog";
        }
    }

    /**
     * Covers the three event API calls: fetching the events tree, posting a questionnaire answer
     * and posting a contact message. All three share the single actionDelegate field, so starting
     * a new call replaces the delegate passed to any earlier call.
     */
    public static class EventsData extends Data {

        static String APIEPActionEvents = "api/events.php";
        static String APIEPActionPostEventQuestionnaireEntry = "api/do-event-questionnaire-entry.php";
        static String APIEPActionPostEventContact = "api/do-event-contact.php";

        /**
         * Delegate passed to the most recent Action call; each call overwrites it and clear() sets
         * it back to null.
         */
        UIPObjectDelegate actionDelegate;
        /**
         * Parsed events tree, set only in InvokeCompletionHandler after a call tagged "events"
         * finishes with a PEvents object.
         */
        PEvents events;


        /**
         * Stores the delegate, then starts a GET with no parameters; the parsed tree is picked up
         * later in InvokeCompletionHandler, which matches on the "events" tag.
         */
        Slunc.EError ActionEvents(UIPObjectDelegate delegate) {
            this.actionDelegate = delegate;
            return HTTPAPICall(
                    APIEPActionEvents,
                    null,
                    Data.EHttpMethodType.GET,
                    ActionEventsTag()
            );
        }

        static String ActionEventsTag() {
            return "events";
        }

        /**
         * Posts one questionnaire entry with the chosen answer indices joined by '#'. For answers
         * [3, 1, 4] the "selected" field is "3#1#4"; an empty list sends "". The answers list must
         * not be null, because its size is read before anything else.
         */
        Slunc.EError ActionPostEventQuestionnaire(int eventid, int questionnaireid, int entryid, ArrayList<Integer> answers, UIPObjectDelegate delegate) {
            String sRequest = APIEPActionPostEventQuestionnaireEntry;
            this.actionDelegate = delegate;
            String sanswer = "";
            // The first index is written bare and every later one gets a '#' prefix, so the string
            // never starts or ends with a separator.
            for (int a = 0; a < answers.size(); a++) {
                if(a == 0)
                    sanswer = String.format("%d", answers.get(a));
                else
                    sanswer += String.format("#%d", answers.get(a));

            }
            // Every id is sent as decimal text; a -1 id would be sent as "-1", but the callers in
            // this file only call this method once all three ids are zero or more.
            Map<String, String> params = new HashMap<>();
            params.put("event", String.format("%d", eventid));
            params.put("questionnaire", String.format("%d", questionnaireid));
            params.put("entry", String.format("%d", entryid));
            params.put("selected", String.format("%s", sanswer));

            return HTTPAPICall(
                            sRequest,
                            params,
                            Data.EHttpMethodType.POST,
                            ActionQuestionnaireTag());
        }

        static String ActionQuestionnaireTag() {
            return "questionnaire";
        }

        /**
         * Posts a contact message for an event. The text and the sender string go into the form
         * unchanged; the only caller passes "" as the sender when the layout has no sender field.
         */
        Slunc.EError ActionPostEventContact(int eventid, int contactid, String text, String from, UIPObjectDelegate delegate) {
            this.actionDelegate = delegate;
            String sRequest = APIEPActionPostEventContact;
            Map<String, String> params = new HashMap<>();
            params.put("event", String.format("%d", eventid));
            params.put("contact", String.format("%d", contactid));
            params.put("text", text);
            params.put("from", from);
            return HTTPAPICall(
                            sRequest,
                            params,
                            Data.EHttpMethodType.POST,
                            ActionContactTag());
        }

        static String ActionContactTag() {
            return "contact";
        }

        /**
         * For a finished events call, keeps the returned API object, but only if it really is a
         * PEvents; other calls pass straight to the base handler.
         */
        @Override
        public void InvokeCompletionHandler(Slunc.EError error) {
            // The tag here is the one passed to HTTPAPICall when the finished request was started,
            // so it names the operation that just completed.
            String sTag = GetOPTag();
            if(sTag.equals(ActionEventsTag())) {
                if(m_APIObject instanceof PEvents)
                    events = (PEvents) m_APIObject;
            }
            // The tree is stored before the base handler runs, so any code the base handler
            // reaches can already read events.
            super.InvokeCompletionHandler(error);
        }

        /**
         * Clears the whole events tree recursively and then drops both references; the delegate
         * itself is not cleared here.
         */
        @Override
        void clear() {
            actionDelegate = null;
            if(events != null)
                events.clear();
            events = null;
        }

    }

    /**
     * The int in each constant is also the index of that size's slot in PObject.images. Last is a
     * sentinel equal to the slot count (4): accessors reject it, and imageUnload takes it to mean
     * every slot.
     */
    public enum ImageType {
        Small(0),
        Large(1),
        FullSize(2),
        Background(3),
        Last(4);

        int type;
        ImageType(int type) {
            this.type = type;
        }
    }

    /**
     * Called by PObject.OnComplete once for each registered listener when an image download ends.
     * The bitmap is the slot's current bitmap, which stays null when a first download fails.
     */
    public interface IImageProtocol {
        void OnLoad(Slunc.EError error, PObject object, ImageType type, Bitmap image);
    }

    /**
     * Base node of the event tree. It implements the data-listener protocol so that ImageData can
     * register the node on an ImageLoader and get OnComplete when the download ends.
     */
    public static class PObject implements IDataListenerProtocol {

        /**
         * Per-node slot owned by the UI layer; PDelegateData subclasses it to attach a
         * UIPObjectDelegate, and PObject.clear() clears it first.
         */
        public static class PUserData {
            int dummy;

            void clear() {
            }
        }

        /**
         * Values returned by the string overload of Load, which maps content-type strings from the
         * JSON.
         */
        enum ContentType {
            HtmlText,
            HtmlLocation,
            ImageLocation,
            Unknown
        }

        int uid;
        String type;
        String name;
        int weight;
        /**
         * Position of the node in its source JSON array; PInformationComponent sets it, so entries
         * skipped there leave gaps in the numbering.
         */
        int cindex;
        /**
         * Stays null until imagesCreate(); from then on it holds exactly four ImageData slots
         * indexed by ImageType.type.
         */
        ArrayList<ImageData> images;
        /**
         * Listeners told when an image download ends; entries are compared by identity and are
         * never duplicated.
         */
        ArrayList<IImageProtocol> imagedelegates;

        /**
         * Filled by the constructor of every node built with this node as its parent, including
         * nodes that a loader later declines to keep.
         */
        ArrayList<PObject> children;

        /**
         * Position assigned by the loading code; -1 means unassigned.
         */
        int index;
        PObject parent;
        Date createtime;
        Date modifytime;
        /**
         * Boxed so that clear() can set it to null; Load sets it to false when the "new" key is
         * absent.
         */
        Boolean bnew;
        PUserData user;

        /**
         * Adding the node to parent.children here means building a child is enough to link it,
         * whether or not its Load later succeeds.
         */
        PObject(PObject parent) {
            this.uid = 0;
            this.type = "";
            this.name = "";
            this.weight = 0;
            this.cindex = 0;
            this.imagedelegates = new ArrayList<>();
            this.children = new ArrayList<>();
            this.index = -1;
            this.parent = parent;
            if(this.parent != null)
                this.parent.children.add(this);
        }

        /**
         * Releases the user data first, which for a PDelegateData also unwires its delegate's
         * views. It then force-releases every image slot, clears each child recursively and resets
         * the scalar fields. The children list keeps its entries; only their contents are reset.
         */
        void clear() {
            if(user != null) {
                user.clear();
                user = null;
            }
            // ImageData.clear sets the reference count to one and unloads, so the bitmap is
            // recycled however many loads are still outstanding.
            if(images != null) {
                for(int i=0; i<images.size(); i++) {
                    ImageData img = images.get(i);
                    img.clear();
                }
            }
            uid = 0;
            type = "";
            name = "";
            weight = 0;
            cindex = 0;
            images = null;
            imagedelegates.clear();
            for(int i=0; i<children.size(); i++) {
                PObject c = children.get(i);
                c.clear();
            }
            createtime = null;
            modifytime = null;
            bnew = null;
            user = null;
            parent = null;
            index = -1;
        }

        /**
         * Creates the four slots only once; later calls keep the existing slots and their URLs.
         * The loop runs t = 0 to 3, making Small, Large, FullSize and Background.
         */
        void imagesCreate() {
            if(images == null) {
                images = new ArrayList<>();
                for(int t=ImageType.Small.type; t<ImageType.Last.type; t++) {
                    ImageData idata = new ImageData(this, ImageType.values()[t]);
                    images.add(idata);
                }

            }
        }

        /**
         * Returns the bitmap already cached in the slot without starting a download or changing
         * the reference count. It returns null for Last, for a node with no image slots, or while
         * nothing has loaded yet.
         */
        Bitmap imageGet(ImageType type) {
            if(type.type >= ImageType.Last.type)
                return null;
            if(images == null) {
                // Element 1 of a fresh stack trace is the frame that called this method, so the
                // log names the file and line that asked a node without images for one.
                Log.e("My App", "PObject: Non image component is requested for image: " + this.uid + ", " + type + ", " + new Throwable().getStackTrace()[1].getFileName() + ", " + new Throwable().getStackTrace()[1].getLineNumber());
                return null;
            }
            ImageData rimg = images.get(type.type);
            return rimg.image;
        }

        /**
         * Compares by reference, so two different listener objects that would compare equal are
         * still kept separately.
         */
        int imageDelegateIndex(IImageProtocol delegate) {
            for(int d=0; d<imagedelegates.size(); d++ ) {
                if(imagedelegates.get(d) == delegate)
                    return d;
            }
            return -1;
        }

        /**
         * Ignores a listener that is already registered, so a UI delegate may register on every
         * load without being told twice.
         */
        void imageAddDelegate(IImageProtocol delegate) {
            if(imageDelegateIndex(delegate) < 0)
                imagedelegates.add(delegate);
        }
        void imageRemoveDelegate(IImageProtocol delegate) {
            int index = imageDelegateIndex(delegate);
            if(index >= 0)
                imagedelegates.remove(index);
        }

        Boolean imageHasDelegate(IImageProtocol delegate) {
            int index = imageDelegateIndex(delegate);
            return index >= 0;
        }

        /**
         * Adds one reference to the slot on every call and starts a download if needed. It returns
         * the bitmap present right now, which is null while the download is pending; the bitmap
         * then arrives through OnComplete and the registered listeners. Each call must later be
         * matched by one imageUnload of the same type.
         */
        Bitmap imageLoad(ImageType type) {
            if(type.type >= ImageType.Last.type)
                return null;
            if(images == null) {
                Log.e("My App", "PObject: Non image component is requested for image: " + this.uid + ", " + type + ", " + new Throwable().getStackTrace()[1].getFileName() + ", " + new Throwable().getStackTrace()[1].getLineNumber());
                return null;
            }
            ImageData rimg = images.get(type.type);
            return rimg.load();
        }

        /**
         * Returns the URL stored in the slot, which is "" when the JSON gave none; it returns null
         * only for Last or when no slots exist.
         */
        String imageGetURL(ImageType type) {
            if(type.type >= ImageType.Last.type)
                return null;
            if(images == null) {
                Log.e("My App", "PObject: Non image component is requested for image: " + this.uid + ", " + type + ", " + new Throwable().getStackTrace()[1].getFileName() + ", " + new Throwable().getStackTrace()[1].getLineNumber());
                return null;
            }
            ImageData rimg = images.get(type.type);
            return rimg.imageURL;
        }

        /**
         * Last fans out to the four real types one by one; any other type drops one reference from
         * its own slot.
         */
        void imageUnload(ImageType type) {
            if(type == ImageType.Last) {
                for(int ti = ImageType.Small.type; ti < ImageType.Last.type; ti++) {
                    ImageType t = ImageType.values()[ti];
                    imageUnload(t);
                }
            }
            else {
                if (type.type >= ImageType.Last.type)
                    return;
                if (images == null) {
                    Log.e("My App", "PObject: Non image component is requested for image: " + this.uid + ", " + type + ", " + new Throwable().getStackTrace()[1].getFileName() + ", " + new Throwable().getStackTrace()[1].getLineNumber());
                    return;
                }
                ImageData rimg = images.get(type.type);
                rimg.unload();
            }
        }

        /**
         * Checks only that a URL is stored; nothing is downloaded. A node with no slots answers
         * false without logging.
         */
        Boolean imageExists(ImageType type) {
            if(images == null)
                return false;
            if(type.type >= ImageType.Last.type)
                return false;
            ImageData rimg = images.get(type.type);
            return !rimg.imageURL.isEmpty();
        }

        /**
         * Image loaders report only completion to the node; change events are ignored.
         */
        @Override
        public void OnChange(Data data) {
        }

        String getTitle() {
            return name;
        }

        /**
         * Finds which slot the finished loader belongs to by comparing loader references. Only a
         * NOERR result copies the bitmap. Every listener is then told, even on error, and the
         * loader is dropped so that a later load() can start a new request if no bitmap arrived.
         * The images list must exist here, which holds because only ImageData, itself created by
         * imagesCreate, registers this node.
         */
        @Override
        public void OnComplete(Data data, Slunc.EError error) {
            ImageData image = null;
            ImageType imagetype = null;

            for(int i=ImageType.Small.type; i<ImageType.Last.type; i++) {
                if(images.get(i).imageLoader == data) {
                    imagetype = ImageType.values()[i];
                    image = images.get(i);
                    break;
                }
            }
            if(error == Slunc.EError.NOERR && image != null)
                image.image = image.imageLoader.image;
            if(image != null && imagetype != null) {
                for(int d=0; d<imagedelegates.size(); d++) {
                    IImageProtocol delegate = imagedelegates.get(d);
                    delegate.OnLoad(error, this, imagetype, image.image);
                }
                // Dropping the loader after notifying also means a completion that arrives after
                // unload() finds no matching slot and tells no one.
                image.imageLoader = null;
            }
        }

        /**
         * Reads the fields every node shares and always returns NOERR, even for a null root; each
         * subclass checks for a null root itself and reports INVALIDAPIPROTOCOL. Keys missing from
         * the JSON leave an empty string, zero or false, depending on the opt accessor.
         */
        Slunc.EError Load(JSONObject jsonRoot) {
            if(jsonRoot != null) {
                // The raw "uid" is stored first, so a negative value stays unless a positive "id"
                // follows. For {"uid":5,"id":9} the result is 9, for {"uid":5} it is 5, and for
                // {"uid":-1} it is -1.
                uid = jsonRoot.optInt("uid");
                int _uid = jsonRoot.optInt("uid");
                if(_uid > 0)
                    uid = _uid;
                _uid = jsonRoot.optInt("id");
                if(_uid > 0)
                    uid = _uid;

                // A missing or empty "type" keeps the type string set by the subclass constructor,
                // which is what template lookups key on.
                String _type = jsonRoot.optString("type");
                if(!_type.isEmpty()) {
                    type = _type;
                }
                // The name is always overwritten, with "" when the key is absent.
                name = jsonRoot.optString("name");
                weight = GetInt("weight", jsonRoot);

                /* Background */
                String background = jsonRoot.optString("background");
                // Only the Background slot gets a URL here, made by joining the API base URL and
                // the relative path; creating the slots also gives the node three empty ones for
                // the other sizes.
                if(!background.isEmpty()) {
                    imagesCreate();
                    ImageData bimg = images.get(ImageType.Background.type);
                    bimg.imageURL = Data.s_APIBaseURL + background;
                }

                /* Dates */
                long lDate;
                // Timestamps are Unix seconds, scaled by 1000 to milliseconds: 1500000000 becomes
                // 1500000000000 ms. A missing or zero value is replaced by the current time, not
                // left null.
                try {
                    lDate = jsonRoot.optLong("create-time");
                    if (lDate != 0) {
                        createtime = new Date(lDate * 1000);
                    } else {
                        createtime = new Date();
                    }
                } catch (Exception e) {

                }
                try {
                    lDate = jsonRoot.optLong("modify-time");
                    if (lDate != 0) {
                        modifytime = new Date(lDate * 1000);
                    } else {
                        modifytime = new Date();
                    }
                } catch (Exception e) {

                }

                // optBoolean yields false for a missing or non-boolean value, so bnew is never
                // null right after a load.
                bnew = jsonRoot.optBoolean("new");
            }
            return Slunc.EError.NOERR;
        }

        /**
         * This overload maps MIME-like content strings from the JSON onto ContentType; any
         * unlisted string, including "", gives Unknown.
         */
        ContentType Load(String type) {
            if(type.equals("html/text"))
                return ContentType.HtmlText;
            if(type.equals("html/location"))
                return ContentType.HtmlLocation;
            if(type.equals("image/location"))
                return ContentType.ImageLocation;
            return ContentType.Unknown;
        }

        String GetValue(String key) {
            return key;
        }

        String GetURLValue(String url) {
            String pattern = "(.*)://(.*)";

            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(url);
            String scheme;
            String key;

            if(m.find()) {
                scheme = m.group(1);
                key = m.group(2);
            } else {
                scheme = "self";
                key = url;
            }

            String val;

            if(scheme.equals("params")) {
                val = PEvents.PEvent.GetParams(this).GetValue(key);
            } else if(scheme.equals("self")) {
                val = null;
                String skey = key;
                PObject obj = this;
                // On a component, "../date" strips one prefix, moves to the parent PEvent and
                // returns its formatted date. "../../date" climbs to the PEvents root, whose
                // GetValue simply echoes "date". Climbing past the root leaves val null.
                while(obj != null) {
                    if(skey.startsWith("../")) {
                        skey = skey.substring(3);
                        obj = obj.parent;
                    } else {
                        val = obj.GetValue(skey);
                        break;
                    }
                }
            } else if(scheme.equals("template")) {
                // Always uses the template named "default". The three-argument lookup falls back
                // to resolving the key itself when the template has no such constant.
                val = PEvents.GetEvents(this).templatemanager.GetConstValue("default", key, this);
            }  else
                val = null;
            return val;
        }

        int GetTemplateColor(String key) {
            String urlval = GetURLValue("template://" + key);
            int color = 0;
            if(urlval != null) {
                String urlvalresolved = GetURLValue(urlval);
                if(urlvalresolved != null) {
                    color = GetColor(urlvalresolved);
                } else {
                    color = GetColor(urlval);
                }
            } else {
                color = GetColor(key);
            }
            return color;
        }

        /**
         * Template values for fonts take the form "name/size", for example "system/24". With no
         * value the font falls back to serif at 16.
         */
        Slunc.Font GetTemplateFont(String key) {
            String urlval = GetURLValue("template://" + key);
            if(urlval != null) {
                return GetFont(urlval);
            } else {
                return GetFont("");
            }
        }

        /**
         * Parses values such as "0.5" into 0.5f; a missing or non-numeric value gives 0.
         */
        float GetTemplateNumber(String key) {
            String urlval = GetURLValue("template://" + key);
            if(urlval != null) {
                try {
                    return Float.parseFloat(urlval);
                } catch (Exception e) {

                }
            }
            return 0.0f;
        }

        /**
         * Only "events" is recognized, producing a parentless PEvents root; any other type gives
         * null.
         */
        static PObject Create(String type) {
            PObject object = null;
            if(type.equals("events"))
                object = new PEvents(null);
            return object;
        }

        /**
         * optString returns the text of a number as well, so values such as 12 and "12" both go
         * through Integer.parseInt. A value such as 12.5 makes parseInt throw, and this method
         * does not catch it; most loading loops in this file catch it and skip the entry. Only a
         * missing key reaches optInt, which then gives 0.
         */
        int GetInt(String key, JSONObject root) {
            if(root == null)
                return 0;
            String sval = root.optString(key);
            // An empty string means the key is absent or holds "", and in both cases optInt gives
            // 0.
            return sval.isEmpty() ? root.optInt(key) : Integer.parseInt(sval);
        }

        /**
         * Works like GetInt but parses as double. A missing key reaches optDouble, which gives NaN
         * rather than 0, so absent coordinates come out as NaN.
         */
        double GetDouble(String key, JSONObject root) {
            if(root == null)
                return 0;
            String sval = root.optString(key);
            return sval.isEmpty() ? root.optDouble(key) : Double.parseDouble(sval);
        }

        /**
         * A string value must match "yyyy-MM-dd HH:mm:ss" and is read in the device time zone; if
         * parsing fails, the current time is kept. An absent key makes optLong return 0, so the
         * result is the epoch rather than null. A number is read as Unix seconds. Only a null root
         * gives null.
         */
        Date GetDate(String key, JSONObject root) {
            Date date;
            if(root == null)
                return null;
            // The instanceof test makes a numeric value take the Unix-seconds branch, even though
            // optString would have turned it into text.
            String sval = root.opt(key) instanceof String ? root.optString(key) : "";
            if(sval.isEmpty()) {
                date = new Date(root.optLong(key) * 1000);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = new Date();
                try {
                    date = sdf.parse(sval);
                } catch (Exception e) {

                }
            }
            return date;
        }

        static int GetColor(String hex) {
            int color = Color.GRAY;
            try {
                color = Color.parseColor(hex);
            } catch (Exception e) {

            }
            return color;
        }

        /**
         * Splits at the last '/' because the first group is greedy: "system/24" gives ("system",
         * 24) and "a/b/12" gives ("a/b", 12). With no slash the defaults serif and 16 stay. If the
         * size part does not parse, the name is still taken and the size stays 16.
         */
        static Slunc.Font GetFont(String font) {
            String fontname= "serif";
            float fontsize = 16.0f;

            String pattern = "(.*)/(.*)";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(font);
            if(m.find()) {
                fontname = m.group(1);
                try {
                    fontsize = Float.parseFloat(m.group(2));
                } catch(Exception e) {

                }
            }
            return Slunc.Font.Create(fontname, fontsize);
        }
    }

    /**
     * Root of the tree. It owns the event list and the template manager, and GetEvents finds it
     * from any node by walking parents.
     */
    static class PEvents extends PObject {

        static class PEvent extends PObject {
            /**
             * Base for every event component. Its Load adds the header and footer flags, and
             * CreateComponent picks the concrete subclass from the JSON type string.
             */
            static class PComponent extends PObject {
                boolean header;
                boolean footer;

                PComponent(PObject parent) {
                    super(parent);
                    this.type = "event-component";
                    this.header = false;
                    this.footer = false;
                }

                @Override
                void clear() {
                    header = false;
                    footer = false;
                    super.clear();
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if(jsonRoot != null) {
                            this.header = jsonRoot.optBoolean("header");
                            this.footer = jsonRoot.optBoolean("footer");
                        }
                        error = Slunc.EError.NOERR;
                    }
                    return error;
                }

                /**
                 * Maps the component type string to a subclass; any unlisted type gets a plain
                 * PComponent. Building the component already adds it to the parent's children,
                 * even if PEvent.Load later declines to keep it. PSliderComponent extends
                 * PGalleryComponent, so callers that test for galleries match sliders too.
                 */
                static PComponent CreateComponent(PObject parent, String type) {
                    PComponent component;

                    if(type.equals("event-invitation")) {
                        component = new PInvitationComponent(parent);
                    } else
                    if(type.equals("event-gallery")) {
                        component = new PGalleryComponent(parent);
                    } else
                    if(type.equals("event-slider")) {
                        component = new PSliderComponent(parent);
                    } else
                    if(type.equals("event-questionnaire")) {
                        component = new PQuestionnaireComponent(parent);
                    } else
                    if(type.equals("event-info")) {
                        component = new PInformationComponent(parent);
                    } else
                    if(type.equals("event-location")) {
                        component = new PLocationComponent(parent);
                    } else
                    if(type.equals("event-savethedate")) {
                        component = new PSaveTheDateComponent(parent);
                    } else
                    if(type.equals("event-personalization")) {
                        component = new PPersonalizationComponent(parent);
                    } else
                    if(type.equals("event-vectorimage")) {
                        component = new PVectorImageComponent(parent);
                    } else
                    if(type.equals("event-contact")) {
                        component = new PContactComponent(parent);
                    } else {
                        component = new PComponent(parent);
                    }

                    return component;
                }
            }

            /**
             * Invitation component whose content is HTML shown in a WebView.
             */
            static class PInvitationComponent extends PComponent {

                ContentType contenttype;
                String content;
                String contentpreview;

                PInvitationComponent(PObject parent) {
                    super(parent);
                    this.type = "event-invitation";
                    this.contenttype = ContentType.HtmlText;
                    this.content = "";
                    this.contentpreview = "";
                }

                @Override
                void clear() {
                    contenttype = ContentType.HtmlText;
                    content = "";
                    contentpreview = "";
                    super.clear();
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if(jsonRoot != null) {
                            String s = jsonRoot.optString("content-type");
                            if(!s.isEmpty())
                                this.contenttype = Load(s);
                            s = jsonRoot.optString("content");
                            if(!s.isEmpty())
                                this.content = s;
                            s = jsonRoot.optString("content-preivew");
                            if(!s.isEmpty())
                                this.contentpreview = s;
                            /* Solve template variables */
                            this.name = this.name.replace("%s", "[#params://guest_name#]");
                            error = Slunc.EError.NOERR;
                        } else
                            error = Slunc.EError.INVALIDAPIPROTOCOL;
                    }
                    return error;
                }
            }

            static class PGalleryComponent extends PComponent {

                /**
                 * Gallery entry that is either a YouTube video or a picture. For a video, "src" is
                 * used unchanged as the URL for the Small, Large and FullSize slots. For a
                 * picture, "src" is a file name joined to the gallery's three size directories.
                 */
                static class PImage extends PObject{

                    int width;
                    int height;
                    String ytid;
                    /**
                     * Neighbors in gallery order, linked after the whole gallery has loaded; the
                     * first image has no prev and the last no next.
                     */
                    PObject next;
                    PObject prev;
                    /**
                     * Set only when the parent is a gallery component; the picture branch of Load
                     * reads the gallery's directory strings through it.
                     */
                    PGalleryComponent gallery;

                    PImage(PObject parent) {
                        super(parent);
                        width = 0;
                        height = 0;
                        ytid = "";
                        if(parent instanceof PGalleryComponent)
                            this.gallery = (PGalleryComponent)parent;
                        this.type = "event-gallery-image";
                    }

                    @Override
                    void clear() {
                        width = 0;
                        height = 0;
                        ytid = "";
                        this.next = null;
                        this.prev = null;
                        this.gallery = null;
                        super.clear();
                    }

                    @Override
                    Slunc.EError Load(JSONObject jsonRoot) {
                        Slunc.EError error = super.Load(jsonRoot);
                        if(error == Slunc.EError.NOERR) {
                            if(jsonRoot != null) {
                                // An empty "ytid" marks the entry as a picture rather than a
                                // video.
                                ytid = jsonRoot.optString("ytid");
                                if(!ytid.isEmpty()) {
                                    String s = jsonRoot.optString("src");
                                    if(!s.isEmpty()) {
                                        imagesCreate();
                                        ImageData imgs = images.get(ImageType.Small.type);
                                        imgs.imageURL = s;
                                        ImageData imgl = images.get(ImageType.Large.type);
                                        imgl.imageURL = s;
                                        ImageData imgf = images.get(ImageType.FullSize.type);
                                        imgf.imageURL = s;
                                    }
                                } else {
                                    String s = jsonRoot.optString("src");
                                    if (!s.isEmpty()) {
                                        imagesCreate();
                                        ImageData imgs = images.get(ImageType.Small.type);
                                        // With urlimagesmall "s" and src "p.jpg", the Small URL
                                        // becomes the API base URL followed by "s/p.jpg"; Large
                                        // and FullSize use the medium and full directories in the
                                        // same way.
                                        imgs.imageURL = Data.s_APIBaseURL + gallery.urlimagesmall + "/" + s;
                                        ImageData imgl = images.get(ImageType.Large.type);
                                        imgl.imageURL = Data.s_APIBaseURL + gallery.urlimage + "/" + s;
                                        ImageData imgf = images.get(ImageType.FullSize.type);
                                        imgf.imageURL = Data.s_APIBaseURL + gallery.urlimagefullsize + "/" + s;
                                    }
                                }
                                // Pixel size from the JSON, read through GetInt, so a fractional
                                // string makes Load throw and the gallery loop skips the entry.
                                width = GetInt("width", jsonRoot);
                                height = GetInt("height", jsonRoot);
                                error = Slunc.EError.NOERR;
                            } else
                                error = Slunc.EError.INVALIDAPIPROTOCOL;
                        }
                        return error;
                    }

                    boolean IsYouTubeVideo() {
                        return !ytid.isEmpty();
                    }
                }

                /**
                 * Loaded items in display order: videos first, then pictures, with index running
                 * across both lists.
                 */
                ArrayList<PImage> galleryimages;
                String titleimages;
                String descimages;
                /**
                 * Gallery grid columns from the JSON; -1 means unset, and updateGalleryPageItems
                 * uses the explicit values only when both rows and columns are positive.
                 */
                int gallerycols;
                int galleryrows;
                /**
                 * These two flags choose which JSON arrays Load reads; PEvent.Load sets them so
                 * that one gallery JSON becomes a pictures component and a videos component.
                 */
                boolean loadimages;
                boolean loadvideos;
                /**
                 * Directory for Large images; Load falls back to the full-size directory when the
                 * JSON gives no medium one.
                 */
                String urlimage;//medium
                String urlimagesmall;//small
                String urlimagefullsize;//full;
                int imageCache;
                int imageCacheImagesPerDirection;

                PGalleryComponent(PObject parent) {
                    super(parent);
                    this.type = "event-gallery";
                    this.galleryimages = new ArrayList<>();
                    this.gallerycols = -1;
                    this.galleryrows = -1;
                    this.loadimages = true;
                    this.loadvideos = true;
                    this.urlimage = "";
                    this.urlimagesmall = "";
                    this.urlimagefullsize = "";
                    this.imageCache = -1;
                    this.imageCacheImagesPerDirection = 1;
                }

                /**
                 * Clears each image, empties the list and then runs the component and base clears;
                 * the flags and the row and column counts keep their values.
                 */
                @Override
                void clear() {
                    this.urlimage = "";
                    this.urlimagesmall = "";
                    this.urlimagefullsize = "";
                    imageCache = -1;
                    for(int i=0; i<this.galleryimages.size(); i++) {
                        PImage gi = this.galleryimages.get(i);
                        gi.clear();
                    }
                    this.galleryimages.clear();
                    super.clear();
                }

                /**
                 * Copies the gallery settings and makes a new PImage for each source image with
                 * dst as parent, which also links it into dst.children and sets its gallery. Only
                 * width, height, ytid, name and type are copied; the copies get no image slots or
                 * URLs.
                 */
                void CopyTo(PGalleryComponent dst) {
                    for(int s=0; s<this.galleryimages.size(); s++) {
                        PImage srcImage = this.galleryimages.get(s);
                        PImage image = new PImage(dst);
                        image.width = srcImage.width;
                        image.height = srcImage.height;
                        image.ytid = srcImage.ytid;
                        image.name = srcImage.name;
                        image.type = srcImage.type;
                        dst.galleryimages.add(image);
                    }
                    dst.titleimages = this.titleimages;
                    dst.descimages = this.descimages;
                    dst.gallerycols = this.gallerycols;
                    dst.galleryrows = this.galleryrows;
                    dst.loadimages = this.loadimages;
                    dst.loadvideos = this.loadvideos;
                    dst.urlimage = this.urlimage;
                    dst.urlimagesmall = this.urlimagesmall;
                    dst.urlimagefullsize = this.urlimagefullsize;
                    dst.imageCache = this.imageCache;
                    dst.imageCacheImagesPerDirection = this.imageCacheImagesPerDirection;
                }

                /**
                 * Reads the directory URLs, then titles and grid size when pictures are enabled,
                 * then video titles when videos are enabled, then the item arrays, and finally
                 * links neighbors.
                 */
                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if (jsonRoot != null) {
                            String s;
                            s = jsonRoot.optString("url-image-medium");
                            if(!s.isEmpty())
                                urlimage = s;
                            s = jsonRoot.optString("url-image-small");
                            if(!s.isEmpty())
                                urlimagesmall = s;
                            s = jsonRoot.optString("url-image");
                            if(!s.isEmpty())
                                urlimagefullsize = s;
                            // A gallery that gives only "url-image" uses the full-size directory
                            // for Large images as well.
                            if(urlimage.isEmpty())
                                urlimage = urlimagefullsize;

                            // When both flags are true, a video title or description found below
                            // replaces the picture one; in the split components only one of the
                            // two blocks runs.
                            if (loadimages) {
                                s = jsonRoot.optString("title-images");
                                if(!s.isEmpty())
                                    this.titleimages = s;
                                s = jsonRoot.optString("description-images");
                                if(!s.isEmpty())
                                    this.descimages = s;

                                // Only positive row or column counts are stored, so 0 or a missing
                                // key keeps -1.
                                int t = GetInt("galleryrows", jsonRoot);
                                if(t > 0)
                                    this.galleryrows = t;
                                t = GetInt("gallerycols", jsonRoot);
                                if(t > 0)
                                    this.gallerycols = t;
                            }

                            if(loadvideos) {
                                s = jsonRoot.optString("title-videos");
                                if (!s.isEmpty())
                                    titleimages = s;
                                s = jsonRoot.optString("description-videos");
                                if (!s.isEmpty())
                                    descimages = s;
                            }

                            // One counter runs across both arrays, so with two videos and three
                            // pictures the pictures get indices 2 to 4.
                            int index = 0;
                            ArrayList<Boolean> loads = new ArrayList<>();
                            loads.add(loadvideos);
                            loads.add(loadimages);

                            ArrayList<String> sections = new ArrayList<>();
                            sections.add("videos");
                            sections.add("images");

                            // Pass 0 reads "videos" and pass 1 reads "images"; a pass is skipped
                            // when its flag is off or the array is missing.
                            for(int i=0; i<2; i++) {
                                JSONArray arr = jsonRoot.optJSONArray(sections.get(i));
                                if(!loads.get(i) || arr == null)
                                    continue;

                                // An element that is not an object, or that makes Load throw, is
                                // skipped. An image whose Load fails is left out of galleryimages,
                                // although its constructor has already put it in children.
                                for(int j=0; j<arr.length(); j++) {
                                    try {
                                        JSONObject jsonEntry = arr.getJSONObject(j);
                                        PImage image = new PImage(this);
                                        Slunc.EError err = image.Load(jsonEntry);
                                        if(err == Slunc.EError.NOERR) {
                                            image.index = index;
                                            galleryimages.add(image);
                                            index++;
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }

                            // Each pass sets the same pair of links from both sides. For images A,
                            // B and C the result is A.next = B, B.prev = A, B.next = C and C.prev
                            // = B, with A.prev and C.next unset.
                            for(int i=0; i<galleryimages.size(); i++) {
                                if(i > 0) {
                                    galleryimages.get(i-1).next = galleryimages.get(i);
                                    galleryimages.get(i).prev = galleryimages.get(i-1);
                                }
                                if(i < (galleryimages.size()-1)) {
                                    galleryimages.get(i).next = galleryimages.get(i+1);
                                    galleryimages.get(i+1).prev = galleryimages.get(i);
                                }
                            }

                            error = Slunc.EError.NOERR;
                        } else
                            error = Slunc.EError.INVALIDAPIPROTOCOL;
                    }
                    return error;
                }

                /**
                 * Prefers the gallery's own picture or video title and falls back to the node name
                 * when none was loaded.
                 */
                String getTitle() {
                    if(titleimages != null && !titleimages.isEmpty())
                        return titleimages;
                    return super.getTitle();
                }
            }

            /**
             * Slider variant of the gallery. setup() and LoadPObjectComponents show it as a
             * one-item-per-page horizontal collection that uses Large images.
             */
            static class PSliderComponent extends PGalleryComponent {

                PSliderComponent(PObject parent) {
                    super(parent);
                    this.type = "event-slider";
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    this.header = true;
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        error = Slunc.EError.NOERR;
                    }
                    return error;
                }
            }

            /**
             * Shows the event's personal message. setup() adds one of these to an event when its
             * template params hold a non-empty personal_message, and the component reads no JSON
             * keys of its own.
             */
            static class PPersonalizationComponent extends PComponent {

                PPersonalizationComponent(PObject parent) {
                    super(parent);
                    this.type = "event-personalization";
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        error = Slunc.EError.NOERR;
                    }
                    return error;
                }
            }

            /**
             * Component that carries only an "imageid" string beyond the base fields.
             */
            static class PVectorImageComponent extends PComponent {
                String imageid;

                PVectorImageComponent(PObject parent) {
                    super(parent);
                    type = "event-vectorimage";
                    imageid = "";
                }

                @Override
                void clear() {
                    this.imageid = "";
                    super.clear();
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if(jsonRoot != null) {
                            String s = jsonRoot.optString("imageid");
                            if(!s.isEmpty())
                                this.imageid = s;
                            error = Slunc.EError.NOERR;
                        } else
                            error = Slunc.EError.INVALIDAPIPROTOCOL;
                    }
                    return error;
                }
            }

            /**
             * Contact form component. A non-empty "from" value makes setup() choose the layout
             * that has a sender field.
             */
            static class PContactComponent extends PComponent {
                String from;
                PContactComponent(PObject parent) {
                    super(parent);
                    type = "event-contact";
                    from = "";
                }

                @Override
                void clear() {
                    from = "";
                    super.clear();
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if(jsonRoot != null) {
                            String s = jsonRoot.optString("from");
                            if(!s.isEmpty())
                                from = s;
                            error = Slunc.EError.NOERR;
                        } else
                            error = Slunc.EError.INVALIDAPIPROTOCOL;
                    }
                    return error;
                }
            }

            /**
             * Countdown component; only the "dtg-format" string is read from the JSON.
             */
            static class PSaveTheDateComponent extends PComponent {

                String dtgformat;
                String dhpformat;
                String inprogressformat;

                PSaveTheDateComponent(PObject parent) {
                    super(parent);
                    this.type = "event-savethedate";
                    this.dtgformat = "";
                    this.dhpformat = "";
                    this.inprogressformat = "";
                }

                @Override
                void clear() {
                    dtgformat = "";
                    dhpformat = "";
                    inprogressformat = "";
                    super.clear();
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if(jsonRoot != null) {
                            String s = jsonRoot.optString("dtg-format");
                            if(!s.isEmpty())
                                dtgformat = s;
                            error = Slunc.EError.NOERR;
                        } else
                            error = Slunc.EError.INVALIDAPIPROTOCOL;
                    }
                    return error;
                }

                /**
                 * Answers "countdown" with the number of whole days until the parent event's date,
                 * put into dtgformat by String.format, so the format must take a long, for example
                 * "%d days". An event 3 days and 5 hours ahead gives 277200 seconds, then 4620
                 * minutes, 77 hours and 3 days. Other keys, or a missing format or date, fall back
                 * to the base echo.
                 */
                @Override
                String GetValue(String key) {
                    if(parent instanceof PEvent) {
                        PEvent event = (PEvent) parent;
                        if(key.equals("countdown") && !dtgformat.isEmpty() && event != null && event.date != null) {
                            Date date = event.date;
                            // Remaining milliseconds divided by 1000; a past date gives a negative
                            // count.
                            long eseconds = (date.getTime() - Calendar.getInstance().getTime().getTime()) / 1000;
                            long es = eseconds % 60;
                            long em = eseconds / 60;
                            long eh = em / 60;
                            long ed = eh / 24;
                            /* Check for negative values */
                            if(ed < 0) {
                                // Integer division truncates toward zero, so less than a day in
                                // the past already gives 0, and larger negative values are clamped
                                // here.
                                ed = 0;
                            }
                            return String.format(dtgformat, ed);
                        }
                    }
                    return super.GetValue(key);
                }
            }

            /**
             * Venue details. Its delegate shows them on a map, placing a marker with the venue as
             * title and the address as snippet.
             */
            static class PLocationComponent extends PComponent {

                String city;
                String country;
                String address;
                String venue;
                /**
                 * Read from a JSON key spelled the same way; GetDouble makes a missing key NaN.
                 */
                double longtitude;
                double latitude;

                PLocationComponent(PObject parent) {
                    super(parent);
                    this.type = "event-location";
                    this.city = "";
                    this.country = "";
                    this.address = "";
                    this.venue = "";
                    this.longtitude = 0;
                    this.latitude = 0;
                }

                @Override
                void clear() {
                    this.city = "";
                    this.country = "";
                    this.address = "";
                    this.longtitude = 0;
                    this.latitude = 0;
                    super.clear();
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if(jsonRoot != null) {
                            String s = jsonRoot.optString("city");
                            if(!s.isEmpty())
                                city = s;
                            s = jsonRoot.optString("country");
                            if(!s.isEmpty())
                                country = s;
                            s = jsonRoot.optString("address");
                            if(!s.isEmpty())
                                address = s;
                            s = jsonRoot.optString("venue");
                            if(!s.isEmpty())
                                venue = s;

                            longtitude = GetDouble("longtitude", jsonRoot);
                            latitude = GetDouble("latitude", jsonRoot);
                            error = Slunc.EError.NOERR;
                        } else
                            error = Slunc.EError.INVALIDAPIPROTOCOL;
                    }
                    return error;
                }
            }

            /**
             * Holds text and HTML entries. Its delegate shows the entries as a horizontal
             * collection, one per page, with a "page/pages" counter.
             */
            static class PInformationComponent extends PComponent {

                static class TextEntry extends PObject {
                    String desc;

                    TextEntry(PObject parent) {
                        super(parent);
                        this.type = "event-info-text";
                        this.desc = "";
                    }

                    @Override
                    void clear() {
                        this.desc = "";
                        super.clear();
                    }

                    @Override
                    Slunc.EError Load(JSONObject jsonRoot) {
                        Slunc.EError error = super.Load(jsonRoot);
                        if(error == Slunc.EError.NOERR) {
                            if(jsonRoot != null) {
                                String s = jsonRoot.optString("description");
                                if(!s.isEmpty())
                                    this.desc = s;
                                error = Slunc.EError.NOERR;
                            } else
                                error = Slunc.EError.INVALIDAPIPROTOCOL;
                        }
                        return error;
                    }
                }
                static class HTMLEntry extends PObject {
                    String content;

                    HTMLEntry(PObject parent) {
                        super(parent);
                        this.type = "event-info-html";
                        this.content = "";
                    }

                    @Override
                    void clear() {
                        this.content = "";
                        super.clear();
                    }

                    @Override
                    Slunc.EError Load(JSONObject jsonRoot) {
                        Slunc.EError error = super.Load(jsonRoot);
                        if(error == Slunc.EError.NOERR) {
                            if(jsonRoot != null) {
                                String s = jsonRoot.optString("content");
                                if(!s.isEmpty())
                                    this.content = s;
                                error = Slunc.EError.NOERR;
                            } else {
                                error = Slunc.EError.INVALIDAPIPROTOCOL;
                            }
                        }
                        return error;
                    }
                }

                /**
                 * Entries in JSON order; each entry's cindex keeps its original array position.
                 */
                ArrayList<PObject> entries;

                PInformationComponent(PObject parent) {
                    super(parent);
                    this.type = "event-info";
                    this.entries = new ArrayList<>();
                }

                @Override
                void clear() {
                    for(int i=0; i<this.entries.size(); i++) {
                        PObject pentry = this.entries.get(i);
                        pentry.clear();
                    }
                    this.entries.clear();
                    super.clear();
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if(jsonRoot != null) {
                            JSONArray arr = jsonRoot.optJSONArray("entries");
                            if(arr != null) {
                                for(int i=0; i<arr.length(); i++) {
                                    try {
                                        JSONObject jsonEntry = arr.getJSONObject(i);
                                        PObject entry = null;
                                        // Only "event-info-text" and "event-info-html" create an
                                        // entry. Elements of other types are skipped before any
                                        // constructor runs, so they never reach children. With
                                        // types text, video and html the two kept entries get
                                        // cindex 0 and 2.
                                        String s = jsonEntry.optString("type");
                                        if(s.equals("event-info-text"))
                                            entry = new TextEntry(this);
                                        else if(s.equals("event-info-html"))
                                            entry = new HTMLEntry(this);
                                        if(entry != null) {
                                            Slunc.EError err = entry.Load(jsonEntry);
                                            if(err == Slunc.EError.NOERR) {
                                                // The JSON position is stored rather than the
                                                // position in entries, so skipped elements leave
                                                // gaps.
                                                entry.cindex = i;
                                                this.entries.add(entry);
                                            } else {
                                                Log.e("My App", "Error loading entry: " + err.error + this.type);
                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            error = Slunc.EError.NOERR;
                        } else
                            error = Slunc.EError.INVALIDAPIPROTOCOL;
                    }
                    return error;
                }
            }

            /**
             * Questionnaire made of question entries. Its delegate shows one entry per page, and a
             * radio click posts the answer at once.
             */
            static class PQuestionnaireComponent extends PComponent {

                /**
                 * One question. "question" becomes the name, each string in "answers" becomes a
                 * PAnswer child, and saved choices are read from "useranswers" and "selected".
                 */
                static class PEntry extends PObject {

                    static class PAnswer extends PObject {
                        PAnswer(PObject parent) {
                            super(parent);
                            this.type = "event-questionnaire-answer";
                        }

                    }

                    enum AnswerType {
                        Radio,
                        Checks
                    }

                    ArrayList<PAnswer> answers;
                    AnswerType answertype;
                    /**
                     * Indices of the answers the user has chosen. setup() shows the first one as
                     * selected, and onButtonClicked replaces slot 0.
                     */
                    ArrayList<Integer> useranswers;

                    PEntry(PObject parent) {
                        super(parent);
                        this.type = "event-questionnaire-entry";
                        this.answers = new ArrayList<>();
                        this.answertype = AnswerType.Radio;
                        this.useranswers = new ArrayList<>();
                    }

                    @Override
                    void clear() {
                        for(int i=0; i<this.answers.size(); i++) {
                            PAnswer a = this.answers.get(i);
                            a.clear();
                        }
                        this.answers.clear();
                        this.useranswers.clear();
                        this.answertype = AnswerType.Radio;
                        super.clear();
                    }

                    @Override
                    Slunc.EError Load(JSONObject jsonRoot) {
                        Slunc.EError error = super.Load(jsonRoot);
                        if(error == Slunc.EError.NOERR) {
                            if (jsonRoot != null) {
                                String s = jsonRoot.optString("question");
                                if (!s.isEmpty())
                                    this.name = s;

                                // An answer whose text cannot be read is still added, with name ""
                                // and index -1, so answer positions stay aligned with the JSON
                                // array.
                                JSONArray arr = jsonRoot.optJSONArray("answers");
                                if (arr != null) {
                                    for(int i=0; i<arr.length(); i++) {
                                        PAnswer object = new PAnswer(this);
                                        try {
                                            object.name = arr.getString(i);
                                            object.index = i;
                                        } catch(Exception e) {

                                        }
                                        this.answers.add(object);
                                    }
                                }

                                s = jsonRoot.optString("answers-type");
                                // Any other value, including a missing key, keeps the current
                                // type, which is Radio after construction.
                                if(s.equals("radio"))
                                    this.answertype = AnswerType.Radio;
                                else if(s.equals("checkboxes"))
                                    this.answertype = AnswerType.Checks;

                                arr = jsonRoot.optJSONArray("useranswers");
                                if(arr != null) {
                                    for(int i=0; i<arr.length(); i++) {
                                        PAnswer object = new PAnswer(this);
                                        try {
                                            int answer = arr.getInt(i);
                                            this.useranswers.add(answer);
                                        } catch(Exception e) {

                                        }
                                    }
                                }
                                // "selected" is appended after the array, so it becomes the first
                                // user answer only when "useranswers" is missing or empty; a
                                // missing key throws inside the try and is ignored.
                                try {
                                    int selected = jsonRoot.getInt("selected");
                                    this.useranswers.add(selected);
                                } catch (Exception e) {

                                }

                                error = Slunc.EError.NOERR;
                            } else
                                error = Slunc.EError.INVALIDAPIPROTOCOL;
                        }
                        return error;
                    }
                }

                /**
                 * Entries whose Load succeeded, each with index set to its JSON array position.
                 */
                ArrayList<PEntry> entries;

                PQuestionnaireComponent(PObject parent) {
                    super(parent);
                    this.type = "event-questionnaire";
                    entries = new ArrayList<>();
                }

                @Override
                void clear() {
                    for(int i=0; i<this.entries.size(); i++) {
                        PEntry e = this.entries.get(i);
                        e.clear();
                    }
                    this.entries.clear();
                    super.clear();
                }

                @Override
                Slunc.EError Load(JSONObject jsonRoot) {
                    Slunc.EError error = super.Load(jsonRoot);
                    if(error == Slunc.EError.NOERR) {
                        if(jsonRoot != null) {
                            JSONArray arr = jsonRoot.optJSONArray("entries");
                            if(arr != null) {
                                for(int i=0; i<arr.length(); i++) {
                                    try {
                                        JSONObject jsonEntry = arr.getJSONObject(i);
                                        PEntry entry = new PEntry(this);
                                        Slunc.EError err = entry.Load(jsonEntry);
                                        if(err == Slunc.EError.NOERR) {
                                            entry.index = i;
                                            this.entries.add(entry);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            error = Slunc.EError.NOERR;
                        } else
                            error = Slunc.EError.INVALIDAPIPROTOCOL;
                    }
                    return error;
                }
            }

            static class TemplateParams {
                class ColorParams {
                    int clrDark;
                    int clrMedium;
                    int clrLight;

                    /**
                     * Defaults used when template params are never loaded; Load replaces all three
                     * whenever a template_params object is present.
                     */
                    ColorParams() {
                        this.clrDark = Color.DKGRAY;
                        this.clrMedium = Color.LTGRAY;
                        this.clrLight = Color.WHITE;
                    }
                }

                ColorParams colors;
                String personalMessage;
                Map<String, String> values;

                TemplateParams() {
                    this.values = new HashMap<>();
                    this.colors = new ColorParams();
                }

                /**
                 * Recurses into nested objects, building keys joined with '/'. For
                 * {"colors":{"dark":"x"}} it stores "colors/dark" = "x". Only String and Integer
                 * leaves are kept, so booleans, arrays and other number types are dropped.
                 */
                void AddValues(String base, JSONObject jsonRoot) {
                    if (jsonRoot != null) {
                        Iterator it = jsonRoot.keys();
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            Object value = null;
                            /* Keypath */
                            String keypath;
                            // Top-level keys keep their bare name, so only nested keys get a '/'
                            // prefix path.
                            if (base.isEmpty()) {
                                keypath = key;
                            } else {
                                keypath = base + "/" + key;
                            }
                            try {
                                value = jsonRoot.get(key);
                            } catch (Exception e) {
                            }

                            if (value != null && value instanceof JSONObject) {
                                JSONObject jsonobj = (JSONObject) value;
                                AddValues(keypath, jsonobj);
                            } else if (value != null && value instanceof String) {
                                this.values.put(keypath, (String) value);
                            } else if (value != null && value instanceof Integer) {
                                // Integers are stored as decimal text, so they can be read back
                                // the same way as string values.
                                this.values.put(keypath, Integer.toString((int) value));
                            }
                        }
                    }
                }

                String GetValue(String key) {
                    return this.values.get(key);
                }

                /**
                 * Any missing color key passes null to GetColor, which gives Color.GRAY, so a
                 * template_params object without colors replaces the defaults with gray.
                 */
                void Load(JSONObject jsonRoot) {
                    this.AddValues("", jsonRoot);
                    this.colors.clrDark = GetColor(this.values.get("colors/dark"));
                    this.colors.clrMedium = GetColor(this.values.get("colors/medium"));
                    this.colors.clrLight = GetColor(this.values.get("colors/light"));

                    // Null when the key is missing; setup() checks for both null and empty before
                    // adding a personalization component.
                    this.personalMessage = this.values.get("personal_message");
                }
            }

            TemplateParams templateparams;
            Date date;
            /**
             * Components kept by Load, plus any personalization component that setup() adds later.
             */
            ArrayList<PComponent> components;

            PEvent(PObject parent) {
                super(parent);
                this.components = new ArrayList<>();
                this.templateparams = new TemplateParams();
            }

            @Override
            void clear() {
                for(int i=0; i<this.components.size(); i++) {
                    PComponent component = this.components.get(i);
                    component.clear();
                }
                this.components.clear();
                super.clear();
            }

            /**
             * Loads the components, then the template params, then the event date from "date"
             * through GetDate. Each gallery JSON is loaded twice: once as the typed component with
             * videos disabled, and once as a plain PGalleryComponent with pictures disabled. Each
             * part is kept only if it has items. The error value is reused for each component, and
             * the method ends with NOERR for any non-null root.
             */
            @Override
            Slunc.EError Load(JSONObject jsonRoot) {
                Slunc.EError error = super.Load(jsonRoot);
                if(error == Slunc.EError.NOERR) {
                    if(jsonRoot != null) {
                        /* First load all components */
                        JSONArray arr = jsonRoot.optJSONArray("components");
                        // A component whose "type" is missing or empty is skipped, and an element
                        // that is not an object throws and is skipped too.
                        if(arr != null) {
                            for(int i=0; i<arr.length(); i++) {
                                try {
                                    JSONObject jsonEntry = arr.getJSONObject(i);
                                    String s = jsonEntry.optString("type");
                                    if(!s.isEmpty()) {
                                        PComponent component = PComponent.CreateComponent(this, s);
                                        if(component instanceof PGalleryComponent) {
                                            /* Split the gallery into an images component and a videos component */
                                            PGalleryComponent gallerycomponent = (PGalleryComponent)component;
                                            // The first pass keeps loadimages true, so this
                                            // component holds only pictures, and it is kept only
                                            // when it got some. When it has none it stays in
                                            // children uncleared.
                                            gallerycomponent.loadvideos = false;
                                            error = component.Load(jsonEntry);
                                            if (error == Slunc.EError.NOERR && gallerycomponent.galleryimages.size() > 0) {
                                                this.components.add(component);
                                            }
                                            // The picture count is taken before the second pass so
                                            // it can shift the video component's uid.
                                            int imagesNum = gallerycomponent.galleryimages.size();
                                            // The video part is always a plain gallery, even when
                                            // the JSON described a slider.
                                            PGalleryComponent videocomponent = new PGalleryComponent(this);
                                            videocomponent.loadimages = false;
                                            error = videocomponent.Load(jsonEntry);
                                            if (error == Slunc.EError.NOERR && videocomponent.galleryimages.size() > 0) {
                                                // For a gallery with uid 7 and five pictures, the
                                                // video component gets uid 12.
                                                videocomponent.uid += imagesNum;
                                                this.components.add(videocomponent);
                                            } else {
                                                // An empty or failed video part is cleared right
                                                // away, although its constructor has already put it
                                                // in this event's children.
                                                videocomponent.clear();
                                            }
                                        } else if(component!= null) {
                                            error = component.Load(jsonEntry);
                                            if (error == Slunc.EError.NOERR) {
                                                this.components.add(component);
                                            } else {
                                                Log.e("My App", "Error loading component: " + error.error + this.type);
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                        /* Load template parameters */
                        JSONObject jsonTemplateParams = jsonRoot.optJSONObject("template_params");
                        if(jsonTemplateParams != null) {
                            this.templateparams.Load(jsonTemplateParams);
                        }

                        /* Dates */
                        date = GetDate("date", jsonRoot);

                        error = Slunc.EError.NOERR;
                    } else
                        error = Slunc.EError.INVALIDAPIPROTOCOL;
                }
                return error;
            }

            /**
             * Formats "date" as dd/MM/yyyy in the device time zone; with no date, or for any other
             * key, the base echo returns the key itself.
             */
            @Override
            String GetValue(String key) {
                String ret;

                if(key.equals("date")) {
                    if(date != null) {
                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        df.setTimeZone(TimeZone.getDefault());
                        ret = df.format(date);
                    } else {
                        ret = super.GetValue(key);
                    }
                } else
                    ret = super.GetValue(key);
                return ret;
            }

            /**
             * Walks up parents to the nearest PEvent and returns its params; a node with no PEvent
             * above it gets null.
             */
            static TemplateParams GetParams(PObject obj) {
                if (obj instanceof PEvent) {
                    PEvent event = (PEvent)obj;
                    return event.templateparams;
                }
                if(obj.parent == null)
                    return null;
                return GetParams(obj.parent);
            }

            /**
             * Same upward walk as GetParams, returning the event node itself or null.
             */
            static PEvent GetEvent(PObject obj) {
                if (obj instanceof PEvent)
                    return (PEvent) obj;
                if(obj.parent == null)
                    return null;
                return GetEvent(obj.parent);
            }
        }

        ArrayList<PEvent>events;

        /**
         * Named templates loaded from app assets. Every lookup in this file asks for the template
         * named "default", so only a template loaded under that name affects rendering.
         */
        static class TemplateManager {

            /**
             * One template: HTML bodies keyed by component type, plus a constant table of style
             * values.
             */
            static class Template {
                String path;
                Map<String, String> htmlvalues;
                Map<String, String> constvalues;
                Map<String, String> svgpaths;

                Template(String template, Activity activity) {
                    this.path = "";
                    this.htmlvalues = new HashMap<>();
                    this.constvalues = new HashMap<>();
                    this.svgpaths = new HashMap<>();
                    this.path = "templates/" + template + "/";
                    // HTML is loaded for these eight component types only; vector-image and
                    // contact components never find template HTML here.
                    LoadHTMLType(activity, "event-invitation");
                    LoadHTMLType(activity, "event-gallery");
                    LoadHTMLType(activity, "event-slider");
                    LoadHTMLType(activity, "event-questionnaire");
                    LoadHTMLType(activity, "event-info");
                    LoadHTMLType(activity, "event-location");
                    LoadHTMLType(activity, "event-savethedate");
                    LoadHTMLType(activity, "event-personalization");

                    LoadConstValues();
                    LoadSVGPaths();
                }

                /**
                 * Reads "templates/<name>/<type>.html" from the app assets. A file that cannot be
                 * opened or read is skipped silently, so that type gets no template HTML and its
                 * components keep their normal UI type.
                 */
                void LoadHTMLType(Activity activity, String type) {
                    try {
                        String file = this.path + type + ".html";

                        InputStream is = activity.getAssets().open(file);
                        BufferedReader r = new BufferedReader(new InputStreamReader(is));
                        StringBuilder total = new StringBuilder();
                        String line;
                        // Each line ends with '\n' whatever line ending the asset used.
                        while ((line = r.readLine()) != null) {
                            total.append(line).append('\n');
                        }
                        r.close();
                        String content = total.toString();
                        htmlvalues.put(type, content);
                    } catch (Exception e) {

                    }
                }

                void LoadConstValues() {
                    /* Background */
                    constvalues.put("component/background/color", "params://colors/light");
                    constvalues.put("component/background/personalization/color", "params://colors/dark");
                    /* Components */
                    constvalues.put("component/section/font", "system/24");
                    constvalues.put("component/section/text/color", "params://colors/light");
                    constvalues.put("component/section/background/color", "params://colors/dark");
                    constvalues.put("component/section/background/sizemul", "1.5");
                    constvalues.put("component/section/progress/clinewidth", "0.1");
                    constvalues.put("component/section/progress/mlinewidth", "0.05");
                    /* Information */
                    constvalues.put("component/info/title/font", "system/24");
                    constvalues.put("component/info/desc/font", "system/18");
                    constvalues.put("component/info/title/color", "params://colors/dark");
                    constvalues.put("component/info/desc/color", "params://colors/dark");
                    /* Questionnaire */
                    constvalues.put("component/questionnaire/title/font", "system/24");
                    constvalues.put("component/questionnaire/desc/font", "system/18");
                    constvalues.put("component/questionnaire/title/color", "params://colors/light");
                    constvalues.put("component/questionnaire/desc/color", "params://colors/light");
                    /* Vector image */
                    constvalues.put("component/vectorimage/linewidth", "0.1");
                    constvalues.put("component/vectorimage/stroke/color", "params://colors/light");
                    constvalues.put("component/vectorimage/background/color", "params://colors/medium");
                    /* Contact us*/
                    constvalues.put("component/contact/edit/strokecolor", "params://colors/dark");
                    constvalues.put("component/contact/edit/fillcolor", "params://colors/medium");
                    constvalues.put("component/contact/edit/sectioncolor", "params://colors/dark");
                    /* Gallery */
                    constvalues.put("component/gallery/button/strokecolor", "params://colors/dark");
                    constvalues.put("component/gallery/button/fillpresscolor", "params://colors/medium");
                    constvalues.put("component/gallery/button/fillcolor", "params://colors/light");

                    constvalues.put("component/transitions/animateinout", "0.5");
                    constvalues.put("component/transitions/swipe", "0.2");
                    constvalues.put("component/transitions/button", "0.5");

                    constvalues.put("component/gallery/maxrows", "4");
                    constvalues.put("component/gallery/maxcols", "4");

                    /* Toolbar */
                    constvalues.put("toolbar/font", "system/48");
                    constvalues.put("toolbar/buttons/circle/strokecolor", "params://colors/dark");
                    constvalues.put("toolbar/buttons/circle/fillcolor", "params://colors/light");
                    constvalues.put("toolbar/buttons/element/strokecolor", "params://colors/dark");
                    constvalues.put("toolbar/buttons/element/fillcolor", "params://colors/dark");
                    constvalues.put("toolbar/buttons/fillcolor", "params://colors/medium");
                    constvalues.put("toolbar/buttons/linewidth", "0.1");
                    constvalues.put("toolbar/buttons/transitiontime", "0.3");
                    constvalues.put("toolbar/buttons/alpha", "1");

                    /* User toolbar */
                    constvalues.put("user/font", "system/48");
                    constvalues.put("user/buttons/circle/strokecolor", "#967156");
                    constvalues.put("user/buttons/circle/fillcolor", "#f7efe8");
                    constvalues.put("user/buttons/element/strokecolor", "#967156");
                    constvalues.put("user/buttons/element/fillcolor", "#967156");
                    constvalues.put("user/buttons/fillcolor", "#cdb48c");
                    constvalues.put("user/buttons/linewidth", "0.05");
                    constvalues.put("user/buttons/transitiontime", "0.3");
                    constvalues.put("user/buttons/alpha", "1");

                    constvalues.put("user/edit/strokecolor", "#967156");
                    constvalues.put("user/edit/fillcolor", "#f7efe8");
                    constvalues.put("user/edit/linewidth", "0.1");

                    constvalues.put("user/text/font", "system/36");
                    constvalues.put("user/text/color", "#967156");
                    constvalues.put("user/text/alpha", "1");

                    /* Progress */
                    constvalues.put("progress/load/size", "system/48");
                }

                void LoadSVGPaths() {

                }

                /**
                 * Missing and empty entries both come back as "", so callers test with isEmpty().
                 */
                String GetHTMLValue(String type) {
                    String rval = this.htmlvalues.get(type);
                    if(rval == null || rval.isEmpty()) {
                        rval = "";
                    }
                    return rval;
                }

                /**
                 * A missing key gives "" rather than null, which the three-argument manager lookup
                 * reads as "not in the template".
                 */
                String GetConstValue(String key) {
                    String rval = this.constvalues.get(key);
                    if(rval == null) {
                        rval = "";
                    }
                    return rval;
                }
            }

            Map<String, Template> templates;

            TemplateManager() {
                templates = new HashMap<>();
            }

            /**
             * Replaces any template already stored under the same name, loading all its HTML
             * assets right away.
             */
            void LoadTemplate(Activity activity, String template) {
                templates.put(template, new Template(template, activity));
            }

            /**
             * The key is the node's type string, so a JSON "type" that overrides the constructor
             * default changes which HTML, if any, matches.
             */
            boolean HTMLValueExists(String template, PObject object) {
                Template tmp = templates.get(template);
                if(tmp != null) {
                    String val = tmp.GetHTMLValue(object.type);
                    return !val.isEmpty();
                }
                return false;
            }

            String ProcessHTMLValue(String str, PObject object) {
                String pattern = "(\\[#.*?#\\])";
                Pattern r = Pattern.compile(pattern);
                StringBuffer result = new StringBuffer();
                Matcher m = r.matcher(str);
                while(m.find()) {
                    String match = m.group(1);
                    String rpl = "?";
                    String htmlparam = match.substring(2, match.length()-2);
                    String s = object.GetURLValue(htmlparam);
                    if(s != null && !s.isEmpty())
                        rpl = s;
                    // quoteReplacement keeps any '$' or '\' in a value literal instead of reading
                    // it as a group reference.
                    m.appendReplacement(result, Matcher.quoteReplacement(rpl));
                }
                m.appendTail(result);
                return result.toString();
            }

            /**
             * Returns the template HTML for the object's type with its placeholders already
             * resolved, or "" when the template is missing.
             */
            String GetHTMLValue(String templatename, PObject object) {
                String rval = "";
                Template tmp = templates.get(templatename);
                if(tmp != null) {
                    rval = tmp.GetHTMLValue(object.type);
                    rval = ProcessHTMLValue(rval, object);
                }
                return rval;
            }

            /**
             * Prefers the template constant. Otherwise it resolves the key itself through the
             * object, and returns the resolved value if it is non-empty or else the key. A plain
             * key "foo" with no constant resolves through self to "foo".
             */
            String GetConstValue(String templatename, String key, PObject object) {
                Template tmp = templates.get(templatename);
                if(tmp != null) {
                    String value = tmp.GetConstValue(key);
                    if(!value.isEmpty())
                        return value;
                }
                String value = object.GetURLValue(key);
                if(!value.isEmpty())
                    key = value;
                return key;
            }

            /**
             * Unlike the three-argument form, this one returns null when the template or the
             * constant is missing.
             */
            String GetConstValue(String templatename, String key) {
                Template tmp = templates.get(templatename);
                if(tmp != null) {
                    String s = tmp.GetConstValue(key);
                    if(!s.isEmpty())
                        return s;
                }
                return null;
            }
        }

        TemplateManager templatemanager;

        PEvents(PObject parent) {
            super(parent);
            this.events = new ArrayList<>();
        }

        /**
         * Returns null past the end; a negative index reaches ArrayList.get and throws.
         */
        PEvent EventGet(int index) {
            if(index >= events.size())
                return null;
            return events.get(index);
        }

        /**
         * Returns the first PEvents found on the way up, or null when the chain ends first.
         */
        static PEvents GetEvents(PObject obj) {
            if(obj instanceof PEvents)
                return (PEvents) obj;
            if(obj.parent == null)
                return null;
            return GetEvents(obj.parent);
        }

        static TemplateManager GetTemplateManager(PObject obj) {
            PEvents events = GetEvents(obj);
            return events != null ? events.templatemanager : null;
        }

        /**
         * Needs an "events" array, and a root without one is reported as INVALIDAPIPROTOCOL.
         * Events that fail to load are logged and left out of events, though they are already in
         * children.
         */
        @Override
        Slunc.EError Load(JSONObject jsonRoot) {
            Slunc.EError error = super.Load(jsonRoot);
            if(error == Slunc.EError.NOERR) {
                if(jsonRoot != null) {
                    JSONArray arr = jsonRoot.optJSONArray("events");
                    if(arr != null) {
                        for(int i=0; i<arr.length(); i++) {
                            try {
                                JSONObject jsonEvent = arr.getJSONObject(i);
                                PEvent event = new PEvent(this);
                                Slunc.EError err = event.Load(jsonEvent);
                                if(err == Slunc.EError.NOERR) {
                                    events.add(event);
                                } else {
                                    Log.e("My App", "Error loading event: " + err.error + this.type);
                                }
                            } catch (Exception e) {

                            }
                        }
                        error = Slunc.EError.NOERR;
                    } else
                        error = Slunc.EError.INVALIDAPIPROTOCOL;
                } else
                    error = Slunc.EError.INVALIDAPIPROTOCOL;
            }
            return error;
        }
    }

    /**
     * Downloads one image for an ImageData slot. OnImageLoad stores the bitmap, and
     * PObject.OnComplete later copies it into the slot.
     */
    public static class ImageLoader extends Data {
        Bitmap image;

        @Override
        public Slunc.EError OnImageLoad(Bitmap image) {
            this.image = image;
            return Slunc.EError.NOERR;
        }

        /**
         * Passes the query "gcode=" plus the current user id to HTTPGet, tagged "image".
         */
        public Slunc.EError Get(String url) {
            return HTTPGet(url, "gcode=" + Data.s_UserID, Data.EHttpMethodType.GET, Data.EOPType.HTTPIMAGE, Tag());
        }
        public String Tag() {
            return "image";
        }

        @Override
        public void clear() {
            this.image = null;
            super.clear();
        }
    }

    /**
     * One image slot of a node. refc counts load() calls minus unload() calls, and the bitmap is
     * recycled when the count returns to zero.
     */
    public static class ImageData {
        ImageLoader imageLoader;
        Bitmap image;
        String imageURL;
        int refc;
        PObject object;
        ImageType type;

        public ImageData(PObject object, ImageType type) {
            this.imageURL = "";
            this.refc = 0;
            this.object = object;
            this.type = type;
        }

        /**
         * Each call adds a reference. A request starts only when there is no bitmap, no pending
         * loader and a non-empty URL. Calling load twice before the download ends gives refc 2 and
         * a single request, and both calls return null.
         */
        Bitmap load() {
            refc++;
            if(this.image == null && imageLoader == null && !this.imageURL.isEmpty()) {
                imageLoader = new ImageLoader();
                imageLoader.AddDelegate(this.object);
                imageLoader.Get(this.imageURL);
            }
            return this.image;
        }
        /**
         * Below zero the count is logged and reset to zero. At zero the bitmap is recycled, so any
         * view still showing it must drop it first, and a pending loader is cleared and dropped.
         */
        void unload() {
            this.refc--;
            if(this.refc < 0) {
                Log.e("My App", "Ref count < 0!");
                this.refc = 0;
            }
            if(this.refc == 0) {
                if(this.image != null)
                    this.image.recycle();
                this.image = null;
                if(this.imageLoader != null)
                    this.imageLoader.clear();
                this.imageLoader = null;
            }
        }
        /**
         * Forces a full release, whatever the current count.
         */
        void clear() {
            refc = 1;
            this.unload();
        }
    }

    /**
     * Binds one PObject to its views and reacts to image loads, map readiness and YouTube player
     * setup. setup() stores it on the object's user field, and child delegates are created lazily
     * as the containing adapter needs them.
     */
    public static class UIPObjectDelegate implements IImageProtocol, OnMapReadyCallback, YouTubePlayer.OnInitializedListener {
        /**
         * The numbers are returned by getPObjectViewType; inside this file the delegate compares
         * the enum constants directly.
         */
        public enum UIType {
            Table (1),
            Collection (2),
            Web (3),
            WebTemplate (4),
            WebNoCaption (5),
            Label (6),
            Image (7),
            YouTubeVideo (8),
            InformationEntry (9),
            QuestionnaireEntry (10),
            VectorImage (11),
            Location (12),
            Contact (13),
            ContactExt (14),
            Gallery (15),
            Unknown (100);
            int val;
            UIType(int val) {
                this.val = val;
            }
        }

        /**
         * Ties a delegate to a node's user field, so clearing the node clears and unwires the
         * delegate as well.
         */
        static class PDelegateData extends Event.PObject.PUserData {
            UIPObjectDelegate delegate;

            PDelegateData(UIPObjectDelegate delegate) {
                super();
                this.delegate = delegate;
            }

            @Override
            void clear() {
                if(delegate != null) {
                    delegate.clear();
                    delegate = null;
                }
                super.clear();
            }
        }


        PObject object;
        View view;
        View parent;
        /**
         * Holder around the inflated view; createPObjectView builds it once, and later calls
         * return early.
         */
        PObjectView oview;
        RecyclerView collection;
        /**
         * Starts at -2 so that the first move to page 0 is a change and the whole window of old
         * pages is negative and skipped; see onPageChange.
         */
        int visiblePage;
        RecyclerView.OnScrollListener collectionScrollListener;
        RecyclerView.OnItemTouchListener collectionTouchListener;

        PObjectAdapter collectionAdapter;
        /**
         * Grid columns and rows per page, 1 by 1 by default; updateGalleryPageItems or the
         * gallery's own JSON values set them for galleries.
         */
        int collectionGalleryCellsPerRow;
        int collectionGalleryCellRows;

        RecyclerView table;
        PObjectAdapter tableAdapter;
        /**
         * Nodes shown as items of this delegate's table or collection, built in setup.
         */
        ArrayList<PObject> children;
        TextView label;
        WebView web;
        String webHTML;
        String labelText;
        String titleText;
        String descriptionText;

        /**
         * Up to four radio buttons found in the inflated layout, in id order.
         */
        ArrayList<AppCompatRadioButton> radioButtons;
        /**
         * Index of the answer to show as checked; -1 means none.
         */
        int radioButtonSelected;

        /**
         * Guard that makes LoadPObjectComponents do nothing when asked for the state it is already
         * in.
         */
        boolean pobjectComponentsLoaded;
        TextView title;
        TextView progress;
        TextView progressOverlay;
        TextView description;

        ImageView imageView;
        YouTubeThumbnailView ytThumb;
        YouTubePlayerView ytView;
        String ytVideoID;
        YouTubePlayer ytPlayer;
        MapView mapView;
        GoogleMap mapGoogle;

        ImageType imageType;
        Bitmap image;

        EditText contactText;
        EditText contactFromText;
        Button contactButton;
        String contactFrom;

        int width;
        int height;
        UIType type;

        /**
         * Error from the most recent image callback, recorded even when the callback returns
         * early.
         */
        Slunc.EError loaderError;

        WebViewClient webViewClient;

        /**
         * Only a fresh player is taken: it gets the listeners and the video is cued, which loads
         * it without starting playback.
         */
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasrestored) {
            if(!wasrestored) {
                ytPlayer = player;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                player.setPlayerStateChangeListener(playerStateChangeListener);
                player.setPlaybackEventListener(playbackEventListener);
                player.cueVideo(ytVideoID);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            if(result == YouTubeInitializationResult.SUCCESS) {

            }
        }

        private YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {


            @Override
            public void onBuffering(boolean b) {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onPlaying() {

            }

            @Override
            public void onSeekTo(int i) {

            }

            @Override
            public void onStopped() {

            }
        };

        private YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(String s) {

            }

            @Override
            public void onAdStarted() {

            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded() {
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {

            }
        };


        /**
         * Sets defaults first, so setup() sees initialized lists. With a non-null parent, setup()
         * runs at once and stores this delegate on the object's user field; a delegate created
         * with a null parent has no UI type chosen yet.
         */
        UIPObjectDelegate(View parent, PObject object) {
            this.children = new ArrayList<>();
            this.webHTML = "";
            this.labelText = "";
            this.titleText = "";
            this.descriptionText = "";
            this.radioButtons = new ArrayList<>();
            this.radioButtonSelected = -1;
            this.pobjectComponentsLoaded = false;
            this.visiblePage = -2;
            this.collectionGalleryCellsPerRow = 1;
            this.collectionGalleryCellRows = 1;
            this.width = -1;
            this.height = -1;
            this.type = UIType.Unknown;
            this.loaderError = Slunc.EError.NOERR;

            this.object = object;
            if(parent != null) {
                setParent(parent);
            }
        }

        /**
         * These checks use instanceof, so subclasses match as well; a slider passes IsGallery, for
         * example.
         */
        static boolean IsEvent(PObject object) {
            return object instanceof PEvents.PEvent;
        }
        static boolean IsGallery(PObject object) {
            return object instanceof PEvents.PEvent.PGalleryComponent;
        }
        static boolean IsGalleryImage(PObject object) {
            return object instanceof PEvents.PEvent.PGalleryComponent.PImage;
        }
        static boolean IsYouTubeVideo(PObject object) {
            boolean b = false;
            if(object instanceof PEvents.PEvent.PGalleryComponent.PImage) {
                PEvents.PEvent.PGalleryComponent.PImage pimage = (PEvents.PEvent.PGalleryComponent.PImage) object;
                b = pimage.IsYouTubeVideo();
            }
            return b;
        }
        static boolean IsLocation(PObject object) {
            return object instanceof PEvents.PEvent.PLocationComponent;
        }
        static boolean IsContact(PObject object) {
            return object instanceof PEvents.PEvent.PContactComponent;
        }
        static boolean IsSlider(PObject object) {
            return object instanceof PEvents.PEvent.PSliderComponent;
        }

        static boolean IsComponent(PObject object) {
            return object instanceof PEvents.PEvent.PComponent;
        }

        static boolean IsPersonalizationComponent(PObject object) {
            return object instanceof PEvents.PEvent.PPersonalizationComponent;
        }

        static boolean IsQuestionnaireComponent(PObject object) {
            return object instanceof PEvents.PEvent.PQuestionnaireComponent;
        }
        static boolean IsQuestionnaireEntryComponent(PObject object) {
            return object instanceof PEvents.PEvent.PQuestionnaireComponent.PEntry;
        }

        static boolean IsInformationComponent(PObject object) {
            return object instanceof PEvents.PEvent.PInformationComponent;
        }

        static boolean IsInformationTextEntryComponent(PObject object) {
            return object instanceof PEvents.PEvent.PInformationComponent.TextEntry;
        }

        static boolean IsInformationHTMLEntryComponent(PObject object) {
            return object instanceof PEvents.PEvent.PInformationComponent.HTMLEntry;
        }

        static boolean IsInvitationComponent(PObject object) {
            return object instanceof PEvents.PEvent.PInvitationComponent;
        }

        static PEvents.PEvent.TemplateParams GetEventTemplateParams(PObject object) {
            return PEvents.PEvent.GetParams(object);
        }

        static PEvents.PEvent GetEvent(PObject object) {
            return PEvents.PEvent.GetEvent(object);
        }

        Boolean HasBackground() {
            return object.imageExists(ImageType.Background);
        }

        int getWidth() {
            return this.width;
        }

        /**
         * A collection whose height was never set reports 10 instead of -1.
         */
        int getHeight() {
            if(this.type == UIType.Collection) {
                if(this.height == -1) {
                    return 10;
                }
            }
            return this.height;
        }


        /**
         * Every call runs setup() again, and setup() adds to children without clearing the list
         * first.
         */
        void setParent(View parent) {
            this.parent = parent;
            setup();
        }

        /**
         * Switches the delegate between wired and unwired. Turning off detaches listeners,
         * adapters, web content, the bitmap, the player and the map. Turning on wires whatever
         * views the layout has, styles them from template colors and tells the activity the item
         * is ready, unless a web page or slider images will report that later. Loading needs view
         * to be set by createPObjectView.
         */
        void LoadPObjectComponents(boolean load) {
            if(load == pobjectComponentsLoaded)
                return;
            this.pobjectComponentsLoaded = load;
            if(!load) {
                if(this.view != null) {
                    this.view.setOnClickListener(null);
                }
                if(collection != null) {
                    collection.setLayoutManager(null);
                    collection.setAdapter(null);
                    collection.removeOnScrollListener(collectionScrollListener);
                    collection.setOnTouchListener(null);
                }
                if(table != null) {
                    table.setLayoutManager(null);
                    table.setAdapter(null);
                }
                // A web view is reset only when it was given HTML, loading a blank page with
                // JavaScript off so the old content stops.
                if(web != null && !webHTML.isEmpty()) {
                    web.setBackgroundColor(Color.TRANSPARENT);
                    web.getSettings().setJavaScriptEnabled(false);
                    web.loadUrl("about:blank");
                    web.setWebViewClient(null);
                    web.setBackground(null);
                }

                if(imageView != null) {
                    imageView.setImageBitmap(null);
                }
                // Only this delegate's reference is dropped; the slot keeps its bitmap until the
                // reference count reaches zero.
                image = null;

                if(ytPlayer != null) {
                    ytPlayer.release();
                    ytPlayer = null;
                }
                ytThumb = null;
                mapGoogle = null;
                // The map view is destroyed, and the next load calls onCreate on it again.
                if(mapView != null) {
                    mapView.onDestroy();
                }
            } else {
                // Web views report through onPageFinished, and slider images report through
                // OnImageLoaded for their parent, so those cases switch the immediate report off.
                boolean bshouldLoadComplete = true;

                final UIPObjectDelegate delegate = this;
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delegate.onPObjectClicked();
                    }
                });
                Context context = this.view.getContext();
                // A bitmap that arrived while the views were unwired is applied at once.
                if(image != null) {
                    OnImageLoaded();
                }
                if(collection != null && collectionAdapter != null) {
                    // More than one cell per row gives a horizontal grid whose span count is the
                    // row count; otherwise a horizontal list is used. Either way pages scroll
                    // sideways, which onScrolled relies on.
                    if(this.collectionGalleryCellsPerRow > 1) {
                        collection.setLayoutManager(new GridLayoutManager(context,
                                this.collectionGalleryCellRows,
                                GridLayoutManager.HORIZONTAL,
                                false)
                        );
                    } else {
                        collection.setLayoutManager(new LinearLayoutManager(context,
                                LinearLayoutManager.HORIZONTAL,
                                false)
                        );
                    }

                    if(collectionScrollListener != null)
                        collection.addOnScrollListener(collectionScrollListener);
                    collection.setAdapter(collectionAdapter);
                    collectionAdapter.notifyDataSetChanged();
                    if(IsSlider(object))
                        bshouldLoadComplete = false;
                }
                if(table != null && tableAdapter != null) {
                    table.setLayoutManager(new LinearLayoutManager(context,
                            LinearLayoutManager.VERTICAL,
                            false)
                    );
                    table.setAdapter(tableAdapter);
                }
                if (label != null) {
                    label.setText(labelText);
                }
                if(web != null && !webHTML.isEmpty()) {
                    bshouldLoadComplete = false;
                    web.setBackgroundColor(Color.TRANSPARENT);
                    web.getSettings().setJavaScriptEnabled(true);
                    web.setWebViewClient(webViewClient);
                    // The blank page clears the old content first, and the API base URL serves as
                    // base so relative links and images in the HTML resolve against it.
                    web.loadUrl("about:blank");
                    web.loadDataWithBaseURL(Data.s_APIBaseURL, webHTML, "text/html", "UTF-8", null);

                }
                if(ytView != null && !ytVideoID.isEmpty()) {

                }
                // The thumbnail loader is released once the first thumbnail has loaded; on error
                // it is left as it is.
                if(ytThumb != null && !ytVideoID.isEmpty()) {
                    ytThumb.setTag(ytVideoID);
                    ytThumb.initialize(Config.self.C.YOUTUBE_API_KEY,  new YouTubeThumbnailView.OnInitializedListener() {
                        @Override
                        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, final YouTubeThumbnailLoader youTubeThumbnailLoader) {
                            youTubeThumbnailLoader.setVideo(ytVideoID);
                            youTubeThumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                                @Override
                                public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
                                    youTubeThumbnailLoader.release();
                                }

                                @Override
                                public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {

                                }
                            });
                        }

                        @Override
                        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                        }
                    });
                }
                // The message field is emptied each time the views are wired, and its hint shows
                // the component title.
                if(this.contactText != null) {
                    contactText.setText(null);
                    contactText.setHint(titleText);
                }
                // The sender field is filled with the saved profile value, which onButtonClicked
                // stores after each send.
                if(this.contactFromText != null) {
                    String s = UserProfile.GetUserProfile().getsContactFrom();
                    if(s.isEmpty()) {
                        contactFromText.setText(null);
                    } else {
                        contactFromText.setText(s);
                    }
                    contactFromText.setHint(contactFrom);
                }
                if(this.contactButton != null) {
                    contactButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            delegate.onButtonClicked(contactButton);
                        }
                    });
                }

                // Question and info-text entries use their own title colors on a plain background;
                // every other title uses the section text color on the section background.
                if(title != null) {
                    title.setText(titleText);
                    if(!IsQuestionnaireEntryComponent(object) && !IsInformationTextEntryComponent(object))
                        title.setBackgroundColor(object.GetTemplateColor("component/section/background/color"));
                    if (IsQuestionnaireEntryComponent(object)) {
                        title.setTextColor(object.GetTemplateColor("component/questionnaire/title/color"));
                    } else if(IsInformationTextEntryComponent(object)) {
                        title.setTextColor(object.GetTemplateColor("component/info/title/color"));
                    } else {
                        title.setTextColor(object.GetTemplateColor("component/section/text/color"));
                    }
                }
                if(progress != null) {
                    progress.setBackgroundColor(Color.TRANSPARENT);
                    if(IsQuestionnaireComponent(object)) {
                        progress.setTextColor(object.GetTemplateColor("component/questionnaire/title/color"));
                    } else if(IsInformationComponent(object)) {
                        progress.setTextColor(object.GetTemplateColor("component/info/title/color"));
                    } else {
                        progress.setTextColor(object.GetTemplateColor("component/section/text/color"));
                    }
                }
                if(description != null) {
                    description.setText(descriptionText);
                }
                if(contactText != null) {
                    contactText.setBackgroundColor(object.GetTemplateColor("component/contact/edit/fillcolor"));
                    contactText.setTextColor(object.GetTemplateColor("component/contact/edit/strokecolor"));
                    if(contactText.getParent() instanceof View) {
                        View parent = (View)contactText.getParent();
                        parent.setBackgroundColor(object.GetTemplateColor("component/contact/edit/strokecolor"));
                    }
                }
                if(contactFromText != null) {
                    contactFromText.setBackgroundColor(object.GetTemplateColor("component/contact/edit/fillcolor"));
                    contactFromText.setTextColor(object.GetTemplateColor("component/contact/edit/strokecolor"));
                }
                if(contactButton != null) {
                    contactButton.setTextColor(object.GetTemplateColor("component/contact/edit/strokecolor"));
                }
                // Fills radio buttons from the PAnswer children in order. Each button's id becomes
                // its answer position, which onButtonClicked reads back as the selected index.
                RadioGroup rg = null;
                RadioButton rbSelected = null;
                int cbtn = 0;
                // cbtn counts the buttons used so far; the loop stops once every button is used,
                // so an entry with more answers than the layout has buttons shows only the first
                // ones.
                for(int i=0; i<this.children.size() && cbtn < this.radioButtons.size(); i++) {
                    PObject obj = this.children.get(i);
                    if (obj instanceof PEvents.PEvent.PQuestionnaireComponent.PEntry.PAnswer) {
                        RadioButton rb = this.radioButtons.get(cbtn++);
                        RadioButton rbp = this.radioButtons.get(i);
                        rbp.setVisibility(View.VISIBLE);

                        PEvents.PEvent.PQuestionnaireComponent.PEntry.PAnswer answer = (PEvents.PEvent.PQuestionnaireComponent.PEntry.PAnswer) obj;
                        rb.setText(answer.name);
                        // cbtn was already advanced, so cbtn - 1 is this button's answer position.
                        if(radioButtonSelected == (cbtn-1)) {
                            rbSelected = rb;
                            if(rb.getParent() instanceof RadioGroup) {
                                rg = (RadioGroup) rb.getParent();
                            }
                        }
                        rb.setId(cbtn-1);
                        rb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                delegate.onButtonClicked(rb);
                            }
                        });

                    }
                }
                // Buttons left over when there are fewer answers are hidden but keep their space
                // in the layout.
                while(cbtn < this.radioButtons.size()) {
                    RadioButton rb = this.radioButtons.get(cbtn++);
                    rb.setVisibility(View.INVISIBLE);
                }
                // The group is cleared before the saved answer is toggled on, so a button reused
                // from an earlier wiring does not stay checked.
                if(rg != null) {
                    rg.clearCheck();
                }
                if(rbSelected != null) {
                    rbSelected.toggle();
                }

                // The map view must go through onCreate before getMapAsync, which later calls
                // onMapReady on this delegate.
                if(mapView != null) {
                    mapView.onCreate(EventViewActivity.s_Activity.savedInstanceState);
                    mapView.getMapAsync(this);
                }
                // Info and question entries take title and description colors from their own
                // template keys on a transparent background; question entries also tint their
                // radio buttons.
                if(this.type == UIType.InformationEntry || this.type == UIType.QuestionnaireEntry) {
                    String resid = "";
                    if(this.type == UIType.InformationEntry) {
                        resid = "info";
                    } else if(this.type == UIType.QuestionnaireEntry) {
                        resid = "questionnaire";
                    }
                    {
                        String templatekey = "component/" + resid + "/title/color";
                        int color = object.GetTemplateColor(templatekey);
                        if (title != null) {
                            title.setTextColor(color);
                        }
                    }
                    {
                        String templatekey = "component/" + resid + "/desc/color";
                        int color = object.GetTemplateColor(templatekey);
                        if (description != null) {
                            description.setTextColor(color);
                        }
                    }
                    view.setBackgroundColor(Color.TRANSPARENT);

                    // The same color goes to both the enabled and disabled states, so a disabled
                    // button looks the same as an enabled one.
                    if(this.type == UIType.QuestionnaireEntry && this.radioButtons.size() > 0) {

                        int color = object.GetTemplateColor("component/" + resid + "/desc/color");
                        for(int i=0; i<this.radioButtons.size(); i++) {
                            this.radioButtons.get(i).setTextColor(color);
                            this.radioButtons.get(i).setHighlightColor(color);
                            ColorStateList colorStateList = new ColorStateList(
                                    new int[][]{
                                            new int[]{-android.R.attr.state_enabled}, //disabled
                                            new int[]{android.R.attr.state_enabled} //enabled
                                    },
                                    new int[] {color, color}
                            );
                            this.radioButtons.get(i).setSupportButtonTintList(colorStateList);
                        }
                    }


                }
                // Components take the template background; a personalization component then
                // replaces it with its own key. Every other node is transparent.
                if(this.IsComponent(this.object)) {
                    view.setBackgroundColor(object.GetTemplateColor("component/background/color"));
                    if (this.IsPersonalizationComponent(this.object)) {
                        view.setBackgroundColor(object.GetTemplateColor("component/background/personalization/color"));
                    }
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                // Questionnaires and info components show the inline page counter and hide the
                // overlay; every other node hides the inline counter and styles the overlay.
                if (!this.IsQuestionnaireComponent(this.object) && !this.IsInformationComponent(this.object)) {
                    if (this.progress != null) {
                        this.progress.setVisibility(View.INVISIBLE);
                    }
                    if (this.progressOverlay != null) {
                        progressOverlay.setTextColor(object.GetTemplateColor("component/section/text/color"));
                        progressOverlay.setBackgroundColor(object.GetTemplateColor("component/section/background/color"));
                    }
                } else if(this.progressOverlay != null) {
                    this.progressOverlay.setVisibility(View.INVISIBLE);
                }


                // Non-gallery items reset to page 0 and show, for example, "1/3"; galleries keep
                // the page that scrolling has set.
                if(!IsGallery(object)) {
                    visiblePage = 0;
                    updateProgress();
                }

                // Entries ask their parent component's view and collection to lay out again, so
                // those re-measure with this entry's content in place.
                if(IsQuestionnaireEntryComponent(object) || IsInformationTextEntryComponent(object)) {
                    PDelegateData eventdelegate = null;
                    if(this.object.parent != null && object.parent.user != null)
                        eventdelegate = (PDelegateData)this.object.parent.user;

                    if(eventdelegate != null && eventdelegate.delegate.view != null)
                        eventdelegate.delegate.view.requestLayout();

                    if(eventdelegate != null && eventdelegate.delegate.collection != null)
                        eventdelegate.delegate.collection.requestLayout();
                }

                // Reports this node as loaded right away when nothing asynchronous will report it
                // later.
                if(bshouldLoadComplete)
                    EventViewActivity.s_Activity.loaderOnComplete(object, Slunc.EError.NOERR);

            }
        }

        /**
         * Picks a layout from the UI type, inflates it into the given parent without attaching it,
         * and then finds the sub-views.
         */
        void createPObjectView(ViewGroup parent) {
            if(this.oview != null)
                return;
            int nID = Config.self.R.layout.label_item;
            if(this.type == UIType.Table)
                nID = Config.self.R.layout.table_item;
            else if(this.type == UIType.Collection) {
                if(this.collectionGalleryCellsPerRow == 1 && IsGallery(this.object))
                    nID = Config.self.R.layout.collection_item_slider;
                else
                    nID = Config.self.R.layout.collection_item;
            } else if(this.type == UIType.Gallery) {
                nID = Config.self.R.layout.collection_item_gallery;
            } else if(this.type == UIType.Web || this.type == UIType.WebTemplate) {
                nID = Config.self.R.layout.web_item;
            } else if(this.type == UIType.WebNoCaption) {
                nID = Config.self.R.layout.web_item_nocaption;
            } else if(this.type == UIType.InformationEntry) {
                nID = Config.self.R.layout.information_item;
            } else if(this.type == UIType.QuestionnaireEntry) {
                nID = Config.self.R.layout.questionnaire_item;
            } else if(this.type == UIType.Location) {
                nID = Config.self.R.layout.location_item;
            } else if(this.type == UIType.Image) {
                // A non-null gallery component on the activity selects the full-screen layout;
                // otherwise the cell layout depends on how many columns the parent gallery's
                // delegate chose.
                if(EventViewActivity.s_GalleryComponent != null) {
                    nID = Config.self.R.layout.gallery_item;
                } else {
                    int collectionGalleryCellsPerRow = this.collectionGalleryCellsPerRow;
                    // Picture delegates take the column count from the parent gallery's delegate,
                    // found through the parent's user field, before choosing the cell layout.
                    if(this.object.parent instanceof PEvents.PEvent.PGalleryComponent)
                        if(this.object.parent.user != null)
                            this.collectionGalleryCellsPerRow = ((PDelegateData)this.object.parent.user).delegate.collectionGalleryCellsPerRow;
                    if(this.collectionGalleryCellsPerRow <= 1)
                        nID = Config.self.R.layout.image_item;
                    else if(this.collectionGalleryCellsPerRow == 2)
                        nID = Config.self.R.layout.image_item_2;
                    else if(this.collectionGalleryCellsPerRow == 3)
                        nID = Config.self.R.layout.image_item_3;
                    else
                        nID = Config.self.R.layout.image_item_4;
                }
            } else if(this.type == UIType.YouTubeVideo) {
                nID = Config.self.R.layout.yt_item;
            } else if(this.type == UIType.Contact) {
                nID = Config.self.R.layout.contact_item;
            } else if(this.type == UIType.ContactExt) {
                nID = Config.self.R.layout.contactext_item;
            }

            Context context = parent.getContext();
            // Passing the parent gives the inflated view its layout params, while attachToRoot
            // false leaves adding it to the RecyclerView.
            this.view = LayoutInflater.from(context).inflate(nID, parent, false);
            PopulatePObjectView(this.view);
        }

        /**
         * Each lookup yields null when the layout lacks that id, and the rest of the delegate
         * tests these fields for null to decide what to wire. ytView is always reset to null here.
         */
        void PopulatePObjectView(View view) {
            this.oview = new PObjectView(view);
            this.collection = (RecyclerView)view.findViewById(Config.self.R.id.collection);
            this.table = (RecyclerView)view.findViewById(Config.self.R.id.table);
            this.label = (TextView)view.findViewById(Config.self.R.id.label);
            this.web = (WebView) view.findViewById(Config.self.R.id.web);
            this.title = (TextView)view.findViewById(Config.self.R.id.title);
            this.description = (TextView)view.findViewById(Config.self.R.id.description);
            this.progress = (TextView)view.findViewById(Config.self.R.id.progress);
            this.progressOverlay = (TextView)view.findViewById(Config.self.R.id.progressoverlay);

            this.radioButtons.clear();

            AppCompatRadioButton radio01 = (AppCompatRadioButton)view.findViewById(Config.self.R.id.radio01);
            if(radio01 != null)
                this.radioButtons.add(radio01);
            AppCompatRadioButton radio02 = (AppCompatRadioButton)view.findViewById(Config.self.R.id.radio02);
            if(radio02 != null)
                this.radioButtons.add(radio02);
            AppCompatRadioButton radio03 = (AppCompatRadioButton)view.findViewById(Config.self.R.id.radio03);
            if(radio03 != null)
                this.radioButtons.add(radio03);
            AppCompatRadioButton radio04 = (AppCompatRadioButton)view.findViewById(Config.self.R.id.radio04);
            if(radio04 != null)
                this.radioButtons.add(radio04);

            this.imageView = (ImageView)view.findViewById(Config.self.R.id.image);
            this.ytThumb = (YouTubeThumbnailView)view.findViewById(Config.self.R.id.youtube_thumbnail);
            this.ytView = null;
            this.contactText = (EditText)view.findViewById(Config.self.R.id.contactText);
            this.contactFromText = (EditText)view.findViewById(Config.self.R.id.contactFromText);
            this.contactButton = (Button) view.findViewById(Config.self.R.id.contactButton);
            this.mapView = (MapView) view.findViewById(Config.self.R.id.map);
        }



        /**
         * The checks run in order and the first match wins. A component with no specific match
         * becomes WebTemplate when the default template has HTML for its type, and Label
         * otherwise.
         */
        static int getPObjectViewType(PObject obj) {
            int val;
            if(IsEvent(obj))
                val = UIType.Table.val;
            else if(IsGallery(obj) || IsInformationComponent(obj) || IsQuestionnaireComponent(obj))
                val = UIType.Collection.val;
            else if(IsInformationTextEntryComponent(obj))
                val = UIType.InformationEntry.val;
            else if(IsInformationHTMLEntryComponent(obj))
                val = UIType.WebNoCaption.val;
            else if(IsQuestionnaireEntryComponent(obj))
                val = UIType.QuestionnaireEntry.val;
            else if(IsInvitationComponent(obj))
                val = UIType.Web.val;
            else if(IsLocation(obj))
                val = UIType.Location.val;
            else if(IsGalleryImage(obj))
                val = UIType.Image.val;
            else {
                PEvents events = PEvents.GetEvents(obj);
                if(obj instanceof PEvents.PEvent.PComponent && events != null && events.templatemanager != null && events.templatemanager.HTMLValueExists("default", obj)) {
                    val = UIType.WebTemplate.val;
                } else {
                    val = UIType.Label.val;
                }
            }
            return val;
        }

        /**
         * Returns the child's existing delegate data, or creates a delegate whose parent view is
         * this delegate's view. Creating it runs setup, which stores the data on the child, and
         * then this method stores new data for the same delegate. An index past the end gives
         * null.
         */
        PDelegateData getDelegateData(int index) {
            if (index >= this.children.size()) {
                return null;
            }
            PDelegateData delegate = null;
            if(IsInformationComponent(this.object) || IsQuestionnaireComponent(this.object)) {
                int i = 0;
                i++;
            }
            PObject pobject = this.children.get(index);

            if(pobject.user instanceof PDelegateData)
                delegate = (PDelegateData)pobject.user;
            else {
                UIPObjectDelegate odelegate = new UIPObjectDelegate(this.view, pobject);
                delegate = new PDelegateData(odelegate);
                pobject.user = delegate;
            }
            return delegate;
        }

        /**
         * Picks the UI type and gathers children and text for the object. The checks run in
         * sequence, so a later match overrides an earlier one: a component with default-template
         * HTML ends as WebTemplate whatever type it had. Adapters, scroll and touch listeners and
         * the web client are then built to suit the final type, and the delegate is stored on the
         * object.
         */
        void setup() {
            type = UIType.Label;
            if(this.object != null) {
                // Titles go through ProcessHTMLValue when a template manager exists, so
                // placeholders such as an invitation's guest name are resolved here.
                labelText = this.object.getTitle();
                if(labelText.isEmpty()) {

                }
                PEvents events = PEvents.GetEvents(this.object);
                if(events != null && events.templatemanager != null) {
                    labelText = events.templatemanager.ProcessHTMLValue(labelText, this.object);
                }

                titleText = labelText;

                // For the root, every event's components become the rows of one table, and each
                // event gets a delegate without views so its children can reach it through the
                // user field.
                if(this.object instanceof PEvents) {
                    PEvents pevents = (PEvents) this.object;
                    for(int i=0; i<pevents.events.size(); i++) {
                        PEvents.PEvent event = pevents.events.get(i);
                        // A personalization component is added to an event's components before its
                        // rows are copied into the table.
                        if(event.templateparams.personalMessage != null && !event.templateparams.personalMessage.isEmpty()) {
                            PEvents.PEvent.PPersonalizationComponent pm = new PEvents.PEvent.PPersonalizationComponent(event);
                            event.components.add(pm);
                        }

                        int count = event.components.size();
                        for(int j=0; j<count; j++) {
                            PEvents.PEvent.PComponent c = event.components.get(j);
                            this.children.add(c);
                        }

                        /* Create event delegate */
                        UIPObjectDelegate odelegate = new UIPObjectDelegate(null, event);
                        // Event delegates are built with a null parent, so their setup never runs
                        // and they stay Unknown with no views.
                        PDelegateData delegate = new PDelegateData(odelegate);
                        event.user = delegate;

                    }

                    type = UIType.Table;
                }
                if(this.object instanceof PEvents.PEvent.PQuestionnaireComponent) {
                    PEvents.PEvent.PQuestionnaireComponent pquestionnairecomponent = (PEvents.PEvent.PQuestionnaireComponent) this.object;
                    for(int i=0; i<pquestionnairecomponent.entries.size(); i++) {
                        PEvents.PEvent.PQuestionnaireComponent.PEntry entry = pquestionnairecomponent.entries.get(i);
                        this.children.add(entry);
                    }
                    type = UIType.Collection;
                }
                if(this.object instanceof PEvents.PEvent.PQuestionnaireComponent.PEntry) {
                    PEvents.PEvent.PQuestionnaireComponent.PEntry pquestionnairecomponententry = (PEvents.PEvent.PQuestionnaireComponent.PEntry) this.object;
                    this.titleText = pquestionnairecomponententry.name;
                    type = UIType.QuestionnaireEntry;
                    for(int i=0; i<pquestionnairecomponententry.answers.size(); i++) {
                        PEvents.PEvent.PQuestionnaireComponent.PEntry.PAnswer answer = pquestionnairecomponententry.answers.get(i);
                        this.children.add(answer);
                    }
                    // Only the first stored answer is shown as checked.
                    this.radioButtonSelected = pquestionnairecomponententry.useranswers.size() > 0 ? pquestionnairecomponententry.useranswers.get(0) : -1;
                }
                if(this.object instanceof PEvents.PEvent.PInformationComponent) {
                    PEvents.PEvent.PInformationComponent pinfocomponent = (PEvents.PEvent.PInformationComponent) this.object;
                    for(int i=0; i<pinfocomponent.entries.size(); i++) {
                        this.children.add(pinfocomponent.entries.get(i));
                    }
                    type = UIType.Collection;
                }
                if(this.object instanceof PEvents.PEvent.PInformationComponent.TextEntry) {
                    PEvents.PEvent.PInformationComponent.TextEntry pinfocomponententry = (PEvents.PEvent.PInformationComponent.TextEntry) this.object;
                    this.titleText = pinfocomponententry.name;
                    this.descriptionText = pinfocomponententry.desc;
                    type = UIType.InformationEntry;
                }
                if(this.object instanceof PEvents.PEvent.PInformationComponent.HTMLEntry) {
                    PEvents.PEvent.PInformationComponent.HTMLEntry pinfocomponenthtmlentry = (PEvents.PEvent.PInformationComponent.HTMLEntry) this.object;
                    this.webHTML = pinfocomponenthtmlentry.content;
                    type = UIType.WebNoCaption;
                }
                if(this.object instanceof PEvents.PEvent.PGalleryComponent) {
                    PEvents.PEvent.PGalleryComponent pgallery = (PEvents.PEvent.PGalleryComponent) this.object;
                    for(int i=0; i<pgallery.galleryimages.size(); i++) {
                        PObject pgi = pgallery.galleryimages.get(i);
                        this.children.add(pgi);
                    }
                    // Sliders and the full-screen gallery show one item per page; a plain gallery
                    // gets a grid whose size is chosen from its item count.
                    if(IsSlider(this.object) || EventViewActivity.s_GalleryComponent != null) {
                        type = UIType.Collection;
                    } else {
                        updateGalleryPageItems();
                        type = UIType.Gallery;
                    }
                }
                if(this.object instanceof PEvents.PEvent.PGalleryComponent.PImage) {
                    PEvents.PEvent.PGalleryComponent.PImage pimage = (PEvents.PEvent.PGalleryComponent.PImage) this.object;
                    if(pimage.IsYouTubeVideo()) {
                        type = UIType.YouTubeVideo;
                        ytVideoID = pimage.ytid;
                    } else {
                        // One-per-page views load Large images, and grid cells load Small ones.
                        if(IsSlider(pimage.gallery) || EventViewActivity.s_GalleryComponent != null) {
                            imageType = ImageType.Large;
                        } else {
                            imageType = ImageType.Small;
                        }
                        type = UIType.Image;
                    }
                }
                else if(this.object.imageExists(ImageType.Background)) {
                    // Any node other than a gallery picture that has a background URL uses the
                    // Background slot.
                    imageType = ImageType.Background;
                }
                if(this.object instanceof PEvents.PEvent.PInvitationComponent) {
                    PEvents.PEvent.PInvitationComponent pinvitationcomponent = (PEvents.PEvent.PInvitationComponent) this.object;
                    this.webHTML = pinvitationcomponent.content;
                    type = UIType.Web;
                }
                if(this.object instanceof PEvents.PEvent.PLocationComponent) {
                    type = UIType.Location;
                }
                if(IsContact(this.object)) {
                    contactFrom = ((PEvents.PEvent.PContactComponent)this.object).from;
                    if(contactFrom.isEmpty()) {
                        type = UIType.Contact;
                    } else {
                        type = UIType.ContactExt;
                    }
                }
                // Placed last so that template HTML overrides every UI type chosen above.
                if(this.object instanceof PEvents.PEvent.PComponent && events != null && events.templatemanager != null && events.templatemanager.HTMLValueExists("default", this.object)) {
                    this.webHTML = events.templatemanager.GetHTMLValue("default", this.object);
                    type = UIType.WebTemplate;
                }

                // The table adapter reads its items from this delegate's children.
                if(type == UIType.Table) {
                    tableAdapter = new PObjectAdapter();
                    tableAdapter.setData(this);
                }
                // Collections and galleries get an adapter and a scroll listener that forwards to
                // onScrolled, which tracks the visible page.
                if(type == UIType.Collection || type == UIType.Gallery) {
                    collectionAdapter = new PObjectAdapter();
                    collectionAdapter.setData(this);

                    final UIPObjectDelegate delegate = this;
                    collectionScrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            delegate.onScrolled(recyclerView, dx, dy);
                        }

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            delegate.onScrollStateChanged(recyclerView, newState);

                        }
                    };

                    // Handles horizontal drags inside a nested collection. Once a sideways move
                    // passes the touch slop it claims the gesture, stops the outer events table
                    // from intercepting, and scrolls this collection to follow the finger.
                    collectionTouchListener = new RecyclerView.OnItemTouchListener() {

                        float startX = Float.MAX_VALUE;
                        float startY = Float.MAX_VALUE;
                        float touchSlop = 10;
                        boolean intercepted = false;
                        int startRVOffset = 0;
                        // The outer table is looked up once, when the listener is built.
                        RecyclerView parent = EventViewActivity.s_Activity != null && EventViewActivity.s_Activity.m_EventsDelegate != null && EventViewActivity.s_Activity.m_EventsDelegate.table != null ? EventViewActivity.s_Activity.m_EventsDelegate.table : null;

                        void setIntercepted(boolean intercepted) {
                            this.intercepted = intercepted;
                            if(this.parent != null)
                                this.parent.requestDisallowInterceptTouchEvent(intercepted);
                        }

                        @Override
                        public boolean onInterceptTouchEvent(final RecyclerView rv, MotionEvent e) {
                            onEvent(rv, e);
                            return this.intercepted;
                        }

                        @Override
                        public void onTouchEvent(final RecyclerView rv, MotionEvent e) {
                            onEvent(rv, e);
                        }

                        public void onEvent(final RecyclerView rv, MotionEvent e) {
                            switch(e.getAction()){
                                case MotionEvent.ACTION_MOVE: {
                                    final float x = e.getX();
                                    final float y = e.getY();
                                    float fDeltaX = Math.abs(x - startX);
                                    float fDeltaY = Math.abs(y - startY);
                                    // Float.MAX_VALUE marks that no ACTION_DOWN has been seen, and
                                    // only a mostly horizontal move counts.
                                    if(startX != Float.MAX_VALUE && startY != Float.MAX_VALUE && fDeltaX > fDeltaY) {
                                        if(fDeltaX > this.touchSlop) {
                                            setIntercepted(true);
                                        }
                                    }

                                    // The offset is split into an item position and a remainder,
                                    // assuming each item is one collection width wide; with start
                                    // offset 2000, a 300 px finger move and width 1000 this gives
                                    // position 2 and offset 300. The cast holds because
                                    // GridLayoutManager extends LinearLayoutManager.
                                    if(this.intercepted) {
                                        int offset = startRVOffset + (int)(x-startX);
                                        ((LinearLayoutManager)rv.getLayoutManager()).scrollToPositionWithOffset(
                                                offset / rv.getWidth(), offset % rv.getWidth());

                                    }
                                    break;
                                }
                                case MotionEvent.ACTION_DOWN: {
                                    this.intercepted = false;
                                    startX =  e.getX();
                                    startY =  e.getY();
                                    // The system's scaled touch slop replaces the default of 10 at
                                    // the start of each gesture.
                                    touchSlop = ViewConfiguration.get(EventViewActivity.s_Activity).getScaledTouchSlop();
                                    startRVOffset = rv.computeHorizontalScrollOffset();
                                    break;
                                }
                                // Lifting or cancelling resets the start point and hands
                                // interception back to the parent.
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP: {
                                    startX = Float.MAX_VALUE;
                                    startY = Float.MAX_VALUE;
                                    setIntercepted(false);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        // A child's request not to intercept is honored by dropping the claim,
                        // which also tells the outer table.
                        @Override
                        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                            setIntercepted(!disallowIntercept);
                        }
                    };
                }

                // Only background images load here; gallery pictures load page by page through
                // loadImage.
                if(imageType == ImageType.Background && this.object.imageExists(this.imageType)) {
                    this.image = this.object.imageLoad(this.imageType);
                    this.object.imageAddDelegate(this);
                }
                // Web-based types get a client that reports page finish or error to the loader and
                // sends navigation to an external app.
                if(type == UIType.WebTemplate || type == UIType.Web || type == UIType.WebNoCaption) {
                    final UIPObjectDelegate delegate = this;
                    webViewClient = new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            delegate.onPageFinished(view, url, Slunc.EError.NOERR);
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            delegate.onPageFinished(view, "", Slunc.EError.RESOURCENOTAVAILABLE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return delegate.shouldOverrideUrlLoading(view, url);
                        }
                    };
                }

                // The object's user data now points at this delegate, replacing any previous data
                // without clearing it.
                this.object.user = new PDelegateData(this);
            }
        }

        /**
         * Detaches from the object's image listeners before dropping the object, then unwires the
         * views. The unload branch of LoadPObjectComponents does not read object.
         */
        void clear() {
            this.children.clear();
            if(this.object != null) {
                this.object.imageRemoveDelegate(this);
            }
            this.object = null;

            LoadPObjectComponents(false);
        }

        /**
         * Puts the bitmap into the web view as a background, or into the image view. A picture
         * reports completion for its parent gallery, other items report for themselves, and
         * background images report nothing here.
         */
        void OnImageLoaded() {
            if(this.HasBackground() && this.web != null) {
                this.web.setBackground(new BitmapDrawable(EventViewActivity.s_Activity.getResources(), this.image));
            } else if(this.image != null && this.imageView != null) {
                this.imageView.setImageBitmap(image);
            }
            if(!this.HasBackground()) {
                if(EventViewActivity.s_Activity != null) {
                    if(this.type == UIType.Image) {
                        EventViewActivity.s_Activity.loaderOnComplete(this.object.parent, Slunc.EError.NOERR);
                    } else {
                        EventViewActivity.s_Activity.loaderOnComplete(this.object, Slunc.EError.NOERR);
                    }
                }
            }
        }

        /**
         * Records the error and ignores failures and null bitmaps. A matching image type on a
         * picture or background delegate applies the bitmap directly. Otherwise a collection or
         * gallery, which loadImage registered on its pictures, forwards non-FullSize bitmaps to
         * the picture's own delegate.
         */
        @Override
        public void OnLoad(Slunc.EError error, PObject object, ImageType type, Bitmap image) {
            this.loaderError = error;
            if(error != Slunc.EError.NOERR)
                return;
            if(image == null)
                return;
            if(this.imageType == type && (this.type == UIType.Image || this.HasBackground())) {
                this.image = image;
                OnImageLoaded();
            } else
            if(type != ImageType.FullSize && (this.type == UIType.Collection || this.type == UIType.Gallery) && IsGalleryImage(object)) {
                /* Update gallery image */
                if(object.user != null && object.user instanceof PDelegateData) {
                    // The picture's delegate shows the bitmap and, being a picture, reports
                    // completion for the gallery.
                    PDelegateData data = (PDelegateData)object.user;
                    data.delegate.image = image;
                    data.delegate.OnImageLoaded();
                }
            }
        }

        /**
         * Keeps the aspect ratio with integer math: 400 by 300 scaled to width 200 gives height
         * 150. An original width of 0 throws ArithmeticException.
         */
        int ARImageHeightFromWidth(int owidth, int oheight, int width) {
            return width * oheight / owidth;
        }

        void onLocation() {
        }

        /**
         * Handles the contact send button and the questionnaire radio buttons. Contact: an empty
         * field gets focus and the keyboard, the sender field first, otherwise the message is
         * posted. Questionnaire: the button id is the answer index, which is saved as the first
         * user answer and posted at once.
         */
        void onButtonClicked(Button btn) {
            EventsData edata = UserActivity.s_Activity.eventsData;
            if(btn == this.contactButton) {
                if(this.contactText != null) {
                    EditText rf = null;
                    // The sender field is checked before the message, so with both empty the focus
                    // goes to the sender.
                    if(this.contactFromText != null) {
                        if (this.contactFromText.getText().toString().isEmpty()) {
                            rf = this.contactFromText;
                        }
                    }
                    if(this.contactText != null && rf == null) {
                        if(contactText.getText().toString().isEmpty()) {
                            rf = this.contactText;
                        }
                    }
                    if(rf != null) {
                        rf.requestFocus();
                        InputMethodManager imm = (InputMethodManager)EventViewActivity.s_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(rf, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        // -1 marks an id that was not found; the post goes out only when the
                        // component is a contact and its parent is an event.
                        int contactid = -1;
                        if(IsContact(this.object)) {
                            PEvents.PEvent.PContactComponent pcontact = (PEvents.PEvent.PContactComponent) this.object;
                            contactid = pcontact.uid;
                        }
                        int eventid = -1;
                        if(IsEvent(this.object.parent)) {
                            PEvents.PEvent pevent = (PEvents.PEvent) this.object.parent;
                            eventid = pevent.uid;
                        }
                        if(contactid >= 0 && eventid >= 0) {
                            // The progress display is turned on before the call; if the call
                            // cannot even start, its error goes straight to the activity's
                            // OnComplete.
                            EventViewActivity.s_Activity.HUDSetProcess(true);
                            {
                                View view = EventViewActivity.s_Activity.getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) EventViewActivity.s_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    view.clearFocus();
                                }
                            }

                            Slunc.EError err = Slunc.EError.NOERR;
                            if(this.contactFromText != null) {
                                err = edata.ActionPostEventContact(eventid, contactid, this.contactText.getText().toString(), this.contactFromText.getText().toString(), this);
                                // The sender string is saved to the profile as soon as the post
                                // starts, whatever its result.
                                UserProfile.GetUserProfile().SetContactFrom(this.contactFromText.getText().toString());
                                UserProfile.GetUserProfile().Save(EventViewActivity.s_Activity);
                            } else {
                                err = edata.ActionPostEventContact(eventid, contactid, this.contactText.getText().toString(), "", this);
                            }
                            if(err != Slunc.EError.NOERR) {
                                EventViewActivity.s_Activity.OnComplete(edata, err);
                            }
                        }
                    }
                }
            }
            if(IsQuestionnaireEntryComponent(this.object)) {
                // The id was set to the answer position when the radio buttons were filled.
                int selected = btn.getId();
                PEvents.PEvent.PQuestionnaireComponent.PEntry pquestionnairecomponententry = (PEvents.PEvent.PQuestionnaireComponent.PEntry) this.object;
                if (pquestionnairecomponententry.useranswers.size() == 0) {
                    pquestionnairecomponententry.useranswers.add(selected);
                } else {
                    pquestionnairecomponententry.useranswers.set(0, selected);
                }

                // The entry, its parent questionnaire and the grandparent event supply the three
                // ids; any missing one leaves -1, and nothing is posted.
                if(edata != null) {
                    int entryid = -1;
                    if(this.object instanceof PEvents.PEvent.PQuestionnaireComponent.PEntry) {
                        PEvents.PEvent.PQuestionnaireComponent.PEntry entry = (PEvents.PEvent.PQuestionnaireComponent.PEntry) this.object;
                        entryid = entry.uid;
                    }
                    int questionnaireid = -1;
                    if(this.object.parent instanceof PEvents.PEvent.PQuestionnaireComponent) {
                        PEvents.PEvent.PQuestionnaireComponent qc = (PEvents.PEvent.PQuestionnaireComponent) this.object.parent;
                        questionnaireid = qc.uid;
                    }
                    int uid = -1;
                    if(this.object.parent.parent instanceof PEvents.PEvent) {
                        PEvents.PEvent event = (PEvents.PEvent) this.object.parent.parent;
                        uid = event.uid;
                    }
                    if(entryid >= 0 && questionnaireid >= 0 && uid >= 0) {
                        EventViewActivity.s_Activity.HUDSetProcess(true);
                        ArrayList<Integer> answers = new ArrayList<>();
                        answers.add(selected);
                        this.radioButtonSelected = selected;
                        Slunc.EError err = edata.ActionPostEventQuestionnaire(uid, questionnaireid, entryid, answers, this);
                        if(err != Slunc.EError.NOERR) {
                            EventViewActivity.s_Activity.OnComplete(edata, err);
                        }
                    }

                }
            }
        }

        int getItemsPerPage() {
            return this.collectionGalleryCellsPerRow * this.collectionGalleryCellRows;
        }

        /**
         * Rounds up: 10 items with 4 per page give 2 full pages plus 1 partial page, 3 in all.
         * Zero items per page gives 0 pages.
         */
        int getItemPages() {
            int items = this.children.size();
            int itemsperpage = this.getItemsPerPage();
            int pages = 0;
            if(itemsperpage != 0) {
                pages += items / itemsperpage;
                if(items % itemsperpage > 0)
                    pages++;
            }
            return pages;
        }

        /**
         * With 4 per page, items 0 to 3 give 0, 1 or 1; item 4 gives 1 and item 5 gives 2, because
         * any remainder adds one.
         */
        int getPageForItem(int item) {
            int items = this.children.size();
            int itemsperpage = this.getItemsPerPage();
            int page = 0;
            if(itemsperpage != 0) {
                page += item / itemsperpage;
                if(item % itemsperpage > 0)
                    page++;
            }
            return page;
        }

        /**
         * Page 2 with 4 per page starts at item 8; a negative page gives -1, which loadPageImages
         * skips.
         */
        int getStartItemIndexForPage(int page) {
            if(page < 0)
                return -1;
            int itemsperpage = this.getItemsPerPage();
            return itemsperpage * page;
        }

        /**
         * Scores a rows-by-columns grid, where higher is better. The score subtracts the column
         * count, the number of full pages (by integer division), half of the empty cells on the
         * last page, and 1.5 times the row-column gap. For 5 items: 1x1 scores -6, 2x2 scores -4.5
         * and 3x3 scores -5.
         */
        Double calcGalleryPageWeight(int items, int rows, int cols) {
            int itemsperpage = rows * cols;
            Double w = 0.0;

            w -= cols;

            //num of pages needed
            w -= items * 1 / itemsperpage;

            //partial pages
            int l = items % itemsperpage;
            // Only a partly filled last page costs anything: 5 items in a 2x2 grid leave 3 empty
            // cells, costing 1.5.
            if(l != 0) {
                w -= 0.5 * (itemsperpage-(items % itemsperpage));
            }

            //row to col ratio diff
            w -= 1.5 * Math.abs(rows - cols);

            return w;
        }

        /**
         * Starts from the current size, which is 1 by 1 unless set earlier, and tries only square
         * grids of 1, 2 and 3. A candidate must score strictly higher to win, so a tie keeps the
         * earlier size. A video-only gallery is then forced to 1 by 1, and positive rows and
         * columns from the JSON override everything.
         */
        void updateGalleryPageItems() {
            int count = this.children.size();

            /* Select best rows and cols based on items */
            Double bestWeight = this.calcGalleryPageWeight(count, this.collectionGalleryCellRows, this.collectionGalleryCellsPerRow);
            // The lists pair up by position, so the candidates are 1x1, 2x2 and 3x3.
            ArrayList<Integer> bestCols = new ArrayList<>();
            ArrayList<Integer> bestRows = new ArrayList<>();
            bestCols.add(1);
            bestRows.add(1);
            bestCols.add(2);
            bestRows.add(2);
            bestCols.add(3);
            bestRows.add(3);

            for(int i=0; i<Math.min(bestRows.size(), bestCols.size()); i++) {
                Double w = this.calcGalleryPageWeight(count, bestRows.get(i), bestCols.get(i));
                if(w > bestWeight) {
                    bestWeight = w;
                    this.collectionGalleryCellRows = bestRows.get(i);
                    this.collectionGalleryCellsPerRow = bestCols.get(i);
                }
            }

            if(object instanceof PEvents.PEvent.PGalleryComponent) {
                PEvents.PEvent.PGalleryComponent gallery = (PEvents.PEvent.PGalleryComponent) this.object;
                if (!gallery.loadimages && gallery.loadvideos) {
                    this.collectionGalleryCellsPerRow = 1;
                    this.collectionGalleryCellRows = 1;
                }
                // Explicit JSON rows and columns win over both the computed size and the video
                // rule.
                if(gallery.gallerycols > 0 && gallery.galleryrows > 0) {
                    this.collectionGalleryCellsPerRow = gallery.gallerycols;
                    this.collectionGalleryCellRows = gallery.galleryrows;
                }
            }
        }

        /**
         * Loads or releases one child of a gallery. Videos get a view and wiring. Pictures
         * register this gallery delegate as an image listener, so OnLoad can forward, and add one
         * slot reference per load. Each load must be matched by an unload of the same type for the
         * slot's count to return to zero.
         */
        void loadImage(int index, Boolean load, ImageType type) {
            if(this.object instanceof PEvents.PEvent.PGalleryComponent) {
                PEvents.PEvent.PGalleryComponent object = (PEvents.PEvent.PGalleryComponent)this.object;
                if(index < this.children.size()) {
                    PDelegateData idata = (PDelegateData) this.children.get(index).user;
                    PEvents.PEvent.PGalleryComponent.PImage image = null;
                    if(idata.delegate.object instanceof PEvents.PEvent.PGalleryComponent.PImage) {
                        image = (PEvents.PEvent.PGalleryComponent.PImage)idata.delegate.object;
                    }
                    // Video items have no image slots; they only build and wire their view, which
                    // shows the thumbnail.
                    if(image.IsYouTubeVideo()) {
                        if(load) {
                            if(idata.delegate.oview == null)
                                idata.delegate.createPObjectView((ViewGroup)this.view);
                            idata.delegate.LoadPObjectComponents(true);
                            if(idata.delegate.ytView != null) {
                                idata.delegate.ytView.initialize(Config.self.C.YOUTUBE_API_KEY, idata.delegate);
                            }
                        } else {
                            idata.delegate.LoadPObjectComponents(false);
                        }
                    } else {
                        if (load) {
                            // Registering before imageLoad means a download that finishes quickly
                            // is still forwarded to the child's delegate.
                            image.imageAddDelegate(this);
                            Bitmap bmp = image.imageLoad(type);
                            if(idata.delegate.oview == null)
                                idata.delegate.createPObjectView((ViewGroup)this.view);
                            idata.delegate.image = bmp;
                            idata.delegate.LoadPObjectComponents(true);
                        } else {
                            // Releasing removes the listener, drops one slot reference and unwires
                            // the child's views.
                            image.imageRemoveDelegate(this);
                            image.imageUnload(type);
                            idata.delegate.LoadPObjectComponents(false);
                        }
                    }
                }
            }
        }

        /**
         * Loads or releases every item on one page, stopping at the item count. One item per page
         * uses Large images, more than one uses Small. A negative page is ignored.
         */
        void loadPageImages(int page, Boolean load) {
            int pageindex = getStartItemIndexForPage(page);
            int itemsperpage = getItemsPerPage();
            if(this.object instanceof PEvents.PEvent.PGalleryComponent) {
                PEvents.PEvent.PGalleryComponent pgallery = (PEvents.PEvent.PGalleryComponent)this.object;
                int items = pgallery.galleryimages.size();
                if(pageindex >= 0) {
                    for (int i = pageindex; i < pageindex + itemsperpage && i < items; i++) {
                        loadImage(i, load, (itemsperpage == 1) ? ImageType.Large : ImageType.Small);
                    }
                }
            }
        }

        /**
         * Shows the page as 1-based: visiblePage 0 of 3 pages reads "1/3".
         */
        void updateProgress() {
            String text = String.format("%d/%d", this.visiblePage+1, this.getItemPages());
            if(this.progress != null) {
                this.progress.setText(text);
            }
            if(this.progressOverlay != null) {
                this.progressOverlay.setText(text);
            }
        }

        boolean indexInRange(int index, int min, int max) {
            return index >= min && index <= max;
        }

        /**
         * Keeps a window of three pages (new - 1 to new + 1) loaded. Moving from page 2 to page 4
         * releases pages 1 and 2, keeps 3, and loads 4 and 5. Starting from -2, a move to page 0
         * loads pages 0 and 1, while -1 falls in the old window and is skipped as negative anyway.
         */
        void onPageChange(int nNewPage) {
            if(nNewPage != this.visiblePage) {
                // Pages past the last one are ignored, and visiblePage is left unchanged.
                if(nNewPage >= this.getItemPages())
                    return;

                int nPageDiff = Math.abs(nNewPage - this.visiblePage);
                if(nPageDiff > 2) {
                }
                // Galleries with videos enabled load only the new page and release nothing.
                if(IsGallery(this.object) && ((PEvents.PEvent.PGalleryComponent)this.object).loadvideos) {
                    loadPageImages(nNewPage, true);
                } else {
                    // Each old-window page outside the new window is released, and each new-window
                    // page outside the old window is loaded, so pages in both windows keep their
                    // single reference.
                    if (!indexInRange(this.visiblePage - 1, nNewPage - 1, nNewPage + 1)) {
                        loadPageImages(this.visiblePage - 1, false);
                    }
                    if (!indexInRange(this.visiblePage, nNewPage - 1, nNewPage + 1)) {
                        loadPageImages(this.visiblePage, false);
                    }
                    if (!indexInRange(this.visiblePage + 1, nNewPage - 1, nNewPage + 1)) {
                        loadPageImages(this.visiblePage + 1, false);
                    }
                    if (!indexInRange(nNewPage - 1, this.visiblePage - 1, this.visiblePage + 1)) {
                        loadPageImages(nNewPage - 1, true);
                    }
                    if (!indexInRange(nNewPage, this.visiblePage - 1, this.visiblePage + 1)) {
                        loadPageImages(nNewPage, true);
                    }
                    if (!indexInRange(nNewPage + 1, this.visiblePage - 1, this.visiblePage + 1)) {
                        loadPageImages(nNewPage + 1, true);
                    }
                }
                // The page and counter change only after loading, so loads above compare against
                // the previous page.
                this.visiblePage = nNewPage;
                this.updateProgress();
            }
        }

        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }

        /**
         * Rounds the scroll offset to the nearest page: offset 1400 with width 1000 gives (1400 +
         * 500) / 1000 = 1. The view must have a non-zero width here.
         */
        void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(this.type == UIType.Collection || (this.type == UIType.Gallery && this.width != 0)) {
                int width = this.view.getWidth();
                int nPage = (recyclerView.computeHorizontalScrollOffset() + (width / 2)) / width;
                if(nPage != this.visiblePage) {
                    this.onPageChange(nPage);
                }
            }
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }


        /**
         * Reports the page as loaded to the activity, with NOERR or RESOURCENOTAVAILABLE,
         * whichever the web client passed.
         */
        public void onPageFinished(WebView view, String url, Slunc.EError err) {
            if(EventViewActivity.s_Activity != null)
                EventViewActivity.s_Activity.loaderOnComplete(this.object, err);
            if(IsInformationHTMLEntryComponent(this.object)) {
            } else if(IsInformationTextEntryComponent(this.object)) {
            }
        }

        /**
         * Every navigation from the HTML opens in an external app through ACTION_VIEW; returning
         * true keeps the WebView on its own content.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            EventViewActivity.s_Activity.startActivity(browserIntent);
            return true;
        }

        /**
         * Keeps the map and, 600 ms later on the main thread, places a marker at the location,
         * moves the camera there at zoom 10, disables gestures, enables the map toolbar and opens
         * the marker's info window.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            this.mapGoogle = googleMap;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(object instanceof PEvents.PEvent.PLocationComponent) {
                        PEvents.PEvent.PLocationComponent plocationcomponent = (PEvents.PEvent.PLocationComponent)object;
                        LatLng address = new LatLng(plocationcomponent.latitude, plocationcomponent.longtitude);
                        Marker marker = mapGoogle.addMarker(new MarkerOptions().title(plocationcomponent.venue).snippet(plocationcomponent.address).position(address));
                        mapGoogle.moveCamera(CameraUpdateFactory.newLatLngZoom(address,10.0f));
                        mapGoogle.getUiSettings().setAllGesturesEnabled(false);
                        mapGoogle.getUiSettings().setMapToolbarEnabled(true);
                        if(marker != null) {
                            marker.showInfoWindow();
                        }
                    }
                }
            }, 600);

        }

        /**
         * A picture tap opens the activity's gallery at that picture. A video tap opens the
         * standalone YouTube player from the start, with autoplay on and lightbox mode off.
         */
        void onPObjectClicked() {
            if(this.type == UIType.Image) {
                if(this.object instanceof PEvents.PEvent.PGalleryComponent.PImage) {
                    PEvents.PEvent.PGalleryComponent.PImage pimage = (PEvents.PEvent.PGalleryComponent.PImage)this.object;
                    EventViewActivity.s_Activity.onGalleryStart(pimage);
                }
            }
            if(this.type == UIType.YouTubeVideo) {
                if (!ytVideoID.isEmpty()) {
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(EventViewActivity.s_Activity, Config.self.C.YOUTUBE_API_KEY, ytVideoID, 0, true, false);

                    EventViewActivity.s_Activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Adapter whose items are the delegate's children. Each position is its own view type, so
     * every holder belongs to exactly one child, and binding has nothing to do.
     */
    static class PObjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        UIPObjectDelegate delegate;

        public PObjectAdapter() {

        }

        public void setData(UIPObjectDelegate delegate) {
            this.delegate = delegate;
            this.notifyDataSetChanged();
        }

        /**
         * Returning the position as the view type stops RecyclerView from handing one child's
         * holder to another position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Returns the holder the child's delegate has built, inflating it on first use. If none
         * exists, it moves to the page holding that item, which loads and wires it, and then reads
         * the holder again.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            if(this.delegate != null && this.delegate.children != null && viewType < this.delegate.children.size()) {
                UIPObjectDelegate.PDelegateData cdata = (UIPObjectDelegate.PDelegateData) this.delegate.children.get(viewType).user;
                if(cdata.delegate.oview == null)
                    cdata.delegate.createPObjectView((ViewGroup)this.delegate.view);
                vh = cdata != null ? cdata.delegate.oview : null;
            }
            if(vh == null) {
                int page = this.delegate.getPageForItem(viewType);
                this.delegate.onPageChange(page);
                UIPObjectDelegate.PDelegateData cdata = (UIPObjectDelegate.PDelegateData) this.delegate.children.get(viewType).user;
                vh = cdata != null ? cdata.delegate.oview : null;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
        }

        /**
         * Zero until setData has been called.
         */
        @Override
        public int getItemCount() {
            return this.delegate != null ? this.delegate.children.size() : 0;
        }
    }

    static class PObjectView extends RecyclerView.ViewHolder {
        View view;
        UIPObjectDelegate delegate;
        public PObjectView(View itemView) {
            super(itemView);
            view = itemView;
        }
    }


    /**
     * Reads a whole file as text in the default charset, ending every line with "\n".
     */
    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }
    /**
     * Reads to the end and closes the stream through the reader; the result always ends with "\n"
     * unless the input was empty.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

}
