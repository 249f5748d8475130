/*
 * Lists the YouTube videos of the user named in the arguments, reusing VideosActivity's layout,
 * loader, row adapter and player. The videos are read on a background AsyncTask only when a
 * network is available. On each resume, the fragment writes its id to the static
 * ConstsTablet.ID_LAST_FRAGMENT and sets the category as MainActivityTablet's title.
 */
package net.bridario.core.v2.tablet.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.VideoEntry;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.ui.VideosActivity;
import net.bridario.demoja5291id4767.R;

/**
 * The tablet's list of the videos of a category's YouTube user, as VideosActivity shows them.
 * Arguments: "com.bridario.puublix2.extra.youtube_activity_user", "category" (title), "id_fragment".
 */
public class VideosTabletFragment extends Fragment {

    private ListView mListView;
    private TextView mTxtNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_videos, container, false);
        // The layout's own head bar is hidden because the title is shown by MainActivityTablet
        // through setTitleScreen.
        rootView.findViewById(R.id.headBar).setVisibility(View.GONE);
        mListView = (ListView) rootView.findViewById(R.id.videoList);
        mTxtNoData = (TextView) rootView.findViewById(R.id.txtNoData);

        // Without a network, no task runs: a toast appears and the no-data text is shown over an
        // empty list.
        if (!Utils.networkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
            mTxtNoData.setVisibility(View.VISIBLE);
        } else {
            new LoadVideos().execute(getArguments().getString("com.bridario.puublix2.extra.youtube_activity_user"));
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning to this pane makes it the last fragment again.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
        ((MainActivityTablet) getActivity()).setTitleScreen(getArguments().getString("category"));
    }

    private class LoadVideos extends AsyncTask<String, Void, ArrayList<VideoEntry>> {
        @Override
        protected ArrayList<VideoEntry> doInBackground(String... user) {
            try {
                // The user is the task's single parameter.
                return VideosActivity.readVideos(user[0]);
            } catch (Exception e) {
                // Any failure is treated as zero videos, so the no-data text is shown instead of
                // the task failing.
                return new ArrayList<VideoEntry>();
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<VideoEntry> videos) {
            // The task can finish after the fragment has been detached, when getActivity would be
            // null.
            if (!isAdded()) {
                return;
            }
            // For example, an empty list leaves the no-data text visible, and any video hides it.
            mTxtNoData.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
            mListView.setAdapter(new VideosActivity.VideoListAdapter(getActivity(), videos));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click position indexes the same list the adapter shows, captured as
                    // final.
                    VideosActivity.play(getActivity(), videos.get(position));
                }
            });
        }
    }
}
