/*
 * Shows one of three store policy texts in a WebView, hosted inside PrincipalActivityShop.
 * onCreateView reads the cart count and the screen title from views that belong to the activity,
 * not to this fragment's layout. The title picks which stored HTML preference to wrap in a page
 * template. When the network is unavailable, the host is asked to swap in NoInternetFragment
 * instead. Clicks on the cart menu item route through onClick, which replaces this fragment with
 * CarritoFragment.
 */
package net.bridario.core.v2.ui.shop;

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
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.SslWebViewClient;

public class WebFragment extends Fragment implements View.OnClickListener {

	private WebView mWebView;
	private TextView mMenuChart, mMenuSearch, mMenuCountChart, mTitle;
	private Context mContext;
	private SharedPreferences mPreferences;
	private ViewGroup mLayoutRootNode;

	/**
	 * Cached copy of the activity's cart count, refreshed each time the view is created and shown
	 * in the menu badge.
	 */
	private int numProductosCarrito = 0;
	/**
	 * Title text read from the activity; compared against the three policy string resources to
	 * choose which HTML to load.
	 */
	private String titulo= "";

	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	
	/**
	 * Only steps back through WebView history; when there is no history, nothing happens here, so
	 * the host must handle leaving the screen itself.
	 */
	public void onBackPressed () {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		}
		
	}

	@Override
	public void onClick(View v) {
		// The casts to PrincipalActivityShop sit inside the try, so a different host activity is
		// logged rather than crashing the click.
		try {
			Fragment newFragment = new CarritoFragment();
			Bundle args = new Bundle();
			args.putString("titulo", "Carrito");
			newFragment.setArguments(args);
			((PrincipalActivityShop)getActivity()).closeMenu();
			((PrincipalActivityShop)getActivity()).switchContent(newFragment);

		} catch (Exception e) {
			Log.e("WebFragment", "Unable to open the cart", e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so layout params from the fragment container are not applied
		// to the root view.
		View v = inflater.inflate(R.layout.web_fragment, null);

		mContext = v.getContext();

		mLayoutRootNode = (ViewGroup) v
				.findViewById(R.id.shop_home_menu_rootNode);

		// Inicializar las Referencias de Preferencias.
		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		/**Seccion del Menu */
		mMenuCountChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart_count);

		// Unlike onClick, these casts are not guarded; the host must be PrincipalActivityShop or
		// view creation throws.
		numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();

		mMenuCountChart.setText(String.valueOf(numProductosCarrito));

		// Establecer Fuente en todo el Layout
		FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
				FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

		mMenuChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart);

		mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

		mMenuChart.setOnClickListener(this);

		mTitle = (TextView) getActivity().findViewById(R.id.titleScreen);

		// The activity must set its title before this view is created, because the policy page is
		// chosen from it.
		titulo = mTitle.getText().toString();


		// Obtener referencia del Webview
		mWebView = (WebView) v.findViewById(R.id.webView);

		// Configurar la vista web
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		     // Activar zoom a la Web View
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// This later call replaces the earlier true value for built-in zoom controls; the last
		// setting applied is the one the WebView keeps.
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setSupportZoom(true);

		mWebView.setWebViewClient(new SslWebViewClient(mContext));

		// ----INICIALIZACION WEB VIEW ----
			final String mimeType = "text/html";
			final String encoding = "UTF-8";

			String html = "";

			// When the title matches none of the three policy strings, html stays empty and a
			// blank page is loaded.
			if (Utils.networkAvailable(getActivity())) {

		    if (titulo.equals(getActivity().getResources().getString(R.string.privacy_policy))) {
			
			html = mPreferences.getString("SHIP_PRIVACY", "");
					
			// The videoWrapper rule keeps embedded iframes at 16:9, since padding-bottom is a
			// percentage of width: a 320px-wide wrapper gets 180px of height.
			html = "<html><meta charset='UTF-8'><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>"
					+ "<style>" + ".imgresponsive { width:100%; height:auto; }"
					+ ""
					+ " .videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } .videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }"
					+ "</style>" + "</head>"
					+ "<body style='text-align:justify;color:black;font-size:16;"
					+ "margin: 0px 0px 0px 0px; padding:10px !important;'>"
					+ html + "</body></html>";
					
					} else if (titulo.equals(getActivity().getResources().getString(R.string.send_policy))) {
						
						html = mPreferences.getString("SHIP_POLICY", "");
						
						html = "<html><meta charset='UTF-8'><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>"
								+ "<style>" + ".imgresponsive { width:100%; height:auto; }"
								+ ""
								+ " .videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } .videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }"
								+ "</style>" + "</head>"
								+ "<body style='text-align:justify;color:black;font-size:16;"
								+ "margin: 0px 0px 0px 0px; padding:10px !important;'>"
								+ html + "</body></html>";	
						
					} else if (titulo.equals(getActivity().getResources().getString(R.string.sales_policy))) {
						
						html = mPreferences.getString("SHIP_SALES", "");
						
						html = "<html><meta charset='UTF-8'><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>"
								+ "<style>" + ".imgresponsive { width:100%; height:auto; }"
								+ ""
								+ " .videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } .videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }"
								+ "</style>" + "</head>"
								+ "<body style='text-align:justify;color:black;font-size:16;"
								+ "margin: 0px 0px 0px 0px; padding:10px !important;'>"
								+ html + "</body></html>";
						
					}
		    
		    

					// A null base URL means relative links and images in the stored HTML have no
					// site to resolve against.
					mWebView.loadDataWithBaseURL(null, html, mimeType, encoding, null);

		} else {
			// Offline, the WebView is configured but never loaded, and the host replaces this
			// fragment with NoInternetFragment.
			Fragment newFragment = new NoInternetFragment();
			((PrincipalActivityShop)getActivity()).closeMenu();
			((PrincipalActivityShop)getActivity()).switchContent(newFragment);
		}
		
		return v;
		
	}
	
	
}
