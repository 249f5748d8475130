/*
 * Shows the images of a list of notifications in a grid, with one title cell above each
 * notification's images. The constructor queries the content provider once per notification and
 * builds one flat list of strings, imgGalleryPaths, which holds title strings, "Blanket" filler
 * entries and image URLs. getCount, getItemViewType and getRowView all index that same list, so
 * the prefix of each entry decides whether its cell is filler, a title or an image. Image cells
 * load through the Universal Image Loader singleton with the options built in the constructor, and
 * tapping one opens ImageGalleryActivity. Cell sizes are computed from the GridView passed to the
 * constructor.
 */
package net.bridario.core.v2.tablet.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AnimatedArrayAdapter;
import unnamed.ScrollSpeedListener;
import unnamed.AppConfigUtils;

public class GalleryTabletAdapter extends AnimatedArrayAdapter {

  private final Activity mContext;

  private final List<Notification> mNotifications;

  /**
   * Created without a Looper argument, so the Handler binds to the thread that builds the adapter;
   * runnables posted from the counting thread in LoadThumnailsText run on that thread.
   */
  private Handler mHandler = new Handler();
  private Bitmap mDefaultCoverBitmap;
  private Bitmap mIconNewBitmap;
  private Bitmap mIconFramesBitmap;

  public boolean isScrolling;

  boolean editModeActivated;

  /**
   * Entries are of three kinds: "Nombre: ..." header strings, "Blanket" fillers and image URLs,
   * which may be null. The list is replaced as a whole by getImagesURLFromListNotifications.
   */
  ArrayList<String> imgGalleryPaths = new ArrayList<>();

  private SharedPreferences mPreferences;

  /**
   * Keys are notification ids as strings, and values are "images:videos" counts such as "5:2". The
   * garbage collector may clear a soft reference under memory pressure; LoadThumnailsText then
   * drops the entry and counts again.
   */
  private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<>();

  protected ImageLoader imageLoader = ImageLoader.getInstance();

  DisplayImageOptions options;

  private GridView gridView;

  public GalleryTabletAdapter(Activity context, ScrollSpeedListener scrollSpeedListener,
                              List<Notification> notifications, GridView gridView) {
    super(context, scrollSpeedListener, notifications);

    this.mContext = context;
    mNotifications = notifications;
    mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    // init acts on the process-wide singleton, so a later adapter's init does not replace a
    // configuration that is already set.
    imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

    // create display options:
    options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher_app)
            .showImageOnFail(R.drawable.default_img).cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer()).build();

    this.gridView = gridView;

    // Runs in the constructor so the list is filled before the first getCount call.
    getImagesURLFromListNotifications();
  }

  /**
   * Fills two counters for one notification. On a cache hit it splits the stored "images:videos"
   * string at once. On a miss it starts a background thread that counts rows in the Images and
   * Videos providers, caches the result and posts it back through mHandler.
   */
  private void LoadThumnailsText(final int idNotification, final TextView images, final TextView videos) {
      // Comprobar si tenemos el valor en la cache.
      SoftReference<String> ref = thumbTextCache.get(String.valueOf(idNotification));

      if (ref != null) {
          String text = ref.get();

          // En este caso el SoftReference es válido.
          if (text != null) {
              // Splitting at the first ':' turns "5:2" into "5" for images and "2" for videos.
              String numPhotos = text.substring(0, text.indexOf(':'));
              String numVideos = text.substring(text.indexOf(':') + 1);

              images.setText(numPhotos);
              videos.setText(numVideos);
              return;
          } else {
              // En este caso el SoftReference ya no es válido y debemos borrarlo de la HashMap.
              thumbTextCache.remove(String.valueOf(idNotification));
          }
      }

      // Arrancar thread para cargar datos...
      Thread th = new Thread(new Runnable() {
          @Override
          public void run() {
              // Only _id is projected because the count of returned rows is all that is used.
              Cursor cursor = mContext.getContentResolver().query(
                      NotificationsContract.Images.CONTENT_URI,
                      new String[] {"_id"}, "id_notification = ?",
                      new String[] {String.valueOf(idNotification)}, null);
              final String numImages = cursor != null ? String.valueOf(cursor.getCount()) : "0";
              if (cursor != null) {
                  cursor.close();
              }

              cursor = mContext.getContentResolver().query(
                      NotificationsContract.Videos.CONTENT_URI,
                      new String[] {"_id"}, "id_notification = ?",
                      new String[] {String.valueOf(idNotification)}, null);
              // Despite its name, this holds the combined string, for example "5:0" when the video
              // cursor is null; a null cursor counts as zero.
              final String numVideos = cursor != null ? (numImages + ":" + String.valueOf(cursor.getCount())) : (numImages + ":0");
              if (cursor != null) {
                  cursor.close();
              }

              // The map is written from this background thread.
              thumbTextCache.put(String.valueOf(idNotification), new SoftReference<>(numVideos));

              // Publicar los contadores en la UI.
              mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                      String numPhotos = numVideos.substring(0, numVideos.indexOf(':'));
                      String numVid = numVideos.substring(numVideos.indexOf(':') + 1);

                      images.setText(numPhotos);
                      videos.setText(numVid);

                      // Asks the adapter's views to rebind after the counters are set.
                      notifyDataSetChanged();
                  }
              });
          }
      }, "LoadTextsForThumbsThread");
      th.start();
  }

  /**
   * getItemViewType detects a header by its "Nombre:" prefix, so the format must keep that prefix.
   * The count is the number of image rows that the cursor returned for notification i.
   */
  private void addHeaderRowTitle(Cursor cursor, int i) {
    String galleryTitle = "Nombre: " + mNotifications.get(i).getTitle() +
            " NumeroFotos: " + cursor.getCount();
    imgGalleryPaths.add(galleryTitle);
  }

  private void drawBlanketViews() {
    // The bound is recomputed on each pass as the list grows, so the list is always padded to a
    // multiple of four. With a size of 5, the loop adds at i=0 (5%4=1), i=1 (6%4=2) and i=2
    // (7%4=3), and stops at size 8 because 8%4=0.
    for (int i = 0; i < imgGalleryPaths.size() % 4; i++) {
      imgGalleryPaths.add("Blanket");
    }
  }

  /**
   * Bitmap de la cubierta por defecto
   *
   * @return bitmap
   */
  private Bitmap getDefaultCoverBitmap() {
    // Decoded on first use, then reused for every image cell that has a null URL.
    if (mDefaultCoverBitmap == null) {
      mDefaultCoverBitmap = BitmapFactory
              .decodeResource(mContext.getResources(), R.drawable.logo_advertiser);
    }
    return mDefaultCoverBitmap;
  }

  /**
   * Bitmap del icono que indica que hay una noticia nueva
   *
   * @return bitmap
   */
  private Bitmap getIconNewBitmap() {
    if (mIconNewBitmap == null) {
      // Picks not_right_black when tipoItemListaNotificaciones is 3, and arrow for any other
      // value; the result is decoded once and cached.
      mIconNewBitmap = BitmapFactory.decodeResource(
              mContext.getResources(),
              AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3 ?
                      R.drawable.not_right_black : R.drawable.arrow);
    }
    return mIconNewBitmap;
  }

  private Bitmap getIconOverlappingFramesBitmap() {
    if (mIconFramesBitmap == null) {
      // Same choice and caching as getIconNewBitmap, held in a separate field.
      mIconFramesBitmap = BitmapFactory.decodeResource(
              mContext.getResources(),
              AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3 ?
                      R.drawable.not_right_black : R.drawable.arrow);
    }
    return mIconFramesBitmap;
  }

  /**
   * Rebuilds imgGalleryPaths from scratch. A notification whose cursor is null or empty adds
   * nothing. Otherwise the list is padded, one header is added and the list is padded again, so on
   * a four-column grid the header fills a row of its own. Example: with 6 entries, padding gives
   * 8, the header gives 9, and padding gives 12 before the image URLs follow.
   */
  private void getImagesURLFromListNotifications() {
    Cursor cursor;
    imgGalleryPaths = new ArrayList<>();
    String[] columns = new String[]{"image_url"};

    for (int i = 0; i < mNotifications.size(); i++) {
      cursor = mContext.getContentResolver().query(
              NotificationsContract.Images.CONTENT_URI, columns,
              "id_notification = ?", new String[]{mNotifications.get(i).get_id()}, "_id desc");
      if (cursor != null && cursor.getCount() > 0) {
        drawBlanketViews();
        addHeaderRowTitle(cursor, i);
        drawBlanketViews();

        while (cursor.moveToNext()) {
          // A NULL image_url column adds a null entry, which getRowView shows with the default
          // cover.
          imgGalleryPaths.add(cursor.getString(cursor.getColumnIndex(columns[0])));
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Establece el color del hover de las rows.
   */
  private void setRowSelector(View convertView){
    // Color.parseColor throws IllegalArgumentException if any of the three configured hex strings
    // is malformed.
    int noColor = mContext.getResources().getColor(R.color.white);
    int csBackground = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
    int csIconColor = Color.parseColor(AppConfigUtils.getConfiguration(mContext).hoverColorHEX);
    int csForeground = Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX);

    StateListDrawable states = new StateListDrawable();
    states.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(csBackground));
    states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(csBackground));
    // StateListDrawable uses the first state set that matches, so this empty catch-all must stay
    // last. Focused or pressed rows show the main colour, and every other row shows white.
    states.addState(new int[] { }, new ColorDrawable(noColor));
    convertView.setBackgroundDrawable(states);
  }




  public void activateEditMode() {
    editModeActivated = true;
    // Clears the selection of every notification when edit mode starts.
    for (Notification notification : mNotifications) {
      notification.setSelected(false);
    }
  }

  public void deactivateEditMode() {
    editModeActivated = false;
  }



  @Override
  public int getCount() {
    // Counts grid cells, including headers and fillers, not notifications.
    return imgGalleryPaths.size();
  }

  public Filter getFilter(int viewTypeCount) {
    // Filtering runs on a new ArrayAdapter over mNotifications, and the int is passed as that
    // adapter's layout resource argument.
    ArrayAdapter<Notification> adapter = new ArrayAdapter<>(mContext, viewTypeCount, mNotifications);
    return adapter.getFilter();
  }

  @Override
  public int getItemViewType(int position) {
    int type;
    // "Blanket" is tested before "Nombre:". A null entry, and any string with neither prefix, is
    // typed 1 and treated as an image URL.
    if (imgGalleryPaths.get(position) != null && imgGalleryPaths.get(position).startsWith("Blanket")) {
      type = 3;
    } else if (imgGalleryPaths.get(position) != null && imgGalleryPaths.get(position).startsWith("Nombre:")) {
      type = 2;
    } else {
      type = 1;
    }
    return type;
  }

  @Override
  public View getRowView(int position, View convertView, ViewGroup parent) {
    View view;
    final String urlPath = imgGalleryPaths.get(position);
    int type = getItemViewType(position);
    // Type 1 is an image cell, type 2 a header and type 3 a filler.
    if (type == 1) {
      /**
       * Para cada row, comprobamos si ya se ha creado previamente para reutilizarla.
       * Si no es así, la inflamos usando LayoutInflater apuntando a layout tipo:
       * gallery_row_tablet_m1.
       *
       * Si ya se ha creado, la obtenemos directamente.
       */
      if (convertView == null || !(convertView.getTag() instanceof GalleryHolder)) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.gallery_row_tablet_m1, parent, false);
        setRowSelector(view);
        final GalleryHolder galleryHolder = new GalleryHolder();
        final ViewGroup rootNode = (ViewGroup) view.findViewById(R.id.rootNode);
        setRootViewSize(rootNode);
        String mColor = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
        galleryHolder.coverImage = (ImageView) view.findViewById(R.id.imgCover);
        galleryHolder.urlPath = urlPath;

        view.setTag(galleryHolder);
        if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 1) {
          FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
        }
      } else {
        view = convertView;
      }
      final GalleryHolder galleryHolder = (GalleryHolder) view.getTag();
      // The listener is set again on each bind, so a recycled view opens the URL of its current
      // position.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(mContext, ImageGalleryActivity.class);
          ArrayList<String> imgGalleryPaths = new ArrayList<>();
          imgGalleryPaths.add(urlPath);
          // The gallery receives a list of just this one URL, with 0 as the selected index.
          i.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", imgGalleryPaths);
          i.putExtra("com.bridario.puublix2.extra.pos_image_selected", Integer.parseInt("0"));
          mContext.startActivity(i);
          mContext.overridePendingTransition(R.anim.activity_open_enter,
                  R.anim.activity_close_exit);
        }
      });
      /**
       * Mostramos la imagen de la notificación en la ImageView "imgCover".
       * Si no hay URL, se muestra la cubierta por defecto.
       */
      if (urlPath != null) {
        galleryHolder.coverImage.setVisibility(View.VISIBLE);
        // All listener callbacks are empty; the placeholders and the failure image come from
        // options.
        imageLoader.displayImage(urlPath, galleryHolder.coverImage, options, new SimpleImageLoadingListener() {
          @Override
          public void onLoadingStarted(String imageUri, View view) {}

          @Override
          public void onLoadingFailed(String imageUri, View view,
                                      FailReason failReason) {}

          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}

        }, new ImageLoadingProgressListener() {
          @Override
          public void onProgressUpdate(String imageUri, View view, int current, int total) {}
        });
      } else {
        galleryHolder.coverImage.setVisibility(View.VISIBLE);
        galleryHolder.coverImage.setImageBitmap(getDefaultCoverBitmap());
      }
    } else if (type == 2) {
      // A view is reused only if its tag is a GalleryTitleHolder.
      if (convertView == null || !(convertView.getTag() instanceof GalleryTitleHolder)) {
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.gallery_row_title_tablet_m1, parent, false);
        GalleryTitleHolder galleryTitleHolder = new GalleryTitleHolder();
        final ViewGroup rootNode = (ViewGroup) view.findViewById(R.id.rootNode);
        setRootViewSize(rootNode);
        galleryTitleHolder.galleryTitle = (TextView) view.findViewById(R.id.txtGalleryTitle);
        view.setTag(galleryTitleHolder);
        if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 1) {
          FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
        }
      } else {
        view = convertView;
      }

      GalleryTitleHolder galleryTitleHolder = (GalleryTitleHolder) view.getTag();
      // Shows the whole header string, including the "Nombre:" and "NumeroFotos:" labels.
      galleryTitleHolder.galleryTitle.setText(urlPath);
    }else if (type == 3) {
        // Filler cells ignore convertView and inflate a new view on each call.
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.gallery_blanket_row_tablet_m1, parent, false);
        GalleryTitleHolder galleryTitleHolder = new GalleryTitleHolder();
        final ViewGroup rootNode = (ViewGroup) view.findViewById(R.id.rootNode);
        setRootViewSize(rootNode);
        return view;
    }else {
      view = null;
    }
    return view;
  }

  public void setRootViewSize(ViewGroup rootNode) {
    // Set view dimension
    ViewGroup.LayoutParams rootParams = rootNode.getLayoutParams();
    // Example: a 1200 px wide grid with 4 columns gives a width of 300 and a height of (300/10)*8
    // = 240. Integer division truncates, so a width of 305 also gives a height of 240. A grid that
    // has not been laid out yet has width 0, which gives 0 for both sizes.
    rootParams.width = gridView.getWidth() / gridView.getNumColumns();
    rootParams.height = (rootParams.width / 10) * 8; // Inverse 10/8 -> 8/10. 100 * 4/5
  }


  /**
   * Hace referencia a los elementos incluidos en las rows correspondientes a las imágenes de la galería.
   */
  class GalleryHolder {
    LinearLayout layoutContainer;
    ImageView coverImage;
    String urlPath;
  }

  /**
   * Hace referencia a los elementos incluidos en las rows correspondientes a los títulos de la galería.
   */
  class GalleryTitleHolder {
    LinearLayout layoutContainer;
    TextView galleryTitle;
  }
}
