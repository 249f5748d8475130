/*
 * Shows an advertiser's positions as colored, clustered markers on a Google map, with a header bar
 * and a dialog that filters the markers by group; the positions come as JSON from a web service.
 * onCreate builds the widgets and starts GetPosiciones. Meanwhile onResume asks the map fragment
 * for its map, and onMapReady creates the cluster manager through setUpClusterer. Either side may
 * finish first, and the parsed positions reach the cluster manager through whichever one runs
 * second. Parsed positions and groups live in activity fields (mPositions, mGrupos, hashMapGrupos,
 * grupos, isSelectedArray), which the tasks fill on the UI thread and the group dialog reads.
 * Confirming the dialog either rebuilds the clusters from the chosen groups or, when nothing is
 * chosen, clears everything and fetches again.
 */
package net.bridario.core.v2.ui;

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
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.clustering.Cluster;
import net.bridario.core.v2.clustering.ClusterManager;
import net.bridario.core.v2.clustering.IconGenerator;
import net.bridario.core.v2.clustering.view.DefaultClusterRenderer;
import net.bridario.core.v2.model.Grupo;
import net.bridario.core.v2.model.LocationInfoWindowsAdapter;
import net.bridario.core.v2.model.Posicion;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Plain map info-window clicks reach onInfoWindowClick only until setUpClusterer points the map's
 * listener at the cluster manager. After that, the four cluster callbacks below receive the
 * clicks.
 */
public class MapsActivity extends FragmentActivity implements
        View.OnClickListener, GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<net.bridario.core.v2.model.Posicion>,
        ClusterManager.OnClusterInfoWindowClickListener<net.bridario.core.v2.model.Posicion>,
        ClusterManager.OnClusterItemClickListener<net.bridario.core.v2.model.Posicion>,
        ClusterManager.OnClusterItemInfoWindowClickListener<net.bridario.core.v2.model.Posicion> {

    static double myLat;
    static double myLng;
    private SharedPreferences mPreferences;
    /**
     * Assigned in the field initializer, so it already holds the activity when onCreate runs, and
     * the dialog and task code can use it as a Context.
     */
    private Context mContext = this;
    /**
     * Layout root node.
     */
    private ViewGroup mLayoutRootNode;
    ProgressDialog progress;
    GoogleMap map;
    private ArrayList<NotificationLocation> mLocationsAvailable;
    List<LatLng> listLocations = new ArrayList<LatLng>();
    /**
     * Holds every position parsed by GetPosiciones. The task appends to it without clearing it.
     * Only the empty-selection branch of the group dialog clears it, just before fetching again.
     */
    private ArrayList<Posicion> mPositions = new ArrayList<>();
    /**
     * Gets one entry for each group listed under each position, so the same group id can appear
     * many times. The dialog matches against these entries by title.
     */
    private ArrayList<Grupo> mGrupos = new ArrayList<>();
    /**
     * Groups checked in the dialog. Checking one title adds every mGrupos entry that carries that
     * title, duplicates included.
     */
    private ArrayList<Grupo> mGruposElegidos = new ArrayList<>();
    /**
     * Handed to LocationInfoWindowsAdapter and looked up by marker in onInfoWindowClick.
     */
    Map<Marker, Posicion> hashMapPosiciones = new HashMap<>();
    /**
     * Keyed by group id, so a repeated id keeps only the last Grupo parsed for it. The dialog's
     * title and checked-state arrays are built from this map.
     */
    Map<String, Grupo> hashMapGrupos = new HashMap<String, Grupo>();
    DisplayImageOptions options; // complete configuration
    /**
     * Created in onCreate with inSampleSize 1, which decodes at full resolution.
     */
    BitmapFactory.Options bmOptions ;
    /**
     * Returns the response stream only when the status is 200. Any other status, or any exception
     * while casting, connecting or reading the status, gives null. The URL constructor and
     * openConnection run outside the try, so a malformed address still throws IOException to the
     * caller. The caller must close a non-null stream.
     */
    private static InputStream OpenHttpConnection(String urlString) throws IOException {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        } catch (Exception ex) {
        }
        return in;
    }

    /**
     * overridePendingTransition has to follow finish so that the custom close animation replaces
     * the default one. The device then vibrates through Utils.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
        Utils.vibrate(this);
    }

    /**
     * Blocks while downloading, so it must run off the UI thread unless the thread policy allows
     * network use. It returns null on IOException, and also when the bytes cannot be decoded as an
     * image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a color name from the service to a marker hue. Matching is exact and case-sensitive, so
     * "red" or an unknown name falls through to 0, which is the same value as HUE_RED. A null name
     * throws NullPointerException from the string switch.
     */
    private float getHUE(String color) {
        float ret = 0;
        switch (color) {
            case "Blue":
                ret = BitmapDescriptorFactory.HUE_BLUE;
                break;
            case "Orange":
                ret = BitmapDescriptorFactory.HUE_ORANGE;
                break;
            case "Azure":
                ret = BitmapDescriptorFactory.HUE_AZURE;
                break;
            case "Cyan":
                ret = BitmapDescriptorFactory.HUE_CYAN;
                break;
            case "Green":
                ret = BitmapDescriptorFactory.HUE_GREEN;
                break;
            case "Magenta":
                ret = BitmapDescriptorFactory.HUE_MAGENTA;
                break;
            case "Red":
                ret = BitmapDescriptorFactory.HUE_RED;
                break;
            case "Violet":
                ret = BitmapDescriptorFactory.HUE_VIOLET;
                break;
            case "Yellow":
                ret = BitmapDescriptorFactory.HUE_YELLOW;
                break;
        }


        return ret;
    }

    /**
     * Opens the stream through OpenHttpConnection and decodes it with the given options, closing
     * the stream when it was opened. IOExceptions are swallowed and leave the result null.
     */
    public static Bitmap loadBitmap(String URL, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = OpenHttpConnection(URL);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            if (in != null) {
                in.close();
            }
        } catch (IOException e1) {

        }
        return bitmap;
    }

    /**
     * Maps the same color names that getHUE accepts to hex strings, which are used in the HTML
     * font tags of the group label. An unrecognized name gives an empty string.
     */
    private String passColor(String color) {
        String ret = "";
        switch (color) {
            case "Blue":
                ret = "#325efc";
                break;
            case "Orange":
                ret = "#ff7a1c";
                break;
            case "Azure":
                ret = "#00bbff";
                break;
            case "Cyan":
                ret = "#00d6b2";
                break;
            case "Green":
                ret = "#4ee043";
                break;
            case "Magenta":
                ret = "#ff408c";
                break;
            case "Red":
                ret = "#f73139";
                break;
            case "Violet":
                ret = "#ad3cd6";
                break;
            case "Yellow":
                ret = "#ffd333";
                break;
        }


        return ret;
    }

    /**
     * Inner class that reads the activity's map and mClusterManager in its constructor, so it may
     * only be created after both are set, as setUpClusterer does. Single positions get a default
     * pin tinted by their color name, and clusters get an icon showing their count.
     */
    class PosicionRenderer extends DefaultClusterRenderer<Posicion> {
        private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        private ImageView mImageView;
        private final ImageView mClusterImageView;
        private final int mDimension;

        public PosicionRenderer() {
            // map and mClusterManager must already be non-null here. setUpClusterer assigns the
            // manager before it constructs this renderer.
            super(getApplicationContext(), map, mClusterManager);

            // The multi_profile layout becomes the content of the cluster icon, and its image view
            // is tinted with the configured main color so that cluster bubbles match the header.
            View multiProfile = getLayoutInflater().inflate(R.layout.multi_profile, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterImageView = (ImageView) multiProfile.findViewById(rebus.permissionutils.R.id.image);
            mClusterImageView.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(
                    mContext).mainColorHEX));

            // The per-item icon generator gets a square image view whose side and padding come
            // from dimension resources, truncated to whole pixels.
            mImageView = new ImageView(getApplicationContext());
            mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
            int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
            mImageView.setPadding(padding, padding, padding, padding);
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(Posicion person, MarkerOptions markerOptions) {

            // The hue comes from the position's color name. A position parsed without groups has
            // an empty color and so gets hue 0.
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(getHUE(person.getmColor()))) ;
            markerOptions.title(person.getmTitle());
        }

        @Override
        protected void onClusterItemRendered(Posicion clusterItem, Marker marker) {

        }

        @Override
        protected void onClusterRendered(Cluster<Posicion> cluster, final Marker marker) {

        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Posicion> cluster, MarkerOptions markerOptions) {
            // The cluster's size is drawn as the icon text. For example, a cluster of 12 positions
            // shows "12".
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            // The count is joined straight to the string resource with no separator, so any
            // spacing must come from the resource itself.
            String title = cluster.getSize() + getResources().getString(R.string._lugares_encontrados);
            markerOptions.title(title);

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // A cluster holding one position is drawn as that position's own pin. Two or more
            // positions are drawn as a cluster icon.
            return cluster.getSize() > 1;
        }


    }

    private TextView mTitleTextView;
    private Button btnSeleccionar;
    private RelativeLayout mHeadBar;
    private View mHeadBarView;
    private LinearLayout layoutAction;
    private TextView mTextGruposElegidos;
    private String titulo = "";
    private String mapId = "";
    private ImageView mImagenLogo;
    private ClusterManager<net.bridario.core.v2.model.Posicion> mClusterManager;
    /**
     * Group titles shown in the dialog. GetPosiciones rebuilds this array in step with
     * isSelectedArray, and the empty-selection branch of the dialog sets it to null until the next
     * fetch finishes.
     */
    String[] grupos;
    /**
     * Checked state for each entry of grupos, at the same index. The dialog reads it to show
     * earlier choices as checked and updates it on every toggle.
     */
    boolean[] isSelectedArray;
    private multiChoiceListDialogListener dialogInterface;
    /**
     * Indices into grupos, in the order the user checked them. This order sets the order of the
     * names in the colored label.
     */
    private ArrayList<Integer> selectedItemsindexList = new ArrayList<>();
    /**
     * HTML built on confirm: one font tag per chosen group, separated by ", ".
     */
    String gruposElegidos = "";
    /**
     * Loaded in onCreate from default preferences and sent as the X-API-KEY header by both fetch
     * tasks.
     */
    private String x_api_key = "";

    /**
     * Screen density in dpi, set in onCreate and stamped on the bitmaps that adjustImage produces.
     */
    protected int mDpi = 0;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Scales a bitmap to a 52dp square. For example, at a display density factor of 2.0 the size
     * is 104 pixels, with the float result truncated by the cast. Setting the density to the
     * device dpi stops the bitmap from being rescaled again when drawn.
     */
    protected Bitmap adjustImage(Bitmap bitmap) {
        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
        Bitmap b = Bitmap.createScaledBitmap(bitmap, size, size, true);
        b.setDensity(mDpi);
        return b;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity. closeActivity then applies the close
        // animation and the vibration.
        super.onBackPressed();
        closeActivity();
    }

    /**
     * This method is triggered when the user clicks on the screen.
     *
     * @param v The view that originated the click
     */
    @Override
    public void onClick(View v) {
        // Tapping the header logo closes the activity. The select button opens the multi-choice
        // group dialog, which needs grupos and isSelectedArray from a completed GetPosiciones.
        if (v == mHeadBarView) {
            //Closes the activity

            closeActivity();
        } else if (v == btnSeleccionar) {
            // Defining Alert Dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder
                    .setTitle(mContext.getResources().getString(R.string.groups))
                    .setMultiChoiceItems(grupos, isSelectedArray, new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Checking an item records its index, marks it, and copies each
                            // mGrupos entry with the same title into the chosen list.
                            if (isChecked) {

                                selectedItemsindexList.add(which);
                                isSelectedArray[which] = true;
                                String g = grupos[which];

                                for (Grupo grupo : mGrupos) {
                                    if (g.equals(grupo.getmTitle())) {
                                        mGruposElegidos.add(grupo);
                                    }
                                }

                            } else if (selectedItemsindexList.contains(which)) {
                                selectedItemsindexList.remove(Integer.valueOf(which));
                                isSelectedArray[which] = false;
                                String g = grupos[which];

                                for (Grupo grupo : mGrupos) {
                                    if (g.equals(grupo.getmTitle())) {
                                        // List.remove drops one equal element per call, and it is
                                        // called once for each matching mGrupos entry, mirroring
                                        // the adds made when the item was checked.
                                        mGruposElegidos.remove(grupo);
                                    }
                                }
                            }
                        }
                    })
                    .setPositiveButton(mContext.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The plain prefix is set first. It stays as is only if the list turns
                            // out empty, in which case the else branch replaces it with the
                            // all-groups text.
                            mTextGruposElegidos.setText(mContext.getResources().getString(R.string.seeing) + " ");
                            StringBuilder builder = new StringBuilder();
                            if (selectedItemsindexList.size() != 0) {
                                for (int i = 0; i < selectedItemsindexList.size(); i++) {
                                    String g = grupos[selectedItemsindexList.get(i)];
                                    // The color starts from the mGrupos entry at the same index.
                                    // It is then replaced by the color of the last mGrupos entry
                                    // whose title equals the dialog label, since grupos is ordered
                                    // by hashMapGrupos and not by mGrupos.
                                    String c = mGrupos.get(selectedItemsindexList.get(i)).getmColor();

                                    for (Grupo grupo : mGrupos) {
                                        if (grupo.getmTitle().equals(g)) {
                                            c = grupo.getmColor();
                                        }
                                    }
                                    String color = passColor(c);
                                    String resultText = "<font color='colorReemplazo'>textoReemplazo</font>" ;
                                    // For each known color name, both placeholders are filled. For
                                    // example, c = "Red" and g = "Shops" give <font
                                    // color='#f73139'>Shops</font>. An unknown name leaves the
                                    // template with its placeholder words.
                                    switch (c) {
                                        case "Azure":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;
                                        case "Blue":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;
                                        case "Cyan":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;
                                        case "Green":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;
                                        case "Magenta":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;
                                        case "Orange":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;
                                        case "Red":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;
                                        case "Violet":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;
                                        case "Yellow":
                                            color = passColor(c);
                                            resultText = "<font color='colorReemplazo'>textoReemplazo</font>".replace("colorReemplazo",color).replace("textoReemplazo",g) ;
                                            break;

                                    }


                                    String script;
                                    // concat group name to text
                                    if (i == 0) {
                                        script = resultText;
                                    } else {
                                        script = ", " + resultText;
                                    }
                                    builder.append(script);
                                }
                                gruposElegidos = builder.toString();
                                // Html.fromHtml turns the font tags into colored spans in the
                                // label.
                                mTextGruposElegidos.setText(Html.fromHtml(mContext.getResources().getString(R.string.seeing) + " " + gruposElegidos));

                                // Rebuilds the clusters from scratch. Each position is added at
                                // most once, because the inner loop stops at the first chosen
                                // group whose id matches. A position keeps only the id of the last
                                // group parsed for it, so it is shown only when that group is
                                // chosen.
                                mClusterManager.clearItems();
                                for (Posicion p : mPositions) {
                                    for (Grupo g : mGruposElegidos) {
                                        if (g.getmId().equals(p.getmGroup())){
                                            mClusterManager.addItem(p);
                                            break;
                                        }
                                    }
                                }
                                // The manager re-renders only on cluster(), so the cleared and
                                // re-added items would not show without this call.
                                mClusterManager.cluster();
                                map.setInfoWindowAdapter(new LocationInfoWindowsAdapter(MapsActivity.this, hashMapPosiciones));
                                LatLngBounds.Builder builderL = null;
                                // The bounds cover all fetched positions, not only the filtered
                                // ones. The camera is centered on them with a fixed zoom of 5,
                                // rather than fitted to them. For example, latitudes 10 and 20
                                // center the view near 15.
                                for (int i = 0, j = mPositions.size(); i < j; i++) {
                                    if (builderL == null) {
                                        builderL = LatLngBounds.builder();
                                    }
                                    builderL.include(new LatLng(Double.parseDouble(mPositions.get(i).getmLatitude()), Double.parseDouble(mPositions.get(i).getmLongitud())));
                                }

                                if (builderL != null) {
                                    LatLngBounds bounds = builderL.build();
                                    if (bounds != null) {
                                        CameraUpdate center = CameraUpdateFactory.newLatLng(bounds.getCenter());
                                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(5);
                                        map.moveCamera(center);
                                        map.animateCamera(zoom);
                                    }
                                }
                            } else {
                                // With nothing selected, positions, groups, clusters and dialog
                                // titles are all reset, and the data is fetched again, so every
                                // group shows once the new response is parsed.
                                mPositions.clear();
                                mClusterManager.clearItems();
                                mGrupos.clear();
                                mGruposElegidos.clear();
                                grupos = null;
                                mTextGruposElegidos.setText(mContext.getResources().getString(R.string.seeing_all_groups));
                                // The fetch starts only when a network is reported available.
                                // Otherwise the user sees a short toast and the map stays empty.
                                if (Utils.networkAvailable(mContext)) {
                                    try {
                                        GetPosiciones task = new GetPosiciones();
                                        task.setShowProgressDialog(true);
                                        task.execute();
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                                }
                            }
                            // The dialog is closed explicitly after the chosen branch has run.
                            dialog.dismiss();
                        }
                    }
            );
            alertDialogBuilder.show();
        }
    }

    int contadorPosicionesApp = 0;
    private boolean clusterRunning = false;

    /**
     * Returns false for every cluster click and does no handling of its own.
     */
    @Override
    public boolean onClusterClick(Cluster<net.bridario.core.v2.model.Posicion> cluster) {
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<net.bridario.core.v2.model.Posicion> cluster) {

    }

    @Override
    public boolean onClusterItemClick(net.bridario.core.v2.model.Posicion posicion) {
        return false;
    }

    /**
     * Opens MapInfoMarkDialog for the tapped marker. Country, city, address and alias are always
     * sent as empty strings, and the coordinates are sent as decimal strings. Any exception while
     * building or starting the intent is swallowed, so nothing opens.
     */
    @Override
    public void onClusterItemInfoWindowClick(Posicion posicion) {
        try {
            Intent i = new Intent(mContext, MapInfoMarkDialog.class);

            i.putExtra("country", "");
            i.putExtra("city", "");
            i.putExtra("address", "");
            i.putExtra("alias", "");
            i.putExtra("longitud", String.valueOf(posicion.getPosition().longitude));
            i.putExtra("latitud", String.valueOf(posicion.getPosition().latitude));
            i.putExtra("telefono", posicion.getmPhone());
            i.putExtra("web", posicion.getmWeb());
            i.putExtra("email", posicion.getmEmail());
            i.putExtra("color", posicion.getmColor());
            i.putExtra("image", posicion.getmImage());
            i.putExtra("title", posicion.getmTitle());
            i.putExtra("desc", posicion.getmDescription());
            startActivityForResult(i, 1);
        } catch (Exception ex) {
        }
    }

    /**
     * The order of steps matters here. The preferences and titulo must be loaded before
     * setupWidgets, which reads the stored header logo and shows the title. setupWidgets must run
     * before the typeface switch, which needs mLayoutRootNode. The fetch starts after the widgets
     * exist, because its callbacks touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppConfigUtils.getMapsLayout(this));
        bmOptions = new BitmapFactory.Options();
        bmOptions.inSampleSize = 1;

        // Status bar coloring is only available from Lollipop onward. Older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

// let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            // Scales only the value (brightness) in HSV by 0.8, so a main color with value 1.0
            // becomes 0.8 with the same hue and saturation. The status bar ends up a darker shade
            // of the header color.
            hsv[2] *= 0.8f; // value component
            int color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
        }
        // Replaces the thread policy with one that permits everything, so network or disk calls
        // made on the UI thread are not flagged or stopped by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The graphic density of the device screen
        mDpi = getResources().getDisplayMetrics().densityDpi;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        x_api_key = mPreferences.getString("X-API-KEY", "");

        // Both extras may be missing from the intent, which leaves these fields null.
        titulo = getIntent().getStringExtra("com.bridario.puublix2.extra.map_activity_titulo");
        mapId = getIntent().getStringExtra("com.bridario.puublix2.extra.map_activity_map_id");
        setupImageWorker();
        setupWidgets();
        if (Utils.networkAvailable(mContext)) {
            try {
                GetPosiciones task = new GetPosiciones();
                task.setShowProgressDialog(true);
                task.execute();
            } catch (Exception ex) {
            }
        } else {
            Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
        }

        // tipoInterfaz values 1, 2, 4, 7 and 9 get Roboto Regular, and 3 gets Roboto Light. Any
        // other value leaves the layout's fonts as they are.
        switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
            case 1:
            case 2:
                FontUtils.applyTypeface(mContext, mLayoutRootNode,
                        FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(mContext, mLayoutRootNode,
                        FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 4:
                FontUtils.applyTypeface(mContext, mLayoutRootNode,
                        FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 7:
                FontUtils.applyTypeface(mContext, mLayoutRootNode,
                        FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 9:
                FontUtils.applyTypeface(mContext, mLayoutRootNode,
                        FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The new Posicion is replaced by the map lookup. If the marker is not in the map, p
        // becomes null, the first getter throws, the catch swallows it and no dialog opens. Unlike
        // the cluster item path, no title or description is sent.
        Posicion p = new Posicion();
        try {
            p = hashMapPosiciones.get(marker);
            Intent i = new Intent(mContext, MapInfoMarkDialog.class);
            i.putExtra("country", "");
            i.putExtra("city", "");
            i.putExtra("address", "");
            i.putExtra("alias", "");
            i.putExtra("longitud", String.valueOf(marker.getPosition().longitude));
            i.putExtra("latitud", String.valueOf(marker.getPosition().latitude));
            i.putExtra("telefono", p.getmPhone());
            i.putExtra("web", p.getmWeb());
            i.putExtra("email", p.getmEmail());
            i.putExtra("color", p.getmColor());
            i.putExtra("image", p.getmImage());
            startActivityForResult(i, 1);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map delivered by getMapAsync. Until this runs, map is null and the fetch task
        // cannot move the camera.
        this.map = map;
        // Enabling the my-location layer throws SecurityException when location permission is not
        // granted.
        this.map.setMyLocationEnabled(true);
        this.map.setOnInfoWindowClickListener(this);


        // Runs last, so the cluster manager replaces the info-window listener set just above.
        setUpClusterer();
    }


    /**
     * Runs its body only once, while mClusterManager is still null. It points the map's
     * camera-change and info-window listeners at the manager, so zooming reclusters and taps reach
     * the cluster callbacks. The positions already parsed are added here, which covers a fetch
     * that finished before the map was ready; a later fetch adds its own through onPostExecute.
     */
    private void setUpClusterer() {

        // Initialize the manager with the context and the map.
        if (mClusterManager == null) {
            mClusterManager = new ClusterManager<>(mContext, map);
            mClusterManager.setRenderer(new PosicionRenderer());

            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterInfoWindowClickListener(this);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);

            // Point the map's listeners at the cluster manager.
            map.setOnCameraChangeListener(mClusterManager);
            map.setOnInfoWindowClickListener(mClusterManager);
            for (Posicion p : mPositions) {
                mClusterManager.addItem(p);
            }
            mClusterManager.cluster();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, but it requests the map only while map is still null.
        setUpMapIfNeeded();
    }

    /**
     * getMapAsync delivers the map later through onMapReady, so map is still null for the rest of
     * this call.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
            // Check if we were successful in obtaining the map.
            if (map != null) {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                        .getMapAsync(this);
            }
        }


    }

    /**
     * Sets up the image worker of the activity.
     */
    private void setupImageWorker() {
        // Initializes the shared ImageLoader singleton with the library's default configuration.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));


        // RGB_565 stores 16 bits per pixel with no alpha, which is half the memory of ARGB_8888.
        // Disk caching and EXIF orientation handling are also turned on.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    /**
     * Sets up the UI widgets of the activity.
     */
    private void setupWidgets() {
        // Needs mPreferences and titulo set beforehand. onCreate calls it after loading both.
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        layoutAction = (LinearLayout) findViewById(R.id.layoutActions);

        mTitleTextView = (TextView) findViewById(R.id.titleScreen);
        mTitleTextView.setText(titulo);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
        mHeadBarView = findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);
        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(android.graphics.Color.parseColor(AppConfigUtils.getConfiguration(
                this).mainColorHEX));

        mImagenLogo = (ImageView) findViewById(R.id.logoHeader);
        // The header logo is stored in preferences as Base64 text. decodeByteArray returns null
        // for bytes that are not an image, which leaves the logo view without a bitmap.
        byte[] bitmapdata = Base64.decode(mPreferences.getString("ic_header", ""), Base64.DEFAULT);
        Bitmap bit = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
        mImagenLogo.setImageBitmap(bit);

        btnSeleccionar = (Button) findViewById(R.id.btnSeleccionar);
        btnSeleccionar.setOnClickListener(this);
        btnSeleccionar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(
                this).foregroundHEX));
        // Creates the select button background.
        StateListDrawable btnSeleccionarbg = AppConfigUtils
                .createStateDrawable(
                        AppConfigUtils.createBorderedBackground(mContext,
                                AppConfigUtils.getConfiguration(mContext).mainColorHEX,
                                AppConfigUtils.getConfiguration(mContext).foregroundHEX,
                                1,
                                2),
                        AppConfigUtils.createBorderedBackground(mContext,
                                AppConfigUtils.getConfiguration(mContext).hoverColorHEX,
                                AppConfigUtils.getConfiguration(mContext).foregroundHEX,
                                1,
                                2));
        btnSeleccionar.setBackgroundDrawable(btnSeleccionarbg);
        mTextGruposElegidos = (TextView) findViewById(R.id.textGrupos);
        mTextGruposElegidos.setSelected(true);
    }

    /**
     * Fetches the advertiser's group list. doInBackground records the outcome in opciondevuelta
     * and returns the body only on HTTP 200. onPostExecute then fills mGrupos and resets the
     * dialog arrays on the UI thread.
     */
    public class GetGrupos extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        private int opciondevuelta = 0;

        public GetGrupos() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;

            // The advertiser id from the app configuration selects whose groups are returned. The
            // API key goes in a request header.
            String uri = "https://www.positions-api.example/api/positions/getlistofgroupsbyadv/id/" + AppConfigUtils.getConfiguration(MapsActivity.this.mContext).idAdvertiser + "/format/json";
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader("X-API-KEY", x_api_key);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opciondevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // ByteArrayOutputStream.toString decodes the body with the platform default
                    // charset.
                    responseString = out.toString();
                } else {
                    // Closes the connection.

                    opciondevuelta = 2;
                    // The body of a non-200 response is closed to release the connection before
                    // the IOException turns the result into null.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {
                responseString = null;

            }
            return responseString;

        }


        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            // A null body means a network error or a non-200 status, and the callback does
            // nothing.
            if (data == null)
                return;
            JSONObject jArray = null;
            JSONArray jLocations = null;

            switch (this.opciondevuelta) {
                case 1:
                    try {
                        // Each group needs id, title, description, color and idAdvertiser. An item
                        // missing any of them is skipped by the inner catch, and a malformed top
                        // level keeps whatever was added before the error.
                        jArray = new JSONObject(data);
                        jLocations = jArray.getJSONArray("groups");
                        for (int i = 0; i < jLocations.length(); i++) {
                            try {
                                JSONObject jParticipante = jLocations.getJSONObject(i);
                                String id = jParticipante.getString("id");
                                String title = jParticipante.getString("title");
                                String desc = jParticipante.getString("description");
                                String color = jParticipante.getString("color");
                                String advertiser = jParticipante.getString("idAdvertiser");
                                Grupo g = new Grupo();
                                g.setmId(id);
                                g.setmTitle(title);
                                g.setmDescription(desc);
                                g.setmColor(color);
                                g.setmIdAdvertiser(advertiser);
                                mGrupos.add(g);

                            } catch (JSONException e) {
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    // The arrays are sized to mGrupos, and every checked flag starts false.
                    grupos = new String[mGrupos.size()];
                    isSelectedArray = new boolean[mGrupos.size()];

                    map.setInfoWindowAdapter(new LocationInfoWindowsAdapter(MapsActivity.this, hashMapPosiciones));
                    break;
                case 2:
                    // Shows that no map data is available and disables the select button, so the
                    // dialog cannot open.
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_info_maps), Toast.LENGTH_SHORT).show();
                    btnSeleccionar.setEnabled(false);
                    break;
                default:
                    break;
            }
        }

        public boolean isShowProgressDialog() {

            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }


    }

    /**
     * Fetches every position of the advertiser with the same HTTP pattern as GetGrupos, then
     * parses positions and their groups into the activity's fields. Its own hashMapPosiciones
     * field shadows the activity's field of that name inside this class.
     */
    public class GetPosiciones extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        private Map<Marker, Posicion> hashMapPosiciones;
        private String idGrupo = "";
        private int opciondevuelta = 0;

        public GetPosiciones() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;

            // The advertiser id from the configuration is put into the request path. The walerts
            // segment is sent as given.
            String uri = "https://www.positions-api.example/api/positions/getpositiondatabyadv/id/" + AppConfigUtils.getConfiguration(MapsActivity.this.mContext).idAdvertiser + "/walerts/false/format/json";
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader("X-API-KEY", x_api_key);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opciondevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    // Closes the connection.

                    opciondevuelta = 2;
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {
                responseString = null;

            }
            return responseString;

        }

        /**
         * Runs on the UI thread. If onMapReady has not yet set mClusterManager, the positions are
         * only stored and setUpClusterer adds them later.
         */
        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            // A null body means a network error or a non-200 status, and nothing is parsed or
            // shown.
            if (data == null)
                return;
            JSONObject jArray = null;
            JSONArray jLocations = null;

            String uri = "";
            Posicion p = null;
            switch (this.opciondevuelta) {
                case 1:
                    JSONObject jGroup;
                    JSONArray jGruopArray;
                    try {
                        // Every position needs id, title, lat, lon, email, phone, web,
                        // description, a group array and image. If one is missing, the inner catch
                        // skips that position. Because image is read after the group loop, groups
                        // of a position that lacks image are still recorded.
                        jArray = new JSONObject(data);
                        jLocations = jArray.getJSONArray("positions");
                        for (int i = 0; i < jLocations.length(); i++) {
                            try {
                                JSONObject jParticipante = jLocations.getJSONObject(i);
                                String id = jParticipante.getString("id");
                                String title = jParticipante.getString("title");
                                String lat = jParticipante.getString("lat");
                                String lng = jParticipante.getString("lon");
                                String m = jParticipante.getString("email");
                                String f = jParticipante.getString("phone");
                                String w = jParticipante.getString("web");
                                String desc = jParticipante.getString("description");
                                jGruopArray = jParticipante.getJSONArray("group");
                                p = new Posicion();
                                String color = "";
                                // setmGroup and color are overwritten on each pass, so the
                                // position keeps the last group's id and color. Groups [A Red, B
                                // Blue] give group B with color Blue. An empty group array leaves
                                // the color empty.
                                for (int k = 0; k < jGruopArray.length(); k++) {
                                    jGroup = jGruopArray.getJSONObject(k);
                                    String idGOK = jGroup.getString("id");
                                    String GtitleOK = jGroup.getString("title");
                                    String GdescOK = jGroup.getString("description");
                                    color = jGroup.getString("color");
                                    Grupo grupo = new Grupo();
                                    p.setmGroup(idGOK);
                                    grupo.setmId(idGOK);
                                    grupo.setmTitle(GtitleOK);
                                    grupo.setmDescription(GdescOK);
                                    grupo.setmColor(color);
                                    // mGrupos gets an entry for every occurrence. hashMapGrupos
                                    // collapses occurrences by id, keeping the last one.
                                    mGrupos.add(grupo);
                                    hashMapGrupos.put(idGOK, grupo);
                                }

                                String image = jParticipante.getString("image");
                                p.setmId(id);
                                p.setmLatitude(lat);
                                p.setmLongitud(lng);
                                p.setmTitle(title);
                                p.setmDescription(desc);
                                p.setmColor(color);
                                // The image path from the response is appended to the service's
                                // base address.
                                p.setmImage("https://www.positions-api.example/" + image);
                                p.setmEmail(m);
                                p.setmPhone(f);
                                p.setmWeb(w);
                                mPositions.add(p);


                            } catch (JSONException e) {
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                    // The dialog arrays come from HashMap iteration, whose order is unspecified,
                    // so the titles need not follow mGrupos order. All checked flags are reset to
                    // false.
                    grupos = new String[hashMapGrupos.size()];
                    isSelectedArray = new boolean[hashMapGrupos.size()];
                    int y = 0;
                    for(Map.Entry hashMapEntry : hashMapGrupos.entrySet()){
                        String strKey = (String) hashMapEntry.getKey();
                        Grupo grupo = (Grupo) hashMapEntry.getValue();
                        isSelectedArray[y] = false;
                        grupos[y] = grupo.getmTitle();

                        y++;
                    }
                    // Leaving the switch here also skips the camera move. setUpClusterer adds the
                    // stored positions once the map is ready.
                    if (mClusterManager == null) {
                        break;
                    }
                    for (int j = 0; j < mPositions.size(); j++) {
                        uri = mPositions.get(j).getmImage();


                        String mColor = passColor(mPositions.get(j).getmColor());
                        String mTitle = mPositions.get(j).getmTitle();
                        String mDesc = mPositions.get(j).getmDescription();
                        String mTelf = mPositions.get(j).getmPhone();
                        String mEmail = mPositions.get(j).getmEmail();
                        String mWeb = mPositions.get(j).getmWeb();
                        // lat and lon must parse as doubles. Double.parseDouble throws
                        // NumberFormatException otherwise, which the JSON catches do not cover.
                        LatLng l = new LatLng(Double.parseDouble(mPositions.get(j).getmLatitude()), Double.parseDouble(mPositions.get(j).getmLongitud()));
                        net.bridario.core.v2.model.Posicion offsetItem = mPositions.get(j);
                        mClusterManager.addItem(offsetItem);
                    }
                    // cluster() renders the items just added. Without it the map would stay empty
                    // until the next camera change.
                    mClusterManager.cluster();


                    // Builds bounds over all positions and moves the camera to their center. It
                    // then animates to the fixed zoom level 5 instead of fitting the bounds. No
                    // builder is created when there are no positions, so the camera stays put.
                    LatLngBounds.Builder builder = null;
                    for (int i = 0, j = mPositions.size(); i < j; i++) {
                        if (builder == null) {
                            builder = LatLngBounds.builder();
                        }
                        builder.include(new LatLng(Double.parseDouble(mPositions.get(i).getmLatitude()), Double.parseDouble(mPositions.get(i).getmLongitud())));
                    }

                    if (builder != null) {
                        LatLngBounds bounds = builder.build();
                        if (bounds != null) {
                            CameraUpdate center = CameraUpdateFactory.newLatLng(bounds.getCenter());
                            CameraUpdate zoom = CameraUpdateFactory.zoomTo(5);

                            map.moveCamera(center);
                            map.animateCamera(zoom);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        public boolean isShowProgressDialog() {

            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        public String getIdGrupo() {
            return idGrupo;
        }

        public void setIdGrupo(String idGrupo) {
            this.idGrupo = idGrupo;
        }
    }

    /**
     * Downloads one image off the UI thread and shows it in the given view in onPostExecute. A
     * failed download passes null, which leaves the view without a bitmap.
     */
    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                // The stream comes straight from URL.openStream, so it follows the URL's protocol
                // handler with no status check.
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Callback interface for the multi-choice list dialog.
     */
    public interface multiChoiceListDialogListener {
        /**
         * onOkay receives the chosen indices in the same form as selectedItemsindexList, and
         * onCancel reports that the dialog was dismissed without a choice.
         */
        void onOkay(ArrayList<Integer> selectedItemsindexList);

        public void onCancel();
    }
}
