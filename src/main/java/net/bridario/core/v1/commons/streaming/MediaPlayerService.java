/*
 * Owns one StatefulMediaPlayer, reached by bound screens through MediaPlayerBinder.
 * initializePlayer swaps in a fresh player for a station and prepares it asynchronously.
 * onPrepared then marks it PREPARED, tells the client and starts playback, while onError marks it
 * ERROR and tells the client. Starting playback puts the service in the foreground with an ongoing
 * notification titled with the station label; pause and stop take it out again. Every progress
 * report goes to the client from setClient, so a client must be set before initializePlayer.
 */
package net.bridario.core.v1.commons.streaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import net.bridario.demoja5291id4767.R;

/**
 * Plays one audio stream at a time for every player screen bound to it. A station is prepared
 * asynchronously and starts as soon as it is ready; while it plays the service is in the
 * foreground.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    /**
     * The same id on every startForeground call replaces the notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 4401;
    private static final String CHANNEL_ID = "streaming";

    private final IBinder mBinder = new MediaPlayerBinder();
    private StatefulMediaPlayer mMediaPlayer = new StatefulMediaPlayer();
    private IMediaPlayerServiceClient mClient;
    /**
     * Starts empty, so the notification title is never null before a station is chosen.
     */
    private String mStationLabel = "";

    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public StatefulMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /** The screen told of the player's progress; the last one bound. */
    public void setClient(IMediaPlayerServiceClient client) {
        mClient = client;
    }

    /** Drops the current player and prepares a new one for the station's url. */
    public void initializePlayer(Context context, StreamStation station) {
        mStationLabel = station.getStationLabel();
        mClient.onInitializePlayerStart(mStationLabel);
        // The old player is released before its replacement is created. A screen still holding the
        // object it got from getMediaPlayer now holds a released player.
        mMediaPlayer.release();
        mMediaPlayer = new StatefulMediaPlayer();
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(station.getStationUrl());
            // Set by hand because StatefulMediaPlayer only tracks start, pause and stop by itself.
            mMediaPlayer.setState(StatefulMediaPlayer.MPStates.CREATED);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            // Returns at once; onPrepared or onError follows later.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup exception, such as an unusable url, leaves the player in ERROR and reports
            // it instead of preparing.
            mMediaPlayer.setState(StatefulMediaPlayer.MPStates.ERROR);
            mClient.onError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mMediaPlayer.setState(StatefulMediaPlayer.MPStates.PREPARED);
        mClient.onInitializePlayerSuccess();
        // Playback starts as soon as preparation ends, with no separate call from the screen.
        startMediaPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mMediaPlayer.setState(StatefulMediaPlayer.MPStates.ERROR);
        mClient.onError();
        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        return true;
    }

    public void startMediaPlayer() {
        mMediaPlayer.start();
        // The notification is rebuilt on each start, so it shows the current station label.
        startForeground(NOTIFICATION_ID, playingNotification());
    }

    public void pauseMediaPlayer() {
        mMediaPlayer.pause();
        // true also removes the notification.
        stopForeground(true);
    }

    public void stopMediaPlayer() {
        // stop is called only when the tracked state is started, paused or prepared. From other
        // states it is skipped, but the service still leaves the foreground.
        if (mMediaPlayer.isStarted() || mMediaPlayer.isPaused() || mMediaPlayer.isPrepared()) {
            mMediaPlayer.stop();
        }
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        mMediaPlayer.release();
        super.onDestroy();
    }

    private Notification playingNotification() {
        // Notification channels exist only from API 26. The channel is created again on every
        // start, which the platform allows for an existing id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Built on the "streaming" channel, with the station label as title. Ongoing, so the user
        // can't swipe it away while it plays.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_app)
                .setContentTitle(mStationLabel)
                .setOngoing(true)
                .build();
    }
}
