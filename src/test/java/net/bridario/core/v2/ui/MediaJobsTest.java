/*
 * Opens WebActivity, RSSActivity, VideosActivity and YoutubeDialog with the extras a category tap
 * supplies, and checks what each one shows, using the backend server started once for the class.
 * Before each test, the configuration is read from src/main/assets/json.json, saved and reloaded.
 * Lists filled by background work are awaited with waitFor, which idles the main looper between
 * short sleeps. Started activities are read from the Robolectric shadow, and the video case builds
 * the next activity to check which video it cues.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubePlayerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.bridario.core.v1.commons.ui.WebActivity;
import net.bridario.core.v2.model.VideoEntry;
import net.bridario.core.v2.saxrssreader.RssItem;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppConfigUtils;

/** The "static", "web", "rss" and "youtube" categories on a phone, opened as CategoryClickListener opens them. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /**
     * Read when JUnit creates the instance for each test, so it is the application Robolectric set
     * up for that test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /** The app configured as SplashActivity leaves it, from the bundled configuration. */
    @Before
    public void configure() throws Exception {
        // The JSON is read from a path relative to the test's working directory, not from the
        // packaged assets. It is saved before reloadConfiguration so that the reload picks it up.
        AppConfigUtils.saveConfig(app, new String(Files.readAllBytes(Paths.get("src/main/assets/json.json")), StandardCharsets.UTF_8));
        AppConfigUtils.reloadConfiguration(app);
    }

    /**
     * Polls up to 200 times with a 25 ms sleep, about 5 seconds plus idling time. Each round idles
     * the main looper so results posted by background tasks are delivered. The condition is
     * checked once more after the loop, so one reached in the last round still passes; otherwise
     * the test fails with "timed out".
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Depth-first search that returns the first WebView in child order. It returns null when none
     * is found, including when v is null, because instanceof is false for null.
     */
    private static WebView webViewIn(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void staticCategoryShowsItsTextAndWebCategoryLoadsItsPage() {
        // With a static id and no URL, the activity puts its text into the WebView through
        // loadDataWithBaseURL, which the assertion reads back.
        Intent staticPage = new Intent(app, WebActivity.class)
                .putExtra("com.bridario.puublix2.extra.web_activity_titulo", "Quiénes somos")
                .putExtra("com.bridario.puublix2.extra.web_activity_static_id", 5);
        WebActivity a = Robolectric.buildActivity(WebActivity.class, staticPage).setup().get();
        WebView shown = webViewIn(a.findViewById(android.R.id.content));
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("We are a services company"));

        // Copies the static intent and adds a URL, so both extras are present. The assertion shows
        // the page is then loaded by URL.
        Intent web = new Intent(staticPage).putExtra("com.bridario.puublix2.extra.web_activity_url",
                "http://www.platform.example/demo/index.html");
        // A second activity is built, and the first is left as it was.
        a = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        shown = webViewIn(a.findViewById(android.R.id.content));
        assertEquals("http://www.platform.example/demo/index.html", shadowOf(shown).getLastLoadedUrl());
    }

    @Test
    public void rssCategoryListsTheFeedWithPicturesAndOpensAnItem() throws Exception {
        Intent intent = new Intent(app, RSSActivity.class)
                .putExtra("com.bridario.puublix2.extra.rss_activity_titulo", "Blog")
                .putExtra("com.bridario.puublix2.extra.rss_activity_url", "http://www.content-server.example/rss/blog.xml");
        RSSActivity a = Robolectric.buildActivity(RSSActivity.class, intent).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.rssList);
        // The adapter appears only after the feed has been fetched and parsed, so the test waits
        // for it before counting.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(3, list.getAdapter().getCount());
        RssItem first = (RssItem) list.getAdapter().getItem(0);
        assertEquals("Abrimos los sábados", first.getTitle());
        assertTrue(first.getPubDate() != null);
        // The picture: a media:thumbnail, else the first <img> of the text, else none.
        assertEquals("http://www.appmedia.example/thumbs/sabados.png", first.getContent());
        assertEquals("http://www.appmedia.example/thumbs/oficina.png", ((RssItem) list.getAdapter().getItem(1)).getContent());
        // The third item has neither a thumbnail nor an <img>, so it has no picture and its
        // content is null.
        assertNull(((RssItem) list.getAdapter().getItem(2)).getContent());

        // The click goes to the second row, whose link is the URL expected in the started
        // WebActivity.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://www.content-server.example/blog/nueva-oficina.html",
                next.getStringExtra("com.bridario.puublix2.extra.web_activity_url"));
    }

    /** A feed whose second item has a media:thumbnail and no description, after an item with an <img>. */
    public static String feedWithAnItemWithoutDescription() throws Exception {
        // Written to a temporary file and returned as a file: URI, so RSSActivity reads the feed
        // from disk and not from the server. deleteOnExit removes the file when the JVM ends.
        java.io.File feed = java.io.File.createTempFile("feed", ".xml");
        feed.deleteOnExit();
        // The first description holds an escaped <img> tag, which XML parsing turns back into
        // markup. The second item carries only a media:thumbnail in the declared namespace.
        Files.write(feed.toPath(), ("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Blog</title>"
                + "<item><title>A</title><description>&lt;img src=\"http://www.appmedia.example/thumbs/a.png\"/&gt;</description></item>"
                + "<item><title>B</title><media:thumbnail url=\"http://www.appmedia.example/thumbs/b.png\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        return feed.toURI().toString();
    }

    @Test
    public void rssItemWithoutDescriptionIsListedWithItsOwnPicture() throws Exception {
        Intent intent = new Intent(app, RSSActivity.class)
                .putExtra("com.bridario.puublix2.extra.rss_activity_titulo", "Blog")
                .putExtra("com.bridario.puublix2.extra.rss_activity_url", feedWithAnItemWithoutDescription());
        final ListView list = (ListView) Robolectric.buildActivity(RSSActivity.class, intent).setup().get().findViewById(R.id.rssList);
        waitFor(() -> list.getAdapter() != null);
        // Both items are listed, including B, which has no description. B's picture comes from its
        // thumbnail.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("http://www.appmedia.example/thumbs/b.png", ((RssItem) list.getAdapter().getItem(1)).getContent());
    }

    @Test
    public void rssFeedThatCannotBeReadShowsTheNoDataText() throws Exception {
        // A URL the server serves no feed for. The failure path shows txtNoData and sets no
        // adapter.
        Intent intent = new Intent(app, RSSActivity.class)
                .putExtra("com.bridario.puublix2.extra.rss_activity_titulo", "Blog")
                .putExtra("com.bridario.puublix2.extra.rss_activity_url", "http://www.content-server.example/rss/missing.xml");
        final RSSActivity a = Robolectric.buildActivity(RSSActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        assertNull(((ListView) a.findViewById(R.id.rssList)).getAdapter());
    }

    @Test
    public void youtubeCategoryListsTheUsersVideosAndPlaysOne() throws Exception {
        // Only a user name is passed, and the video list for that user is fetched in the
        // background.
        Intent intent = new Intent(app, VideosActivity.class)
                .putExtra("com.bridario.puublix2.extra.youtube_activity_user", "bridariodemo");
        VideosActivity a = Robolectric.buildActivity(VideosActivity.class, intent).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.videoList);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Así trabajamos", ((VideoEntry) list.getAdapter().getItem(0)).getText());

        // Clicking row 0 starts YoutubeDialog. Building that activity from the recorded intent
        // shows whether the intent carried the first entry's video.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(YoutubeDialog.class.getName(), next.getComponent().getClassName());
        YoutubeDialog player = Robolectric.buildActivity(YoutubeDialog.class, next).setup().get();
        assertEquals("bd0000000a1", ((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getCuedVideoId());
    }

    @Test
    public void unknownYoutubeUserShowsTheNoDataText() throws Exception {
        // Unlike the failed feed, an unknown user ends with an empty adapter set on the list while
        // txtNoData is shown.
        Intent intent = new Intent(app, VideosActivity.class)
                .putExtra("com.bridario.puublix2.extra.youtube_activity_user", "nadie");
        final VideosActivity a = Robolectric.buildActivity(VideosActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) a.findViewById(R.id.videoList)).getAdapter().getCount());
    }
}
