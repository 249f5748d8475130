package net.bridario.core.v1.commons.streaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Under Robolectric a bindService reaches a service only when the test names the binder it hands
 * back: this creates the app's MediaPlayerService and registers its binder, so that the player
 * screens (PlayerFragment, PlayerTabletFragment in the main screens) connect to it.
 */
public final class StreamingTestSupport {

    private StreamingTestSupport() {
    }

    public static MediaPlayerService bindMediaPlayerService(Application app) {
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.onBind(new Intent(app, MediaPlayerService.class)));
        return service;
    }
}
