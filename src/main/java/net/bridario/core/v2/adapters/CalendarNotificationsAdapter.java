/*
 * Binds Notification objects to list rows whose layout, colors and fonts are chosen from
 * AppConfigUtils configuration values, with an edit mode that swaps each row's side icon for a
 * selection checkbox. getView inflates a row, fills a NotificationHolder, starts the cover image
 * load through Universal Image Loader and, for notifications with a calendar date, formats that
 * date and shows the dateCalendar view only where the date differs from the previous item's.
 * activateEditMode and deactivateEditMode only flip a flag that getView reads, so the caller must
 * redraw the list afterwards. A background-thread helper counts each notification's images and
 * videos through the content provider and caches the pair as a soft-referenced "images:videos"
 * string.
 */
package net.bridario.core.v2.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class CalendarNotificationsAdapter extends ArrayAdapter<Notification> {
    private Bitmap mDefaultCoverBitmap;
    private Bitmap mIconNewBitmap;
    private Bitmap mIconFramesBitmap;
    /**
     * Renders dates as a two-digit day, an abbreviated month name and a four-digit year in the
     * default locale; SimpleDateFormat is not thread-safe, and here it is only used from getView.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Bound to the looper of the thread that constructs the adapter; the counting thread posts its
     * TextView updates through it so they run on that thread.
     */
    private Handler mHandler = new Handler();
    private SharedPreferences mPreferences;
    /**
     * Shared by all rows: getView clears it and sets it again for each dated notification, so it
     * carries no state from one call to the next.
     */
    private Calendar cal;
    private final Context mContext;
    private final List<Notification> mNotifications;
    /**
     * Keyed by the notification id as a string, with each value in the form
     * "imageCount:videoCount". Soft references let the garbage collector drop values under memory
     * pressure, and LoadThumnailsText then recounts.
     */
    private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();

    /**
     * When true, getView shows each row's checkbox bound to the notification's selected flag and
     * hides the imageAux icon.
     */
    boolean editModeActivated;
    public boolean isScrolling;

    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    public CalendarNotificationsAdapter(Context context, List<Notification> notifications) {
        super(context, AppConfigUtils.getNotificationItemLayout(context), notifications);
        this.mContext = context;
        this.mNotifications = notifications;
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        cal = Calendar.getInstance();

        // Initializes the process-wide ImageLoader singleton with default settings before any row
        // calls displayImage. The options built below show default_img for an empty URI or a
        // failed load, cache in memory and on disk, honor EXIF orientation and decode to RGB_565,
        // which takes two bytes per pixel instead of four.
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

        // UNIVERSAL IMAGE LOADER SETUP
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_img) // resource or
                // drawable
                .showImageOnFail(R.drawable.default_img) // resource or
                // drawable
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    /**
     * Fills the image and video count views for one notification: synchronously from
     * thumbTextCache when the soft reference still holds a value, otherwise from a new background
     * thread. A cached "3:1" is split at the first colon into "3" for images and "1" for videos.
     */
    private void LoadThumnailsText(final int idNotification, final TextView images, final TextView videos) {
        SoftReference<String> softImagesVideos = thumbTextCache.get(String.valueOf(idNotification));
        String cache = null;
        if (softImagesVideos != null) {
            cache = softImagesVideos.get();
            if (cache != null) {
                images.setText(cache.substring(0, cache.indexOf(':')));
                videos.setText(cache.substring(cache.indexOf(':') + 1));

                return;
            } else {
                // The referent has been collected, so the empty entry is removed before the counts
                // are queried again.
                thumbTextCache.remove(String.valueOf(idNotification));
            }
        }

        // Each uncached call starts its own thread; two calls for the same id made before the
        // first finishes both run the queries and both write the cache.
        Thread thread = new Thread(null, new Runnable() {

            @Override
            public void run() {
                // Only the number of matching rows is used, so only _id is projected, filtered by
                // id_notification equal to the given id.
                Cursor cursor = mContext.getContentResolver().query(NotificationsContract.Images.CONTENT_URI,
                        new String[]{"_id"}, "id_notification = ?", new String[]{String.valueOf(idNotification)}, null);
                final String imagesText = cursor != null ? String.valueOf(cursor.getCount()) : "0";
                cursor.close();
                cursor = mContext.getContentResolver().query(NotificationsContract.Videos.CONTENT_URI,
                        new String[]{"_id"}, "id_notification = ?", new String[]{String.valueOf(idNotification)}, null);
                // Joins both counts with a colon, the same format the cache reader splits on.
                final String aux = cursor != null ? imagesText + ':' + String.valueOf(cursor.getCount()) : imagesText + ":0";
                cursor.close();

                thumbTextCache.put(String.valueOf(idNotification), new SoftReference<String>(aux));
                // Views must be changed on their own thread, so the text update and
                // notifyDataSetChanged are posted to mHandler; notifyDataSetChanged makes the list
                // call getView again for visible rows.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        images.setText(aux.substring(0, aux.indexOf(':')));
                        videos.setText(aux.substring(aux.indexOf(':') + 1));

                        notifyDataSetChanged();
                    }
                });
            }
        }, "LoadTextsForThumbsThread");
        thread.start();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call without reusing convertView, so each call builds a
        // fresh NotificationHolder and fresh listeners.
        final Notification notification = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(AppConfigUtils.getNotificationItemLayout(mContext), parent, false);
        final NotificationHolder viewHolder = new NotificationHolder();

        ViewGroup rootNode = (ViewGroup) convertView.findViewById(R.id.rootNode);
        String mainColorHEX = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
        // Only values 1, 2 and 4 of tipoItemListaNotificaciones look up the description view; for
        // other values it stays null, and the later branches that write to it likewise run only
        // for 1, 2 and 4.
        if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1){
            viewHolder.description = (TextView)convertView.findViewById(R.id.description);
        }else if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 2){
            // Replacing "#" with "#70" turns a six-digit color such as "#3366CC" into "#703366CC",
            // the same color with alpha 0x70, about 44% opacity.
            rootNode.setBackgroundColor(Color.parseColor(mainColorHEX.replace("#", "#70")));
            viewHolder.description = (TextView)convertView.findViewById(R.id.description);
        }else if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 4) {
            rootNode.setBackgroundColor(Color.parseColor(mainColorHEX.replace("#", "#70")));
            viewHolder.description = (TextView)convertView.findViewById(R.id.description);
        }

        viewHolder.title = (TextView)convertView.findViewById(android.support.v4.R.id.title);


        viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.imgCoverNotification);
        viewHolder.imageAux = (ImageView) convertView.findViewById(R.id.imgAux);
        viewHolder.nueva = (TextView)convertView.findViewById(R.id.imageNueva);
        viewHolder.nueva.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        viewHolder.nueva.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        viewHolder.checkbox = (CheckBox)convertView.findViewById(R.id.chkDeleteItem);
        // The notification is stored as the checkbox tag so the listener updates whichever item
        // the checkbox is tagged with.
        viewHolder.checkbox.setTag(notification);
        // Registered before setChecked is called further down, so that call also fires this
        // listener and writes the same value back to the item.
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Notification item = (Notification) viewHolder.checkbox.getTag();
                if(item != null) {
                    item.setSelected(isChecked);
                }
            }
        });
        viewHolder.dateCalendar = (TextView) convertView.findViewById(R.id.dateCalendar);
        // Hidden by default; the date parsing near the end decides whether it is shown for this
        // row.
        viewHolder.dateCalendar.setVisibility(View.GONE);
        viewHolder.startDate = (TextView)convertView.findViewById(R.id.textDate);
        viewHolder.startDate.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        viewHolder.startDate.setVisibility(View.GONE);

        // The holder read back from the tag further down is this same object, so holder and
        // viewHolder refer to the same views.
        convertView.setTag(viewHolder);

        // Picks the row font from tipoInterfaz: 3 uses Roboto Light, 1, 2, 4, 7 and 9 use Roboto
        // Regular, and any other value keeps the layout's own fonts.
        switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
            case 2:
            case 4:
            case 7:
            case 9:
                FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 1:
                FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                viewHolder.dateCalendar.setVisibility(View.GONE);
                // For tipoInterfaz 1 the new-item label takes the main color instead of
                // foregroundHEX.
                viewHolder.nueva.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                viewHolder.startDate = (TextView) convertView.findViewById(R.id.textDate);

            break;
        }

        final NotificationHolder holder = (NotificationHolder) convertView.getTag();

        // Rows without a cover URI keep coverImage at its layout visibility and start no load.
        if(notification.getCoverImage() != null){
            holder.coverImage.setVisibility(View.VISIBLE);

            // The loading and progress listeners are empty, so placeholder and failure images come
            // only from the display options.
            imageLoader.displayImage(notification.getCoverImage(), holder.coverImage, options, new SimpleImageLoadingListener() {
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
        }

        holder.title.setText(notification.getTitle());
        // Per-layout text colors, applied after the foregroundHEX colors set above so they
        // override them; value 3 turns title, label and date black.
        if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3){
            holder.title.setTextColor(Color.parseColor("#000000"));
            holder.nueva.setTextColor(Color.parseColor("#000000"));
            holder.startDate.setTextColor(Color.parseColor("#000000"));
        }
        if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 2){
            holder.title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
            holder.description.setText(notification.getDescription());
            holder.description.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
            holder.nueva.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
            holder.startDate.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        }
        // Layout 1 uses fixed grays for title, description and date, with the main color on the
        // label and as a tint on imageAux.
        if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1) {
            holder.title.setTextColor(Color.parseColor("#1A1A1A"));
            holder.description.setText(notification.getDescription());
            holder.description.setTextColor(Color.parseColor("#808080"));
            holder.nueva.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
            holder.startDate.setTextColor(Color.parseColor("#B3B3B3"));
            holder.imageAux.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        }
        if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 4) {
            viewHolder.title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
            viewHolder.description.setText(notification.getDescription());
            viewHolder.description.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
            viewHolder.nueva.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
            viewHolder.startDate.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        }

        // The label is shown only for notifications flagged as new.
        if(notification.isNew()){
            holder.nueva.setVisibility(View.VISIBLE);
        } else {
            holder.nueva.setVisibility(View.GONE);
        }

        // Edit mode hides imageAux and shows the checkbox checked from the item's selected flag;
        // otherwise the checkbox is hidden and imageAux shows the cached icon bitmap.
        if(editModeActivated) {
            holder.imageAux.setVisibility(View.GONE);
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(notification.isSelected());
        } else {
            holder.imageAux.setVisibility(View.VISIBLE);
            holder.checkbox.setVisibility(View.GONE);
            if(notification.isNew()){
                holder.imageAux.setImageBitmap(getIconNewBitmap());
            }else{
                holder.imageAux.setImageBitmap(getIconOverlappingFramesBitmap());
            }
        }

        //Fecha en el calendario
        // Parseo de fecha
        if ((notification.getDateCalendar() != null) && (!TextUtils.isEmpty(notification.getDateCalendar()))) {
            try {
                // Clearing resets time and every other field so only the parsed year, month and
                // day remain; Calendar months are zero-based, so a month token of 3 becomes 2.
                cal.clear();
                // Expects year, month and day separated by hyphens; a missing token or a
                // non-numeric part throws and lands in the catch, which hides the dateCalendar
                // view.
                StringTokenizer token = new StringTokenizer(notification.getDateCalendar(), "-");
                String year = token.nextToken();
                String month = token.nextToken();
                String day = token.nextToken();
                cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
                holder.dateCalendar.setText(formatter.format(cal.getTime()));
                if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1) {
                    holder.imageAux.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                    holder.startDate.setTextColor(Color.parseColor("#B3B3B3"));
                }
                holder.startDate.setText(formatter.format(cal.getTime()));
                // Consecutive notifications with the same date string show the dateCalendar view
                // only on the first of them; position 0 shows it whenever its date parses.
                if (position == 0 || !notification.getDateCalendar().equals(getItem(position - 1).getDateCalendar())) {
                    holder.dateCalendar.setVisibility(View.VISIBLE);
                } else {
                    holder.dateCalendar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.w("CALENDARIO", "Error obteniendo dateCalendar", e);
                holder.dateCalendar.setVisibility(View.GONE);
            }
        } else {
            holder.dateCalendar.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Clears the selected flag of every notification in the list given to the constructor, so a
     * new edit session starts with nothing checked.
     */
    public void activateEditMode() {
        editModeActivated = true;

        // Deseleccionamos todo
        for (Notification notification : mNotifications) {
            notification.setSelected(false);
        }
    }

    /**
     * Selected flags are left as they are; the next getView hides the checkboxes.
     */
    public void deactivateEditMode() {
        editModeActivated = false;
    }

    // Cargamos el bitmap "default_img" guardándolo en caché.
    private Bitmap getDefaultCoverBitmap() {
        if (mDefaultCoverBitmap == null) {
            mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.default_img);
        }
        return mDefaultCoverBitmap;
    }

    // Cargamos el icono de flecha para notificaciones nuevas guardándolo en caché.
    private Bitmap getIconNewBitmap() {
        // The configuration is read only on the first call, so the chosen drawable stays fixed for
        // the adapter's lifetime and is shared by all rows.
        if (mIconNewBitmap == null) {
            if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3){
                mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.not_right_black);
            }else {
                mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.arrow);
            }
        }
        return mIconNewBitmap;
    }

    // Cargamos el icono de flecha para notificaciones leídas guardándolo en caché.
    private Bitmap getIconOverlappingFramesBitmap() {
        // Decoded once like the new-item icon, choosing between the same two drawables from the
        // same configuration value.
        if (mIconFramesBitmap == null) {
            if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
                mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.not_right_black);
            }else {
                mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.arrow);
            }
        }
        return mIconFramesBitmap;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Holds one row's views after lookup and is attached as the row's tag.
     */
    class NotificationHolder {
        TextView title;
        TextView description;
        TextView dateCalendar;
        ImageView coverImage;
        ImageView imageAux;
        TextView nueva;
        LinearLayout layoutContainer;
        CheckBox checkbox;
        TextView startDate;
    }
}
