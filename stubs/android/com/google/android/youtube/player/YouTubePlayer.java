// Stand-in for the YouTube Android Player API (not served here): YouTubePlayer with its Provider
// and initialization listener.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Loads the video's thumbnail and metadata without starting playback. */
    void cueVideo(String videoId);

    /** Something that can hand out a player, such as YouTubePlayerView. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}
