/*
 * Shows a rotating strip of banner images read from the notifications content provider and opens a
 * banner's linked URL when it is tapped. Five seconds after the view is created, a posted task
 * queries the notifications in the configured banner category. It collects one image URL and one
 * link per notification into parallel lists and adds an ImageView per image to the ViewFlipper in
 * the same order. It then starts a loop that flips every six seconds. Because the flipper child
 * index equals the list index, the click listener finds a banner's link from the displayed child.
 * onDestroyView cancels both the pending load and the flip loop.
 */
package net.bridario.core.v1.commons.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.analytics.OpenCategoryTask;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class BannerActivity extends Fragment {

    private ViewFlipper mBannerFlipperView;
    private ViewGroup mRootView;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private Context mContext;
    /**
     * listaFotos and urlVideo are kept the same length and in the same order, so entry i of each
     * belongs to the flipper's child i. listaIdFotos holds the notification ids they were read
     * from.
     */
    private ArrayList<String> listaFotos = new ArrayList<String>();
    private ArrayList<String> urlVideo = new ArrayList<String>();
    ArrayList<Integer> listaIdFotos = new ArrayList<Integer>();

    /**
     * Runs the delayed banner load and the flip loop on the Looper of the thread that constructs
     * the fragment.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        /**Retrieve the view of the layout and the ViewFlipper component*/
        mRootView = (ViewGroup) inflater.inflate(R.layout.activity_banner, parent);
        mBannerFlipperView = (ViewFlipper) mRootView.findViewById(R.id.banner_flipper);

        /**We retrieve the host Activity as context*/
        mContext = getActivity();

        /**We prepare the image cache*/
        setupImageWorker();

        mBannerFlipperView.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slidein_right_to_left));
        mBannerFlipperView.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slideout_right_to_left));

        /**After 5 seconds we load the banners and start flipping them*/
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	// The selection matches notifications whose id_category equals the configured
            	// idBannerCategory, which is passed as a bound argument rather than spliced into
            	// the SQL.
            	NotificationFilter filter = new NotificationFilter();
    			filter.setSelection("id_category IN (?)");
    			filter.setSelectionArgs(new String[] { String.valueOf((AppConfigUtils.getConfiguration(mContext)).idBannerCategory) });
            	// Order matters here: setBanners reads the listaFotos that ObtenerFotos fills.
            	// flipController.run flips at once and then reposts itself every
            	// TIME_BETWEEN_BANNERS.
            	ObtenerFotos(filter);
            	setBanners();
	            flipController.run();
            }
		}, 5000);
        
        return mRootView;

    }

    /**
     * Rebuilds all three lists from scratch on each call, so a second call replaces rather than
     * appends. Take notifications 3, 5 and 8 in ascending id order, where 3 has an image and a
     * video, 5 has only an image and 8 has only a video. listaFotos ends as [image of 3, image of
     * 5] and urlVideo as [video of 3, ""]. Notification 8 adds nothing to either list because it
     * has no image.
     */
    private void ObtenerFotos(NotificationFilter filter) {
        	listaFotos.clear();
        	urlVideo.clear();
        	listaIdFotos.clear();
        	
        	String uri; 
        	String[] columns = new String[] { BaseColumns._ID };
            Cursor mIdImagen = null;
        	
            try {
                // Get the ids of the notifications in the banner category
                mIdImagen = mContext.getContentResolver().query(
                		NotificationsContract.Notifications.CONTENT_URI,
                		columns,
                        filter.getSelection(), filter.getSelectionArgs(),
                        BaseColumns._ID + " asc");

                // Only the _ID column is read, and the ascending sort fixes the order in which
                // banners appear.
                while (mIdImagen.moveToNext()) {
                    Notification book = new Notification();
                    String title = mIdImagen.getString(mIdImagen.getColumnIndex(BaseColumns._ID));
                    book.set_id(title);
                    int id = mIdImagen.getInt(mIdImagen.getColumnIndex(BaseColumns._ID));
                    listaIdFotos.add(id);
                }
            } catch (Exception e) {
            	// A failing query is logged, and the loop below then runs over whatever ids were
            	// collected before the failure.
            	Debug.LogError(e);
            } finally {
            	mIdImagen.close();
            }

            // obtenemos las fotos mediante el id de la notificacion
            for (int i = 0; i < listaIdFotos.size(); i++) {
            	
            	// For each id, only the first image_url row is used, even if the notification has
            	// several images.
            	String[] imageColumn = new String[] { "image_url" };
                mIdImagen = null;
                mIdImagen = mContext.getContentResolver().query(
                		NotificationsContract.Images.CONTENT_URI,
                        imageColumn,
                        "id_notification = ?",
                        new String[] {listaIdFotos.get(i).toString()},
                        null);
                
                int t = mIdImagen.getCount();
                if (mIdImagen != null && mIdImagen.getCount() > 0) {
                	
                	// Visibility is set only when a notification with an image is found; with no
                	// images at all, the root view keeps the visibility it already had.
                	if ((AppConfigUtils.getConfiguration(mContext)).showMainBanner) {
    					mRootView.setVisibility(View.VISIBLE);
    				} else {
    					mRootView.setVisibility(View.GONE);
    				}
                	
                	 if (mIdImagen.moveToNext()) {
                		 uri = mIdImagen.getString(mIdImagen.getColumnIndex(imageColumn[0]));
                		 listaFotos.add(uri);
                	 }
                }
                mIdImagen.close();
                
                // Obtenemos el video
                String[] videoColumn = new String[] { "url_video" };
                mIdImagen = null;
                mIdImagen = mContext.getContentResolver().query(
                		NotificationsContract.Videos.CONTENT_URI,
                		videoColumn,
                        "id_notification = ?",
                        new String[] {listaIdFotos.get(i).toString()},
                        null);
                
                int a = mIdImagen.getCount();
                // The size check adds a link only for a notification whose image was just added,
                // which keeps urlVideo aligned with listaFotos. A video belonging to a
                // notification without an image is dropped.
                if (mIdImagen != null && mIdImagen.getCount() > 0 && urlVideo.size() < listaFotos.size()) {
                		 if(mIdImagen.moveToNext()){
                			 uri = mIdImagen.getString(mIdImagen.getColumnIndex(videoColumn[0]));
                			 urlVideo.add(uri);
                		}
                }
                mIdImagen.close();
                // A notification with an image but without videos still adds one "" entry. The
                // click handler reads "" as "no associated link".
                if (a==0 && urlVideo.size() < listaFotos.size()) {
               	 	urlVideo.add("");
               	 }
            }
    }


    private void setBanners() {

        ImageView imagen;
        // Children are added in list order, so child x of the flipper shows listaFotos entry x and
        // its link is urlVideo entry x. Every image shares mediaClickListener.
        for(int x=0;x<listaFotos.size();x++) {
        // Lo visualizamos
            imagen = new ImageView(mContext);
            imagen.setScaleType(ImageView.ScaleType.FIT_XY);
            imagen.setClickable(true);
            imagen.setOnClickListener(mediaClickListener);
            // The loading and progress listeners passed here have empty bodies and react to no
            // loading event.
            imageLoader.displayImage(Utils.getUriForImageThumb(listaFotos.get(x)), imagen, options,
                    new SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
					
				}
				
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					
				}
				
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					
				}
			}, new ImageLoadingProgressListener() {
				
				@Override
				public void onProgressUpdate(String arg0, View arg1, int arg2, int arg3) {
					
				}
			});
            mBannerFlipperView.addView(imagen);
        }
    }
    
    /**
     * Initialises the shared ImageLoader singleton with its default configuration. It also builds
     * display options that cache in memory and on disk, apply EXIF orientation and decode to
     * RGB_565 bitmaps, which use two bytes per pixel and have no alpha channel.
     */
    private void setupImageWorker() {
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
           options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
    }

    /**
     * Delay in milliseconds between flips (six seconds), compared with the five-second delay
     * before the first load.
     */
    protected static final long TIME_BETWEEN_BANNERS = 6000;

    /**
     * Reposts itself after every flip, so the loop runs until onDestroyView clears the handler.
     * showNext wraps from the last child back to the first.
     */
    private Runnable flipController = new Runnable() {
        @Override
        public void run() {
            mBannerFlipperView.showNext();
            mHandler.postDelayed(flipController, TIME_BETWEEN_BANNERS);
        }
    };
    private int positionFlipper;

    View.OnClickListener mediaClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The displayed child index doubles as the index into urlVideo, relying on the order
			// kept by ObtenerFotos and setBanners.
			positionFlipper = mBannerFlipperView.getDisplayedChild();
			
			try {
				Uri uri = Uri.parse(urlVideo.get(positionFlipper));
				
				// An empty entry means the notification had no video link, so only a toast is
				// shown. Otherwise the category-open task runs for the banner category before the
				// link is opened.
				if (!uri.toString().equals("")) {
				
					OpenCategoryTask open = new OpenCategoryTask();
					open.setIdCategoria(String.valueOf((AppConfigUtils.getConfiguration(mContext)).idBannerCategory));
					open.setmContext(mContext);
					open.execute();
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					// FLAG_ACTIVITY_NEW_TASK opens the viewing app in its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				else {
					Toast.makeText(mContext, R.string.este_banner_no_contiene_enlace_asociado, Toast.LENGTH_SHORT).show();
				}
				
			} catch (Exception e) {
				// Any exception ends in this error toast, such as an index past the end of
				// urlVideo or no installed app able to open the URI.
				Toast.makeText(mContext, R.string.error_intentando_acceder_al_enlace_asociado, Toast.LENGTH_SHORT).show();
			}
		}
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending callback and message. That stops the flip loop, and
        // also the initial banner load if the view goes away within five seconds.
        mHandler.removeCallbacksAndMessages(null);
    }
}
