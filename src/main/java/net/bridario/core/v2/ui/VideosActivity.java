/*
 * Lists a YouTube user's videos, taken from the intent extra. onCreate checks the network and then
 * fetches the JSON feed with readVideos in a background task. It hands the list to showVideos,
 * which fills the list view through VideoListAdapter and plays a tapped video with play. Any
 * failure to read yields an empty list and the no-data message.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.VideoEntry;
import net.bridario.demoja5291id4767.R;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * The videos of a category's YouTube user (extra "com.bridario.puublix2.extra.youtube_activity_user"),
 * read from the video feed; a tap plays one in YoutubeDialog.
 */
public class VideosActivity extends Activity {

    /**
     * The user's name, URI-encoded, is appended to this base to form the feed address.
     */
    static final String FEED_URL = "https://www.appmedia.example/feeds/videos/";

    protected ListView mListView;
    protected TextView mTxtNoData;

    /** The user's videos, newest first, as the feed lists them. */
    public static ArrayList<VideoEntry> readVideos(String user) throws Exception {
        // Uri.encode escapes spaces and reserved characters, so a name "my channel" is requested
        // as "my%20channel".
        HttpURLConnection connection = (HttpURLConnection) new URL(FEED_URL + Uri.encode(user)).openConnection();
        ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
        try {
            // The whole body is buffered before parsing, because the JSON parser needs the
            // complete text.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 and must be an object holding a "videos" array.
            JSONArray entries = new JSONObject(out.toString("UTF-8")).getJSONArray("videos");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                // title and id are required, and getString throws when one is missing, which ends
                // the whole read; thumbnail is optional and null when absent.
                videos.add(new VideoEntry(e.getString("title"), e.getString("id"), e.optString("thumbnail", null)));
            }
        } finally {
            // Runs whether reading succeeded or threw, so the connection is released either way.
            connection.disconnect();
        }
        return videos;
    }

    /** Opens the video in the YouTube player screen. */
    public static void play(Activity activity, VideoEntry video) {
        Intent intent = new Intent(activity, YoutubeDialog.class);
        // The entry's id is parsed as a link and only its "v" query parameter is passed on; an id
        // of the form watch?v=abc123 gives abc123.
        intent.putExtra("idVideo", Uri.parse(video.getVideoId()).getQueryParameter("v"));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        findViewById(R.id.headBar).setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));
        mListView = (ListView) findViewById(R.id.videoList);
        mTxtNoData = (TextView) findViewById(R.id.txtNoData);
        final String user = getIntent().getStringExtra("com.bridario.puublix2.extra.youtube_activity_user");
        // Without a network no request is made: the toast and the no-data text are shown and the
        // list stays empty.
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
            mTxtNoData.setVisibility(View.VISIBLE);
            return;
        }
        new AsyncTask<Void, Void, ArrayList<VideoEntry>>() {
            @Override
            protected ArrayList<VideoEntry> doInBackground(Void... params) {
                try {
                    return readVideos(user);
                } catch (Exception e) {
                    // Any failure (network, HTTP or JSON) becomes an empty list, which shows the
                    // no-data text below.
                    return new ArrayList<VideoEntry>();
                }
            }

            @Override
            protected void onPostExecute(ArrayList<VideoEntry> videos) {
                mTxtNoData.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                showVideos(videos);
            }
        }.execute();
    }

    /**
     * Protected so a subclass can show the same list with another adapter.
     */
    protected void showVideos(final ArrayList<VideoEntry> videos) {
        mListView.setAdapter(new VideoListAdapter(this, videos));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so the tapped row and the
                // played video match.
                play(VideosActivity.this, videos.get(position));
            }
        });
    }

    /** One row a video: its thumbnail and title. */
    public static class VideoListAdapter extends ArrayAdapter<VideoEntry> {

        public VideoListAdapter(Context context, ArrayList<VideoEntry> videos) {
            super(context, R.layout.video_list_item, videos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is and only its title and image are replaced.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.video_list_item, parent, false);
            VideoEntry video = getItem(position);
            ((TextView) row.findViewById(R.id.titleVideo)).setText(video.getText());
            // The default image shows while the thumbnail loads and also when loading fails.
            Picasso.with(getContext()).load(Utils.getUriForImageThumb(video.getUrlThumb()))
                    .placeholder(R.drawable.default_img).error(R.drawable.default_img)
                    .into((ImageView) row.findViewById(R.id.imageVideo));
            return row;
        }
    }
}
