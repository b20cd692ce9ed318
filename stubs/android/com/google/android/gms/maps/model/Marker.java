// Stand-in for Google Maps (it needs Google Play services): a marker on a map view, whose info
// window is a text with its title and snippet laid over the view, tagged with its position.
package com.google.android.gms.maps.model;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Marker {
    final ViewGroup view;
    final MarkerOptions options;

    public Marker(ViewGroup view, MarkerOptions options) {
        this.view = view;
        this.options = options;
    }

    public void showInfoWindow() {
        TextView info = new TextView(view.getContext());
        info.setText(options.title + "\n" + options.snippet);
        info.setTag(options.position);
        info.setBackgroundColor(0xFFFFFFFF);
        info.setTextColor(0xFF000000);
        view.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
