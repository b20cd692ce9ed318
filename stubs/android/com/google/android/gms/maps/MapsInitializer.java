// Stand-in for Google Maps (it needs Google Play services): nothing to prepare here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Returns 0, success. */
    public static int initialize(Context context) {
        return 0;
    }
}
