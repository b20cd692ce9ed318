// Stand-in for the YouTube Android Player API (it needs the YouTube app): the base activity of
// screens that host player views, a plain Activity here.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
