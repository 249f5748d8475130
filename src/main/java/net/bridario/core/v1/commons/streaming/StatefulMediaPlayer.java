package net.bridario.core.v1.commons.streaming;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that remembers which state it is in, so that the screens can ask before acting
 * (the framework player throws when called in the wrong state).
 */
public class StatefulMediaPlayer extends MediaPlayer {

    public enum MPStates {
        EMPTY, CREATED, PREPARED, STARTED, PAUSED, STOPPED, ERROR
    }

    private MPStates mState = MPStates.EMPTY;

    public void setState(MPStates state) {
        mState = state;
    }

    @Override
    public void start() {
        super.start();
        mState = MPStates.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        mState = MPStates.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        mState = MPStates.STOPPED;
    }

    public boolean isEmpty() {
        return mState == MPStates.EMPTY;
    }

    public boolean isCreated() {
        return mState == MPStates.CREATED;
    }

    public boolean isPrepared() {
        return mState == MPStates.PREPARED;
    }

    public boolean isStarted() {
        return mState == MPStates.STARTED;
    }

    public boolean isPaused() {
        return mState == MPStates.PAUSED;
    }

    public boolean isStopped() {
        return mState == MPStates.STOPPED;
    }
}
