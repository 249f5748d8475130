/*
 * Builds a full-screen WebView that comes with its own wrapper layout. The constructor inflates
 * R.layout.custom_screen, puts this view into the frame's main content area and keeps a second
 * container for HTML5 custom views. MyWebChromeClient swaps between the two: it hides the web view
 * while a custom view fills that container, and restores it afterwards. mCustomView is the state
 * that the client, inCustomView and the back-key handling all read. Callers add getLayout() to
 * their screen, not the web view itself.
 */
package net.bridario.core.v1.commons.util;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import net.bridario.demoja5291id4767.R;

import unnamed.SslWebViewClient;

/**
 * WebView for a whole screen: getLayout() gives a wrapper (R.layout.custom_screen) holding this
 * view in its content frame and a container where HTML5 custom views, such as a video played full
 * screen, are shown over it.
 */
public class HTML5WebView extends WebView {

	/**
	 * Shared match-parent parameters, so the inflated frame fills the whole wrapper.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private Context mContext;
	private MyWebChromeClient mWebChromeClient;
	/**
	 * Non-null exactly while a custom view is shown; only MyWebChromeClient sets and clears it.
	 */
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mLayout;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;

	public HTML5WebView(Context context) {
		super(context);
		mContext = context;

		mLayout = new FrameLayout(context);
		// The cast needs the context to be an Activity; any other Context throws
		// ClassCastException here.
		FrameLayout browserFrameLayout = (FrameLayout) LayoutInflater.from((Activity) context).inflate(R.layout.custom_screen, null);
		mContentView = (FrameLayout) browserFrameLayout.findViewById(R.id.main_content);
		mCustomViewContainer = (FrameLayout) browserFrameLayout.findViewById(R.id.fullscreen_custom_content);
		mLayout.addView(browserFrameLayout, COVER_SCREEN_PARAMS);

		WebSettings s = getSettings();
		s.setBuiltInZoomControls(true);
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);

		setWebChromeClient(mWebChromeClient = new MyWebChromeClient());
		setWebViewClient(new SslWebViewClient(mContext));
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// After this the web view already has a parent, so adding it to another layout throws
		// IllegalStateException; use getLayout() instead.
		mContentView.addView(this);
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	public boolean inCustomView() {
		return mCustomView != null;
	}

	public void hideCustomView() {
		// Goes through the client so the same teardown runs as when the page leaves fullscreen;
		// does nothing when no custom view is showing.
		mWebChromeClient.onHideCustomView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through history only while no custom view is showing; otherwise, or when
		// there is no history, WebView's default handling takes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && mCustomView == null && canGoBack()) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while one is showing is refused at once through its own callback,
			// so only one custom view is shown at a time.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			setVisibility(View.GONE);
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			mCustomViewCallback.onCustomViewHidden();
			setVisibility(View.VISIBLE);
		}
	}
}
