/*
 * Builds one list row per Regalo and carries out the points redemption for it as an HTTP POST to
 * the backend. The constructor reads the device id, API key and login flag once from the default
 * SharedPreferences, and every row and every BuyProduct task share those values. Tapping a row's
 * button checks login and stock, asks for confirmation, then runs a new BuyProduct. That task
 * shows the adapter's progress dialog in onPreExecute, dismisses it in onPostExecute and reports
 * the result. On success it calls refreshData on the host activity, so the Activity passed in must
 * be a FidelizacionActivity.
 */
package net.bridario.core.v2.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Regalo;
import net.bridario.core.v2.model.Usuario;
import net.bridario.core.v2.ui.BuyedDialog;
import net.bridario.core.v2.ui.FidelizacionActivity;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import unnamed.AppConfigUtils;

/**
 * Adaptador para dibujar la lista de regalosArray
 */
public class RegalosAdapter extends ArrayAdapter<Regalo> {

    // Array con los datos que dibujará el listview.
    private final List<Regalo> mRegalos;
    /**
     * Kept as an Activity rather than a plain Context because rows start activities with
     * overridePendingTransition and BuyProduct casts it to FidelizacionActivity.
     */
    private final Activity mContext;
    /**
     * Created only in BuyProduct.onPreExecute when that task's showProgressDialog is true, and
     * dismissed in its onPostExecute; the field is shared by every task this adapter starts.
     */
    private ProgressDialog progress;
    public boolean isScrolling;
    /**
     * Cached bitmaps filled lazily by their getters, so each resource is decoded at most once per
     * adapter.
     */
    private Bitmap mDefaultCoverBitmap;
    private Bitmap mIconNewBitmap;
    private Bitmap mIconFramesBitmap;
    private SharedPreferences mPreferences;

    private FragmentManager fragmentManager;
    // Usuario de la actividad.
    private final Usuario mUser;
    /**
     * Created on the thread that builds the adapter, so runnables posted to it run on that
     * thread's looper.
     */
    private Handler mHandler = new Handler(); // Manejador de hilos.
    /**
     * Filled in the constructor; an empty value hides every redeem button and is sent as the
     * idUserDevice form field.
     */
    private String idUserDevice="";
    /**
     * Sent as the X-API-KEY request header by BuyProduct.
     */
    private String x_api_key="";
    /**
     * Read only once, so a login made after the adapter is built is not seen until a new adapter
     * is created.
     */
    private boolean isUserLogged = false;
    private HashMap<String, SoftReference<String>> thumbTextCache =new HashMap<String, SoftReference<String>>();
    boolean editModeActivated;
    protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Constructor
     *  @param ctx          El contexto donde se llama al adaptador.
     * @param listRegalos    Contenido de la lista.
     * @param user           Usuario de la actividad.
     * @param fragmentManager Gestor de fragmentos.
     */
    public RegalosAdapter(Activity ctx, List<Regalo> listRegalos, Usuario user, FragmentManager fragmentManager)
    {
        // The list is passed to ArrayAdapter as its backing store, so getItem(position) and
        // mRegalos.get(position) read the same list.
        super(ctx, R.layout.list_item_m4_fidelizacion, android.support.v4.R.id.title, listRegalos);
        this.mContext = ctx;
        this.mRegalos = listRegalos;
        this.mUser = user;
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        // Shows default_img when the URI is empty or loading fails, and caches in memory and on
        // disk; RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        // These preference keys are read here only; later changes to them do not reach an existing
        // adapter.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        idUserDevice = mPreferences.getString("id_device","");
        x_api_key = mPreferences.getString("X-API-KEY", "");
        isUserLogged = mPreferences.getBoolean("is_user_logged", false);
    }

    /**
     * Decodes logo_app on first call and returns the same Bitmap afterwards.
     */
    private Bitmap getDefaultCoverBitmap() {
        if (mDefaultCoverBitmap == null) {
            mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_app);
        }
        return mDefaultCoverBitmap;
    }

    /**
     * Decodes the arrow drawable on first call and caches it in mIconNewBitmap.
     */
    private Bitmap getIconNewBitmap() {
        if (mIconNewBitmap == null) {
            mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
        }
        return mIconNewBitmap;
    }

    /**
     * Decodes the same arrow drawable again, but caches it separately in mIconFramesBitmap.
     */
    private Bitmap getIconOverlappingFramesBitmap() {
        if (mIconFramesBitmap == null) {
            mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
        }
        return mIconFramesBitmap;
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Holds the row's view references; getView fills it and stores it as the row's tag.
     */
    class RegaloHolder {
        LinearLayout layoutContainer;
        TextView title;
        TextView description;
        ImageView coverImage;
        TextView points;
        Button btnCanjear;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Item for this row; the click listeners below capture it and position as finals.
        final Regalo regaloItemHolder = getItem(position);
        // Contenedor con las vistas del regalo.
        RegaloHolder holder = null;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Cargar vista de CUSTOM LAYOUT
        view = inflater.inflate(R.layout.list_item_m4_fidelizacion, parent, false);
        holder = new RegaloHolder();
        ViewGroup rootNode =  (ViewGroup) view.findViewById(R.id.rootNode);
        // Accedemos a los objetos del custom layout
        holder.layoutContainer = (LinearLayout)view.findViewById(R.id.layoutPhoto);
        holder.title = (TextView)view.findViewById(R.id.titleProduct);
        holder.description = (TextView)view.findViewById(R.id.descriptionProduct);
        holder.points = (TextView)view.findViewById(R.id.textPoints);
        holder.btnCanjear = (Button) view.findViewById(R.id.btnCanjear);

        // Set the View Tag
        view.setTag(holder);
        // Picks the font from tipoInterfaz: 3 uses Roboto Light, 1, 2, 4, 7 and 9 use Roboto
        // Regular, and any other value leaves the layout's fonts unchanged.
        switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
            case 1:
            case 2:
            case 4:
                FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 7:
            case 9:
                FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
        }
        // Reads back the holder just stored with setTag, so holder stays the same object.
        holder = (RegaloHolder) view.getTag();
        // Añade título
        holder.title.setText(regaloItemHolder.getmName());
        holder.description.setText(regaloItemHolder.getmDescription());
        // Appends the localized _puntos string to the point value, e.g. points "150" gives "150"
        // followed by that suffix.
        holder.points.setText(regaloItemHolder.getmPoints() + mContext.getResources().getString(R.string._puntos));
        // Color.parseColor needs a "#RRGGBB" or "#AARRGGBB" string and throws
        // IllegalArgumentException on anything else.
        holder.points.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        // Both states use a bordered background with the foreground color; the first uses the main
        // color, the second the hover color.
        StateListDrawable stateDrawable = AppConfigUtils.createStateDrawable(
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX),
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        holder.btnCanjear.setBackgroundDrawable(stateDrawable);
        holder.btnCanjear.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        // Stock is parsed as an integer: stock "0" or an empty device id hides the button, while
        // stock "3" with a device id set shows it.
        if((Integer.parseInt(regaloItemHolder.getmStock()) == 0) || (idUserDevice.equals(""))) {
            holder.btnCanjear.setVisibility(View.GONE);
        }else{
            holder.btnCanjear.setVisibility(View.VISIBLE);
        }
        // Final copy so the posted Runnable below can reach the holder.
        final RegaloHolder finalHolder = holder;
        holder.btnCanjear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Checks run in order: login flag, then stock read again from mRegalos when the tap
               // happens, then a yes/no confirmation dialog.
               if(isUserLogged) {
                   if (Integer.parseInt(mRegalos.get(position).getmStock()) != 0) {
                       new AlertDialog.Builder(mContext)
                               .setTitle(mContext.getResources().getString(R.string.canjear_puntos))
                               .setMessage(mContext.getResources().getString(R.string.canjear_puntos_question))
                               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               // Checks the network before starting the task;
                                               // without it only a toast is shown and nothing is
                                               // sent.
                                               if (Utils.networkAvailable(mContext)) {
                                                   try {
                                                       // A new task for each confirmation, because an
                                                       // AsyncTask instance can be executed only once.
                                                       BuyProduct buyproduct = new BuyProduct();
                                                       buyproduct.setShowProgressDialog(true);
                                                       buyproduct.setIdItemExchange(mRegalos.get(position).getmId());
                                                       // The URL arrives in doInBackground as params[0].
                                                       buyproduct.execute("https://www.app-backend.example/api/points/purchaseitem/format/json");
                                                       dialog.dismiss();
                                                   } catch (Exception e) {
                                                   }

                                               }else {
                                                   Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet_para_ejecutar_la_accion, Toast.LENGTH_SHORT).show();
                                               }
                                           }
                                       }
                               ).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                           }
                       }).show();
                   }else{
                       Toast.makeText(mContext, mContext.getResources().getString(R.string.canjear_puntos_no_stock), Toast.LENGTH_SHORT).show();

                   }
               } else {
                   Toast.makeText(mContext, mContext.getResources().getString(R.string.please_login), Toast.LENGTH_SHORT).show();
               }
            }
        });
        // CREATE DYNAMIC IMAGE
        final LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 130),
                Utils.convertFromDipToPixels(mContext, 130));
        // The cover ImageView is built in code at 130dp by 130dp, converted to pixels for the
        // screen density, and added to layoutPhoto below.
        final ImageView coverImage = new ImageView(mContext);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setClickable(true);
        // The listeners are empty, so placeholder and error images come only from options.
        imageLoader.displayImage(Utils.getUriForImageThumb(regaloItemHolder.getmImage()), coverImage,  options,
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
        // Al hacer click en la imagen, ampliarla
        coverImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The gallery receives a single image, so it opens at index 0.
                String valueImage = "0";
                ArrayList<String> imagesUrl = new ArrayList<String>();
                // Every "_thumb" is removed from the image path before it is passed to the
                // gallery.
                imagesUrl.add(regaloItemHolder.getmImage().replace("_thumb",""));
                Intent intent = new Intent(mContext, ImageGalleryActivity.class);
                intent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", imagesUrl);
                intent.putExtra("com.bridario.puublix2.extra.pos_image_selected", Integer.parseInt(valueImage));
                mContext.startActivity(intent);
                mContext.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);

            }
        });
        // ADD CREATED UI OBJECTS TO INVISIBLE LAYOUT THAT EXIST IN CARD_LIST_LAYOUT
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                finalHolder.layoutContainer.addView(coverImage,sizeParams);
            }
        });

        return view;
    }


    /**
     * Tarea asíncrona que canjea un producto por puntos.
     */
    public class BuyProduct extends AsyncTask<String, String, String> {

        /**
         * Read in onPreExecute; it must be set before execute, because it has no effect after the
         * task starts.
         */
        private boolean showProgressDialog = false;
        /**
         * Must be set before execute; it is sent as the idItemToExchange form field.
         */
        private String idItemExchange ="";
        /**
         * Stays 0 on any status other than 200 or 401, so nothing is shown besides dismissing
         * the dialog. Set to 3 on IOException.
         */
        int opcionDevuelta = 0; // 0 --> nada, 1 --> ok, 2 --> no points, 3 --> network error
        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(String... params) {
            // Creating HTTP client
            HttpClient httpClient = new DefaultHttpClient();
            // Creating HTTP Post
            HttpPost httpPost = new HttpPost(params[0]);
            // Adding header
            httpPost.addHeader("X-API-KEY", x_api_key);
            // Building post parameters
            // key and value pair
            String responseText = "";
            try {
                // The form body holds two fields, idUserDevice and idItemToExchange, URL-encoded
                // as UTF-8.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
                nameValuePair.add(new BasicNameValuePair("idUserDevice", idUserDevice));
                nameValuePair.add(new BasicNameValuePair("idItemToExchange", getIdItemExchange()));
                // Url Encoding the POST parameters
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
                // Making HTTP Request
                HttpResponse response = httpClient.execute(httpPost);
                // The body is read before the status is checked, so it is returned whatever the
                // status code is.
                responseText = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                // Status 200 sets 1 (redeemed) and 401 sets 2 (shown as not enough points); any
                // other status leaves 0.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    opcionDevuelta =1;

                } else if(statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
                    opcionDevuelta =2;

                }

            } catch (IOException e) {
                // Any IOException from encoding, the request or reading the body sets 3, shown as
                // a missing connection.
                opcionDevuelta = 3;
            } finally {
                // Runs on every outcome, releasing the connections of this task's own client.
                httpClient.getConnectionManager().shutdown();
            }

            // Returns the body, or "" after an IOException. onPostExecute decides from
            // opcionDevuelta, not from this value.
            return responseText;
        }

        public String getIdItemExchange() {
            return idItemExchange;
        }



        /**
         * Indica si se muestra el diálogo de progreso (ruedita de cargando...)
         * @return true si se debe mostrar el dialogo, false si no
         */
        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground, so the toasts and activity calls below
            // may touch the UI.
            super.onPostExecute(result);

            progress.dismiss();
            // The outcome comes from opcionDevuelta, set in doInBackground, and not from the
            // result string.
            switch (opcionDevuelta){
                case 0: // nada
                    break;
                case 1:

                    // On success, opens BuyedDialog, shows a toast and asks the host activity to
                    // reload its data.
                    Intent intent = new Intent(mContext, BuyedDialog.class);
                    mContext.startActivity(intent);
                    Toast.makeText(mContext, R.string.buyed_product, Toast.LENGTH_SHORT).show();
                    ((FidelizacionActivity)mContext).refreshData();
                    break;
                case 2:
                    Toast.makeText(mContext, R.string.no_enough_points, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet_para_ejecutar_la_accion, Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            if(showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.canjeando_producto));
                progress.setMessage(mContext.getResources().getString(R.string.procesando_));
                progress.setCancelable(false);
                progress.show();
            }
        }

        /**
         * Setter used by the redeem click handler before execute.
         */
        public void setIdItemExchange(String idItemExchange) {
            this.idItemExchange = idItemExchange;
        }

        /**
         * Activa o desactiva el diálogo de progreso (ruedita de cargando...)
         * @param showProgressDialog el diálogo se activará si es true
         */
        public void setShowProgressDialog(boolean showProgressDialog) {
            // Setter for the flag read by onPreExecute.
            this.showProgressDialog = showProgressDialog;
        }
    }
}
