// Stand-in for the YouTube Android Player API (it needs the YouTube app): a view that shows a
// video's thumbnail. YouTube's images can't be fetched here, so a loaded thumbnail is a plain
// dark placeholder.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String key, OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Loader());
    }

    class Loader implements YouTubeThumbnailLoader {
        OnThumbnailLoadedListener listener;
        boolean released;

        @Override
        public void setVideo(final String id) {
            // Delivered later, as a real load is, so that a listener set after this call hears it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (released)
                        return;
                    setImageDrawable(new ColorDrawable(0xFF303030));
                    if (listener != null)
                        listener.onThumbnailLoaded(YouTubeThumbnailView.this, id);
                }
            });
        }

        @Override
        public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
