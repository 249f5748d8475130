/*
 * Checks the audio category players: each PlayerFragment plays one station's stream through a
 * single bound MediaPlayerService. Setup loads the bundled configuration and adds a second station
 * to it. It registers shadow media info for every station URL, binds the service and builds an
 * empty host activity. Each test adds fragments tagged with their station label and taps their
 * toggle buttons, idling the main looper after every step so posted work has run before the
 * assertions. The tests read the shared Configuration to see which station is marked as the one
 * now streaming.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.bridario.core.v1.commons.streaming.MediaPlayerService;
import net.bridario.core.v1.commons.streaming.StatefulMediaPlayer;
import net.bridario.core.v1.commons.streaming.StreamingTestSupport;
import net.bridario.core.v2.config.Configuration;
import net.bridario.demoja5291id4767.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import unnamed.AppConfigUtils;

/** The "audio" categories: one PlayerFragment a station (tagged with its title), one shared MediaPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    private static final String RADIO = "Bridario Radio";
    private static final String SECOND = "Second Radio";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayerService service;
    private FragmentActivity host;
    private Configuration config;

    @Before
    public void setUp() throws Exception {
        // The path is relative to the test's working directory, so the asset is read from the
        // source tree instead of through the app's assets.
        AppConfigUtils.saveConfig(app, new String(Files.readAllBytes(Paths.get("src/main/assets/json.json")), StandardCharsets.UTF_8));
        AppConfigUtils.reloadConfiguration(app);
        // This is the same object whose onlyOneStreamStation the tests assert on after taps, so
        // they see what the fragments wrote.
        config = AppConfigUtils.getConfiguration(app);
        config.hashMapLabelStreamStationsUrl.put(SECOND, "http://www.appmedia.example/radio/second.mp3");
        // The loop runs after SECOND's URL is added so that its stream gets media info too. A URL
        // without registered info fails in the shadow player, which the last test relies on.
        for (String url : config.hashMapLabelStreamStationsUrl.values()) {
            // Duration 3600000 ms (one hour) and preparation delay 0, so preparing completes as
            // soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        // The service is bound before any fragment exists, so every fragment shares the player
        // that getMediaPlayer returns.
        service = StreamingTestSupport.bindMediaPlayerService(app);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private PlayerFragment addPlayer(String category) {
        PlayerFragment f = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString("category", category);
        f.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(f, category).commitNow();
        // Idling runs the work that attaching the fragment posts, so mPlayerButton is ready to
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    private void tap(PlayerFragment f) {
        f.mPlayerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingTheStationPlaysItsStreamAndTappingAgainStopsIt() {
        PlayerFragment radio = addPlayer(RADIO);
        tap(radio);
        StatefulMediaPlayer player = service.getMediaPlayer();
        assertTrue(player.isStarted());
        assertTrue(player.isPlaying());
        // RADIO's URL comes from the bundled configuration, not from the map entry the setup
        // added.
        assertEquals(DataSource.toDataSource("http://www.appmedia.example/radio/stream.mp3"),
                ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource());
        assertEquals(RADIO, config.onlyOneStreamStation.getStationLabel());

        tap(radio);
        assertFalse(player.isPlaying());
        assertTrue(player.isStopped());
        assertFalse(radio.mPlayerButton.isChecked());
    }

    @Test
    public void anotherStationTakesOverAndTheFirstShowsPaused() {
        PlayerFragment radio = addPlayer(RADIO);
        PlayerFragment second = addPlayer(SECOND);
        tap(radio);
        StatefulMediaPlayer first = service.getMediaPlayer();

        tap(second);
        assertTrue(first.isStopped());
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals(SECOND, config.onlyOneStreamStation.getStationLabel());

        // What CategoryClickListener.pauseOtherPlayers does for every station but the tapped one.
        radio.onPause();
        radio.mPlayerButton.setChecked(false);
        assertFalse(radio.mPlayerButton.isChecked());
        // Resuming the tapped station must keep its button checked while its stream plays.
        second.onResume();
        assertTrue(second.mPlayerButton.isChecked());
    }

    @Test
    public void aStreamThatCannotBePlayedShowsTheErrorAndStopsTheService() {
        // Replacing RADIO's URL after setup leaves it without shadow media info, so preparing the
        // stream fails.
        config.hashMapLabelStreamStationsUrl.put(RADIO, "http://www.appmedia.example/radio/unknown.mp3");
        PlayerFragment radio = addPlayer(RADIO);
        tap(radio);
        assertEquals(app.getString(R.string.ha_ocurrido_un_error_intentando_conectar_con_el_servicio), ShadowToast.getTextOfLatestToast());
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
