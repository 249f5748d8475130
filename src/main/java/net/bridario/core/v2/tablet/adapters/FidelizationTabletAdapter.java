/*
 * Adapter for a GridView of notifications shown as cover-image tiles. getRowView inflates a tile
 * or reuses one, sizes it from the grid's width and column count, and loads the cover URL through
 * the shared Universal Image Loader instance. When a notification has no cover, a default bitmap
 * is shown instead. The class also keeps an edit-mode flag that clears all selections when it is
 * turned on. It holds lazily decoded icon bitmaps as well. A helper counts a notification's images
 * and videos on a worker thread, caches the result as an "images:videos" string and posts the
 * counts to the UI thread. The GridView passed to the constructor is read each time a tile is
 * inflated, so it must be non-null.
 */
package net.bridario.core.v2.tablet.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.AnimatedArrayAdapter;
import unnamed.AppConfigUtils;
import unnamed.ScrollSpeedListener;

public class FidelizationTabletAdapter extends AnimatedArrayAdapter {

    /**
     * Para onScroll
     */
    public boolean isScrolling = false;
    boolean editModeActivated;
    // Handler
    private Handler mHandler = new Handler();
    // HashMap para obtener el texto de los tumbs
    private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();
    /**
     * The bitmap is decoded on the first call and kept in a field. The configuration is read only
     * then, so later changes to tipoItemListaNotificaciones do not change the icon.
     */
    private final Bitmap getIconOverlappingFramesBitmap(){
        if (mIconFramesBitmap == null) {
            if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
                mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
            } else {
                mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
            }
        }
        return mIconFramesBitmap;
    }
    /**
     * This uses the same lazy decoding and the same choice of resource as the frames icon, stored
     * in its own field.
     */
    private final Bitmap getIconNewBitmap() {
        if (mIconNewBitmap == null) {
            if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
                mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
            } else {
                mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
            }
        }
        return mIconNewBitmap;
    }
    /**
     * The default cover is decoded once and used for every notification without a cover image.
     */
    private final Bitmap getDefaultCoverBitmap() {
        if (mDefaultCoverBitmap == null) {
            mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_advertiser);
        }
        return mDefaultCoverBitmap;
    }

    // ----------------Dynamic loading images-------------
    protected ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    
    DisplayImageOptions options;
    
    private final Activity mContext;
    private final List<Notification> mNotifications;

    private Bitmap mDefaultCoverBitmap;
    private Bitmap mIconNewBitmap;
    private Bitmap mIconFramesBitmap;

    private SharedPreferences mPreferences;
    private GridView gridView;

    /**
     * Notifications are cast from Object to Notification, so the list must hold only Notification
     * items.
     */
    public FidelizationTabletAdapter(Activity context, ScrollSpeedListener listener, List<Notification> notifications, GridView gv) {
        super(context, listener, notifications);

        mContext = context;
        mNotifications = notifications;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(mContext);
        // The loader must be initialised before displayImage is called in getRowView.
        imageLoader.init(configuration);
        
        // An empty URI shows the launcher icon and a failed load shows default_img. Images are
        // cached in memory and on disk, and RGB_565 uses two bytes per pixel instead of the four
        // of ARGB_8888.
        options =  new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_launcher_app)
        .showImageOnFail(R.drawable.default_img)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new SimpleBitmapDisplayer())
        .build();


        gridView=gv;

    }

    /**
     * Batch load texts for thumbs
     */
    private void LoadThumnailsText(final int parentId, final TextView txtImages,
                                   final TextView txtVideos) {

        // Check cache first
        SoftReference<String> textCacheR = thumbTextCache.get(String.valueOf(parentId));
        // A cache hit is split at the first colon. For example, "3:1" sets the images text to "3"
        // and the videos text to "1".
        if (textCacheR != null) {
            String text = textCacheR.get();
            // A SoftReference can be cleared by the garbage collector when memory runs low. A
            // cleared entry is removed and the counts are queried again.
            if (text != null) {
                txtImages.setText(text.substring(0, text.indexOf(':')));
                txtVideos.setText(text.substring(text.indexOf(':') + 1));
                return;
            } else {
                // Entry no longer valid in cache
                thumbTextCache.remove(String.valueOf(parentId));
            }
        }

        // Load text in a separate thread
        Thread getImagesVideosNumberThread = new Thread(new Runnable() {
            // The content provider queries run off the UI thread so counting rows does not block
            // scrolling.
            @Override
            public void run() {

                //  images of album
                Cursor cursor = mContext.getContentResolver().query(
                        NotificationsContract.Images.CONTENT_URI,
                        new String[] { "_id" },
                        "id_notification = ?",
                        new String[] {String.valueOf(parentId)}, null);

                //  Images number
                String imagesText = "0";
                // If the query returns no cursor, the image count stays at "0".
                if (cursor != null) {
                    imagesText = String.valueOf(cursor.getCount());  //  Images number
                    cursor.close();
                }
                // videos of album
                cursor = mContext.getContentResolver().query(
                        NotificationsContract.Videos.CONTENT_URI,
                        new String[] { "_id" },
                        "id_notification = ?",
                        new String[] {String.valueOf(parentId)}, null);

                //  videos number
                String videosText = imagesText + ":0";
                // The video count defaults to ":0", so the cached string always contains a colon
                // and the substring calls never see an index of -1.
                if (cursor != null) {
                    videosText = imagesText + ':' + String.valueOf(cursor.getCount());  //  videos number
                    cursor.close();
                }

                // Store in cache
                final String aux = videosText;
                // The cache is written from the worker thread, while cache reads happen on the
                // calling thread.
                thumbTextCache.put(String.valueOf(parentId), new SoftReference<String>(videosText));

                // Hook textView text setting to GUI thread
                // through handler (view might not this one anymore)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Update text
                        txtImages.setText(aux.substring(0, aux.indexOf(':')));

                        txtVideos.setText(aux.substring(aux.indexOf(':')+1));

                        // Refreshing the data set makes the grid rebind its visible rows after the
                        // counts arrive.
                        notifyDataSetChanged();
                    }
                });

            }
        }, "LoadTextsForThumbsThread");
        getImagesVideosNumberThread.start();
    }




    /**
     * This builds the same focused, pressed and default selector as the survey list. The empty
     * state set must come last, or it would match every state.
     */
    private void setRowSelector(View v) {


        int color_layout = mContext.getResources().getColor(R.color.white);
        int color_layout2 = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
        int color_button2 = Color.parseColor(AppConfigUtils.getConfiguration(mContext).hoverColorHEX);
        int color_barra_menu2 = Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX);


        StateListDrawable states = new StateListDrawable();

        states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(color_layout2));
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color_layout2));
        states.addState(new int[]{}, new ColorDrawable(color_layout));
        v.setBackgroundDrawable(states);



    }

    /**
     * Enables edit mode and clears the selection of every notification
     */
    public void activateEditMode() {

        // All selections are cleared when edit mode starts, so it always begins with nothing
        // selected.
        editModeActivated = true;
        for (Object item : mNotifications) {
                ((Notification) item).setSelected(false);
        }

    }

    public void deactivateEditMode() {
        editModeActivated = false;
    }

    /**
     * A new ArrayAdapter is built over the same list, with type as its layout resource. The
     * returned filter publishes its results to that new adapter, not to this one.
     */
    public Filter getFilter(int type) {
        ArrayAdapter<Notification> mAdapter = new ArrayAdapter<Notification>(
                mContext, type, mNotifications);

        Filter filter = mAdapter.getFilter();

        return filter;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * The Notification cast assumes every item in the backing list is a Notification.
     */
    @Override
    public View getRowView(final int position, View convertView, ViewGroup parent) {


        Notification item = (Notification) getItem(position);

        // ViewHolder Pattern
        NotificationHolder holder;



        // A convertView whose tag is not a NotificationHolder is inflated again instead of being
        // cast.
        if (convertView == null || !(convertView.getTag() instanceof NotificationHolder)) {



            	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate(R.layout.gallery_row_tablet_m1, parent, false);

                // The selector and the tile size are set only when a tile is inflated, so recycled
                // tiles keep the size computed when they were created.
                setRowSelector(convertView);



                holder = new NotificationHolder();

        		ViewGroup rowNode = (ViewGroup) convertView.findViewById(R.id.rootNode);

                setRootViewSize(rowNode);

        		String mainColorHex = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
                
    			
    			holder.coverImage = (ImageView) convertView.findViewById(R.id.imgCover);
    			
    			convertView.setTag(holder);
    			
    			int tipo_interf = AppConfigUtils.getConfiguration(mContext).tipoInterfaz;
    			
    			// Only tipoInterfaz 1 applies Roboto Regular to the tile. Every other value keeps
    			// the layout's fonts.
    			if (tipo_interf == 1) {
    				FontUtils.applyTypeface(mContext, rowNode, FontFace.ROBOTO_REGULAR, true, false);
    			}
            	
            	
            
        } else {
        	holder = (NotificationHolder) convertView.getTag();
        }


        // Set cover image
        if (item.getCoverImage() != null) {

            // Cover image url available, load it
            holder.coverImage.setVisibility(ImageView.VISIBLE);

            // All the listener callbacks are empty, so the loader's own handling of empty and
            // failed URIs (set in options) decides what is shown.
            imageLoader.displayImage(item.getCoverImage(), holder.coverImage, options, new SimpleImageLoadingListener() {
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
        } else {
            // No cover image found for this event/notification/advertiser, set default
            imageLoader.cancelDisplayTask(holder.coverImage);
            holder.coverImage.setVisibility(ImageView.VISIBLE);
            // The pending load for this view is cancelled on the line above, so a download started
            // for the view's previous notification cannot replace this default cover.
            holder.coverImage.setImageBitmap(getDefaultCoverBitmap());
        }

        return convertView;
    }

    /**
     * The tile width is the grid width divided by the number of columns, and the height is 8/10 of
     * that width, using integer division. Example: a 1000-pixel grid with 4 columns gives 250 wide
     * and (250/10)*8 = 200 high. A grid that has not been laid out yet reports a width of 0, which
     * gives a 0-sized tile.
     */
    public void setRootViewSize(ViewGroup rowNode) {
        ViewGroup.LayoutParams viewGroupLayoutParams = rowNode.getLayoutParams();

        int availableScreenWidth = gridView.getWidth();
        int columns = gridView.getNumColumns();
        int calculatedWidth = availableScreenWidth/columns;


        viewGroupLayoutParams.width=calculatedWidth;
        viewGroupLayoutParams.height=(calculatedWidth/10) * 8;

        rowNode.requestLayout();
    }

    /**
     * Stored as the tile's tag so a recycled tile reuses its cover ImageView without another
     * lookup.
     */
    class NotificationHolder {
        LinearLayout layoutContainer;//This view contains all the holder's information
        ImageView coverImage;
    }
}
