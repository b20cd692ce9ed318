/*
 * Full-screen view of the gallery handed over through EventViewActivity's static fields. onCreate
 * builds a delegate over that component using this activity's layout, gives each image a delegate
 * and opens at the stored index. The share button downloads the visible image at full size with
 * FileLoader, and OnComplete offers the file to a share chooser. On teardown clear writes the
 * visible page back to EventViewActivity.s_GalleryIndex and removes every delegate from the shared
 * objects, so EventViewActivity.onResume can reattach its own.
 */
package com.calnozo.slunc;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;

public class GalleryActivity extends Slunc.BaseActivity
{
    static Bundle               s_Bundle = null;
    static GalleryActivity      s_Activity = null;

    Event.UIPObjectDelegate     gdelegate;
    Button                      shareButton;
    FileLoader                  fileLoader;

    /**
     * Data subclass that fetches one URL as a file and keeps the result. Get sends a GET carrying
     * the current user id as gcode, under the tag "file". OnFileLoad stores the file for
     * OnComplete, and clear drops it.
     */
    public static class FileLoader extends Data
    {
        File file;

        //////////////////////////////////////////////////////////////////////////
        // OnData
        //////////////////////////////////////////////////////////////////////////
        @Override
        public Slunc.EError OnFileLoad(File file)
        {
            this.file = file;
            return Slunc.EError.NOERR;
        }

        //////////////////////////////////////////////////////////////////////////
        // Get
        //////////////////////////////////////////////////////////////////////////
        public Slunc.EError Get(String url)
        {
            return HTTPGet(url, "gcode=" + Data.s_UserID, EHttpMethodType.GET, EOPType.HTTPFILE, Tag());
        }

        //////////////////////////////////////////////////////////////////////////
        // Tag
        //////////////////////////////////////////////////////////////////////////
        public String Tag() { return "file"; }

        @Override
        public void clear()
        {
            file = null;
            super.clear();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        onCreateConfig();

        m_nResID = Config.self.R.layout.activity_gallery_view;

        super.onCreate(savedInstanceState);

        s_Activity = this;
        s_Bundle = savedInstanceState;

        HUDSetProcess(false);

        View view = findViewById(Config.self.R.id.view);

        // EventViewActivity.s_GalleryComponent must already be set, as onGalleryStart does before
        // starting this activity; it is not null-checked.
        gdelegate = new Event.UIPObjectDelegate(view, EventViewActivity.s_GalleryComponent);

        // The layout view is assigned and populated instead of calling createPObjectView, so the
        // delegate works on this activity's own layout.
        gdelegate.view = view;
        gdelegate.PopulatePObjectView(view);

        gdelegate.LoadPObjectComponents(true);

        for(int i=0; i<EventViewActivity.s_GalleryComponent.children.size(); ++i)
        {
            Event.PObject child = EventViewActivity.s_GalleryComponent.children.get(i);
            // Children without delegate data, such as those emptied by onGalleryStart, get one
            // here.
            if(child.user == null)
            {
                new Event.UIPObjectDelegate(view, child);
            }
        }

        if(gdelegate.collection != null)
        {
            gdelegate.collection.scrollToPosition( EventViewActivity.s_GalleryIndex );
        }

        gdelegate.onPageChange(EventViewActivity.s_GalleryIndex);


        shareButton = (Button)view.findViewById(Config.self.R.id.shareButton);

        if(shareButton != null)
        {
            int strokecolor = gdelegate.object.GetTemplateColor("component/gallery/button/strokecolor");
            int fillpresscolor = gdelegate.object.GetTemplateColor("component/gallery/button/fillpresscolor");
            int fillcolor = gdelegate.object.GetTemplateColor("component/gallery/button/fillcolor");

            // The button's layout background must be a GradientDrawable for this cast; its fill
            // and the text colour come from the event's template.
            GradientDrawable drawable= (GradientDrawable) shareButton.getBackground();
            drawable.setColor(fillcolor);
            shareButton.setBackground(drawable);

            shareButton.setTextColor(strokecolor);

            shareButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // One download at a time: taps are ignored while fileLoader exists, and the
                    // visible page must index an existing gallery image.
                    if(fileLoader == null && gdelegate.object instanceof Event.PEvents.PEvent.PGalleryComponent)
                    {
                        Event.PEvents.PEvent.PGalleryComponent pgallery = (Event.PEvents.PEvent.PGalleryComponent)gdelegate.object;

                        int items = pgallery.galleryimages.size();

                        if(gdelegate.visiblePage < items)
                        {
                            s_Activity.HUDSetProcess(true);

                            fileLoader= new FileLoader();
                            fileLoader.AddDelegate(s_Activity);
                            fileLoader.Get(pgallery.galleryimages.get(gdelegate.visiblePage).imageGetURL(Event.ImageType.FullSize));
                        }
                    }
                }
            });

        }
    }


    @Override
    public void onDestroy()
    {
        // Detaches from any running download before the delegates go away.
        RemoveFileLoader();

        if(gdelegate != null)
        {
            final Event.PEvents.PEvent.PGalleryComponent.PImage retainedimage;

            // The visible page's image is loaded at Large size and released 10 ms later on the
            // main looper. visiblePage must index an existing child, and its delegate data is read
            // without a null check.
            if(gdelegate.visiblePage < gdelegate.children.size())
            {
                Event.UIPObjectDelegate.PDelegateData idata = (Event.UIPObjectDelegate.PDelegateData)gdelegate.children.get(gdelegate.visiblePage).user;
                if(idata.delegate.object instanceof Event.PEvents.PEvent.PGalleryComponent.PImage)
                {
                    retainedimage = (Event.PEvents.PEvent.PGalleryComponent.PImage)idata.delegate.object;
                }
                else
                {
                    retainedimage = null;
                }
                if(retainedimage != null)
                {
                    retainedimage.imageLoad(Event.ImageType.Large);
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(retainedimage != null)
                        {
                            retainedimage.imageUnload(Event.ImageType.Large);
                        }
                    }
                }, 10);
            }
        }

        s_Activity = null;
        s_Bundle = null;

        clear();

        onDestroyConfig();

        super.onDestroy();
    }

    /**
     * Writes the visible page back, sends page -2 to the delegate and unloads its components, then
     * clears and removes the delegate data of the component and of each child. It can be called
     * both from onDestroy and from EventViewActivity.onResume; gdelegate is null after the first
     * call, so the page steps do not repeat.
     */
    void clear()
    {
        if(gdelegate != null)
        {
            EventViewActivity.s_GalleryIndex = gdelegate.visiblePage;
            gdelegate.onPageChange(-2);
            gdelegate.LoadPObjectComponents(false);
        }
        gdelegate=null;

        if(EventViewActivity.s_GalleryComponent != null)
        {
            for(int i=0; i<EventViewActivity.s_GalleryComponent.children.size(); ++i)
            {
                Event.PObject child = EventViewActivity.s_GalleryComponent.children.get(i);
                if(child.user != null)
                {
                    ((Event.UIPObjectDelegate.PDelegateData)child.user).clear();
                    child.user = null;
                }
            }

            if(EventViewActivity.s_GalleryComponent.user != null)
            {
                EventViewActivity.s_GalleryComponent.user.clear();
            }
            EventViewActivity.s_GalleryComponent.user = null;
        }
    }

    /**
     * Clears the loader and unregisters this activity, so a later share tap can start a new
     * download.
     */
    public void RemoveFileLoader()
    {
        if(fileLoader != null)
        {
            fileLoader.clear();
            fileLoader.RemoveDelegate(this);
            fileLoader = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // OnDataComplete
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void OnComplete(Data data, Slunc.EError error)
    {
        s_Activity.HUDSetProcess(false);

        if (error != Slunc.EError.NOERR)
        {
            String lasterror = data.GetLastError();
            String s = this.getResources().getString(Config.self.R.string.error) + data.GetBuildVersion() + ", " + error.error + ", " + lasterror;
            HUDSetText(s, this);
        }
        else
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            Uri uri = Uri.fromFile(fileLoader.file);
            share.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(share, getResources().getString(Config.self.R.string.action_share_image)));
        }

        // The loader is dropped after success or failure alike.
        RemoveFileLoader();

    }




}
