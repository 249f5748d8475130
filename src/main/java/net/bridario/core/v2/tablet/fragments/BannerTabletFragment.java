/*
 * Shows a self-advancing strip of clickable banner images built from notifications in one
 * configured category. Five seconds after the view is created, a posted task queries the
 * notifications provider for matching ids, collects each notification's first image URL and first
 * video URL into two parallel lists, adds one ImageView per image to a ViewFlipper, and starts the
 * flip loop. The loop and the click listener share the flipper's displayed-child index, which
 * works because both lists grow in step. The active flag and onDestroyView stop the delayed
 * callbacks on the shared Handler.
 */
package net.bridario.core.v2.tablet.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

public class BannerTabletFragment extends Fragment {
    private ViewGroup mRootView;
    private Context mContext;
    private ViewFlipper mBannerFlipperView;
    /**
     * Read by flipController before each repost; cleared on view or fragment destruction so the
     * loop stops.
     */
    private boolean active = true;
    /**
     * Delay in milliseconds between flips, so each banner stays about six seconds.
     */
    protected static final long TIME_BETWEEN_BANNERS = 6000L;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One image URL per banner, in the order the flipper children are added.
     */
    private ArrayList<String> listaFotos = new ArrayList<String>();
    /**
     * Link for each banner at the same index as listaFotos; an empty string marks a banner without
     * a link.
     */
    private ArrayList<String> urlVideo = new ArrayList<String>();
    /**
     * Notification ids from the first query, read in order by the per-id image and video lookups.
     */
    ArrayList<Integer> listaIdFotos = new ArrayList<Integer>();
    DisplayImageOptions options;
    private int positionFlipper;

    /**
     * Runs the initial load and every flip on the thread that created the fragment; onDestroyView
     * clears all its pending messages.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.banner_tablet_fragment, null);
        mBannerFlipperView = (ViewFlipper)mRootView.findViewById(R.id.banner_flipper);
        // Kept in a field because the delayed runnable, image loader setup and click listener all
        // use it later.
        mContext = getActivity();

        setupImageWorker();

        mBannerFlipperView.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slidein_right_to_left));
        mBannerFlipperView.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slideout_right_to_left));

        // Loading is deferred by 5000 ms, so banners appear only after that delay. The first flip
        // follows at once, so the loop starts on the second child when there are several.
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                NotificationFilter mFilter = new NotificationFilter();
                // One placeholder, bound below to the configured banner category id.
                mFilter.setSelection("id_category IN (?)");
                mFilter.setSelectionArgs(new String[]{String.valueOf(AppConfigUtils.getConfiguration(mContext).idBannerCategory)});
                ObtenerFotos(mFilter);
                setBanners();
                flipController.run();
            }
        }, 5000);

        return mRootView;
    }

    private void ObtenerFotos(NotificationFilter _filter){
        // All three lists are reset, so a repeated call rebuilds them instead of appending to old
        // results.
        listaFotos.clear();urlVideo.clear();listaIdFotos.clear();

        // Only the id is needed here; images and videos are fetched per id in the loop below.
        String[] projection = new String[]{
                "_id"
        };

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, projection, _filter.getSelection(),
                    _filter.getSelectionArgs(), _filter.getSortOrder());
            while (cursor.moveToNext()){
                Notification notification = new Notification();

                notification.set_id(cursor.getString(cursor.getColumnIndex("_id")));

                //Obtencion Id Noticia
                int _idNotificacion = cursor.getInt(cursor.getColumnIndex("_id"));
                //Añadimos _idNotificacion a un Arraylist<Integer>
                listaIdFotos.add(_idNotificacion);


            }
        }
        catch (Exception e) {
            // A failed query is logged and leaves whatever ids were read so far, possibly none, so
            // no banners are built.
            Debug.LogError(e);
        }
        finally {
            // Runs on both success and failure, so the cursor is closed on every path.
            if (cursor != null) cursor.close();
        }


        /**
         * ------------------- Recorremos el Arraylist Con los ID de las Noticias -------------------
         */
        for(int i=0; i<listaIdFotos.size();i++){

            /**
             * ------------------- Cuando un _idNotificacion concuerda con un id de tabla fotos -------------------
             */
            //Proyeccion:
            String[] proyeccionImagen = new String[] {

                    "image_url"

            };
            //Hacemos una consulta directa a la tabla fotos
            Cursor cursorImagen = mContext.getContentResolver().query(NotificationsContract.Images.CONTENT_URI,proyeccionImagen,
                    "id_notification = ?",
                    new String[]{listaIdFotos.get(i).toString()}, null);

            cursorImagen.getCount();

            if (cursorImagen!= null && cursorImagen.getCount()>0){
                // Shown as soon as any notification has an image.
                this.mRootView.setVisibility(View.VISIBLE);
                // Solo se toma la primera imagen de cada noticia
                if (cursorImagen.moveToNext()){
                    String columName = cursorImagen.getString(cursorImagen.getColumnIndex(proyeccionImagen[0]));
                    listaFotos.add(columName);
                }

            }
            if (cursorImagen != null) cursorImagen.close();

            String[] proyeccion = new String[] {
                    "url_video"
            };

            Cursor cursor2 = mContext.getContentResolver().query(NotificationsContract.Videos.CONTENT_URI,proyeccion,
                    "id_notification = ?",new String[]{
                            listaIdFotos.get(i).toString()
                    },null);
            int tamanyo = cursor2.getCount();

            // The size guard adds a video only when this notification has just added an image. A
            // video on an image-less notification is skipped, which keeps the lists aligned.
            if (cursor2!=null && cursor2.getCount()>0 && urlVideo.size() < listaFotos.size()){
                if (cursor2.moveToNext()) {
                    String columNombre = cursor2.getString(cursor2.getColumnIndex(proyeccion[0]));
                    urlVideo.add(columNombre);
                }
            }
            if (cursor2 != null) cursor2.close();

            // A notification with an image but no video still gets one empty entry, so the click
            // listener has an entry to read and shows the "no link" message for it.
            if (tamanyo == 0 && urlVideo.size() < listaFotos.size()){
                urlVideo.add("");
            }
        }
    }

    private void setBanners(){
        // Children are added in listaFotos order, so flipper child i matches urlVideo entry i.
        for (int i = 0; i < listaFotos.size(); i++) {
            ImageView imgFoto = new ImageView(mContext);imgFoto.setScaleType(ImageView.ScaleType.FIT_XY);imgFoto.setClickable(true);imgFoto.setOnClickListener(mediaClickListener);
            // Loading is asynchronous: the empty ImageView goes into the flipper right away and is
            // filled once the image arrives. The callbacks here do nothing.
            imageLoader.displayImage(Utils.getUriForImageThumb(listaFotos.get(i)), imgFoto, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {

                                }
                            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current,
                                             int total) {

                }
            });
            mBannerFlipperView.addView(imgFoto);
        }
    }

    private void setupImageWorker() {
        // Sets up the shared ImageLoader instance with default configuration before any
        // displayImage call.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this.mContext));
        // Bitmaps are cached only in memory, not on disk. RGB_565 uses two bytes per pixel and
        // drops transparency, roughly halving memory compared with ARGB_8888.
        this.options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    private Runnable flipController = new Runnable() {
        public void run() {
            // ViewFlipper wraps from the last child back to the first, so the banners cycle.
            mBannerFlipperView.showNext();
            if (active)
                mHandler.postDelayed(flipController, TIME_BETWEEN_BANNERS);
        }
    };

    View.OnClickListener mediaClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The displayed child's index doubles as the urlVideo index because of the alignment
            // kept in ObtenerFotos.
            int posicion = mBannerFlipperView.getDisplayedChild();
            try{
                Uri uri_nuevo = Uri.parse(urlVideo.get(posicion));

                // Entries stored as "" for image-only banners take the toast branch instead of
                // opening a viewer.
                if(!uri_nuevo.toString().equals("")) {
                    // Started before the view intent, with the banner category id and context it
                    // is given here.
                    OpenCategoryTask openCategoryTask = new OpenCategoryTask();

                    openCategoryTask.setIdCategoria(String.valueOf(AppConfigUtils.getConfiguration(mContext).idBannerCategory));
                    openCategoryTask.setmContext(mContext);

                    openCategoryTask.execute();

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(uri_nuevo);
                    // NEW_TASK lets the link open in whatever app handles ACTION_VIEW for that
                    // URI.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }else {
                    Toast.makeText(mContext, R.string.este_banner_no_contiene_enlace_asociado, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                // Any failure here, such as no app handling the URI or an index outside urlVideo,
                // ends in this generic error toast.
                Toast.makeText(mContext, R.string.error_intentando_acceder_al_enlace_asociado, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // This only sets the flag; the flip loop is restarted only by the runnable posted in
        // onCreateView.
        active = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        active = false;
        // Passing null removes every pending runnable, including the initial load if it has not
        // run yet.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
    }

}
