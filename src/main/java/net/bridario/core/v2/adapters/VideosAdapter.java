/*
 * Fills a list with VideoEntry rows, each showing a thumbnail loaded through Universal Image
 * Loader and a caption colored from the app configuration. getView reuses the recycled view when
 * there is one, fills it from mVideos at that position and attaches a click listener. The listener
 * opens the entry's video id as a URI with ACTION_VIEW through startActivityWithTransition, which
 * also plays the open/close animation and vibrates.
 */
package net.bridario.core.v2.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.VideoEntry;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

/**
 * Adapter backed by a plain ArrayList that it reads but never changes.
 */
public class VideosAdapter extends BaseAdapter {
    private Activity mActivity;
    private Context mContext;
    /**
     * Per instance, so each adapter uses the inflater of its own activity.
     */
    private LayoutInflater inflater = null;
	private ArrayList<VideoEntry> mVideos;
    protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    DisplayImageOptions options;

    /**
     * The Context starts activities and configures the image loader; the Activity supplies the
     * inflater and the transition animations.
     */
    public VideosAdapter(Context context, Activity a, ArrayList<VideoEntry> videos) {
        mActivity = a;
        mContext = context;
        mVideos = videos;
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Starts the intent, then applies the enter/exit animation and a vibration.
     */
    private void startActivityWithTransition(Intent intent) {
        mContext.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
        Utils.vibrate(mContext);
    }

    /**
     * Same three steps as startActivityWithTransition.
     */
    private void startActivityWithTransitionYou(Intent intent) {
        mContext.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
        Utils.vibrate(mContext);
    }

    @Override
    public int getCount() {
        // One row per entry in mVideos.
        return mVideos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the VideoEntry, so callers that need the
        // entry must read mVideos directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // create a view for each video entry
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflates only when there is no recycled row; with a null root, the root's layout
        // parameters from the XML are not applied.
        if (convertView == null)
            vi = inflater.inflate(R.layout.video_list_item_old, null);
        VideoEntry item = mVideos.get(position);
        TextView text = (TextView) vi.findViewById(android.support.v4.R.id.text);

        final String videoId = item.getVideoId();
        ImageView image = (ImageView) vi.findViewById(R.id.imageVideo);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The loader is initialized and the display options rebuilt on every getView call.
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        imageLoader.displayImage(Utils.getUriForImageThumb(item.getUrlThumb()), image,  options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    }
                });
        text.setText(item.getText());
        // The caption uses the foreground color with a shadow of radius 2, offset 1 pixel to the
        // right, in the contrasting color derived from it.
        text.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        text.setShadowLayer(2,1, 0, AppConfigUtils.contrastTextColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));

        // Fill in the onClick listener for the list entry.
        vi.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                      // videoId is used as the full URI.
                                      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoId));
                                      // NEW_TASK lets the view intent be started from the Context
                                      // passed in, even when that Context is not an Activity.
                                      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                      try {
                                          startActivityWithTransition(i);
                                      } catch (ActivityNotFoundException e) {
                                          // No app can open this URI; the tap is ignored.
                                      }
                                  }
                              });
        return vi;
    }
}
