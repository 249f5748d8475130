/*
 * Robolectric tests of the media categories shown inside MainActivityTablet on a large screen.
 * Before each test, the app configuration is loaded from the main assets' JSON, the media player
 * service is bound, and the main activity is built with a forced sync. The show helper builds a
 * fragment's arguments from key/value pairs and places it in the main screen's content pane at
 * once. loadedList then polls the main looper until a list has rows. The tests check what each web
 * view loaded, which activity and extras a list tap starts, and that the menu's player plays its
 * station.
 */
package net.bridario.core.v2.tablet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import net.bridario.core.v1.commons.streaming.MediaPlayerService;
import net.bridario.core.v1.commons.streaming.StreamingTestSupport;
import net.bridario.core.v1.commons.ui.WebActivity;
import net.bridario.core.v2.model.VideoEntry;
import net.bridario.core.v2.saxrssreader.RssItem;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.ui.YoutubeDialog;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import unnamed.AppConfigUtils;

/** The media categories on a tablet: each screen in the main screen's content pane, with the arguments its menu row gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class MediaTabletTest {

    /**
     * JUnit makes a new instance for each test, so this reads the application of the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bound in openMainScreen; the audio test checks its MediaPlayer.
     */
    private MediaPlayerService service;
    private MainActivityTablet main;

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    @Before
    public void openMainScreen() throws Exception {
        // The JSON is read by a path relative to the working directory, so the tests must run from
        // the module directory. It is saved and then reloaded so the configuration in use matches
        // the file.
        AppConfigUtils.saveConfig(app, new String(Files.readAllBytes(Paths.get("src/main/assets/json.json")), StandardCharsets.UTF_8));
        AppConfigUtils.reloadConfiguration(app);
        service = StreamingTestSupport.bindMediaPlayerService(app);
        // As the registration (done or skipped) opens it.
        Intent intent = new Intent(app, MainActivityTablet.class).putExtra("com.bridario.puublix2.extra.force_sync", true);
        // setup() takes the activity through create, start, resume and visible before the tests
        // touch it.
        main = Robolectric.buildActivity(MainActivityTablet.class, intent).setup().get();
    }

    /**
     * keysAndValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key. Arguments already set on the fragment are added after the pairs, so they
     * win on a duplicate key. For example, the static page's int id is kept beside its two
     * strings.
     */
    private <T extends Fragment> T show(T fragment, String... keysAndValues) {
        Bundle args = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        if (fragment.getArguments() != null) {
            args.putAll(fragment.getArguments());
        }
        fragment.setArguments(args);
        main.switchContent(fragment);
        // Running the transaction now means the fragment's view exists when show returns, so
        // callers can look up views straight away.
        main.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    /**
     * Up to 400 rounds of idling the main looper and then sleeping 25 ms, about 10 seconds in all,
     * before failing. Idling runs results that background work has posted to the main thread.
     */
    private static ListView loadedList(final Fragment screen, final int id) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = (ListView) screen.getView().findViewById(id);
            // A null adapter and an empty adapter both count as not loaded.
            if (list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                return list;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("list not loaded");
    }

    @Test
    public void staticAndWebCategoriesLoadInTheWebPane() {
        WebFragmentTablet page = new WebFragmentTablet();
        Bundle staticId = new Bundle();
        // The static page id is an int, which the string pairs of show cannot carry, so it is set
        // on the fragment first and merged by show.
        staticId.putInt("com.bridario.puublix2.extra.web_activity_static_id", 5);
        page.setArguments(staticId);
        show(page, "com.bridario.puublix2.extra.web_activity_titulo", "About us", "id_fragment", "text_static_fragmentAbout us,5");
        WebView web = (WebView) page.getView().findViewById(R.id.webViewHtml);
        // Static content is loaded as data with a base URL and is recognised by a phrase in its
        // HTML.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("We are a services company"));

        WebFragmentTablet site = show(new WebFragmentTablet(), "com.bridario.puublix2.extra.web_activity_titulo", "Our website",
                "com.bridario.puublix2.extra.web_activity_url", "http://www.platform.example/demo/index.html",
                "id_fragment", "web_fragmentOur website,6");
        web = (WebView) site.getView().findViewById(R.id.webViewHtml);
        // A web category loads its URL exactly as given.
        assertEquals("http://www.platform.example/demo/index.html", shadowOf(web).getLastLoadedUrl());

        // The privacy page loads this app's own policy, in sight.
        WebFragmentTablet privacy = show(new WebFragmentTablet(), "com.bridario.puublix2.extra.web_activity_titulo", "Privacy",
                "com.bridario.puublix2.extra.web_activity_url", "http://www.appmaker.example/policy/privacy",
                "id_fragment", "web_fragmentPrivacy,7");
        web = (WebView) privacy.getView().findViewById(R.id.webViewHtml);
        // The requested address does not end with the checked suffix, so this passes only if the
        // fragment loads a different address. The actual URL is the failure message.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith(".apphost.example/policy/privacy"));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void rssCategoryListsTheFeedAndOpensAnItem() throws Exception {
        RSSFragmentTablet rss = show(new RSSFragmentTablet(), "com.bridario.puublix2.extra.rss_activity_titulo", "Blog",
                "com.bridario.puublix2.extra.rss_activity_url", "http://www.content-server.example/rss/blog.xml",
                "id_fragment", "rss_fragmentBlog,9");
        ListView list = loadedList(rss, R.id.rssList);
        // Three feed items; the first item's content is its thumbnail address.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("http://www.appmedia.example/thumbs/sabados.png", ((RssItem) list.getAdapter().getItem(0)).getContent());

        // The tap is made by position. The started intent is read from the main activity's shadow
        // and must be WebActivity with the third item's link.
        shadowOf(list).performItemClick(2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://www.content-server.example/blog/opiniones.html", next.getStringExtra("com.bridario.puublix2.extra.web_activity_url"));
    }

    @Test
    public void rssItemWithoutDescriptionIsListedWithItsOwnPicture() throws Exception {
        RSSFragmentTablet rss = show(new RSSFragmentTablet(), "com.bridario.puublix2.extra.rss_activity_titulo", "Blog",
                "com.bridario.puublix2.extra.rss_activity_url", net.bridario.core.v2.ui.MediaJobsTest.feedWithAnItemWithoutDescription(),
                "id_fragment", "rss_fragmentBlog,9");
        ListView list = loadedList(rss, R.id.rssList);
        assertEquals(2, list.getAdapter().getCount());
        // The second item, the one without a description, still carries its own picture as its
        // content.
        assertEquals("http://www.appmedia.example/thumbs/b.png", ((RssItem) list.getAdapter().getItem(1)).getContent());
    }

    @Test
    public void youtubeCategoryListsTheUsersVideosAndPlaysOne() throws Exception {
        VideosTabletFragment videos = show(new VideosTabletFragment(), "com.bridario.puublix2.extra.youtube_activity_user", "bridariodemo",
                "id_fragment", "videos_fragmentVideos,7", "category", "Videos");
        ListView list = loadedList(videos, R.id.videoList);
        // The second video's text is checked before that same position is tapped.
        assertEquals("Visita a nuestras oficinas", ((VideoEntry) list.getAdapter().getItem(1)).getText());

        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubeDialog.class.getName(), next.getComponent().getClassName());
        // The started YoutubeDialog receives the tapped video's id as "idVideo".
        assertEquals("bd0000000b2", next.getStringExtra("idVideo"));
    }

    @Test
    public void audioCategorysPlayerInTheMenuPlaysItsStation() {
        // The station label is both the key of its URL in the configuration map and the tag of its
        // player fragment in the main activity.
        String title = AppConfigUtils.getConfiguration(app).onlyOneStreamStation.getStationLabel();
        String url = AppConfigUtils.getConfiguration(app).hashMapLabelStreamStationsUrl.get(title);
        // Registers media info for the station's data source so ShadowMediaPlayer can prepare it:
        // a duration of 3600000 ms, one hour, and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        PlayerTabletFragment player = (PlayerTabletFragment) main.getSupportFragmentManager().findFragmentByTag(title);

        player.mPlayerButton.performClick();
        // Idling the main looper after the click lets posted playback work run before the
        // service's player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getMediaPlayer().isPlaying());
        // onResume is called directly; while the service plays, the resumed button must show as
        // checked.
        player.onResume();
        assertTrue(player.mPlayerButton.isChecked());
    }
}
