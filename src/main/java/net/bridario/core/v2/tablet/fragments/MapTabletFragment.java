/*
 * Shows an advertiser's map positions on a tablet screen, clustered on a Google map, with a side
 * list that filters which groups are drawn. onCreateView inflates the layout, reads the title, map
 * id and API key, and binds and styles the widgets. onResume asks the child SupportMapFragment for
 * the map; onMapReady then stores it, builds the cluster manager and starts GetGrupos. GetGrupos
 * loads the group list and starts one GetPosicionesByGroup per group; each of those adds its
 * positions to mPositions and to the clusters, then recentres the camera. Tapping a group in the
 * list toggles it and rebuilds the markers from mPositions, and tapping a single marker fills the
 * info panel. The index of a group in mGrupos is also its slot in grupos and isSelectedArray and
 * its row index in the list.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.clustering.Cluster;
import net.bridario.core.v2.clustering.ClusterManager;
import net.bridario.core.v2.clustering.IconGenerator;
import net.bridario.core.v2.clustering.view.DefaultClusterRenderer;
import net.bridario.core.v2.model.Grupo;
import net.bridario.core.v2.model.Posicion;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.MapInfoMarkTabletDialogActivity;
import net.bridario.core.v2.tablet.adapters.MapGruposAdapter;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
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

public class MapTabletFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, ClusterManager.OnClusterClickListener<Posicion>, ClusterManager.OnClusterInfoWindowClickListener<Posicion>, ClusterManager.OnClusterItemClickListener<Posicion>, ClusterManager.OnClusterItemInfoWindowClickListener<Posicion> {
    static double myLat;
    static double myLng;
    // Image loader
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Null until setUpClusterer runs from onMapReady. Its items are added by each
     * GetPosicionesByGroup and replaced in onItemClick.
     */
    private ClusterManager<Posicion> mClusterManager;
    private View mHeadBarView;
    /**
     * Set to the host activity in onCreateView. PosicionRenderer and the list and icon styling
     * read it after that point.
     */
    private Context mContext = getActivity();
    /**
     * Screen title, read from the fragment arguments in onCreateView and passed to the activity in
     * onResume.
     */
    private String titulo = "";
    private String mapId = "";
    private ImageView imgSelectedMark;
    private TextView txtNombrePosicion;
    private TextView txtDireccionPosicion;
    private TextView txtDescripcionPosicion,txtPhoneMap, txtEmailMap,
            txtWebMap, txtPhoneMapIcon, txtEmailMapIcon, txtWebMapIcon;
    private RelativeLayout mHeadBar;
    private TextView mTitleTextView;
    /**
     * Read from the default shared preferences under "X-API-KEY" and sent as that header on both
     * network requests. It is empty when the preference is absent.
     */
    private String x_api_key = "";
    private RelativeLayout mLayoutInfo;
    /**
     * Screen density in dpi, taken in onCreateView; adjustImage stamps it on every scaled bitmap.
     */
    protected int mDpi = 0;
    private multiChoiceListDialogListener dialogInterface;
    private TextView mTextGruposElegidos;
    // Default options for ImageLoader
    DisplayImageOptions options;
    private ImageView imageMarker;
    private ImageView imageView;
    private DrawerArrowDrawable drawerArrowDrawable;
    private LinearLayout layoutAction;
    List<LatLng> listLocations = new ArrayList<LatLng>();
    /**
     * Null until onMapReady delivers it. setUpMapIfNeeded requests the map only while this is
     * still null.
     */
    GoogleMap map;
    /**
     * The user's own position marker, added to the map directly rather than to the cluster
     * manager. The null check wherever it is created keeps it to at most one marker.
     */
    private Marker mMyLocationMarker;
    private View rootView;
    private ViewGroup mLayoutRootNode;
    /**
     * HashMap que asigna a cada marcador todos sus datos.
     */
    Map<Marker, Posicion> hashMapPosiciones = new HashMap<Marker, Posicion>();
    Map<String, Grupo> hashMapGrupos = new HashMap<String, Grupo>();
    private SharedPreferences mPreferences;
    private MapView mMapView;
    ProgressDialog progress;
    private ListView listGrupos;
    private MapGruposAdapter adapter;
    /**
     * Every position loaded so far, across all groups. onItemClick filters it by group to rebuild
     * the markers, and GetPosicionesByGroup uses it for the camera bounds.
     */
    private ArrayList<Posicion> mPositions = new ArrayList<Posicion>();
    /**
     * Groups in the order the server returned them. A group's index here is its slot in grupos and
     * isSelectedArray and the index carried by its list row holder.
     */
    private ArrayList<Grupo> mGrupos = new ArrayList<Grupo>();
    /**
     * Starts out holding every group. onItemClick adds and removes groups, and the markers drawn
     * after a tap come only from the groups in this list.
     */
    private ArrayList<Grupo> mGruposElegidos = new ArrayList<Grupo>();
    /**
     * Indexes into mGrupos. GetGrupos clears it in onPreExecute, then adds each index from 0 up to
     * the array length. onItemClick adds and removes indexes and builds the "seeing" label from
     * it, in its own order.
     */
    private ArrayList<Integer> selectedItemsindexList = new ArrayList<Integer>();
    /**
     * Group titles by mGrupos index. They are rebuilt after the group list loads and again after
     * each group's positions load.
     */
    String[] grupos;
    /**
     * Per-group selection flags by mGrupos index. They are reset to false whenever grupos is
     * rebuilt, and onItemClick flips single entries.
     */
    boolean[] isSelectedArray;
    String gruposElegidos ="";
    private ArrayList<NotificationLocation> mLocationsAvailable;
    private int height;
    private int width;
    int rotation;
    private boolean lastGroup = false;
    private boolean hasToAddGroups = true;

    /**
     * Opens an HttpURLConnection, decodes the body with BitmapFactory and disconnects. Any
     * IOException is printed and gives null, and a body that BitmapFactory cannot decode also
     * gives null. The call blocks the calling thread until the download ends.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap elmapa = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
            elmapa = myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return elmapa;
    }

    /**
     * Maps one of nine colour names to a marker hue constant; matching is case-sensitive. Any
     * other name leaves 0, which is the value of HUE_RED, so unknown colours draw red pins. A null
     * name throws NullPointerException from the string switch.
     */
    private float getHUE(String colorMarker) {
        float color = 0;
        switch (colorMarker) {
            case "Green":
                color = BitmapDescriptorFactory.HUE_GREEN;
                break;
            case "Orange":
                color = BitmapDescriptorFactory.HUE_ORANGE;
                break;
            case "Blue":
                color = BitmapDescriptorFactory.HUE_BLUE;
                break;
            case "Cyan":
                color = BitmapDescriptorFactory.HUE_CYAN;
                break;
            case "Red":
                color = BitmapDescriptorFactory.HUE_RED;
                break;
            case "Azure":
                color = BitmapDescriptorFactory.HUE_AZURE;
                break;
            case "Magenta":
                color = BitmapDescriptorFactory.HUE_MAGENTA;
                break;
            case "Violet":
                color = BitmapDescriptorFactory.HUE_VIOLET;
                break;
            case "Yellow":
                color = BitmapDescriptorFactory.HUE_YELLOW;
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * @return the last known network location, or null if unavailable or not attached
     */
    private LatLng getLocation() {
        // Returns null when detached, because getActivity() would be null. Only the network
        // provider's cached fix is read, so no new fix is requested and the result may be old.
        if (isAdded()) {
            LocationManager lm = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            Location location = lm
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (location != null) {
                // Pull out the latitude and longitude
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLng newpos = new LatLng(latitude, longitude);
                return newpos;
            }
        }
        return null;
    }

    /**
     * Gives the same name-to-hex table as getRealColor. Any name outside the nine known ones
     * returns an empty string, and a null name throws from the switch.
     */
    private String passColor(String color) {
        String hexColor = "";
        switch (color) {
            case "Orange":
                hexColor = "#ff7a1c";
                break;
            case "Magenta":
                hexColor = "#ff408c";
                break;
            case "Violet":
                hexColor = "#ad3cd6";
                break;
            case "Yellow":
                hexColor = "#ffd333";
                break;
            case "Red":
                hexColor = "#f73139";
                break;
            case "Blue":
                hexColor = "#325efc";
                break;
            case "Cyan":
                hexColor = "#00d6b2";
                break;
            case "Azure":
                hexColor = "#00bbff";
                break;
            case "Green":
                hexColor = "#4ee043";
                break;

            default:
                break;
        }
        return hexColor;
    }

    /**
     * The drawer icon is shown only in portrait. It is tinted with the configured foreground
     * colour, and the drawer's slide offset drives its morph. Tapping it opens or closes the start
     * drawer. In landscape the icon is hidden instead.
     */
    private void setHeadBar() {
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
            drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
            imageView.setImageDrawable(drawerArrowDrawable);
            try {
                ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    private float offset;
                    private boolean flipped;

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        offset = slideOffset;

                        // Snap the flip state near the fully open / fully closed ends.
                        if (slideOffset >= .995) {
                            flipped = true;
                            drawerArrowDrawable.setFlip(flipped);
                        } else if (slideOffset <= .005) {
                            flipped = false;
                            drawerArrowDrawable.setFlip(flipped);
                        }

                        // Runs on every slide callback, so the arrow follows the drawer
                        // continuously; halfway open gives 0.5. The flip flag changes only at the
                        // two ends.
                        drawerArrowDrawable.setParameter(offset);
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
                            ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
                        } else {
                            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                        }
                    }
                });
            } catch (NullPointerException e) {
                // No drawer available
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only while no cluster manager exists, and map must already be set. The map's camera,
     * marker-click and info-window events are routed to the manager so it can recluster and
     * dispatch clicks. On the first call this replaces the info-window listener that onMapReady
     * registered just before.
     */
    private void setUpClusterer() {
        if (mClusterManager == null) {
            mClusterManager = new ClusterManager<Posicion>(getActivity().getApplicationContext(), map);
            mClusterManager.setRenderer(new PosicionRenderer());

            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterInfoWindowClickListener(this);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);

            map.setOnCameraChangeListener(mClusterManager);
            map.setOnMarkerClickListener(mClusterManager);
            map.setOnInfoWindowClickListener(mClusterManager);
        }
    }

    /**
     * A cluster was clicked.
     */
    @Override
    public boolean onClusterClick(Cluster<Posicion> stringCluster) {
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Posicion> posicionCluster) {
    }

    /**
     * Renders single positions as hue markers and clusters as icons with their size.
     */
    class PosicionRenderer extends DefaultClusterRenderer<Posicion> {
        /**
         * Draws single-item icons from mImageView, which the constructor sizes and pads.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(getActivity().getApplicationContext());
        /**
         * Draws cluster icons from the inflated multi_profile layout, whose image is tinted with
         * the main colour.
         */
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getActivity().getApplicationContext());
        private final ImageView mClusterImageView;
        private final int mDimension;
        private ImageView mImageView;

        public PosicionRenderer() {
            super(getActivity().getApplicationContext(), map, mClusterManager);

            View multiProfile = getActivity().getLayoutInflater().inflate(R.layout.multi_profile, null);
            mClusterIconGenerator.setContentView(multiProfile);

            mClusterImageView = (ImageView) multiProfile.findViewById(
                    rebus.permissionutils.R.id.image);
            mClusterImageView.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
            mImageView = new ImageView(getActivity());
            // The image view is square at custom_profile_image, with custom_profile_padding on
            // each side.
            mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
            int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);

            mImageView.setPadding(padding, padding, padding, padding);
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(Posicion person, MarkerOptions markerOptions) {
            // Single position: marker in the group's hue, titled with its name.
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(getHUE(person.getmColor())))
                    .title(person.getmTitle());
        }


        @Override
        protected void onBeforeClusterRendered(Cluster<Posicion> cluster, MarkerOptions markerOptions) {
            // The cluster's item count is written onto the cluster layout; a cluster of 12
            // positions gets an icon showing "12".
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            // getResources() throws once the fragment is detached, and rendering can run after
            // that, so the title is skipped then. The count and the string are joined with no
            // separator in between.
            if (isAdded()) {
                markerOptions.title(cluster.getSize() + "" + getResources().getString(R.string._lugares_encontrados));
            }
        }

        @Override
        protected void onClusterItemRendered(Posicion clusterItem, Marker marker) {

        }

        @Override
        protected void onClusterRendered(Cluster<Posicion> cluster, Marker marker) {

        }

        /**
         * Two nearby positions merge into one marker showing 2. A lone position keeps its coloured
         * pin from onBeforeClusterItemRendered.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }

    /**
     * A cluster item was clicked.
     */
    @Override
    public boolean onClusterItemClick(final Posicion item) {
        if (item.getmTitle().equals(getActivity().getResources().getString(R.string.mi_ubicacion))) {
            mLayoutInfo.setVisibility(View.GONE);
            imgSelectedMark.setImageResource(R.drawable.map_you);
            return false;
        } else {
            mLayoutInfo.setVisibility(View.VISIBLE);
            try {
                txtNombrePosicion.setText(item.getmTitle());
                txtDescripcionPosicion.setText(item.getmDescription());
                // getRealColor returns an empty string for unknown names, and Color.parseColor
                // would throw on that, hence the isEmpty check. The tint is then kept from the
                // last item that had a known colour.
                String realColor = getRealColor(item.getmColor());
                if (!realColor.isEmpty()) {
                    imgSelectedMark.setColorFilter(Color.parseColor(realColor));
                }
                if (item.getmPhone() != null) {
                    // An empty string hides the phone icon while the text is still set, so the row
                    // shows nothing. The web and email blocks below follow the same rule.
                    if (item.getmPhone().equals("")) {
                        txtPhoneMapIcon.setVisibility(View.GONE);
                    } else {
                        txtPhoneMapIcon.setVisibility(View.VISIBLE);
                    }
                    txtPhoneMap.setText(item.getmPhone());
                }
                if (item.getmWeb() != null) {
                    if (item.getmWeb().equals("")) {
                        txtWebMapIcon.setVisibility(View.GONE);
                    } else {
                        txtWebMapIcon.setVisibility(View.VISIBLE);
                    }
                    txtWebMap.setText(item.getmWeb());
                }
                if (item.getmEmail() != null) {
                    if (item.getmEmail().equals("")) {
                        txtEmailMapIcon.setVisibility(View.GONE);
                    } else {
                        txtEmailMapIcon.setVisibility(View.VISIBLE);
                    }
                    txtEmailMap.setText(item.getmEmail());
                }
                // Images whose path contains "chinchets" are not shown.
                if (item.getmImage() != null) {
                    if (!item.getmImage().contains("chinchets")) {
                        imageMarker.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(item.getmImage(), imageMarker, options);
                    } else {
                        imageMarker.setVisibility(View.GONE);
                    }
                    // The listener is attached even when the picture is hidden. Tapping it opens
                    // the gallery with a one-path list and position 0 selected.
                    imageMarker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                            ArrayList<String> pathArray = new ArrayList<>();
                            pathArray.add(item.getmImage());
                            // The gallery reads these extra keys, so they must match the keys it
                            // expects.
                            intent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", pathArray);
                            intent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(Posicion posicion) {
    }

    /**
     * Runs on every onResume. getMapAsync delivers the map later to onMapReady, so map is still
     * null right after the request.
     */
    private void setUpMapIfNeeded() {
        if (map == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(
                    R.id.map)).getMapAsync(this);
            if (map != null) {
                ((SupportMapFragment) getChildFragmentManager().findFragmentById(
                        R.id.map)).getMapAsync(this);
            }
        }
    }

    // Set width and height for the applied images
    private void setWidthAndHeightToAdJustImage() {
        // 52 dp is converted to pixels for both sides. At a density factor of 2.0 this gives 104
        // px, and the int cast drops any fraction.
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                52.0f, getActivity().getResources()
                        .getDisplayMetrics());
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                52.0f, getActivity().getResources()
                        .getDisplayMetrics());
    }

    /**
     * Scales with filtering to width by height and tags the result with mDpi. width and height
     * must be positive before this runs, which onCreateView arranges, or createScaledBitmap
     * throws.
     */
    protected Bitmap adjustImage(Bitmap bitmapOrigin) {
        Bitmap image = Bitmap.createScaledBitmap(bitmapOrigin, width, height,
                true);
        image.setDensity(mDpi);
        return image;
    }

    /**
     * Initialises the shared loader singleton from the activity. The options cache on disk, apply
     * EXIF rotation and decode to RGB_565, which uses 2 bytes per pixel instead of 4.
     */
    private void setupImageWorker() {
        imageLoader
                .init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    /**
     * Finds each view in the inflated layout and applies colours and fonts from the app
     * configuration. adapter is reset to null so cargarListaGrupos builds the list again after the
     * next group fetch for this view.
     */
    private void setupWidgets(View rootView) {

        adapter = null;

        // Layouts
        mLayoutRootNode = (ViewGroup) rootView.findViewById(R.id.rootNode);

        layoutAction = (LinearLayout) rootView
                .findViewById(R.id.layoutActions);

        mLayoutInfo = (RelativeLayout) rootView.findViewById(R.id.layMarkInfo);

        listGrupos = (ListView) rootView.findViewById(R.id.listMapGrupos);

        // Set header bar
        mTitleTextView = (TextView) rootView.findViewById(R.id.titleScreen);
        mTitleTextView.setText(titulo);

        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        // In landscape the title view is hidden; setHeadBar also hides the drawer icon there.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            mTitleTextView.setVisibility(View.GONE);
        }

        mHeadBar = (RelativeLayout) rootView.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        Drawable btnSave = AppConfigUtils.createBorderedBackground(getActivity(),
                AppConfigUtils.getConfiguration(getActivity()).mainColorHEX,
                AppConfigUtils.getConfiguration(getActivity()).foregroundHEX,
                1.0f, 2.0f);
        Drawable btnSave_selected = AppConfigUtils.createBorderedBackground(getActivity(),
                AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX,
                AppConfigUtils.getConfiguration(getActivity()).foregroundHEX,
                1.0f, 2.0f);
        AppConfigUtils.createStateDrawable(btnSave, btnSave_selected);

        mTextGruposElegidos = (TextView) rootView.findViewById(R.id.textGrupos);
        // A TextView runs a marquee only while selected. This keeps a long list of group names
        // scrolling when the layout uses marquee ellipsizing.
        mTextGruposElegidos.setSelected(true);

        txtNombrePosicion = (TextView) rootView.findViewById(R.id.textNombrePosicion);
        txtNombrePosicion.setTextColor(getActivity().getResources().getColor(R.color.almost_black));

        txtDireccionPosicion = (TextView) rootView.findViewById(R.id.textDireccionPosicion);
        txtDireccionPosicion.setTypeface(AppConfigUtils.getRobotoRegularFont(getActivity()));
        txtDireccionPosicion.setTextColor(getActivity().getResources().getColor(R.color.blue));

        txtDescripcionPosicion = (TextView) rootView.findViewById(R.id.textDescripcionPosicion);
        txtDescripcionPosicion.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));
        txtDescripcionPosicion.setTextColor(getActivity().getResources().getColor(R.color.grisaceo4d));

        txtPhoneMap = (TextView) rootView.findViewById(R.id.textPhoneMap);
        txtPhoneMap.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));


        txtEmailMap = (TextView) rootView.findViewById(R.id.textEmailMap);
        txtEmailMap.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));

        txtWebMap = (TextView) rootView.findViewById(R.id.textWebMap);
        txtWebMap.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));

        txtPhoneMapIcon = (TextView) rootView.findViewById(R.id.textPhoneMapIcon);
        txtPhoneMapIcon.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtPhoneMapIcon.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        txtEmailMapIcon = (TextView) rootView.findViewById(R.id.textEmailMapIcon);
        txtEmailMapIcon.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtEmailMapIcon.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        txtWebMapIcon = (TextView) rootView.findViewById(R.id.textWebMapIcon);
        txtWebMapIcon.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtWebMapIcon.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        imageMarker = (ImageView) rootView.findViewById(R.id.ImageMapIcon);

        imgSelectedMark = (ImageView) rootView.findViewById(R.id.imgSelectedMark);

        imageView = (ImageView) rootView.findViewById(R.id.drawer_indicator);

        // Set header bar
        if (isAdded()) {
            setHeadBar();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The fragment's lists outlive its view, which is why they are emptied before data is loaded
     * again. getArguments() must not be null here. The StrictMode policy permits all operations on
     * the calling thread from here on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = null;
        rootView = inflater
                .inflate(R.layout.map_tablet_fragment_m1, container, false);

        //Limpiamos el ArrayList para evitar que se sigan acumulando los datos que se van trayendo.
        mGrupos.clear();
        mGruposElegidos.clear();
        mPositions.clear();
        // Kept so that GetGrupos.onPreExecute can reapply this orientation request before loading.
        rotation = ((MainActivityTablet) getActivity()).getRequestedOrientation();
        // Restore the adjusted image size if it was saved
        if (savedInstanceState == null)
            setWidthAndHeightToAdJustImage();
        else {
            // These keys match those written in onSaveInstanceState; a missing key reads as 0.
            width = savedInstanceState.getInt("adjustedWidth");
            height = savedInstanceState.getInt("adjustedHeight");
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Get the screen's density scale
        mDpi = getResources().getDisplayMetrics().densityDpi;

        mContext = getActivity();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        x_api_key = mPreferences.getString("X-API-KEY", "");

        // Both argument keys must match those the caller used to build this fragment's Bundle.
        titulo = getArguments().getString("com.bridario.puublix2.extra.map_activity_titulo");
        mapId = getArguments().getString("com.bridario.puublix2.extra.map_activity_map_id");


        setupImageWorker();
        setupWidgets(rootView);

        setRetainInstance(false);

        return rootView;
    }

    /**
     * After the view is destroyed, the fragment found under its own tag is removed through the
     * activity's fragment manager. Any exception, such as a detached activity, is swallowed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            Fragment fragment = (getFragmentManager().findFragmentByTag(getTag()));
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the Posicion for the tapped marker and opens the info dialog activity with its
     * coordinates and contact fields. Country, city, address and alias are always sent empty. A
     * marker missing from hashMapPosiciones gives a null item, and the resulting exception is
     * swallowed, so no activity starts.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        Posicion item = new Posicion();
        try {
            item = hashMapPosiciones.get(marker);
            Intent intent = new Intent(getActivity(),
                    MapInfoMarkTabletDialogActivity.class);
            intent.putExtra("country", "");
            intent.putExtra("city", "");
            intent.putExtra("address", "");
            intent.putExtra("alias", "");
            // Coordinates travel as strings; appending "" turns a latitude of 40.4 into "40.4".
            intent.putExtra("longitud", marker.getPosition().longitude + "");
            intent.putExtra("latitud", marker.getPosition().latitude + "");
            intent.putExtra("telefono", item.getmPhone());
            intent.putExtra("web", item.getmWeb());
            intent.putExtra("email", item.getmEmail());
            intent.putExtra("color", item.getmColor());
            intent.putExtra("image", item.getmImage());
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs doInBackground on a worker thread and the pre and post steps on the main thread. The
     * loaded groups fill mGrupos and mGruposElegidos, and one position loader is then started per
     * group.
     */
    public class GetGrupos extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        /*
		 * opciondevuelta muestra lo que se ha obtenido: - Ninguna: 0 - correcta:
		 * 1 - codigo HTTP distinto de 200: 2
		 */
        private int opciondevuelta = 0;

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // A non-200 status gives a null body with status 2, which shows the toast. A network
            // error before any status leaves status 0 and a null body, so nothing happens.
            if (response != null || opciondevuelta == 2) {
                switch (opciondevuelta) {
                    case 1:
                        // SetAttributes to the fragment
                        if (isAdded()) {
                            try {
                                // Each group needs id, title, description, color and idAdvertiser.
                                // A group missing any key is skipped silently, but its index has
                                // already been added just before.
                                JSONObject jsonObj = new JSONObject(response);
                                JSONArray groups = jsonObj.getJSONArray("groups");
                                for (int i = 0; i < groups.length(); i++) {
                                    selectedItemsindexList.add(i);
                                    try {
                                        JSONObject c = groups.getJSONObject(i);
                                        String id = c.getString("id");
                                        String title = c.getString("title");
                                        String description = c.getString("description");
                                        String color = c.getString("color");
                                        String idAdvertiser = c.getString("idAdvertiser");
                                        Grupo mGrupo = new Grupo();
                                        mGrupo.setmId(id);
                                        mGrupo.setmTitle(title);
                                        mGrupo.setmDescription(description);
                                        mGrupo.setmColor(color);
                                        mGrupo.setmIdAdvertiser(idAdvertiser);
                                        mGrupos.add(mGrupo);
                                        mGruposElegidos.add(mGrupo);
                                    } catch (JSONException e) {
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Both arrays are sized to the groups actually parsed. Every flag
                            // starts false even though mGruposElegidos holds all of them.
                            grupos = new String[mGrupos.size()];
                            isSelectedArray = new boolean[mGrupos.size()];
                            for (int i = 0; i < mGrupos.size(); i++) {
                                if (isAdded()) {
                                    // Each loader shares hashMapPosiciones and gets its group's id
                                    // before execute. AsyncTask.execute runs tasks one after
                                    // another on its default executor, so groups load in list
                                    // order.
                                    final GetPosicionesByGroup asyncTask = new GetPosicionesByGroup(hashMapPosiciones);
                                    asyncTask.setShowProgressDialog(true);
                                    isSelectedArray[i] = false;
                                    grupos[i] = mGrupos.get(i).getmTitle();
                                    asyncTask.setIdGrupo(mGrupos.get(i).getmId());
                                    asyncTask.execute();
                                }
                            }
                            // adapter is null only after setupWidgets, so the list is built once
                            // per created view.
                            if (adapter == null) {
                                cargarListaGrupos();
                            }
                            lastGroup = true;
                        }
                        break;
                    case 2:
                        // Create Toast
                        if (isAdded()) {
                            Toast.makeText(getActivity(),
                                    getActivity().getResources()
                                            .getString(R.string.no_info_maps),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Old indexes are dropped before a new fetch adds them again from zero.
            selectedItemsindexList.clear();
            ((MainActivityTablet) getActivity()).setRequestedOrientation(rotation);
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends a GET with the X-API-KEY header, using the configured advertiser id in the
            // path. On status 200 the body is buffered and decoded with the default charset. Any
            // other status closes the content and throws, and the local catch turns that into a
            // null result with status 2.
            HttpClient httpclient = new DefaultHttpClient();
            String urlJSON = "https://www.mapservice.example/api/positions/getlistofgroupsbyadv/id/" + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/format/json";
            HttpGet httppost = new HttpGet(urlJSON);
            httppost.setHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            String responseString = null;
            try {
                response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opciondevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    opciondevuelta = 2;
                    // Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {
            }
            return responseString;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    // Loads the positions of one group and adds them to the cluster manager.
    public class GetPosicionesByGroup extends
            AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        /*
		 * opciondevuelta muestra lo que se ha obtenido: - Ninguna: 0 - correcta:
		 * 1 - codigo HTTP distinto de 200: 2
		 */
        private int opciondevuelta = 0;
        private String idGrupo = "";
        /**
         * The same map instance the fragment owns, passed in by GetGrupos.
         */
        private Map<Marker, Posicion> hashMapPosiciones;

        public GetPosicionesByGroup(Map<Marker, Posicion> hashMapPosiciones) {
            this.hashMapPosiciones = hashMapPosiciones;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // A null body covers both failed requests and non-200 replies. Status 2 therefore
            // never reaches its branch, because its body is always null.
            if (response != null) {
                switch (opciondevuelta) {
                    case 1:
                        try {
                            // A position needs every key read below, including the group array and
                            // image. If any key is missing, only that position is skipped. The
                            // rest still reach the cluster manager.
                            JSONArray jsonArray = new JSONObject(response).getJSONArray("positions");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    JSONObject c = jsonArray.getJSONObject(i);
                                    String id = c.getString("id");
                                    String title = c.getString("title");
                                    String lat = c.getString("lat");
                                    String lon = c.getString("lon");
                                    String email = c.getString("email");
                                    String phone = c.getString("phone");
                                    String web = c.getString("web");
                                    String description = c.getString("description");
                                    JSONArray group = c.getJSONArray("group");
                                    Posicion recoverPosition = new Posicion();
                                    String mColor = "";
                                    // When a position lists several groups, the last entry wins
                                    // both the colour and the group id; with two entries, the
                                    // second one's values are kept.
                                    for (int j = 0; j < group.length(); j++) {
                                        JSONObject dc = group.getJSONObject(j);
                                        mColor = dc.getString("color");
                                        recoverPosition.setmGroup(dc.getString("id"));
                                    }
                                    c.getString("group");
                                    String image = c.getString("image");
                                    recoverPosition.setmId(id);
                                    recoverPosition.setmLatitude(lat);
                                    recoverPosition.setmLongitud(lon);
                                    recoverPosition.setmTitle(title);
                                    recoverPosition.setmDescription(description);
                                    recoverPosition.setmColor(mColor);
                                    // The image field holds a relative path and is joined to the
                                    // service's base address.
                                    recoverPosition.setmImage("https://www.mapservice.example/" + image);
                                    recoverPosition.setmEmail(email);
                                    recoverPosition.setmPhone(phone);
                                    recoverPosition.setmWeb(web);
                                    mPositions.add(recoverPosition);
                                    // Each position goes both into the master list and straight
                                    // into the cluster manager.
                                    mClusterManager.addItem(recoverPosition);
                                } catch (JSONException e) {
                                }
                            }
                            // Reclusters once per group batch rather than once per item.
                            mClusterManager.cluster();

                            // Rebuilt after every group's batch, which also resets every selection
                            // flag to false.
                            grupos = new String[mGrupos.size()];
                            isSelectedArray = new boolean[mGrupos.size()];
                            for (int i = 0; i < mGrupos.size(); i++) {
                                if (isAdded()) {
                                    isSelectedArray[i] = false;
                                    grupos[i] = mGrupos.get(i).getmTitle();
                                }
                            }

                            if (adapter == null) {
                                cargarListaGrupos();
                            }

                            lastGroup = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Places the my-location marker once, using the same scaled icon that
                        // onItemClick uses. The camera is then centred on the bounds of every
                        // position loaded so far.
                        if (isAdded()) {
                            LatLng myLocation = getLocation();
                            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_you);
                            Bitmap adjustedBitmap = adjustImage(originalBitmap);
                            if (myLocation != null && mMyLocationMarker == null) {
                                mMyLocationMarker = map.addMarker(new MarkerOptions()
                                        .position(myLocation)
                                        .title(getActivity().getResources().getString(R.string.mi_ubicacion))
                                        .icon(BitmapDescriptorFactory.fromBitmap(adjustedBitmap)));
                            }
                            LatLngBounds.Builder builder = null;
                            for (int i = 0; i < mPositions.size(); i++) {

                                // The builder is created only when there is a position, because
                                // building bounds with no points throws. With an empty mPositions
                                // the camera is not moved.
                                if (null == builder) {
                                    builder = LatLngBounds.builder();
                                }
                                // Coordinates are stored as strings; a value Double.parseDouble
                                // cannot read throws NumberFormatException here.
                                builder.include(new LatLng(Double.parseDouble(mPositions.get(i).getmLatitude()), Double.parseDouble(mPositions.get(i).getmLongitud())));
                            }

                            if (null != builder) {
                                // Get the LatLngBounds
                                final LatLngBounds bounds = builder.build();
                                if (null != bounds) {
                                    CameraUpdate center =
                                            CameraUpdateFactory.newLatLng(bounds.getCenter());
                                    CameraUpdate zoom =
                                            CameraUpdateFactory.zoomTo(5);
                                    // The move jumps to the centre at once, then the zoom to level
                                    // 5 animates, whatever the bounds' size. Positions at (40, -4)
                                    // and (42, 2) centre on (41, -1).
                                    map.moveCamera(center);
                                    map.animateCamera(zoom);
                                }
                            }
                        }
                        break;
                    case 2:
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            // The group id must be set with setIdGrupo before execute, because this reads it on
            // the worker thread.
            String urlJSON = "https://www.mapservice.example/api/positions/getpositiondatabyadv/id/"
                    + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/idgroup/" + getIdGrupo() + "/walerts/false/format/json";
            HttpGet httppost = new HttpGet(urlJSON);
            httppost.setHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            String responseString = null;
            try {
                response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opciondevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    opciondevuelta = 2;
                    // Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {
            }
            return responseString;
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
     * Builds the group list over mGrupos itself, and row taps go to onItemClick. It does nothing
     * while the fragment is detached.
     */
    public void cargarListaGrupos() {
        if (isAdded()) {
            adapter = new MapGruposAdapter(getActivity(),
                    mGrupos);
            listGrupos.setAdapter(adapter);
            listGrupos.setOnItemClickListener(this);
        }
    }

    /**
     * The row's tag holds the holder, whose index points into mGrupos. A tap flips its clicked
     * state, font size and weight, and its membership in the selection lists. The label and the
     * markers are then rebuilt from the new selection. grupos and isSelectedArray must already
     * exist, which GetGrupos ensures before the list is set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int i, long lng) {
        MapGruposAdapter.GroupMapHolder holder = (MapGruposAdapter.GroupMapHolder) ((RelativeLayout) v).getTag();
        if (holder.clicked) {
            //seteamos el estado del cliked en false y quitamos el arraylist del item
            holder.setClicked(false);
            holder.title.setTextSize(14f);
            holder.title.setTypeface(AppConfigUtils.getRobotoRegularFont(mContext));
            // The cast to Object selects remove(Object), which removes the value. With index 3
            // this removes the element equal to 3, not the element at position 3.
            if (selectedItemsindexList.indexOf(holder.getIndex()) != -1)
                selectedItemsindexList.remove((Object) (holder.getIndex()));
            isSelectedArray[holder.getIndex()] = false;
            mGruposElegidos.remove(mGrupos.get(holder.getIndex()));
        } else {
            //seteamos el estado del cliked en true y aádimos el item al arraylist
            holder.setClicked(true);
            holder.title.setTextSize(15f);
            holder.title.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
            selectedItemsindexList.add(holder.getIndex());
            isSelectedArray[holder.getIndex()] = true;
            mGruposElegidos.add(mGrupos.get(holder.getIndex()));
        }
        // The label is reset to the bare prefix first; with an empty selection it stays that way.
        mTextGruposElegidos.setText(getActivity().getResources().getString(R.string.seeing) + " ");
        StringBuilder stringBuilder = new StringBuilder();
        if (selectedItemsindexList.size() != 0) {
            for (int j = 0; j < selectedItemsindexList.size(); j++) {
                // htmlEncode escapes characters like & and < in a title so they cannot break the
                // font markup.
                String item = TextUtils.htmlEncode(grupos[selectedItemsindexList.get(j)]);
                String color = mGrupos.get(selectedItemsindexList.get(j)).getmColor();
                String texto_formated = "<font color='colorReemplazo'>textoReemplazo</font>";
                switch (color) {
                    case "Orange":
                        texto_formated = texto_formated.replace("colorReemplazo", "#ff7a1c");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    case "Magenta":
                        texto_formated = texto_formated.replace("colorReemplazo", "#ff408c");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    case "Violet":
                        texto_formated = texto_formated.replace("colorReemplazo", "#ad3cd6");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    case "Yellow":
                        texto_formated = texto_formated.replace("colorReemplazo", "#ffd333");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    case "Red":
                        texto_formated = texto_formated.replace("colorReemplazo", "#f73139");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    case "Blue":
                        texto_formated = texto_formated.replace("colorReemplazo", "#325efc");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    case "Cyan":
                        texto_formated = texto_formated.replace("colorReemplazo", "#00d6b2");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    case "Azure":
                        texto_formated = texto_formated.replace("colorReemplazo", "#00bbff");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    case "Green":
                        texto_formated = texto_formated.replace("colorReemplazo", "#4ee043");
                        texto_formated = texto_formated.replace("textoReemplazo", item);
                        break;
                    default:
                        break;
                }
                // Entries are comma-joined in selection order. Selecting "Shops" (Red) then "Bars"
                // (Blue) gives <font color='#f73139'>Shops</font>, <font
                // color='#325efc'>Bars</font>.
                if (j == 0) {
                    stringBuilder.append(texto_formated);
                } else {
                    stringBuilder.append(", " + texto_formated);
                }
            }
            gruposElegidos = stringBuilder.toString();
            mTextGruposElegidos.setText(Html
                    .fromHtml(getActivity().getResources().getString(
                            R.string.seeing)
                            + " " + gruposElegidos));
            //pintar marcadores
            mClusterManager.clearItems();
            // Keeps only positions whose group id matches a chosen group. The check walks every
            // position for every group.
            for (Grupo itemGroup : mGruposElegidos){
                for (Posicion itemPosical: mPositions){
                    if(itemGroup.getmId().equals(itemPosical.getmGroup())){
                        mClusterManager.addItem(itemPosical);
                    }
                }
            }
            mClusterManager.cluster();
            //end pintar marcadores
        } else {
            // With nothing selected, every cluster item is removed. The my-location marker is
            // outside the clusters, so it stays, and it is added if still missing.
            mClusterManager.clearItems();
            mClusterManager.cluster();
            LatLng myLocation = getLocation();
            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_you);
            Bitmap adjustedBitmap = adjustImage(originalBitmap);
            if (myLocation != null && mMyLocationMarker == null) {
                mMyLocationMarker = map.addMarker(new MarkerOptions()
                        .position(myLocation)
                        .title(getActivity().getResources().getString(R.string.mi_ubicacion))
                        .icon(BitmapDescriptorFactory.fromBitmap(adjustedBitmap)));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's argument id in a static field before the activity title is set
        // and the map requested.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
        ((MainActivityTablet) getActivity()).setTitleScreen(titulo);
        setUpMapIfNeeded();
    }

    /**
     * Interfaz para fragment multi select list news message
     */
    public interface multiChoiceListDialogListener {
        // sets the interface for okay click
        public void onOkay(ArrayList<Integer> selectedItemsIndexList);

        // sets the interface for cancel click
        public void onCancel();
    }

    /**
     * Enabling the my-location layer needs location permission, or the map throws
     * SecurityException. Groups load only while attached and online; otherwise a toast reports no
     * connection. An exception while starting the task returns silently.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMyLocationEnabled(true);
        map.setOnInfoWindowClickListener(this);
        setUpClusterer();
        if (isAdded() && Utils.networkAvailable(getActivity())) {
            try {
                final GetGrupos asyncTask = new GetGrupos();
                asyncTask.setShowProgressDialog(true);
                asyncTask.execute();
            } catch (Exception e) {
                return;
            }
        } else {
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Width and height are restored in onCreateView, so the 52 dp size is not converted again
        // after recreation.
        super.onSaveInstanceState(outState);
        outState.putInt("adjustedWidth", width);
        outState.putInt("adjustedHeight", height);
        outState.putBoolean("hayMapa", true);
    }

    /**
     * Maps the nine marker colour names to hex strings; any other name returns an empty string.
     * onClusterItemClick checks for that empty result before Color.parseColor, which would throw
     * on it.
     */
    public String getRealColor(String color) {
        String hexColor = "";
        switch (color) {
            case "Green":
                hexColor = "#4ee043";
                break;
            case "Orange":
                hexColor = "#ff7a1c";
                break;
            case "Blue":
                hexColor = "#325efc";
                break;
            case "Cyan":
                hexColor = "#00d6b2";
                break;
            case "Red":
                hexColor = "#f73139";
                break;
            case "Azure":
                hexColor = "#00bbff";
                break;
            case "Magenta":
                hexColor = "#ff408c";
                break;
            case "Violet":
                hexColor = "#ad3cd6";
                break;
            case "Yellow":
                hexColor = "#ffd333";
                break;
            default:
                break;
        }
        return hexColor;

    }
}
