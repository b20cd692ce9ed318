// Stand-in for the YouTube Android Player API (it needs the YouTube app): why a player or
// thumbnail view could or could not start.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
