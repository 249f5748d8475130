// Stand-in for the YouTube Android Player API (not served here): YouTubePlayerView, a view that
// hands out one player on initialize (no video is streamed; the player keeps the cued video id).
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private PlayerState player;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Calls back at once: success with this view's player, or failure for an empty key. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        if (player == null) {
            player = new PlayerState();
        }
        listener.onInitializationSuccess(this, player, false);
    }

    /** Stand-in accessor: the id last cued in this view's player, or null. */
    public String getCuedVideoId() {
        return player != null ? player.cuedVideoId : null;
    }

    private static final class PlayerState implements YouTubePlayer {
        String cuedVideoId;

        @Override
        public void cueVideo(String videoId) {
            cuedVideoId = videoId;
        }
    }
}
