package net.bridario.core.v2.tablet.listeners;

/**
 * A tablet player screen that can be told which station now plays.
 */
public interface MediaPlayerListener {

    void refreshState(String station);
}
