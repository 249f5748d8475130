/*
 * Shows a page inside a web view for the tablet layout, chosen from the fragment arguments: a
 * privacy-policy address rewritten to the app's own host, any other address (PDFs through an
 * embedded viewer), static category HTML, or a bundled licences page. onCreateView reads the
 * arguments and binds the views, and onActivityCreated, which runs after it, decides what to load.
 * The web view is also kept in a static field so the static onKeyDown can reach the most recently
 * created one. In portrait a drawer-arrow icon in the head bar opens and closes the activity's
 * start drawer and animates with the drawer slide.
 */
package net.bridario.core.v2.tablet.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.tablet.HTML5WebViewTablet;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class WebFragmentTablet extends Fragment {
	private String titulo, url, staticData;
	private ImageView imageView;
	private int catId;
	private DrawerArrowDrawable drawerArrowDrawable;
	private ViewGroup mLayoutParent;
	
	/**
	 * Static and shared by every instance; each onCreateView overwrites it, so it points at the
	 * web view of the newest fragment.
	 */
	private static HTML5WebViewTablet mWebView;
	/**
	 * This instance's own web view, so onDestroy destroys the right one even after another
	 * fragment has replaced the static field.
	 */
	private HTML5WebViewTablet mOwnWebView;
	private View logoEmpresa;
	
	private Context mContext = getActivity();
	
	/**
	 * Handle back button
	 * @param keyCode
	 * @param event
	 */
	public static void onKeyDown(int keyCode, KeyEvent event) {
	 // Only the back key acts here: if the web view reports it is showing a custom view, that view
	 // is hidden; otherwise nothing happens.
	 if (keyCode == KeyEvent.KEYCODE_BACK) { // Back key pressed  
	     if(mWebView != null && mWebView.inCustomView()){
				mWebView.hideCustomView();          	
			}
	  }
	}
	
	private void setHeadBar(){
		// Runs only while the fragment is attached to an activity; in landscape the drawer icon is
		// simply hidden.
		if(isAdded() && (MainActivityTablet)getActivity() != null){
		if(UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT){
			drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
			drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
			imageView.setImageDrawable(drawerArrowDrawable);
		
		// Any NullPointerException while wiring the drawer or the click listener is swallowed,
		// leaving the icon without behaviour.
		try{	
		((MainActivityTablet)getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
		        private float offset;
		        private boolean flipped;
	
		        @Override
		        public void onDrawerSlide(View drawerView, float slideOffset) {
		            offset = slideOffset;
	
		            // Sometimes slideOffset ends up so close to but not quite 1 or 0.
		            if (slideOffset >= .995) {
		                flipped = true;
		                drawerArrowDrawable.setFlip(flipped);
		            } else if (slideOffset <= .005) {
		                flipped = false;
		                drawerArrowDrawable.setFlip(flipped);
		            }
	
		            drawerArrowDrawable.setParameter(offset);
		        }
	
		    });
		
		
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the start drawer: closes it if any part is visible, otherwise opens it.
				if(((MainActivityTablet)getActivity()).getDrawer().isDrawerVisible(Gravity.START))
					((MainActivityTablet)getActivity()).getDrawer().closeDrawer(Gravity.START);
				else
					((MainActivityTablet)getActivity()).getDrawer().openDrawer(Gravity.START);
			}
		});
	}catch(NullPointerException e){}
	}else
		imageView.setVisibility(View.GONE);
			}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Branches in priority order: the privacy address, then any other address, then static
		// category HTML, and last the licences page when the title equals the thanks string.
		if("http://www.appmaker.example/policy/privacy".equals(url))
		  		  {mWebView.setVisibility(View.VISIBLE);
			 		if(!Utils.networkAvailable(getActivity())){
					 return;
					}
		  		  	mWebView.loadUrl("http://www.appmaker.example/policy/privacy".replace("www.appmaker", AppConfigUtils.getConfiguration(getActivity()).bundleName+".apphost"));
		  		  }
		else
		   if(url != null)
		   {
				mWebView.setVisibility(View.VISIBLE);
			 // With no network the view is hidden again and a toast explains why, so nothing is
			 // loaded.
			 if(!Utils.networkAvailable(getActivity())){
						   mWebView.setVisibility(View.GONE);
					 Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
					 return;
					}
			// Any URL containing ".pdf", even in its query, is wrapped in the embedded viewer
			// instead of being loaded directly, encoded as a single query value.
			if(url.contains(".pdf")) 				
				mWebView.loadUrl("http://drive.google.com/viewerng/viewer?embedded=true&url="+Uri.encode(url));
			else mWebView.loadUrl(url);
		   }
		else 
		{
			if(staticData != null)
			{mWebView.setVisibility(View.VISIBLE);
			 // The 56.25% bottom padding equals 9/16, giving embedded video iframes a 16:9 box
			 // that scales with the width.
			 String summary = "<html><meta charset='UTF-8'><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>"
			 		+ "<style>.imgresponsive { width:100%; height:auto; } .videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } .videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }</style>"
			 		+ "</head><body style='text-align:justify;color:black;font-size:16;margin: 0px 0px 0px 0px; padding:10px !important;'>"
            + staticData + "</body></html>";
			
			// A null base URL means relative links in the static HTML are not resolved against any
			// site.
			mWebView.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
			
			}else 
				if(titulo.equals(getActivity().getResources().getString(R.string.thanks))){
					mWebView.setVisibility(View.VISIBLE);
					mWebView.loadUrl("file:///android_asset/licencias.html");
				}
					 
		}
	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View mRootView = inflater.inflate(AppConfigUtils.getWebLayout(getActivity()), null);
		mLayoutParent=(ViewGroup)mRootView.findViewById(R.id.rootNode);
		
		titulo = getArguments().getString ("com.bridario.puublix2.extra.web_activity_titulo");
		url = getArguments().getString("com.bridario.puublix2.extra.web_activity_url");
		
		try{
			// The category id defaults to 1; any exception here, such as a category missing from
			// the map, leaves staticData null so the later branches are used.
			catId = getArguments().getInt("com.bridario.puublix2.extra.web_activity_static_id",1);
			staticData = (String) AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId).extraData.get("staticDescription");
		}catch(Exception e){}
		
		RelativeLayout headBar = (RelativeLayout)mRootView.findViewById(R.id.headBar);
		headBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		TextView titleScreen  = (TextView) mRootView.findViewById(R.id.titleScreen);
		titleScreen.setText(titulo);		
		titleScreen.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		titleScreen.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
	
		// In landscape the title text is hidden; onResume still passes the title to the activity.
		if(UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE)
			titleScreen.setVisibility(View.GONE);
		
		mWebView = (HTML5WebViewTablet)mRootView.findViewById(R.id.webViewHtml);
		mOwnWebView = mWebView;

		 imageView = (ImageView)mRootView.findViewById(R.id.drawer_indicator);
		 
		 
		// setHeadBar needs imageView, so it must run after the lookup above.
		if(isAdded())
		setHeadBar();
		
		
		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mOwnWebView != null) mOwnWebView.destroy();
		// Clears the static field only if it still refers to this fragment's view, so a newer
		// fragment's web view is kept.
		if(mWebView == mOwnWebView) mWebView = null;
		mOwnWebView = null;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Removes this fragment from the manager by its tag once its view is gone; any failure,
		// such as a detached activity, is ignored.
		try{
			/* Elimina este Fragment del gestor al destruir su vista */
			Fragment mFragment = getFragmentManager().findFragmentByTag(this.getTag());
			FragmentTransaction ft = (getActivity()).getSupportFragmentManager().beginTransaction();
			ft.remove(mFragment);
			ft.commit();
		}catch(Exception e){}
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Records this fragment's id from the arguments as the last one shown and pushes its title
		// to the activity.
		ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
		((MainActivityTablet)getActivity()).setTitleScreen(titulo);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(isAdded()){
	       // Saves the web view's history and state into the bundle, but only while the fragment
	       // is attached.
	       mWebView.saveState(outState);
		}
    }

	
	@Override
	public void onStop() {
		super.onStop();
		// Stops any page still loading when the fragment is no longer visible.
		if(mWebView != null) mWebView.stopLoading();		
	}
}
