/*
 * Shows a date-grouped list of notifications for a calendar screen, with a header row before each
 * run of equal dates. The constructor inserts marker notifications whose id is "header" straight
 * into the supplied list. getItemViewType tells those markers apart by that id, and getView
 * inflates either a header row, whose text comes from formatearFecha, or an item row styled by the
 * configured item type. Edit mode, switched by activateEditMode and deactivateEditMode, swaps each
 * item's arrow icon for a checkbox tagged with the bound notification, so ticking it writes the
 * selection back onto that object. Default and icon bitmaps are decoded lazily and kept per
 * adapter, cover images load through the Universal Image Loader singleton, and a counting helper
 * caches image and video totals as soft references.
 */
package net.bridario.core.v2.tablet.adapters;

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
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

/**
 * Holds two kinds of rows in one backing list, real notifications and synthetic header entries, so
 * positions given to getView and getItem count both.
 */
public class CalendarNotificationsTabletAdapter extends ArrayAdapter<Notification> {

    /**
     * Used for resources, the content resolver, configuration lookups and layout inflation.
     */
    private final Context mContext;
    /**
     * Same list object the caller passed and ArrayAdapter displays; addHeaderRows inserts into it,
     * so the caller's list gains the header entries too.
     */
    private final List<Notification> mNotifications;
    private SharedPreferences mPreferences;

    /**
     * View type codes returned by getItemViewType; TYPE_SEPARATOR marks a header entry.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * These three bitmaps are decoded by their getters on first use and then reused for every
     * later row.
     */
    private Bitmap mDefaultCoverBitmap;
    private Bitmap mIconNewBitmap;
    private Bitmap mIconFramesBitmap;
    public boolean isScrolling;

    /**
     * Created on the thread that builds the adapter, so runnables posted by LoadThumnailsText run
     * on that thread's looper, the UI thread when the adapter is built there.
     */
    private Handler mHandler = new Handler();
    /**
     * One Calendar shared by every getView call; it is cleared and set again for each row, so no
     * date carries over between rows.
     */
    private Calendar cal;
    /**
     * Prints the day, the month name abbreviated in the default locale, and the four-digit year.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat(
            "dd MMM yyyy");

    /**
     * Maps a notification id, as a string, to "imageCount:videoCount". SoftReference lets the
     * garbage collector drop entries under memory pressure; a cleared entry is removed and counted
     * again.
     */
    private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();

    /**
     * Fills the two labels with the number of images and videos attached to a notification. A
     * cached pair is split on the colon and applied at once; otherwise a worker thread counts
     * provider rows, caches the pair and posts the texts back through mHandler. For example 3
     * images and 1 video cache "3:1", giving "3" and "1".
     */
    private void LoadThumnailsText(final int idNotification,
                                   final TextView ImageNum, final TextView VideoNums) {
        final SoftReference<String> sRefTextCaches = this.thumbTextCache
                .get(String.valueOf(idNotification));
        if (sRefTextCaches != null) {
            final String sTextCaches = sRefTextCaches.get();
            if (sTextCaches != null) {
                ImageNum.setText(sTextCaches.substring(0,
                        sTextCaches.indexOf(':')));
                VideoNums.setText(sTextCaches.substring(sTextCaches
                        .indexOf(':') + 1));
                return;
            } else {
                // The referent was collected, so the stale key is dropped before counting again.
                this.thumbTextCache.remove(String.valueOf(idNotification));
            }
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Obtengo las imagenes y los videos de la notificacion
                final Cursor cImage = (CalendarNotificationsTabletAdapter.this.mContext)
                        .getContentResolver().query(
                                NotificationsContract.Images.CONTENT_URI,
                                new String[]{"_id"},
                                "id_notification = ?",
                                new String[]{String.valueOf(idNotification)},
                                null);

                String sImgCount;

                // A null cursor counts as zero images.
                if (cImage != null) {
                    sImgCount = String.valueOf(cImage.getCount());
                } else {
                    sImgCount = "0";
                }

                // Closed right after counting so the cursor is not held while the video query
                // runs.
                if (cImage != null) {
                    cImage.close();
                }

                final Cursor cVideo = (CalendarNotificationsTabletAdapter.this.mContext)
                        .getContentResolver().query(
                                NotificationsContract.Videos.CONTENT_URI,
                                new String[]{"_id"},
                                "id_notification = ?",
                                new String[]{String.valueOf(idNotification)},
                                null);
                String sVideoCount;
                if (cVideo != null) {
                    // Despite its name, sVideoCount holds both counts joined by a colon, the same
                    // format the cache lookup above splits.
                    sVideoCount = sImgCount + ":"
                            + String.valueOf(cVideo.getCount());
                } else {
                    sVideoCount = sImgCount + ":0";
                }

                if (cVideo != null) {
                    cVideo.close();
                }
                // Cached before the UI update, so later calls for this id skip both queries while
                // the reference survives.
                CalendarNotificationsTabletAdapter.this.thumbTextCache.put(
                        String.valueOf(idNotification), new SoftReference<String>(
                                sVideoCount));
                // Views may only be changed on the thread that owns them, so the texts are applied
                // in a runnable posted to mHandler.
                CalendarNotificationsTabletAdapter.this.mHandler
                        .post(new Runnable() {

                            @Override
                            public void run() {
                                ImageNum.setText(sVideoCount.substring(0,
                                        sVideoCount.indexOf(':')));
                                VideoNums.setText(sVideoCount
                                        .substring(sVideoCount.indexOf(':') + 1));
                                notifyDataSetChanged();
                            }
                        });
            }
        }, "LoadTextsForThumbsThread").start();
        return;
    }


    /**
     * Stores the child views of an inflated item row in the row's tag so a recycled row skips
     * findViewById.
     */
    class NotificationHolder {
        ImageView coverImage;
        ImageView imageAux;
        TextView title;
        TextView nueva;
        TextView description;
        LinearLayout layoutContainer;
        CheckBox checkbox;
        TextView dateCalendar;
        TextView startDate;
    }

    /**
     * Child views of a header row; getView writes text only into textDateHeader.
     */
    class HeaderHolder{
        TextView textDateHeader;
        TextView textWhenDay;
        TextView textHoyManyDays;
        LinearLayout layoutContainer;
    }

    /**
     * Process-wide loader instance; the constructor initializes it with a default configuration
     * before any row is drawn.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Built once in the constructor and shared by every cover image load.
     */
    DisplayImageOptions options;

    // contructor, busca los layout

    public CalendarNotificationsTabletAdapter(Context context, List<Notification> values) {
        // Hands the list itself to ArrayAdapter, so getItem and getCount read the same list that
        // addHeaderRows changes below.
        super(context, AppConfigUtils.getNotificationItemLayout(context), values);

        this.mContext = context;
        this.mNotifications = values;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        cal = Calendar.getInstance();

        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(mContext);
        // Runs before any displayImage call in getView, since the loader must be initialized
        // before it is used.
        imageLoader.init(config);

        // default_img replaces empty or failed URIs; images are cached in memory and on disk,
        // rotated by their EXIF data, and decoded as RGB_565, which uses two bytes per pixel
        // instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer())
                .build();

        // Agrega las Header rows
        addHeaderRows();

    }

    // Agrega las header rows a la lista
    private void addHeaderRows() {
        // Agrega las Header rows
        String auxDate = "";
        // size() is read again on each pass, so the loop also visits the headers it inserts; each
        // matches auxDate and adds nothing. Trace with dates a, a, b: the first pass gives H(a),
        // a, a, b; at index 3 b differs and H(b) goes in, giving H(a), a, a, H(b), b. Dates must
        // arrive grouped, because each change of date opens a new header, and none may be null
        // since equals is called on them.
        for (int i = 0; i < mNotifications.size(); i++) {

            // Si es el primero
            if (i == 0) {
                // A header is a bare Notification marked only by the id "header" and the date it
                // introduces.
                Notification n = new Notification();
                n.set_id("header");
                n.setDateCalendar(mNotifications.get(i).getDateCalendar());
                // Inserting at 0 shifts the first real item to index 1; auxDate then reads the
                // header's own date, which equals that item's date.
                mNotifications.add(0, n);
                auxDate = mNotifications.get(i).getDateCalendar();
            }

            if (!(mNotifications.get(i).getDateCalendar()).equals(auxDate)) {
                Notification n = new Notification();
                n.set_id("header");
                n.setDateCalendar(mNotifications.get(i).getDateCalendar());
                // Inserted at i, so the header sits before the item whose date changed; that item
                // moves to i + 1, where the next pass finds it equal to auxDate.
                mNotifications.add(i, n);
                auxDate = mNotifications.get(i).getDateCalendar();
            }
        }

    }

    /**
     * Decoded once and reused for every row whose notification has no cover image URI.
     */
    private Bitmap getDefaultCoverBitmap() {
        if (mDefaultCoverBitmap == null) {
            mDefaultCoverBitmap = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.default_img);
        }
        return mDefaultCoverBitmap;
    }

    /**
     * Picks not_right_black for item type 3 and arrow otherwise; the choice is fixed by the
     * configuration in effect at the first call.
     */
    private Bitmap getIconNewBitmap() {
        if (mIconNewBitmap == null) {
            if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
                mIconNewBitmap = BitmapFactory.decodeResource(
                        mContext.getResources(),
                        R.drawable.not_right_black);
            } else {
                mIconNewBitmap = BitmapFactory.decodeResource(
                        mContext.getResources(), R.drawable.arrow);
            }
        }

        return mIconNewBitmap;
    }

    /**
     * Decodes the same images under the same rule as getIconNewBitmap, but keeps its own cached
     * copy.
     */
    private Bitmap getIconOverlappingFramesBitmap() {
        if (mIconFramesBitmap == null) {
            if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
                mIconFramesBitmap = BitmapFactory.decodeResource(
                        mContext.getResources(),
                        R.drawable.not_right_black);
            } else {
                mIconFramesBitmap = BitmapFactory.decodeResource(
                        mContext.getResources(), R.drawable.arrow);
            }
        }

        return mIconFramesBitmap;
    }

    /**
     * Gives a tablet row a state background: the main color when focused or pressed, white
     * otherwise.
     */
    private void setRowSelector(View view) {
        int pressedColor = mContext.getResources()
                .getColor(R.color.white);

        // parseColor throws IllegalArgumentException on text it cannot read, so the configured hex
        // strings must be valid colors.
        int focusedColor = Color.parseColor(AppConfigUtils
                .getConfiguration(mContext).mainColorHEX);
        int activatedColor = Color.parseColor(AppConfigUtils
                .getConfiguration(mContext).hoverColorHEX);
        int selectedColor = Color.parseColor(AppConfigUtils
                .getConfiguration(mContext).foregroundHEX);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                new ColorDrawable(focusedColor));
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(focusedColor));
        // StateListDrawable uses the first state that matches, so this empty state array must stay
        // last as the catch-all.
        states.addState(new int[]{},
                new ColorDrawable(pressedColor));
        view.setBackgroundDrawable((states));
    }

    /**
     * Read by getView to show checkboxes in place of the arrow icon; a change shows only once rows
     * are drawn again.
     */
    boolean editModeActivated;


    // Al activar el Edit Mode
    public void activateEditMode() {
        editModeActivated = true;
        // Clears the selection on every entry, header entries included, so edit mode starts with
        // nothing ticked.
        for (Notification n : mNotifications) {
            n.setSelected(false);
        }
    }


    // Al desactivar el Edit Mode
    public void deactivateEditMode() {
        // Selections stay on the notifications; only the checkboxes are hidden on the next redraw.
        editModeActivated = false;
    }


    /**
     * Turns "year-month-day" into the Spanish "day de Month de year", for example parts yyyy, 04,
     * 09 give "09 de Abril de yyyy". Fewer than three dash-separated parts throw
     * ArrayIndexOutOfBoundsException.
     */
    public String formatearFecha(String date) {
        String fecha = "";
        String[] only = date.split("-");
        // Formato: dia de mes de año
        fecha = only[2] + " de " + getMes(only[1]) + " de " + only[0];
        return fecha;
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public int getItemViewType(int position) {
        // A row is a header only when its id equals the marker set in addHeaderRows; every entry
        // needs a non-null id for this check.
        if (getItem(position).get_id().equals("header")) {
            return TYPE_SEPARATOR;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Accepts only two-digit months with a leading zero; "4" or "13" match no case and return an
     * empty name.
     */
    public String getMes(String dateMonth) {
        String month = "";
        switch (dateMonth) {
            case "01":
                month = "Enero";
                break;
            case "02":
                month = "Febrero";
                break;
            case "03":
                month = "Marzo";
                break;
            case "04":
                month = "Abril";
                break;
            case "05":
                month = "Mayo";
                break;
            case "06":
                month = "Junio";
                break;
            case "07":
                month = "Julio";
                break;
            case "08":
                month = "Agosto";
                break;
            case "09":
                month = "Septiembre";
                break;
            case "10":
                month = "Octubre";
                break;
            case "11":
                month = "Noviembre";
                break;
            case "12":
                month = "Diciembre";
                break;
        }
        return month;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // For date category
        int type = getItemViewType(position);
        // get data row
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The entry here may be a header or a notification; the view type decides which branch
        // binds it.
        final Notification notification = getItem(position);

        View rowView;
        // Tipo View
        switch (type) {
            case TYPE_ITEM:
                // A new holder is built on each call but only filled and stored when a row is
                // inflated; a recycled row uses the holder already in its tag.
                final NotificationHolder viewHolder = new NotificationHolder();

                // A recycled header row carries a HeaderHolder tag, so it is not reused here and a
                // new item row is inflated instead.
                if (convertView == null
                        || (!(convertView.getTag() instanceof NotificationHolder))) {
                    rowView = inflater.inflate(
                            AppConfigUtils.getNotificationItemLayout(mContext),
                            parent, false);


                    // Tablet rows get the state selector only when the tablet menu constant is
                    // positive.
                    int devicetype = (AppConfigUtils.isTablet(mContext)) ? 1 : 0;
                    if ((devicetype > 0) && (ConstsTablet.TIPO_MENU_TABLET > 0)) {
                        setRowSelector(rowView);
                    }

                    ViewGroup parentNode = (ViewGroup) rowView.findViewById(R.id.rootNode);
                    String basePrimaryColor = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
                    // transparencia en hexadecimal - AARRGGBB
                    String primaryColor = basePrimaryColor.replace("#", "#70");
                    String foreground = AppConfigUtils.getConfiguration(
                            mContext).foregroundHEX;
                    // Types 2 and 4 tint the row with that translucent color. Each value from 1 to
                    // 4 binds description, which the styling below reads, so the configured type
                    // must be one of them.
                    switch (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones) {
                        case 1:
                            viewHolder.description = (TextView) rowView
                                    .findViewById(R.id.description);
                            break;
                        case 2:
                            parentNode.setBackgroundColor(Color
                                    .parseColor(primaryColor));
                            viewHolder.description = (TextView) rowView
                                    .findViewById(R.id.description);
                            break;
                        case 3:
                            viewHolder.description = (TextView) rowView
                                    .findViewById(R.id.description);
                            break;
                        case 4:
                            parentNode.setBackgroundColor(Color
                                    .parseColor(primaryColor));
                            viewHolder.description = (TextView) rowView
                                    .findViewById(R.id.description);
                            break;
                    }

                    viewHolder.title = (TextView) rowView
                            .findViewById(R.id.title);

                    viewHolder.coverImage = (ImageView) rowView
                            .findViewById(R.id.imgCoverNotification);
                    viewHolder.imageAux = (ImageView) rowView.findViewById(R.id.imgAux);
                    viewHolder.nueva = (TextView) rowView
                            .findViewById(R.id.imageNueva);
                    viewHolder.nueva.setTextColor(Color
                            .parseColor(foreground));
                    viewHolder.nueva.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

                    viewHolder.checkbox = (CheckBox) rowView.findViewById(R.id.chkDeleteItem);
                    // The listener reads the checkbox tag when the check changes, so it updates
                    // whichever notification the row is bound to at that moment, not the one it
                    // was inflated for.
                    viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            Notification noti = (Notification) viewHolder.checkbox.getTag();
                            if (noti != null) {
                                noti.setSelected(isChecked);
                            }
                        }
                    });

                    viewHolder.dateCalendar = (TextView) rowView.findViewById(R.id.dateCalendar);
                    viewHolder.dateCalendar.setVisibility(View.GONE);

                    viewHolder.startDate = (TextView) rowView.findViewById(R.id.textDate);
                    viewHolder.startDate.setTextColor(Color
                            .parseColor(foreground));

                    viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.almost_black));
                    viewHolder.title.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
                    viewHolder.title.setTextSize(18);
                    viewHolder.description.setTextColor(mContext.getResources().getColor(R.color.grisaceo4d));
                    viewHolder.description.setTextSize(14);

                    viewHolder.startDate.setTextSize(12);
                    viewHolder.startDate.setTypeface(AppConfigUtils.getRobotoRegularFont(mContext));

                    // Interface type 1 applies Roboto Regular to the row's text views and makes
                    // startDate visible.
                    if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 1) {
                        // set font
                        FontUtils.applyTypeface(mContext, parentNode,
                                FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                        viewHolder.dateCalendar.setVisibility(View.GONE);

                        viewHolder.nueva.setTextColor(Color.parseColor(AppConfigUtils
                                .getConfiguration(mContext).mainColorHEX));
                        viewHolder.startDate = (TextView) rowView.findViewById(R.id.textDate);
                        viewHolder.startDate.setVisibility(View.VISIBLE);
                    }
                    rowView.setTag(viewHolder);
                    // The tag is set here and in the recycle branch before setChecked runs below,
                    // so the change setChecked fires is written to this row's notification and not
                    // to one the row showed earlier.
                    viewHolder.checkbox.setTag(notification);

                } else {
                    ((NotificationHolder) convertView.getTag()).checkbox.setTag(notification);
                    rowView = convertView;
                }

                // Obtenemos los datos de la notificacion
                final NotificationHolder holder = (NotificationHolder) rowView.getTag();

                // cargamos la imagen de portada
                if (notification.getCoverImage() != null) {
                    holder.coverImage.setVisibility(View.VISIBLE);
                    // Loads the cover asynchronously into the ImageView; the listener callbacks
                    // are empty, so the placeholders and display settings in options decide what
                    // is shown.
                    imageLoader.displayImage(
                            notification.getCoverImage(), holder.coverImage, options,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {
                                }
                            }, new ImageLoadingProgressListener() {
                                @Override
                                public void onProgressUpdate(String imageUri, View view, int current,
                                                             int total) {

                                }
                            }
                    );
                } else {
                    // Cancels any load still pending for this recycled ImageView, so a cover from
                    // an earlier notification cannot replace the default image when it arrives.
                    imageLoader.cancelDisplayTask(holder.coverImage);
                    holder.coverImage.setImageBitmap(getDefaultCoverBitmap());
                }
                // ponemos el titulo y titulo secundario
                holder.title.setText(notification.getTitle());

                // Type 3 uses black text. The type 2 and type 1 blocks below set their own colors,
                // and only those two types fill in the description text.
                if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
                    holder.title.setTextColor(Color.parseColor("#000000"));
                    holder.nueva.setTextColor(Color.parseColor("#000000"));
                    holder.startDate.setTextColor(Color.parseColor("#000000"));
                }
                // Segun el tipo de item , definiremos un tipo de titulo
                if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 2) {
                    holder.title.setTextColor(Color.parseColor(AppConfigUtils
                            .getConfiguration(mContext).foregroundHEX));
                    holder.description.setText(notification.getDescription());
                    holder.description.setTextColor(Color
                            .parseColor(AppConfigUtils
                                    .getConfiguration(mContext).foregroundHEX));
                    holder.nueva.setTextColor(Color.parseColor(AppConfigUtils
                            .getConfiguration(mContext).mainColorHEX));
                    holder.startDate.setTextColor(Color
                            .parseColor(AppConfigUtils
                                    .getConfiguration(mContext).foregroundHEX));
                }
                if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1) {
                    holder.title.setTextColor(Color.parseColor("#1A1A1A"));
                    holder.description.setText(notification.getDescription());
                    holder.description.setTextColor(Color.parseColor("#808080"));
                    holder.nueva.setTextColor(Color.parseColor(AppConfigUtils
                            .getConfiguration(mContext).mainColorHEX));
                    holder.startDate.setTextColor(Color.parseColor("#B3B3B3"));
                    // Tints the arrow icon with the main color.
                    holder.imageAux.setColorFilter(Color
                            .parseColor(AppConfigUtils
                                    .getConfiguration(mContext).mainColorHEX));
                }

                // si es nueva
                if (notification.isNew()) {
                    holder.nueva.setVisibility(View.VISIBLE);
                } else {
                    holder.nueva.setVisibility(View.GONE);
                }

                // si esta en modo estar seleccionado
                if (editModeActivated) {
                    // In edit mode the checkbox takes the arrow's place and shows the
                    // notification's current selection.
                    holder.imageAux.setVisibility(View.GONE);

                    holder.checkbox.setVisibility(View.VISIBLE);
                    holder.checkbox.setChecked(notification.isSelected());
                } else {
                    holder.imageAux.setVisibility(View.VISIBLE);
                    holder.checkbox.setVisibility(View.GONE);
                    // Both getters apply the same rule to the same images, so new and older
                    // notifications get the same icon here.
                    if (notification.isNew()) {
                        holder.imageAux
                                .setImageBitmap(getIconNewBitmap());
                    } else {
                        holder.imageAux
                                .setImageBitmap(getIconOverlappingFramesBitmap());
                    }
                }

                // Rows without a date return early and skip the date parsing below.
                if ((notification.getDateCalendar() == null)||(TextUtils.isEmpty(notification.getDateCalendar()))){
                    holder.dateCalendar.setVisibility(View.GONE);
                    return rowView;
                }
                // The per-row date is shown only on the first row of a run of equal dates. In a
                // list built by addHeaderRows, every item row follows either its header or an item
                // with the same date, so item rows hide it here and still get their startDate below.
                if ((position != 0) && notification.getDateCalendar().equals(getItem(position - 1).getDateCalendar())) {
                    holder.dateCalendar.setVisibility(View.GONE);
                }
                try {
                    // clear() zeroes every field, including the time of day from getInstance or an
                    // earlier row, before the date is set.
                    cal.clear();
                    StringTokenizer tokens = new StringTokenizer(
                            notification.getDateCalendar(), "-");
                    // Expects "year-month-day"; a missing part throws NoSuchElementException and a
                    // non-number throws NumberFormatException, both caught below.
                    String year = tokens.nextToken();
                    String month = tokens.nextToken();
                    String days = tokens.nextToken();
                    // Calendar months start at 0, so month "04" becomes 3, which is April.
                    cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1,
                            Integer.parseInt(days));
                    // With the dd MMM yyyy pattern, day 9 of month 04 prints as "09", an
                    // abbreviated April name in the default locale, then the year.
                    holder.dateCalendar.setText(formatter.format(cal.getTime()));
                    holder.dateCalendar.setVisibility(View.VISIBLE);

                    if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1) {
                        holder.imageAux.setColorFilter(Color
                                .parseColor(AppConfigUtils
                                        .getConfiguration(mContext).mainColorHEX));
                        holder.startDate.setTextColor(Color.parseColor("#B3B3B3"));
                    }
                    // Asigno la fecha al textView startDate
                    holder.startDate.setText(formatter.format(cal.getTime()));

                    // dateCalendar ends hidden on this path as on every other exit of the item
                    // branch, so the formatted date reaches the user through startDate.
                    holder.dateCalendar.setVisibility(View.GONE);
                } catch (Exception e) {
                    // A malformed date is logged and the row is still returned, with the date
                    // hidden.
                    Log.w("CALENDARIO", "Error obteniendo dateCalendar", e);
                    holder.dateCalendar.setVisibility(View.GONE);
                    return rowView;
                }

                return rowView;

            case TYPE_SEPARATOR:
                final HeaderHolder holder_h = new HeaderHolder();
                // Reused only when the recycled view already holds a HeaderHolder; an item row is
                // replaced by a newly inflated header layout.
                if (convertView == null
                        || (!(convertView.getTag() instanceof HeaderHolder))) {
                    rowView = inflater.inflate(R.layout.calendar_header_row,
                            parent, false);
                    holder_h.textDateHeader = (TextView) rowView
                            .findViewById(R.id.textFechaCalendarRow);
                    holder_h.textDateHeader.setTextColor(Color.parseColor(AppConfigUtils
                            .getConfiguration(mContext).mainColorHEX));
                    holder_h.textDateHeader.setTypeface(AppConfigUtils.getRobotoBoldFont(mContext));
                    holder_h.textWhenDay = (TextView) rowView
                            .findViewById(R.id.textDayWhenCalendarRow);
                    holder_h.textWhenDay.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
                    holder_h.textHoyManyDays = (TextView) rowView
                            .findViewById(R.id.textHowManyEventsCalendarRow);
                    rowView.setTag(holder_h);
                } else {
                    rowView = convertView;
                    // Only the date view is copied from the stored holder, since it is the only
                    // one written below.
                    holder_h.textDateHeader = ((HeaderHolder) rowView.getTag()).textDateHeader;
                }

                // Header entries carry their group's date from addHeaderRows; formatearFecha turns
                // it into the long Spanish form.
                String fecha = formatearFecha(notification.getDateCalendar());
                holder_h.textDateHeader.setText(fecha);

                return rowView;

        }
        // Reached only for a view type other than the two above, and getItemViewType returns no
        // other.
        return null;
    }
}
