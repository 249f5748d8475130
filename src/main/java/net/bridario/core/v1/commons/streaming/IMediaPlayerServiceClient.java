package net.bridario.core.v1.commons.streaming;

/**
 * What MediaPlayerService tells the screen bound to it while it prepares a station.
 */
public interface IMediaPlayerServiceClient {

    void onInitializePlayerStart(String stationName);

    void onInitializePlayerSuccess();

    void onError();
}
