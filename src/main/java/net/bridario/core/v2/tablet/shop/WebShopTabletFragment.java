/*
 * Shows one of three shop policy pages in a WebView hosted by ShopTabletActivity. It picks the
 * page by comparing the activity's current title text with three string resources, then wraps HTML
 * stored in default shared preferences in a fixed page shell. It also shows the activity's cart
 * count and makes the cart icon open the cart fragment. All setup happens in onCreateView; without
 * network, the fragment replaces itself with a no-internet fragment.
 */
package net.bridario.core.v2.tablet.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.tablet.ShopTabletActivity;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.SslWebViewClient;

public class WebShopTabletFragment extends Fragment implements View.OnClickListener {

    /**
     * Read once from the activity in onCreateView and only displayed; nothing here updates it
     * later.
     */
    private int numProductosCarrito = 0;
    private ViewGroup mLayoutRootNode;
    private Context mContext;
    private SharedPreferences mPreferences;
    private WebView mWebView;
    private TextView mMenuCountChart, mMenuChart, mMenuSearch, mTitle;
    /**
     * Copied from the activity's title view, and the only input that decides which policy HTML
     * loads.
     */
    private String titulo = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Steps back through the WebView's history when there is any. The null check covers calls made
     * before onCreateView has assigned mWebView.
     */
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack())
            mWebView.goBack();

    }

    /**
     * Only mMenuChart registers this listener, so v is not inspected. If the host is not a
     * ShopTabletActivity, the ClassCastException is caught and logged and no navigation happens.
     */
    @Override
    public void onClick(View v) {

        try {

            //Preparamos el fragment del carrito
            Bundle b4 = new Bundle();
            // The cart fragment receives its title under the same "titulo" key name this class
            // uses for its own title.
            b4.putString("titulo", "Carrito");
            Fragment carritoFragment = new CarritoTabletFragment();
            carritoFragment.setArguments(b4);

            //Cerramos el panel de la izquierda para mostra el contenido
            ((ShopTabletActivity) getActivity()).closeMenu();

            ((ShopTabletActivity) getActivity()).switchContent(carritoFragment);
        } catch (Exception e) {
            Log.e("WebShopTabletFragment", "Unable to open the cart", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the layout root's layout_* attributes are not applied
        // against the container.
        View rootView = inflater.inflate(R.layout.web_fragment, null);
        mContext = rootView.getContext();

        mLayoutRootNode = (ViewGroup) rootView.findViewById(R.id.shop_home_menu_rootNode);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // These views come from getActivity(), so they belong to the activity's shared bar rather
        // than this fragment's own view.
        mMenuCountChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart_count);

        // Unlike in onClick, this cast is not guarded, so any other host activity makes view
        // creation throw.
        numProductosCarrito = ((ShopTabletActivity) getActivity()).ObtenerProductosCarrito();

        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

        FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mMenuChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        mMenuChart.setOnClickListener(this);

        mTitle = (TextView) getActivity().findViewById(R.id.titleScreen);
        // The title is read when the view is created, so the activity must already show the policy
        // title. Otherwise none of the three branches match.
        titulo = mTitle.getText().toString();

        mWebView = (WebView) rootView.findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The later setBuiltInZoomControls(false) overrides this call, so the built-in controls
        // end up off while setSupportZoom stays true.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(true);

        mWebView.setWebViewClient(new SslWebViewClient(mContext));

        String html = "";

        if (Utils.networkAvailable(getActivity())) {
            if (titulo.equals(getActivity().getResources().getString(R.string.privacy_policy))) {
                // A missing key yields an empty string, which still produces the full shell with
                // an empty body.
                html = mPreferences.getString("SHIP_PRIVACY", "");
                // The 56.25% bottom padding equals 9/16, which gives videoWrapper a 16:9 box that
                // scales with width. For example, a 320px-wide wrapper is 180px tall.
                html = "<html><meta charset='UTF-8'><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>"
                        + "<style>.imgresponsive { width:100%; height:auto; } .videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } .videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }</style>"
                        + "</head><body style='text-align:justify;color:black;font-size:16;margin: 0px 0px 0px 0px; padding:10px !important;'>"
                        + html + "</body></html>";
            } else if (titulo.equals(getActivity().getResources().getString(R.string.send_policy))) {
                html = mPreferences.getString("SHIP_POLICY", "");
                html = "<html><meta charset='UTF-8'><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>"
                        + "<style>.imgresponsive { width:100%; height:auto; } .videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } .videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }</style>"
                        + "</head><body style='text-align:justify;color:black;font-size:16;margin: 0px 0px 0px 0px; padding:10px !important;'>"
                        + html + "</body></html>";
            } else if (titulo.equals(getActivity().getResources().getString(R.string.sales_policy))) {
                html = mPreferences.getString("SHIP_SALES", "");
                html = "<html><meta charset='UTF-8'><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>"
                        + "<style>.imgresponsive { width:100%; height:auto; } .videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } .videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }</style>"
                        + "</head><body style='text-align:justify;color:black;font-size:16;margin: 0px 0px 0px 0px; padding:10px !important;'>"
                        + html + "</body></html>";
            }

            // If the title matches none of the three policies, html is still empty and a blank page
            // loads. A null base URL means relative links in the stored HTML have nothing to
            // resolve against.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {

            // Offline, the fragment swaps itself out, and the WebView never receives any content.
            Fragment newContent = new NoInternetTabletFragment();
            ((ShopTabletActivity) getActivity()).closeMenu();
            ((ShopTabletActivity) getActivity()).switchContent(newContent);

        }

        // The view is returned even in the offline branch, after the activity has already been
        // asked to replace this fragment.
        return rootView;
    }
}
