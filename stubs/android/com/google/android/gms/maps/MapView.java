// Stand-in for Google Maps (it needs Google Play services): a plain light-green panel in place of
// the map tiles, which can't be fetched here. It hands its GoogleMap over later, as the real view
// does, and shows a marker's info window as text.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFCFE8C8);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map != null)
                    callback.onMapReady(map);
            }
        });
    }

    public void onDestroy() {
        map = null;
        removeAllViews();
    }
}
