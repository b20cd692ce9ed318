// Stand-in for the YouTube Android Player API (it needs the YouTube app): the player that a
// YouTubePlayerView hands to its listener.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /**
     * Only `DEFAULT` here. The YouTube API's `PlayerStyle` also has `MINIMAL` and `CHROMELESS`.
     */
    enum PlayerStyle { DEFAULT }

    enum ErrorReason { UNKNOWN }

    interface Provider {
        void initialize(String key, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onBuffering(boolean isBuffering);

        void onPaused();

        void onPlaying();

        void onSeekTo(int newPositionMillis);

        void onStopped();
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void cueVideo(String videoId);

    void release();
}
