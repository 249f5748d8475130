/*
 * Extends WebView with JavaScript, DOM storage, zoom and wide-viewport settings, and wraps it in a
 * FrameLayout holding the inflated custom_screen layout. The inner chrome client sends page
 * progress and title to the hosting Activity, asks the user before sharing location with an
 * origin, and swaps fullscreen custom views in and out. onShowCustomView hides the WebView and
 * puts the view into the fullscreen container, and onHideCustomView undoes this. mCustomView is
 * the shared state that tells whether such a view is showing, and inCustomView and onKeyDown read
 * it so that Back walks history only while no custom view is up.
 */
package net.bridario.core.v2.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import net.bridario.core.v2.tablet.fragments.WebFragmentTablet;
import net.bridario.demoja5291id4767.R;

import unnamed.SslWebViewClient;

public class HTML5WebViewTablet extends WebView
{

	static final String LOGTAG = "HTML5WebView";

	private MyWebChromeClient mWebChromeClient;
	private View mCustomView;
	private FrameLayout mContentView;
	private FrameLayout mBrowserFrameLayout;
	private FrameLayout mLayout;
	/**
	 * A single static instance, shared by every view of this class, that fills the parent in both
	 * directions.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Stored by onShowCustomView and called from onHideCustomView to tell the WebView its custom
	 * view was dismissed.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private Context mContext;
	private FrameLayout mCustomViewContainer;
	
	
	/**
	 * Each constructor calls init after super, so the same settings and wrapper apply however the
	 * view is created.
	 */
	public HTML5WebViewTablet(Context context)
	{
		super(context);
		
		init(context);
	}

	public HTML5WebViewTablet(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public HTML5WebViewTablet(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init(context);
	}
	

	private void init(Context context)
	{
		mContext  = context;
		// The context must be an Activity, and any other Context throws ClassCastException while
		// the view is being built.
		Activity a = (Activity) mContext;
		

		// Configure Layout Params and Add Browser Layout View
		mLayout = new FrameLayout(context);
		// Inflated with a null parent, so its root layout params are ignored; it gets
		// COVER_SCREEN_PARAMS when added to mLayout below.
		mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(a).inflate(R.layout.custom_screen, null);
		mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
		mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);
		mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

		// Configure the webview
		WebSettings s = getSettings();
		s.setBuiltInZoomControls(true);
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setSaveFormData(true);

		s.setJavaScriptEnabled(true);
		
		s.setSupportMultipleWindows(true);

		this.setWebChromeClient(mWebChromeClient = new MyWebChromeClient());
		this.setWebViewClient(new SslWebViewClient(this.mContext));
		
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// enable Web Storage: localStorage, sessionStorage
		s.setDomStorageEnabled(true);
	}
	
	public FrameLayout getLayout()
	{
		return mLayout;
	}

	// ////////////////////////////////////////////////////////////
	// Video-related code
	// //////////////////////////////////////////////////////////
	
	class MyWebChromeClient extends WebChromeClient
	{
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		/**
		 * The constructor is private, so instances come only from init, one per view.
		 */
		private MyWebChromeClient()
		{
		}

		@Override
		public void onProgressChanged(WebView view, int progress)
		{
			// Activities and WebViews measure progress with different scales.
			// The progress meter will automatically disappear when we reach
			// 100%
			Activity a = (Activity) mContext;
			// WebView progress runs from 0 to 100 and window progress from 0 to 10000, so a page
			// at 50 sets 5000.
			a.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
		}

		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			Activity a = (Activity) mContext;
			a.setTitle(title);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			setVisibility(View.GONE);
		
			// if a view already exists then immediately terminate the new one
			if (mCustomView != null)
			{
				callback.onCustomViewHidden();
				return;
			}
		
			// Adds the view to the fullscreen container and records it and its callback, which
			// lets onHideCustomView and inCustomView find them later.
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView()
		{
			System.out.println("customview hideeeeeeeeeeeeeeeeeeeeeeeeeee");
			// Returns at once when no custom view is showing, so repeated hide calls do nothing.
			if (mCustomView == null)
			{
				return;
			}
		
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// The callback runs only after the view has been removed and the container hidden, and
			// then the WebView is shown again.
			mCustomViewCallback.onCustomViewHidden();
			setVisibility(View.VISIBLE);
		}

		@Override
		public View getVideoLoadingProgressView()
		{
			// Inflated on first request and reused for every later video.
			if (mVideoProgressView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
			}

			return mVideoProgressView;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// The dialog is titled with the origin. OK grants access, and Cancel or dismissing
			// denies it. The last argument false means the answer is not kept, so the page is
			// asked again next time.
			new AlertDialog.Builder(mContext)
				.setTitle(origin)
				.setMessage("Allow this page to access your location?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						callback.invoke(origin, false, false);
					}
				})
				.show();
		}
	}
	
	public void hideCustomView()
	{
		// Does nothing when no custom view is showing, because onHideCustomView returns early.
		mWebChromeClient.onHideCustomView();
	}

	public boolean inCustomView()
	{
		return (mCustomView != null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed here only when no custom view is up and the page has history.
			// Otherwise the key goes to WebFragmentTablet.onKeyDown and then still falls through
			// to WebView's own handling.
			if ((mCustomView == null) && canGoBack())
			{
				goBack();
				return true;
			}
			else
			{
				WebFragmentTablet.onKeyDown(keyCode, event);
			}

		}

		return super.onKeyDown(keyCode, event);
	}
}
