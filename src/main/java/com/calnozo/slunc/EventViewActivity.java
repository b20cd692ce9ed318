/*
 * Shows an event's object tree after loading it in two phases. recreate builds the root delegate
 * and starts the background image loads. loaderProcessBackgrounds waits until each background has
 * loaded or failed, then builds every view, pages the galleries, sends the guest log and queues
 * the root children. loaderOnComplete hides the black cover once that queue empties.
 * onGalleryStart parks a gallery's delegates and hands the component to GalleryActivity through
 * static fields, and onResume puts them back.
 */
package com.calnozo.slunc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapsInitializer;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

public class EventViewActivity extends Slunc.BaseActivity implements Event.IImageProtocol
{
    public static boolean s_bDebugLog = Config.self.C.APP_DEBUG;

    /**
     * Gallery handed to GalleryActivity. onGalleryStart sets it and onResume nulls it; while it is
     * set, further gallery launches are ignored.
     */
    static Event.PEvents.PEvent.PGalleryComponent s_GalleryComponent = null;
    /**
     * Image index the gallery opens at; GalleryActivity.clear writes its last visible page back
     * here.
     */
    static int              s_GalleryIndex = 0;
    /**
     * Inline gallery page to restore in onResume; -1 means there is nothing to restore.
     */
    static int              s_GalleryActivePage = -1;

    static EventViewActivity s_Activity = null;

    Event.UIPObjectDelegate m_EventsDelegate;


    Event.GuestLogData      m_GuestLogData;

    Event.PObject.PUserData galleryuserdata;
    /**
     * Parked delegate data of each gallery child, in child order, so onResume hands entry i back
     * to child i; onResume clears it so the next launch starts aligned.
     */
    ArrayList<Event.PObject.PUserData> gallerychildrenuserdata = new ArrayList<>();


    ArrayList<Event.PObject> m_LoaderQueuedElements = new ArrayList<>();
    boolean     m_LoaderViewPresented = false;
    /**
     * Unregisters from and unloads the background of every object still listed, then empties the
     * pending queue and both background lists.
     */
    void loaderClear()
    {
        m_LoaderViewPresented = false;
        m_LoaderQueuedElements.clear();
        for(int i=0; i<m_LoaderBackgroundPObjects.size(); ++i)
        {
            Event.PObject object = m_LoaderBackgroundPObjects.get(i);
            object.imageRemoveDelegate(this);
            object.imageUnload( Event.ImageType.Background );
        }
        m_LoaderBackgroundPObjects.clear();
        m_LoaderBackgroundBitmaps.clear();
    }
    /**
     * Removes the reporting object from the queue, matching by identity; when the queue becomes
     * empty the HUD stops and the black cover hides, once per load. A null object removes nothing,
     * so the call at the end of loaderProcessBackgrounds reveals the view at once only when the
     * root has no children. Example: with three children queued, the third completion reveals the
     * view.
     */
    void loaderOnComplete(Event.PObject object, Slunc.EError error)
    {
        if(!m_LoaderViewPresented)
        {
            for (int i = 0; i < m_LoaderQueuedElements.size(); ++i) {
                if (m_LoaderQueuedElements.get(i) == object) {
                    m_LoaderQueuedElements.remove(i);
                    break;
                }
            }
            if (m_LoaderQueuedElements.isEmpty()) {
                m_LoaderViewPresented = true;
                HUDSetProcess(false);
                View bw = findViewById(Config.self.R.id.blackwindow);
                if(bw != null)
                {
                    bw.setVisibility( View.GONE );
                }
            }
        }
    }






    boolean     m_LoaderBackgroundsPresented = false;
    /**
     * Parallel to m_LoaderBackgroundBitmaps: slot i holds the object whose bitmap is at index i,
     * and that bitmap is null while still pending.
     */
    ArrayList<Event.PObject> m_LoaderBackgroundPObjects = new ArrayList<>();
    ArrayList<Bitmap> m_LoaderBackgroundBitmaps = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        onCreateConfig();

        // On a restore only the base class runs: no layout id is set, no delegate is registered
        // and no loading starts.
        if (savedInstanceState != null)
        {
            super.onCreate(savedInstanceState);
            return;
        }

        s_Activity = this;
        m_nResID = Config.self.R.layout.activity_event_view;
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        // REGISTER APP TO REMOTE NOTIFICATIONS
        // Retrieve Firebase Token
        MapsInitializer.initialize(this);
        // getToken can return null before a token exists, so only a non-empty one is stored;
        // SendGuestLog needs it later.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Save Firebase Token
        if (token != null && !token.isEmpty())
        {
            Data.s_RemoteNotificationsDeviceToken = token;
        }

        // Registers for OnComplete on the shared events data and is removed again in onDestroy;
        // UserActivity.s_Activity must exist here. The recreate call below queues the backgrounds,
        // and the loader call after it covers the case where none are pending.
        UserActivity.s_Activity .eventsData.AddDelegate( this );

        getAssets();

        // Create View Hierarchy
        this.recreate();

        // Start Child Loader
        loaderProcessBackgrounds(null, null, Slunc.EError.NOERR);
    }

    /**
     * Records a background result and, once none is pending, builds the views. A non-null bitmap
     * fills the object's slot; a null one drops the object from both lists so a failure cannot
     * block the build. A null object only checks completion, and an empty list counts as done.
     * Example: two pending loads give [null, null]; one arriving gives [bmp, null], still waiting;
     * the other failing leaves [bmp], and the build runs.
     */
    void loaderProcessBackgrounds(Event.PObject object, Bitmap bitmap, Slunc.EError error )
    {
        if(!m_LoaderBackgroundsPresented)
        {

            if(object != null)
            {
                for (int i = 0; i < m_LoaderBackgroundPObjects.size(); ++i) {
                    if (m_LoaderBackgroundPObjects.get(i) == object) {

                        if(bitmap != null)
                        {
                            // Save
                            m_LoaderBackgroundBitmaps.set(i, bitmap);
                        }
                        else
                        {
                            // Invalidate
                            m_LoaderBackgroundPObjects.remove(i);
                            m_LoaderBackgroundBitmaps.remove(i);
                        }

                        break;
                    }
                }
                object.imageRemoveDelegate(this);
            }
            boolean alldone = true;
            for (int i = 0; i < m_LoaderBackgroundBitmaps.size(); ++i)
            {
                if (m_LoaderBackgroundBitmaps.get(i) == null)
                {
                    alldone = false;
                    break;
                }
            }
            if(alldone)
            {
                m_LoaderBackgroundsPresented = true;

                // Find Base ViewGroup
                View view = findViewById(Config.self.R.id.view);

                // Manual Load of the Views

                m_LoaderViewPresented = false;
                HUDSetProcess(true);

                // Queued before loadViews, so a completion reported while the views are built
                // still finds its entry.
                for(int i=0; i<m_EventsDelegate.children.size(); ++i)
                {
                    m_LoaderQueuedElements.add(m_EventsDelegate.children.get(i));
                }
                // -1, -1 covers all children; onlyimages false skips view and component loading
                // for image-type delegates.
                loadViews(m_EventsDelegate, view, -1, -1, false);

                if(m_EventsDelegate.oview != null)
                {
                    ((ViewGroup)view).addView(m_EventsDelegate.oview.view);
                }

                // Every image-loading gallery gets page 0 before any video-loading one; a gallery
                // with both flags gets it once in each pass.
                initGalleries(true,false);
                initGalleries(false,true);

                SendGuestLog();

                loaderOnComplete(null, Slunc.EError.NOERR);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        loaderClear();

        s_Activity = null;

        m_EventsDelegate = null;
        if(UserActivity.s_Activity != null)
        {
            if (UserActivity.s_Activity.eventsData != null) {
                UserActivity.s_Activity.eventsData.RemoveDelegate(this);
            }
        }
        if(m_GuestLogData != null)
        {
            m_GuestLogData.clear();
        }

        onDestroyConfig();

        super.onDestroy();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if(s_GalleryComponent != null)
        {
            if (GalleryActivity.s_Activity != null)
            {
                GalleryActivity.s_Activity.clear();
            }

            s_GalleryComponent.user = galleryuserdata;

            for (int i = 0; i < s_GalleryComponent.children.size(); ++i)
            {
                Event.PObject child = s_GalleryComponent.children.get(i);
                if(i < gallerychildrenuserdata.size())
                {
                    child.user = gallerychildrenuserdata.get(i);
                    if(child.user != null)
                    {
                        Event.UIPObjectDelegate.PDelegateData pdata = (Event.UIPObjectDelegate.PDelegateData) child.user;
                        // Large and Small delegates take their bitmap from object.images at the
                        // index given by the type's number; OnImageLoaded then redraws the
                        // reattached view.
                        if((pdata.delegate.imageType == Event.ImageType.Large || pdata.delegate.imageType == Event.ImageType.Small) && pdata.delegate.object.images.isEmpty() == false)
                        {
                            pdata.delegate.image = pdata.delegate.object.images.get( pdata.delegate.imageType.type ).image;
                        }

                        pdata.delegate.OnImageLoaded();
                    }
                }
            }
            if(s_GalleryActivePage >= 0)
            {
                if(s_GalleryComponent.user != null)
                {
                    ((Event.UIPObjectDelegate.PDelegateData) s_GalleryComponent.user).delegate.onPageChange(s_GalleryActivePage);
                }
                s_GalleryActivePage = -1;
            }

            gallerychildrenuserdata.clear();
            s_GalleryComponent = null;
            galleryuserdata = null;
        }
    }

    /**
     * Opens the full gallery for a tapped image, ignoring the tap while a gallery is open or when
     * the parent is not a gallery component. The delegate data of the component and of each child
     * moves into this activity's fields and their user is set to null, so GalleryActivity builds
     * its own delegates on the same objects. The statics must be set before GalleryActivity
     * starts, since its onCreate reads them.
     */
    public void onGalleryStart(Event.PEvents.PEvent.PGalleryComponent.PImage pimage)
    {
        if(s_GalleryComponent != null)
        {
            return;
        }
        if(pimage.parent == null)
        {
            return;
        }
        if(pimage.parent instanceof Event.PEvents.PEvent.PGalleryComponent == false)
        {
            return;
        }

        Event.PEvents.PEvent.PGalleryComponent component = (Event.PEvents.PEvent.PGalleryComponent)pimage.parent;

        if(component.user != null)
        {
            // Remembers the inline gallery's page so onResume can return to it.
            s_GalleryActivePage = ((Event.UIPObjectDelegate.PDelegateData) component.user).delegate.visiblePage;
        }

        galleryuserdata = component.user;
        component.user = null;
        for(int i=0; i<component.children.size(); ++i)
        {
            Event.PObject child = component.children.get(i);
            gallerychildrenuserdata.add(child.user);
            child.user = null;
        }

        Intent myIntent = new Intent(this, GalleryActivity.class);
        s_GalleryComponent = component;
        s_GalleryIndex = pimage.index;
        this.startActivity(myIntent);
    }

    /**
     * Builds views and loads components for a delegate, then recurses into its children. Children
     * in [startchild, endchild) are visited, with -1 meaning the first or the end, and endchild is
     * capped at the child count: 2 and 10 with 5 children visits 2 to 4. Image-type delegates skip
     * view and component loading unless onlyimages is set, but their children are still walked;
     * deeper levels always cover all children.
     */
    public void loadViews(Event.UIPObjectDelegate rootdelegate, View rootview, int startchild, int endchild, boolean onlyimages)
    {
        if(rootdelegate.type != Event.UIPObjectDelegate.UIType.Image || onlyimages)
        {
            if (rootdelegate.oview == null)
            {
                rootdelegate.createPObjectView((ViewGroup) rootview);
            }

            rootdelegate.LoadPObjectComponents(true);
        }

        View cview = rootdelegate.view;

        int endc = (endchild < 0) ? rootdelegate.children.size() : Math.min(rootdelegate.children.size(), endchild);
        for (int i = (startchild < 0) ? 0 : startchild; i < endc; ++i)
        {
            Event.PObject child = rootdelegate.children.get(i);

            if (child.user == null)
            {
                // The constructor fills child.user, which the recursive call below depends on.
                new Event.UIPObjectDelegate(cview, child);
            }
            loadViews(((Event.UIPObjectDelegate.PDelegateData) child.user).delegate, cview, -1, -1, onlyimages);
        }
    }

    /**
     * Calls onPageChange(0) on each root gallery whose loadimages or loadvideos flag matches the
     * requested kind. child.user is read without a null check, so loadViews must have run first.
     */
    void initGalleries(boolean images, boolean videos)
    {
        for (int i = 0; i < m_EventsDelegate.children.size(); ++i)
        {
            Event.PObject child = m_EventsDelegate.children.get(i);

            Event.UIPObjectDelegate.PDelegateData cdata = (Event.UIPObjectDelegate.PDelegateData) child.user;

            if (Event.UIPObjectDelegate.IsGallery(cdata.delegate.object))
            {
                Event.PEvents.PEvent.PGalleryComponent pbase = (Event.PEvents.PEvent.PGalleryComponent) cdata.delegate.object;
                if(videos && pbase.loadvideos)
                {
                    cdata.delegate.onPageChange(0);
                }
                if(images && pbase.loadimages) {
                    cdata.delegate.onPageChange(0);
                }
            }
        }
    }

    /**
     * Overrides Activity.recreate without calling super, so it rebuilds the delegate tree in place
     * rather than restarting the activity. Each root child with a background is registered for
     * image callbacks and its load is started. imageLoad's result fills the parallel list, where
     * null marks a pending load. Resetting the flag lets loaderProcessBackgrounds build the views
     * once the loads finish.
     */
    @Override
    public void recreate()
    {
        View view = findViewById(Config.self.R.id.view);

        // Create root delegate
        m_EventsDelegate = new Event.UIPObjectDelegate(view, UserActivity.s_Activity.eventsData.events);

        // Queue up Background Elements
        for(int i=0; i<m_EventsDelegate.children.size(); ++i)
        {
            Event.PObject object = m_EventsDelegate.children.get(i);

            if(object.imageExists(Event.ImageType.Background))
            {
                object.imageAddDelegate(this);
                Bitmap bitmap = object.imageLoad(Event.ImageType.Background);
                m_LoaderBackgroundPObjects.add(object);
                m_LoaderBackgroundBitmaps.add(bitmap);
            }
        }

        m_LoaderBackgroundsPresented = false;
    }


    /**
     * Only background images feed the loader; other image types are ignored here.
     */
    @Override
    public void OnLoad(Slunc.EError error, Event.PObject object, Event.ImageType type, Bitmap bitmap)
    {
        if (type == Event.ImageType.Background)
        {
            loaderProcessBackgrounds(object, bitmap, error);
        }
    }


    //////////////////////////////////////////////////////////////////////////
    // OnDataComplete
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void OnComplete(Data data, Slunc.EError error)
    {
        // Only contact and questionnaire operations on the shared events data are handled.
        if (data == UserActivity.s_Activity.eventsData && (data.GetOPTag() == Event.EventsData.ActionContactTag() || data.GetOPTag() == Event.EventsData.ActionQuestionnaireTag()))
        {
            HUDSetProcess(false);
            if (error != Slunc.EError.NOERR)
            {
                String lasterror = data.GetLastError();
                String s = this.getResources().getString(Config.self.R.string.error) + data.GetBuildVersion() + ", " + error.error + ", " + lasterror;
                HUDSetText(s, this);
            }

            if (data.GetOPTag() == Event.EventsData.ActionContactTag())
            {
                if (data == UserActivity.s_Activity.eventsData)
                {
                    if(UserActivity.s_Activity.eventsData.actionDelegate!=null)
                    {
                        if(error == Slunc.EError.NOERR)
                        {
                            final Event.UIPObjectDelegate delegate = UserActivity.s_Activity.eventsData.actionDelegate;

                            // On success the hint shows "OK!" and, after 1000 ms on the main
                            // looper, goes back to the object's name.
                            delegate.contactText.setHint("OK!");
                            delegate.contactText.setText("");

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    delegate.contactText.setHint(delegate.object.name);
                                }
                            }, 1000);
                        }
                        UserActivity.s_Activity.eventsData.actionDelegate = null;
                    }
                }
            }
            else
            if (data.GetOPTag() == Event.EventsData.ActionQuestionnaireTag())
            {
                if (data == UserActivity.s_Activity.eventsData)
                {
                    if(UserActivity.s_Activity.eventsData.actionDelegate!=null)
                    {
                        if (error != Slunc.EError.NOERR)
                        {
                            if(UserActivity.s_Activity.eventsData.actionDelegate.radioButtonSelected >= 0)
                            {
                                // ERROR, Reset selection
                                UserActivity.s_Activity.eventsData.actionDelegate.radioButtons.get(UserActivity.s_Activity.eventsData.actionDelegate.radioButtonSelected).setChecked(false);
                                UserActivity.s_Activity.eventsData.actionDelegate.radioButtonSelected = -1;
                            }
                        }
                        else
                        {
                            if (UserActivity.s_Activity.eventsData.actionDelegate.radioButtonSelected >= 0 && UserActivity.s_Activity.eventsData.actionDelegate.object instanceof Event.PEvents.PEvent.PQuestionnaireComponent.PEntry)
                            {
                                Event.PEvents.PEvent.PQuestionnaireComponent.PEntry pquestionnairecomponententry = (Event.PEvents.PEvent.PQuestionnaireComponent.PEntry) UserActivity.s_Activity.eventsData.actionDelegate.object;
                                Event.PEvents.PEvent.PQuestionnaireComponent pquestionnairecomponent = (pquestionnairecomponententry.parent instanceof Event.PEvents.PEvent.PQuestionnaireComponent) ? (Event.PEvents.PEvent.PQuestionnaireComponent) pquestionnairecomponententry.parent : null;
                                if (pquestionnairecomponent != null)
                                {
                                    // Scrolls on only when a next entry exists and has no answers
                                    // yet. Example: with 4 entries, answering index 2 scrolls to 3
                                    // if it is unanswered; answering index 3 fails 4 <= 3 and
                                    // nothing scrolls.
                                    if ((pquestionnairecomponententry.index+1) <= (pquestionnairecomponent.entries.size()-1))
                                    {
                                        if(pquestionnairecomponent.entries.get((pquestionnairecomponententry.index+1)).useranswers.size()==0)
                                        {
                                            Event.UIPObjectDelegate.PDelegateData q = (pquestionnairecomponent.user instanceof Event.UIPObjectDelegate.PDelegateData) ? (Event.UIPObjectDelegate.PDelegateData) pquestionnairecomponent.user : null;
                                            if (q != null)
                                            {
                                                if (q.delegate.collection != null)
                                                {
                                                    q.delegate.collection.smoothScrollToPosition((pquestionnairecomponententry.index + 1));
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                        UserActivity.s_Activity.eventsData.actionDelegate = null;
                    }
                }
            }
        }
    }

    /**
     * Starts a guest log request only when a user id and a device token are both present; the
     * request is kept so onDestroy can clear it.
     */
    void SendGuestLog()
    {
        // SLUNC API SEND GUEST DETAILS
        if(!Data.s_UserID.isEmpty() && (Data.s_RemoteNotificationsDeviceToken!=null && !Data.s_RemoteNotificationsDeviceToken.isEmpty()))
        {
            m_GuestLogData = new Event.GuestLogData();
            m_GuestLogData.ActionGuestLog();
        }
    }
}
