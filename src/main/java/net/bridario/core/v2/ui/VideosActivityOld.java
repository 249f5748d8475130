package net.bridario.core.v2.ui;

import java.util.ArrayList;

import net.bridario.core.v2.adapters.VideosAdapter;
import net.bridario.core.v2.model.VideoEntry;

/**
 * VideosActivity for devices older than API 14: the rows of VideosAdapter open each video in
 * whatever viewer handles its link.
 */
public class VideosActivityOld extends VideosActivity {

    @Override
    protected void showVideos(ArrayList<VideoEntry> videos) {
        mListView.setAdapter(new VideosAdapter(this, this, videos));
    }
}
