/*
 * Shows a tablet information screen built from the app configuration in AppConfigUtils and the
 * default SharedPreferences: title, description, contact lines, social buttons, a rate button, a
 * share link, the version text, a background image and a banner slot. setupWidgets, called from
 * onCreateView, sets mPreferences and every view field, so it must run before any other method
 * that reads them. Every tappable view reports to the single onClick, which matches the view by
 * identity and starts an intent or the language dialog. When more than one language is stored, the
 * language dialog clears the stored preferences and four content providers. It then starts
 * ReadJSONUpdated, which downloads the new configuration and images, stores them as Base64 text,
 * applies the locale and restarts the app through SplashActivity.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.components.provider.ProductosContract;
import net.bridario.core.v1.commons.ui.WebActivity;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Language;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v1.commons.ui.PhoneOptionsDialog;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.SplashActivity;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Implements View.OnClickListener itself, so setupWidgets can pass this to every clickable view
 * and one handler serves them all.
 */
public class MainTabletFragment extends Fragment implements View.OnClickListener {
    /**
     * TEXTVIEW ICONOS PERSONALIZADOS
     */
    private TextView txtIInfoTitle;
    private TextView txtIInfoDescription;
    private TextView txtIInfoIconLeftMap;
    private TextView txtIInfoIconLeftPhone;
    private TextView txtIInfoIconLeftEmail;
    private TextView txtIInfoIconLeftWeb;
    private TextView btnFacebook;
    private TextView btnInstagram;
    private TextView btnTwitter;
    private TextView btnLinkedIn;
    /**
     * Shows the formatted version string followed by a space and the configuration's
     * nombreEmpresa.
     */
    private TextView txtVersion;
    /**
     * Tapping it opens a plain-text share chooser built in onClick.
     */
    private TextView txtCompartir;

    /**
     * TEXTVIEW INFORMACION CONTACTO
     */
    private TextView txtInfoLeftMap;
    private TextView txtInfoLeftPhone;
    private TextView txtInfoLeftEmail;
    private TextView txtInfoLeftWeb;
    /**
     * Tapping it opens WebActivity with only a title extra.
     */
    private TextView mThanksTo;

    /**
     * LAYOUT
     */
    private RelativeLayout mHeadBar;
    private LinearLayout layInfoRight;
    /**
     * Gets a right margin once the first layout has run; see setMarginBanner.
     */
    private FrameLayout bannerContainer;

    /**
     * BOTONES DE INTERACCION
     */
    private Button btnPuntuar;

    /**
     * IMAGEVIEW
     */
    private ImageView mImageBackground;
    private ImageView imageView;
    private ImageView imageEmpresa;
    /**
     * Shows the bitmap decoded from the Base64 text embedded in setupWidgets; tapping it opens a
     * fixed web address.
     */
    private ImageView mImageMeethodo;
    private ImageView logo_bridario;
    /**
     * Visible only when getListLanguages returns more than one entry; tapping it opens
     * showDialogIdiomas.
     */
    private ImageView mImageFlag;

    /**
     * DATOS DE LA APP (LOCATION, TELEFONO, URL...)
     */
    private String titulo;
    private String description;
    /**
     * These four URLs are only tested for emptiness in setupWidgets to hide buttons; onClick reads
     * the links again from the configuration at tap time.
     */
    private String facebook;
    private String twitter;
    private String instagram;
    private String linkedin;
    /**
     * Shown as text only; the map intent in onClick uses the configured latitude and longitude
     * instead.
     */
    private String location;
    private String phone;
    private String web;
    /**
     * Read from the "market" preference, not from the configuration; used by the rate button and
     * the share text.
     */
    private String url_market;
    private String email;
    /**
     * Read in onCreateView from "bg_splash". The language dialog writes it back after clearing the
     * preferences, and it is passed to SplashActivity as the "background" extra.
     */
    private String bgSplash;

    /**
     * DRAWER INDICATOR
     */
    private DrawerArrowDrawable drawerArrowDrawable;

    /**
     * TEXTVIEW TITULO DE SECCION Y FUENTE
     */
    private TextView mTitleTextView;

    /**
     * FACEBOOK
     */
    private static final int FB_AUTHORIZE_ACTIVITY = 1000;

    /**
     * SHAREDPREFERENCES
     */
    private SharedPreferences mPreferences;

    /**
     * Holds the locale most recently applied by setLocale.
     */
    private Locale myLocale;
    /**
     * Copied from the "ticket_logo" and "ticket_cheking" preferences before the language dialog
     * clears them. ReadJSONUpdated uses them for image URLs and writes them back afterwards.
     */
    private String logoApp, ticket;


    /**
     * Decodes the "bgBase64" preference into a bitmap and shows it in mImageBackground, the field
     * rather than the argument.
     */
    private void changeBg(ImageView imageView) {

        String bgBase64 = mPreferences.getString("bgBase64", "");

        // Base64.decode throws IllegalArgumentException if the stored text is not valid Base64.
        byte[] byteBg = Base64.decode(bgBase64, Base64.DEFAULT);


        // decodeByteArray returns null when the bytes are not a decodable image, and the view is
        // then left without a bitmap.
        Bitmap bgBitMap = BitmapFactory.decodeByteArray(byteBg, 0, byteBg.length);

        mImageBackground.setImageBitmap(bgBitMap);
    }

    /**
     * Turns a downloaded bitmap into text that can be stored in SharedPreferences. A null bitmap,
     * from a failed download, becomes an empty string, so the preference is still written.
     */
    private String encodeBitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect and the stored image
        // matches the bitmap exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteFormat = stream.toByteArray();
        // get the base 64 string
        return Base64.encodeToString(byteFormat, Base64.DEFAULT);
    }

    /**
     * Blocking download of one image. It is called only from downloadImages on the AsyncTask's
     * background thread. It returns null on any IOException, including a malformed URL, and also
     * when the stream does not decode to an image.
     */
    private Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on both the success and the failure path, so the stream is
            // closed and the connection released in either case.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Sets up the header's drawer indicator, but only while the fragment is attached to an
     * activity. In portrait it draws a DrawerArrowDrawable tinted with foregroundHEX that follows
     * the activity's drawer. In landscape it hides the indicator. imageView must already be
     * assigned, which setupWidgets does before calling this.
     */
    private void setHeadBar() {

        if (isAdded() && (MainActivityTablet) getActivity() != null) {
            //ICONO DRAWER_INDICATOR(SOLO PARA TABLET VERTICAL)
            if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                //COLOR DRAWABLE
                drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

                imageView.setImageDrawable(drawerArrowDrawable);
                // Only a NullPointerException is caught, for example when getDrawer returns null;
                // the arrow is then shown but gets no slide or tap handling.
                try {
                    ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                        private float offset;
                        private boolean flipped;

                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            offset = slideOffset;
                            // The flip state changes only at the ends of the slide: at 0.995 or
                            // more it flips, and at 0.005 or less it unflips. Closing from fully
                            // open through 0.5 keeps the flipped arrow until the offset drops to
                            // 0.005. The arrow's parameter still tracks every offset.
                            if (slideOffset >= 0.995) {
                                flipped = true;
                                drawerArrowDrawable.setFlip(flipped);
                            } else if (slideOffset <= 0.005) {
                                flipped = false;
                                drawerArrowDrawable.setFlip(flipped);
                            }

                            drawerArrowDrawable.setParameter(offset);
                        }
                    });

                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            // isDrawerVisible is also true for a partly open drawer, so a tap
                            // during a slide closes it instead of opening it.
                            if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {

                                ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
                            } else

                                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                        }

                    });
                } catch (NullPointerException e) {

                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the banner's right margin from measured widths, which are 0 before the first layout
     * pass; that is why the work waits for a global layout callback.
     */
    private void setMarginBanner() {

        ViewTreeObserver vto = bannerContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // If anything inside throws, for example while detached from the activity, the
                // listener is not removed and tries again on the next layout pass.
                try {
                    Display display = ((MainActivityTablet) getActivity()).getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // Example: a display 1280 px wide and a banner 400 px wide give 640 - 200 =
                    // 440 px of right margin.
                    int halfScreen = size.x / 2;

                    int halfBanner = bannerContainer.getWidth() / 2;

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerContainer.getLayoutParams();

                    lp.setMargins(0, 0, halfScreen - halfBanner, 0);
                    // Setting new layout params triggers another layout. Removing the listener
                    // right after keeps the margin from being recomputed on every pass.
                    bannerContainer.setLayoutParams(lp);
                    // Uses the deprecated removal method, hence the SuppressWarnings on
                    // onGlobalLayout.
                    bannerContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Parses the "language_list" preference, a JSON array of objects with id, lang, name and flag
     * keys. A missing key or bad JSON throws, which ends the loop and returns the languages parsed
     * so far. It needs mPreferences, so it can only be called after setupWidgets.
     */
    public List<Language> getListLanguages() {
        List<Language> list = new ArrayList<Language>();
        String availableLanguages = mPreferences.getString("language_list", "");
        if (availableLanguages != "") {
            try {
                JSONArray languagesArray = new JSONArray(availableLanguages);
                for (int index = 0; index < languagesArray.length(); index++) {
                    // Each element is turned back into text and parsed again, so an element must
                    // be a JSON object or a string holding one.
                    JSONObject jsonObject = new JSONObject(languagesArray.get(index).toString());
                    String id = jsonObject.getString("id");
                    String lang = jsonObject.getString("lang");
                    String name = jsonObject.getString("name");
                    String logoURL = jsonObject.getString("flag");

                    list.add(new Language(id, lang, name, logoURL));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

/* (non-Javadoc)

     * @see android.view.View.OnClickListener#onClick(android.view.View)

     */

    @Override

    public void onClick(View view) {
        // Matches the tapped view by identity. Branches that start their own activity or dialog
        // return early. The rest only build an intent and fall through to the shared startActivity
        // at the end. Views not listed here do nothing.
        Intent intent;
        if (view == txtInfoLeftEmail) {

            // Example: a resource text of "Contact" and a title of "Shop" give the subject
            // "Contact: Shop".
            String subject = getResources().getString(R.string.contact) + ": " + titulo;

            Utils.requestSendMail(getActivity(), email, subject, null);
            return;
        }
        if (view == txtInfoLeftMap) {
            // Builds a navigation URI from the configured latitude and longitude, joined by a
            // comma and a space. If no installed app handles it, a toast is shown instead.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + AppConfigUtils.getConfiguration(getActivity()).locationLatitude + ", " + AppConfigUtils.getConfiguration(getActivity()).locationLongitude));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(getActivity(), R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (view == txtInfoLeftPhone) {
            // Starts PhoneOptionsDialog as an activity with no extras.
            intent = new Intent(getActivity(), PhoneOptionsDialog.class);

        } else if (view == txtInfoLeftWeb) {
            // Opens the webpage captured in setupWidgets, as a new task.
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(web));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (view == btnPuntuar) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url_market));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (view == btnFacebook) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            // The social links are read from the configuration at tap time, so a reloaded
            // configuration takes effect without rebuilding the view.
            intent.setData(Uri.parse(AppConfigUtils.getConfiguration(getActivity()).facebook));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (view == btnTwitter) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppConfigUtils.getConfiguration(getActivity()).twitter));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (view == btnInstagram) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppConfigUtils.getConfiguration(getActivity()).instagram));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (view == btnLinkedIn) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppConfigUtils.getConfiguration(getActivity()).linkedin));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (view == imageEmpresa) {
            try {
                // Every failure here, including a missing handler or a bad URI, is caught, so a
                // tap on the company image may silently do nothing.
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AppConfigUtils.getConfiguration(getActivity()).webEmpresa));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {

            }
            return;
        } else if (view == txtCompartir) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share_mail));
            // Mensaje que compartes con tus Amigos
            intent.putExtra(Intent.EXTRA_TEXT, description + "\n\n" + url_market + "\n\n" + AppConfigUtils.getConfiguration(getActivity()).appIdIos);

            // Wraps the send intent in a chooser, so the user picks the target app every time.
            intent = Intent.createChooser(intent, getResources().getString(R.string.share));
        } else if (view == mThanksTo) {
            intent = new Intent();

            intent.setClass(getActivity(), WebActivity.class);
            // WebActivity receives only this title extra; no URL is passed from here.
            intent.putExtra("com.bridario.puublix2.extra.web_activity_titulo", getString(R.string.thanks));

        } else if (view == mImageMeethodo) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else if (view == mImageFlag) {

            // The language dialog handles its own actions, so the shared startActivity is skipped.
            showDialogIdiomas();
            return;

        } else {
            return;
        }
        startActivity(intent);

    }

    /**
     * Rebuilds the activity so resources are reloaded in the new locale. setLocale calls this
     * directly. On API 11 and above it uses recreate; older versions finish the activity and start
     * its own intent again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getActivity().recreate();
        } else {
            // En versiones anteriores reiniciamos la actividad
            getActivity().finish();
            startActivity(getActivity().getIntent());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ attributes are not applied
        // from here.
        View view = inflater.inflate(R.layout.main_fragment_tablet, null);
        // Must run before the read of "bg_splash" below, because setupWidgets is what assigns
        // mPreferences.
        setupWidgets(view);
        putBannerFragment();
        // Keeps this fragment instance, and fields such as ticket and logoApp, across the activity
        // recreation triggered by onConfigurationChanged; the views are still rebuilt.
        setRetainInstance(true);
        bgSplash = mPreferences.getString("bg_splash", "");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs "id_fragment" and "category" arguments. It records this fragment's id in the
        // shared static ConstsTablet.ID_LAST_FRAGMENT and puts the category in the activity's
        // title.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
        ((MainActivityTablet) getActivity()).setTitleScreen(getArguments().getString("category"));
    }

    /**
     * Reuses the child banner fragment if one with the tag already exists, otherwise creates one,
     * and places it in the banner container. commit is asynchronous, so the banner appears after
     * this method returns.
     */
    public void putBannerFragment() {
        BannerTabletFragment bannerFragment = null;
        FragmentManager fragmentManager = getChildFragmentManager();
        bannerFragment = (BannerTabletFragment) fragmentManager.findFragmentByTag("bannerFragment");
        if (bannerFragment == null) {
            bannerFragment = new BannerTabletFragment();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_banner_container, bannerFragment, "bannerFragment");
        fragmentTransaction.commit();
    }

    /**
     * Shows or removes the banner container based on the configuration's showMainBanner flag; GONE
     * also takes the container out of layout.
     */
    public void setBannerIfItIsSetUp(View view) {
        if (AppConfigUtils.getConfiguration(getActivity()).showMainBanner) {
            view.findViewById(R.id.fragment_banner_container).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.fragment_banner_container).setVisibility(View.GONE);
        }
    }

    /**
     * Stores the language under "app_lang", sets it as the Resources locale, then calls
     * onConfigurationChanged, which rebuilds the activity. Locale lowercases the language code, so
     * "ES" becomes "es".
     */
    public void setLocale(String lang) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("app_lang", lang);
        SharedPreferencesCompat.apply(editor);
        myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        onConfigurationChanged(conf);
    }

    /**
     * Reads the configuration values into fields once, finds every view, styles it and wires
     * clicks to this. Color.parseColor throws IllegalArgumentException if a configured hex color
     * is invalid, which would abort the whole view setup.
     */
    public void setupWidgets(View view) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        titulo = AppConfigUtils.getConfiguration(getActivity()).title;
        description = AppConfigUtils.getConfiguration(getActivity()).description;
        facebook = AppConfigUtils.getConfiguration(getActivity()).facebook;
        twitter = AppConfigUtils.getConfiguration(getActivity()).twitter;
        instagram = AppConfigUtils.getConfiguration(getActivity()).instagram;
        linkedin = AppConfigUtils.getConfiguration(getActivity()).linkedin;
        location = AppConfigUtils.getConfiguration(getActivity()).address;
        phone = AppConfigUtils.getConfiguration(getActivity()).phone;
        web = AppConfigUtils.getConfiguration(getActivity()).webpage;
        email = AppConfigUtils.getConfiguration(getActivity()).email;
        url_market = mPreferences.getString("market", "");

        mHeadBar = (RelativeLayout) view.findViewById(R.id.headBar);
        // mainColorHEX also colors the info icons, the rate button and the right panel below.
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        //TITULO Y DESCRIPCION APP
        txtIInfoTitle = (TextView) view.findViewById(R.id.textAppName);
        txtIInfoTitle.setText(titulo);
        txtIInfoDescription = (TextView) view.findViewById(R.id.textAppDescription);
        txtIInfoDescription.setText(description);

        txtIInfoIconLeftMap = (TextView) view.findViewById(R.id.textInfoIconLeftMap);
        // These TextViews show the custom info icons with the categories font, so setTextSize in
        // sp sets the icon size.
        txtIInfoIconLeftMap.setTextSize(24);
        txtIInfoIconLeftMap.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtIInfoIconLeftMap.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        txtIInfoIconLeftPhone = (TextView) view.findViewById(R.id.textInfoIconLeftPhone);
        txtIInfoIconLeftPhone.setTextSize(24);
        txtIInfoIconLeftPhone.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtIInfoIconLeftPhone.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        txtIInfoIconLeftEmail = (TextView) view.findViewById(R.id.textInfoIconLeftEmail);
        txtIInfoIconLeftEmail.setTextSize(24);
        txtIInfoIconLeftEmail.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtIInfoIconLeftEmail.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        txtIInfoIconLeftWeb = (TextView) view.findViewById(R.id.textInfoIconLeftWeb);
        txtIInfoIconLeftWeb.setTextSize(24);
        txtIInfoIconLeftWeb.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtIInfoIconLeftWeb.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        txtInfoLeftMap = (TextView) view.findViewById(R.id.textInfoLeftMap);
        txtInfoLeftMap.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));
        txtInfoLeftMap.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
        txtInfoLeftMap.setText(location);
        txtInfoLeftMap.setOnClickListener(this);

        txtInfoLeftPhone = (TextView) view.findViewById(R.id.textInfoLeftPhone);
        txtInfoLeftPhone.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));
        txtInfoLeftPhone.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
        txtInfoLeftPhone.setText(phone);
        txtInfoLeftPhone.setOnClickListener(this);

        txtInfoLeftEmail = (TextView) view.findViewById(R.id.textInfoLeftEmail);
        txtInfoLeftEmail.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));
        txtInfoLeftEmail.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
        txtInfoLeftEmail.setText(email);
        txtInfoLeftEmail.setOnClickListener(this);

        txtInfoLeftWeb = (TextView) view.findViewById(R.id.textInfoLeftWeb);
        txtInfoLeftWeb.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));
        txtInfoLeftWeb.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
        txtInfoLeftWeb.setText(web);
        txtInfoLeftWeb.setOnClickListener(this);

        btnPuntuar = (Button) view.findViewById(R.id.btnPuntuar);
        btnPuntuar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        btnPuntuar.setTextSize(12);
        btnPuntuar.setTextColor(getActivity().getResources().getColor(R.color.white));
        btnPuntuar.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));
        btnPuntuar.setOnClickListener(this);

        layInfoRight = (LinearLayout) view.findViewById(R.id.layInfoRight);
        layInfoRight.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        btnFacebook = (TextView) view.findViewById(R.id.btnFacebook);
        btnFacebook.setTextSize(54);
        btnFacebook.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        btnFacebook.setOnClickListener(this);

        btnTwitter = (TextView) view.findViewById(R.id.btnTwitter);
        btnTwitter.setTextSize(54);
        btnTwitter.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        btnTwitter.setOnClickListener(this);


        btnInstagram = (TextView) view.findViewById(R.id.btnInstagram);
        btnInstagram.setTextSize(54);
        btnInstagram.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        btnInstagram.setOnClickListener(this);

        btnLinkedIn = (TextView) view.findViewById(R.id.btnLinkedIn);
        btnLinkedIn.setTextSize(54);
        btnLinkedIn.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        btnLinkedIn.setOnClickListener(this);

        //COMPROBAMOS LAS URL QUE TENEMOS
        if (facebook.equals("")) {
            btnFacebook.setVisibility(View.GONE);
        }
        if (twitter.equals("")) {
            btnTwitter.setVisibility(View.GONE);
        }
        if (instagram.equals("")) {
            btnInstagram.setVisibility(View.GONE);
        }
        if (linkedin.equals("")) {
            btnLinkedIn.setVisibility(View.GONE);
        }

        txtVersion = (TextView) view.findViewById(R.id.textVersion);
        txtVersion.setTypeface(AppConfigUtils.getRobotoRegularFont(getActivity()));
        txtVersion.setTextColor(getActivity().getResources().getColor(R.color.fifty_twenty_alpha));
        txtVersion.setTextSize(12);
        // Example: a version of "2.1" and a nombreEmpresa of "Acme" yield the formatted version
        // resource followed by " Acme".
        txtVersion.setText(getResources().getString(R.string.msg_app_version, AppConfigUtils.getConfiguration(getActivity()).version) + " " + AppConfigUtils.getConfiguration(getActivity()).nombreEmpresa);
        txtCompartir = (TextView) view.findViewById(R.id.textCompartir);
        txtCompartir.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));
        txtCompartir.setTextColor(getActivity().getResources().getColor(R.color.white));
        txtCompartir.setTextSize(12);
        txtCompartir.setOnClickListener(this);

        bannerContainer = (FrameLayout) view.findViewById(R.id.fragment_banner_container);

        // Registers the layout listener now. The margin is computed later, after
        // setBannerIfItIsSetUp has settled the container's visibility.
        setMarginBanner();
        mImageBackground = (ImageView) view.findViewById(R.id.imgHome);

        changeBg(mImageBackground);

        imageEmpresa = (ImageView) view.findViewById(R.id.imagenEmpresa);
        imageEmpresa.setOnClickListener(this);

        //CARGAMOS EL LOGO DE LA EMPRESA CACHEADO
        String logoEmpresaCacheado = mPreferences.getString("logoB", "");
        if (!logoEmpresaCacheado.equals("")) {
            byte[] bytesLogo = Base64.decode(logoEmpresaCacheado, Base64.DEFAULT);
            Bitmap bitmapLogoDecode = BitmapFactory.decodeByteArray(bytesLogo, 0, bytesLogo.length);
            imageEmpresa.setImageBitmap(bitmapLogoDecode);
        }


        logo_bridario = (ImageView) view.findViewById(R.id.logo_bridario);
        UtilTablet.setLogoBridarioFromCache(mPreferences, logo_bridario);


        mImageMeethodo = (ImageView) view.findViewById(R.id.meethodo);
        mImageMeethodo.setOnClickListener(this);

        mImageFlag = (ImageView) view.findViewById(R.id.logo_flag);
        // The flag URL is written by the language dialog; Picasso loads it asynchronously into the
        // view.
        if (!mPreferences.getString("url_icon_flag", "").equals("")) {
            Picasso.with(getActivity()).load(mPreferences.getString("url_icon_flag", "")).into(mImageFlag);

        }
        // Parses "language_list" here and again each time the dialog opens, so both always reflect
        // the stored list.
        if (getListLanguages().size() > 1) {
            mImageFlag.setVisibility(View.VISIBLE);
        } else {
            mImageFlag.setVisibility(View.GONE);
        }
        mImageFlag.setOnClickListener(this);


        // Embedded Base64 image data, decoded on each setupWidgets call into the bitmap for
        // mImageMeethodo.
        String logoBase64 = "iVBORw0KGgoAAAANSUhEUgAAAKAAAAA6CAYAAAA3MlIIAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAADslJREFUeNrsXQmUFcUV7UEIIBhcGAUhLriBghNjAAUXkoNxQaMiokYUiUJA5SRG0ZhEQ+LBaFyCG4himKhEQAGjiAtuaDQiKIgCaogZEAUcVtlBIfcyt848i+7+f+YPM3+Seue8qf7V1dVVr1+9pepVTcG2bduiAAFqCuoEEgSoSajLPwUFBYESSQTqdMWeSPbzsjcBP//qzftW/4/2uQuSV4AL0McDEsq8iuRE4Nko82Rl3kPtWzewWEb4MXBUHP3wEaYiHYAP8GEgUw4SMEBW8BFwjK4bA7sIXwcjHgEm/CKQKDDgzoQPwWSDjQraBck/gMcA+wBvNff2QnIwcI2e26r8+kgaAjcjb73yaId/G7gBeZuU9y0kuwK3IG+dqZd1su4S5C81+a78JuFRUp/LdL8ekray+ecif0OMSm0mU+OTSqhstr8NcDHqXui1aSvyvjRl62oAE1YFJ6SSAKJ+jeQl/TzYER04EpeUhm8B55ARkHeqyp0CXAl83lR1pvL+ZPJ+q7ybVW8r4DRc/kv1LsHvh/WRCT9R+Yc0KGYAT9WzrH8R8F3llyLvMsMQBcDbadMCpym9ogKkOAf4mdrFvo5Xu76rNi2XHe1ggPKnBS84d2itdInSe4GX8kMAbwAWA1sCn8RHOFKGPRn3aEkCZ2PalNBe6fMoR4n5HLCD0t/LHLhIjGrhArWJzDYXz34f6XggGWAY8HZ98wdwz73jYuDVHFPA4cD7NVCyhfNkmrDuVcDubCMG6NuU/tKytm9nK30kqOCKQXN8tLN0zRH+Q43+LcDHcG9fpD+lc8IPiA/wsSTMBo36Qci7CL/fxPXxwCNxPQvpaarzAPxuhzLv45qMsxlIT7Mn8BBJ025U5yg3EdezpPpvNG0k4xc57xzlJiChqXAL8q5X3hoxMZ+dDuyvZ8k0Q1TmDWPvZoJf4bk79dw/xfD9cP0bpH8F/lF0KpYkPFHPjQ4SsGJACTRROBb4M+AKSh18gLlIj9XHnumYTzBW6XFKpyjtKPtxb+BkJwWpbpE2pSqVndhZ93h9I+7TDu2hvJb43cC8q8SbGjrOlBusZ9tas0HMTnjcPLe0AnSxNuPTGpBkNPbjUQ3Irnh3Y0nCOurbf4IErBjMBN7tpmBkV71pDPrdlPresPuYezi1CvyDmO87yrtGapcfaL4pRyg0arl9TLsapLR5d6W9Yu7RXm1ieGBxFdjFW1BnKS6pDRrj93z8pp3cVZLeaZBHgxdccVgIghan3F+pdF8v3/0uVTpDkrOj7K55qHee1GU/4Okq94L33J0od3WCF5rUJr5nH6o9PPtazHN1NZgKxKxrcppSgUMj6RfJhIikhsmA5wJPVv4490xQwVUHb0j90LYrMvl9lE6VlNgq7/kw4BHACbr/pBjhQknR95T/uvM2Ue+u5mM3AO6ToU1TjaNhGYUquQ7awgHwgbLPNUUOrEC/jzDXp0kir5XHHslkWSs7kPeewXtXBglY9dMyy/BRaYxfB3wR109IxXYDrpMx7uA588EnKn1JXiQl0Quob5uxIQcB29G7Rb0vaB6Nniql2vkpzRqiaZ5L8VwLec/7iVEukaNxD71izmOiTAcNgrMq0HXaljQnlonJCA9SHYsu6zg1g8ve1vsNEjB7oMpYLSbKBPT8aOjXk3fZTSq3Cz7Ev025KaqT6vcdZz8heUL5kw1jb5YKmyDDfqCk6jLDvK6Na71BMVvPzhTD/lwq/iUj+UaKUb/SlMpJ8uY5ofxlSl/XyuygQ3S0GJpTRn+hZ+yVfcSYKZPtjQIuCIdghKoF2VZUj+utuqmCehuo3pV2dSHLZ/eQ5PzCrbh49+vLI1/ipFcF6qb331ztWhdz/0pJ2hG476Z9tgcjBAYMsDMHIpf3iuT1cmqpAxhwumXAoIID7Ey4QfYumW+UZb5vOCGaoKwuoIi/Pw9HK1VDs8AzOUMxvm+JrukkcZ6UqzgPx9Jd6e+qsYGcXrg/DwnXX+oiQG7wKrBETtDYqHwlKBaCCg5Qs5onRjr9IqEs1w4f1DXnde5NKMf1x5t0fZ+mFnz3Pd/hjAztnARsFJUts51fC7/7GHnThB9Ucd2zcmHAVRCbrybYSKvMz0Up5XY3P+cnlctz4GL5qhR78StdbqyN/UP7N7rrmm5/UMEBosCAAQIDBggQGDBAYMAAAarVIcoTr4xBjAzc5KL0YredsBL1cEAxBIoL7wxhL1E0SXX0gd4/925wYZ5bIhdXsh5uu2wu4VCaQz2WFvR6OXOxtpJ1sU/7R9o+CvzUbSuttQyorXt9hUXePe6x4A6tEdlEZqA8Cc0QIM7J2S2AGxU/d0dcRHAV9eNkvfsEq1GQz+Wnu4APuX3BKXXUFR24eamdd68kKttuOTQbBkqhxde4x115t1agb4ci4Wam7mI+B1sUan9rrtM4dWqI+TipzUnve6P45a/Do7Lwnekoe0CGukhofuzLPYITGL7EfRZTUe5BbdD2n+eWSUYj2yjg0S5f9ScBgzu52N4lhpaMFGag5yuoozCl/dy2yT21w3zmE7D/nNifw11zGWjRI4UWlGKMDZwS7XjWTVxd3B7AeMJLPOYjkI6nqG/DJSFrhwRUiA5HYkuTzSiJebpmqHpHXZM5efRFe4y0JTF1cUP2aJNFCcERuVzMx1WZFrrHzdiMebvYq+bMmGaeZq7TZvZtHBvbz03hnKRmhPBRyqdkfAptPV4h8Lb9u4khWpvs2UJKTZ420N4w+2vc6+sFt7q6yBBjzUDYJFqQbgzl54pH05h2Rwl0HWGyqG5fFl0bacC5uvqLufvVFhV8t2E+bs07X5uYLQEYGv5YVBYBzLJc0jvHK1PoEYnlL7crGFJtDIa8Qx+G+3InVPY0pwTgRp5LUefjXvt4MsHforIQ+2P0ofzlyyGG+Wj3XoR6nvPq6axBtr/qKo7K9hXbMoxEHmWY70Vgb9T1uSnDYNTbovJ9wEnMt7dH1+37fFHXCu993Fs8SFl9kfd3lHkmr1UwGslRfK4ZVV195iMo7yQZvITuUlUWGJbe2BC8l798RokDHGoIRfB3lh0onGfyikz+0Azd6uczn979bFR2ZIaDvh4tGhupwf0fZ/jMp3q42YmbuV3fjjOnGjigmdDMSNDTLfOpnrXAAbKt06CvoSvtvJ6W+VQXz7G5NtLRIYJf1gYb8EQrsdCJxINwdM+q12O9Ip3M9c0ZDP17ovLggs7mWAy+p0Txa9ZbXujy09aEo7I9E+NS+kAm/FQ/29r3SrXW1/WzKPtWSj0L5NA46OwVOcFc3xIXcm9gkGHmOLDS9aYMdL0pKt/K2bk2MKCVYm9lUd5G0B7k3bO/Z6RVIk96hrF/mldRf1Zm8nCjsr25jtaNE9o/PYt3WVvU33vcylxPy0AL7tlIO1jz4Gzbhbo4vTNXP+unOVv5YgPaBu6KBh+keb+kOSUrIf1oZedcLMXza1LUfqHea6VCUyOZagpamOuPsyi/yFzv7d1zJyxQii/IsV0uTOvzLOf6SozTyHaV5jMDWnf+LqdWdIAPJ1y/UAeWyiivb8rv5tXljibj8WLXi8n2EXMVimELE/rYJKp5aOCp8kywIoUWro/rdWxcLuCk9PIsy69L6FNeMmDS+xpKjbRKedafa2pkRt3NUe2Dht70USbYmkILN7BzOrNaqycOsmXkNSkDI+8YcJwk3V7CpkL3uyLt2eRJSB/WS4ou02h2SAk7Pw8YcHMukiNGCjWpDAN4Nt1Wc85MQSUG0oa8ZkB0kLviJ6eMwCZSm3uKIek1X5cwujeKATkCL5OKKnUMJwM5n2F9jNpLA2s2+LTYEsMMlYWNGhDZmimNvGfzWgJaZtvFt1d0tt1qU8Z6e/4JA6Vm1D8TtyM/0/tqGJYneLHZOC0+A3K1gxPVDTlfin4uyqFdyzRbwQOM6mWxFt/S+yb5Ow3DxW2uRADp3T6SxSNFCR6x/7tthvdSwvCsYh7uMzRPGNAup7XLonwbc/1ZSl1FGWhRkEHlf2KEU+ssbMY2xkZdmtcMKCnGk5e4wtADHWiTYfrkQpM10yvyrrnONAt/laQl12cPyxMGtO0/G/1tnkILOhn2EMD3vCJ2TnWgmCwJLjdTLXFg6TwgQx/6mCmhDyqjYaqVAdFAiuhJ+smIiqdBrENiCN5C5VxExzs6O9kCJag7wqwnnhkSF5WBPJ70NNhkjcoH7lNwxfPGjpqkfvvtbyZauGgdzl++7BUbbdQyw8MesGcJOmkF5Jbbu738Rl5dxZYBcf+qOIZWwMKwXOlaEzYgnYquMpg5ET0bnWEUx/tiKErFC4xxuzluJPJcZjzHxfVrlfXrqOwQx/GyRfgBGNVil4gYE/hElp7dqmqgBRliupyQ7wE/Qvs5UzAnKo+GucA4KaRPfz/Ilmu1eI4S0h19S6fsTOTR4Vsk6f8j4KExbWCkTnd3tjTSWfjNpcuBus8zD3sj7yk5eu5sQktXrjINrxUMqONoe2pKpqHskd4pUy094w61MUxXGJWfQnqY8uKADN4jZelstrGfxqKN/B9oy3cyLT7EexivOFFM0sj0ZYfiUVngw+SEukbrxNTbpNkKU+g6R8zNcjztnwEiI839a6R9LjR2ZVGKKXF6hvXnvLEBHbEmyfAeJ8LGEZv32qLsUyn1fA2kimUgZlLcHldX+P80OsgESILBRuodn/LxqpoWr4gWxdE3lwsjI/VIg6NQdlSGuiitjpHKjrPH5suWJDOdI7XNw4RGevXwPzn1kvR9P+F1NCEYed3J/temnSkB7TrjiiogPD238zT3x/i/ZqZjb1fkP1GiLNXueEVa0yNm3NwGeYczszGOGX2joE5GsDBI9M8pxa/XHGQ2S2i3ReVr4BsS3k27rg/eT7XXUbTYRYPnbT8cKkM/qC3OkOd/uEwR9n+B+zdaAkZ7t412PNXf1sUjPMaIru0kpdeLrrOqYlpr+wGV9Tpf6Yz5qai0S45TLWdF5UfHXqV4vFoDWQRIBKgiCP+uNVkyB6gmCPuCAwQGDBAYMECAwIABAgMGCFCtsH0aJkCAIAED/F/CfwUYAH6HUNBX75jXAAAAAElFTkSuQmCC";
        byte[] byteFormatLogo = Base64.decode(logoBase64, Base64.DEFAULT);
        Bitmap bitmapLogo = BitmapFactory.decodeByteArray(byteFormatLogo, 0, byteFormatLogo.length);

        setBannerIfItIsSetUp(view);
        mImageMeethodo.setImageBitmap(bitmapLogo);

        mThanksTo = (TextView) view.findViewById(R.id.thanks);

        mThanksTo.setOnClickListener(this);

        // Must be assigned before setHeadBar below, which draws into this view or hides it.
        imageView = (ImageView) view.findViewById(R.id.drawer_indicator);

        //TEXTO DE LA SECCION
        mTitleTextView = (TextView) view.findViewById(R.id.titleScreen);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        // The section title is set here only in portrait; onResume also sends the category to the
        // activity's title.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {

            mTitleTextView.setText(getArguments().getString("category"));
        }


        // During onCreateView the fragment is already added, so this normally runs.
        if (isAdded()) {
            setHeadBar();
        }
    }

    /**
     * Inner, non-static task, so it reads the fragment's ticket, logoApp, mPreferences and
     * bgSplash and calls its methods. onPreExecute shows a modal progress dialog. doInBackground
     * fetches the JSON and the images. onPostExecute stores the results, applies the language and
     * restarts through SplashActivity.
     */
    public class ReadJSONUpdated extends AsyncTask<String, String, String> {
        /**
         * Created in onPreExecute and dismissed at the end of onPostExecute.
         */
        private ProgressDialog progress;
        /**
         * Filled on the background thread and read in onPostExecute; AsyncTask makes these writes
         * visible to the main thread. Each stays null if its download fails.
         */
        private Bitmap bitmapHeader, bitmapLauncher, bitmapLogoEmpresa;

        /**
         * Downloads images only when the response's "update" is "yes". Header and launcher come
         * from URLs built from ticket; the company logo comes from logoApp. The JSON is returned
         * unchanged either way. A JSONException leaves the bitmaps null and lets onPostExecute
         * judge the response.
         */
        private String downloadImages(String json) {
            try {
                if (new JSONObject(json).getString("update").equals("yes")) {
                    // Example: a ticket of "abc" gives a path ending in
                    // "/android/abc/ic_header.png".
                    bitmapHeader = getBitmapFromURL("https://www.platform.example/resources/android/" + ticket + "/ic_header.png");
                    bitmapLauncher = getBitmapFromURL("https://www.platform.example/resources/android/" + ticket + "/ic_launcher.png");
                    bitmapLogoEmpresa = getBitmapFromURL(logoApp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override

        protected String doInBackground(String... strings) {

            // strings[0] is the full request URL. Status 200 and 202 are treated the same: the
            // body is read and passed on. Any other status, and any network error, ends in a null
            // result.
            HttpClient client = new DefaultHttpClient();

            HttpGet httpget = new HttpGet(strings[0]);

            try {

                HttpResponse response = client.execute(httpget);

                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    // toString decodes the buffered bytes with the platform's default charset.
                    response.getEntity().writeTo(out);

                    out.close();

                    return downloadImages(out.toString());

                } else if (statusLine.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();

                    return downloadImages(out.toString());
                } else {

                    // The response content is closed before throwing, so the connection is
                    // released on the error path too.
                    response.getEntity().getContent().close();

                    throw new IOException(statusLine.getReasonPhrase());

                }

            } catch (IOException e) {

                // Null tells onPostExecute the request failed, which takes its JSONException
                // fallback.
                return null;

            }

        }

        @Override
        protected void onPostExecute(String json) {

            super.onPostExecute(json);

            try {

                // Sin respuesta se trata como una respuesta no valida
                if (json == null) {
                    throw new JSONException("No response");
                }

                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.getString("update").equals("yes")) {


                    if (json != null) {

                        // Save the received configuration
                        AppConfigUtils.saveConfig(getActivity(), json);

                        SharedPreferences.Editor prefsEdit = mPreferences.edit();


                        String imageHeaderBase64, imageLauncher, logoEmpresaBase64;

                        // Any bitmap whose download failed is stored as an empty string.
                        imageHeaderBase64 = encodeBitmapToBase64(bitmapHeader);

                        imageLauncher = encodeBitmapToBase64(bitmapLauncher);

                        logoEmpresaBase64 = encodeBitmapToBase64(bitmapLogoEmpresa);

                        prefsEdit.putString("ic_header", imageHeaderBase64);
                        prefsEdit.putString("ic_launcher", imageLauncher);
                        prefsEdit.putString("logo_aux", logoEmpresaBase64);


                        // Writes back ticket and the logo URL, which the language dialog's clear
                        // removed. ticket is stored under both "ticket_cheking" and
                        // "idApplication".
                        prefsEdit.putString("ticket_cheking", ticket);
                        prefsEdit.putString("idApplication", ticket);
                        prefsEdit.putString("ticket_logo", logoApp);
                        JSONObject jObject = new JSONObject(jsonObject.getString("config"));
                        // A missing "config" or "app_lang" throws before apply at 783. The saved
                        // configuration then stays, but none of these preference edits are
                        // written, and the catch applies "ES".
                        String lang = jObject.getString("app_lang");
                        prefsEdit.putString("app_lang", lang);

                        SharedPreferencesCompat.apply(prefsEdit);

                        // An empty language falls back to "ES". setLocale rebuilds the activity
                        // before the splash intent below is started.
                        setLocale(lang.equals("") ? "ES" : lang);

                        // Reload configuration
                        try {
                            // A failed reload is ignored; the splash restart still happens.
                            AppConfigUtils.reloadConfiguration(getActivity());
                        } catch (Exception e) {
                        }

                    }
                    Intent mainScreenIntent = new Intent(getActivity(), SplashActivity.class);
                    mainScreenIntent.putExtra("background", bgSplash);
                    // CLEAR_TASK with NEW_TASK ends the current task's activities, so the app
                    // restarts from the splash with the new configuration.
                    mainScreenIntent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainScreenIntent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setLocale("ES");

                Intent mainScreenIntent = new Intent(getActivity(), SplashActivity.class);
                mainScreenIntent.putExtra("background", bgSplash);
                mainScreenIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainScreenIntent);
            }

            // Reached after both the normal and the fallback path, so the non-cancelable dialog is
            // always dismissed.
            progress.dismiss();

        }

        @Override

        protected void onPreExecute() {

            super.onPreExecute();

            // When "logoB" holds a cached logo, it becomes the dialog's icon.
            progress = new ProgressDialog(getActivity());

            String logoCacheado = mPreferences.getString("logoB", "");
            if (!logoCacheado.equals("")) {

                byte[] bytesLogo = Base64.decode(logoCacheado, Base64.DEFAULT);

                Bitmap bitmapLogoDecode = BitmapFactory.decodeByteArray(bytesLogo, 0, bytesLogo.length);

                BitmapDrawable icon = new BitmapDrawable(getResources(), bitmapLogoDecode);

                progress.setIcon(icon);
            }
            progress.setTitle(getActivity().getResources().getString(com.caldroid.R.string.app_name));

            progress.setMessage(getActivity().getResources().getString(R.string.synchronizing));

            // Not cancelable, so the user cannot leave the dialog while preferences are cleared
            // and sync is running.
            progress.setCancelable(false);

            progress.show();

        }

    }


    /**
     * SI TENEMOS MAS DE UN IDIOMA
     */

    public void showDialogIdiomas() {
        // Builds a borderless, transparent dialog with one row per stored language. The width is
        // set to MATCH_PARENT after show(), once the dialog's window has its attributes.
        final List<Language> listLanguages = getListLanguages();
        final Dialog dialog = new Dialog(getActivity());
        //SETTINGS DEL DIALOG
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.languages_dialog_tablet);
        dialog.setCancelable(true);
        dialog.setOwnerActivity(getActivity());

        dialog.show();

        //SETTINGS DEL DIALOG PARA ALCANZE MAS VISTA QUE LA PANTALLA
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // LinearLayout dentro de la vista completa
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layoutLanguages);

        // Each row gets a flag, a name and its own click handler, followed by a 20 px white
        // separator, including after the last row.
        for (final Language language : listLanguages) {

            LinearLayout layoutInside = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.row_language, null);
            layoutInside.setTag(language.getLang());
            layoutInside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking the language already stored in "content_lang" only closes the
                    // dialog.
                    if (mPreferences.getString("content_lang", "").equals(language.getName())) {
                        dialog.dismiss();
                    } else {
                        // Network is checked first, so nothing is cleared while offline.
                        if (Utils.networkAvailable(getActivity())) {
                            try {
                                // Copied into fields before clear() below wipes these keys;
                                // ReadJSONUpdated needs them and writes them back.
                                ticket = mPreferences.getString("ticket_cheking", "");
                                logoApp = mPreferences.getString("ticket_logo", "");
                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putString("id", language.getId());

                                dialog.dismiss();

                                // BORRAMOS EL CONTENIDO DE LA VERSION POR DEFECTO
                                editor.clear();
                                editor.putBoolean("language_selected", true);
                                editor.putString("bg_splash", bgSplash);
                                editor.putString("url_icon_flag", "https://www.vendor.example/" + language.getFlag());
                                editor.putString("content_lang", language.getName());
                                // commit writes synchronously, so the "id" read below already sees
                                // the new value.
                                editor.commit();
                                // Deletes every row from the notifications, alerts, products and
                                // purchased-products providers, so nothing from the previous
                                // language stays.
                                getActivity().getContentResolver().delete(NotificationsContract.Notifications.CONTENT_URI, null, null);

                                getActivity().getContentResolver().delete(AlertContract.Alerts.CONTENT_URI, null, null);

                                getActivity().getContentResolver().delete(ProductosContract.Productos.CONTENT_URI, null, null);

                                getActivity().getContentResolver().delete(ProductosCompradosContract.Productos.CONTENT_URI, null, null);


                                String id = mPreferences.getString("id", "");
                                // The request URL embeds the new language id; the task then
                                // downloads, stores and restarts.
                                new MainTabletFragment.ReadJSONUpdated().execute("https://www.vendor.example/api/appchanges/adv/" + id + "/vjson/0/format/json");


                            } catch (Exception e) {
                                Toast.makeText(getActivity(), R.string.error_network_not_available, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getActivity(), R.string.error_network_not_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            ImageView imageView = (ImageView) layoutInside.findViewById(R.id.imageLanguage);
            TextView nombreIdioma = (TextView) layoutInside.findViewById(R.id.textLanguage);

            // Same URL form as the one saved in "url_icon_flag", so the header flag matches this
            // row.
            String url = "https://www.vendor.example/" + language.getFlag();

            Picasso.with(getActivity()).load(url).into(imageView);
            nombreIdioma.setText(language.getName());
            layout.addView(layoutInside);

            View view = new View(getActivity().getApplicationContext());
            // Height is 20 px, not dp. The LinearLayout converts these RelativeLayout params when
            // the view is added.
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, 20);
            view.setLayoutParams(lparams);
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
            layout.addView(view);
        }
    }
}
