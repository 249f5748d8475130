/*
 * Shows a single video in a YouTube player inside an activity whose layout comes from
 * dialog_youtube. onCreate reads the video id from the "idVideo" intent extra and starts
 * initialising the player view, passing this activity as the listener. Once initialisation
 * succeeds, onInitializationSuccess cues that id unless the player restored its own state.
 */
package net.bridario.core.v2.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import net.bridario.demoja5291id4767.R;

public class YoutubeDialog extends YouTubeFailureRecoveryActivity {

    private String idVideo = "";
    private ViewGroup mLayoutRootNode;

    private void closeActivity() {
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    private void setupWidgets() {

        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);

    }

    /**
     * Supplies the same YouTubePlayerView that onCreate initialises, so the superclass works with
     * the view that actually holds the player.
     */
    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        // When wasRestored is true the player already holds its earlier video and position, and
        // cueing again would reset them.
        if (!wasRestored) {
            player.cueVideo(idVideo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_youtube);
        overridePendingTransition(android.R.anim.fade_in, 0);

        // If the extra is absent this is null, and that null is what gets cued later.
        idVideo = getIntent().getStringExtra("idVideo");

        setupWidgets();

        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        youTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

}
