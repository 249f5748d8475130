/*
 * Shows one piece of web content in a full-screen HTML5 web view, chosen from intent extras: a
 * remote URL, a PDF through an online viewer, a static HTML description from the app
 * configuration, or a bundled licence page. onCreate tints the status bar, reads the extras, and
 * sets up the view with zoom and a download listener that hands files to the system
 * DownloadManager. It then loads the first source that applies. The back key first closes a custom
 * view, then steps back through web history, and only then closes the activity.
 */
package net.bridario.core.v1.commons.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.bridario.core.v1.commons.util.HTML5WebView;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class WebActivity extends Activity implements OnClickListener {

    /**
     * Set in the constructor to this activity; passed to the HTML5 view and to configuration
     * lookups.
     */
    private Context mContext;
    private ProgressBar prgBar;
    private WebView mWebView;
    private String url, staticData;
    private HTML5WebView mWebViewHTML5;
    private ViewGroup mLayoutParent;
    private View logoEmpresa;
    /**
     * Category id read from the intent, defaulting to 1 when the extra is absent; it selects the
     * category whose static description may be shown.
     */
    private int catId;

    /**
     * Static, so every instance shares it and it holds the title of the most recently created
     * screen; onCreate compares it with the thanks string to pick the licence page.
     */
    public static String titulo;

    public WebActivity() {
        mContext = this;
    }

    /**
     * overridePendingTransition is called right after finish so the close animation pair applies
     * to this exit; the vibration gives feedback on closing.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_open_exit);
        Utils.vibrate(this);
    }

    @Override
    public void onBackPressed() {
        // While the web view has history, back returns to the previous page instead of leaving the
        // screen.
        if (mWebViewHTML5 != null && mWebViewHTML5.canGoBack()) {
            mWebViewHTML5.goBack();
        } else {
            super.onBackPressed();
            closeActivity();
        }
    }

    @Override
    public void onClick(View v) {
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop on, the status bar uses the configured main colour darkened in HSV: the
        // value is scaled by 0.8, so pure red (#FF0000, V=1.0) becomes V=0.8, about #CC0000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int statusBarColor = Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX);
            float[] hsvColor = new float[3];
            Color.colorToHSV(statusBarColor, hsvColor);
            hsvColor[2] *= 0.8f; // value component
            statusBarColor = Color.HSVToColor(hsvColor);
            getWindow().setStatusBarColor(statusBarColor);
        }

        // Any failure while reading the category, its extra data or the cast leaves staticData
        // null, so the static-description branch below is skipped.
        try {
            catId = getIntent().getIntExtra("com.bridario.puublix2.extra.web_activity_static_id", 1);
            staticData = (String) AppConfigUtils.getConfiguration(getApplicationContext()).categoryMapById.get(catId).extraData.get("staticDescription");
        } catch (Exception e) {
        }
        titulo = getIntent().getStringExtra("com.bridario.puublix2.extra.web_activity_titulo");
        url = getIntent().getStringExtra("com.bridario.puublix2.extra.web_activity_url");

        mWebViewHTML5 = new HTML5WebView(mContext);

        mWebViewHTML5.getSettings().setSupportZoom(true);
        mWebViewHTML5.getSettings().setBuiltInZoomControls(true);
        mWebViewHTML5.getSettings().setDisplayZoomControls(false);

        // Each download the page starts is queued with the system DownloadManager. The file goes
        // to the public Downloads folder under the fixed name "download", and a notification shows
        // when it completes. The url parameter shadows the field.
        mWebViewHTML5.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Toast.makeText(getApplicationContext(), getString(R.string.cargando_), Toast.LENGTH_SHORT).show();

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "download");
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });
        // The content view is the layout supplied by the HTML5 view, not the web view itself.
        setContentView(mWebViewHTML5.getLayout());

        // One fixed policy URL gets its host rewritten from the configured bundle name. It loads
        // only when a network is available; otherwise the screen stays empty and no message is
        // shown.
        if ("http://www.appvendor.example/policy/privacy".equals(url)) {
            if (!Utils.networkAvailable(this)) return;
            mWebViewHTML5.loadUrl("http://www.appvendor.example/policy/privacy".replace("www.appvendor", AppConfigUtils.getConfiguration(mContext).bundleName + ".apphost"));
            return;
        }

        // Source priority: a URL extra wins, then the static description, then the licence asset
        // when the title equals the thanks string; if none applies, nothing loads.
        if (url != null) {
            // Without a network, the web view is hidden and a toast explains why, instead of
            // showing a load error page.
            if (!Utils.networkAvailable(this)) {
                mWebViewHTML5.setVisibility(View.GONE);
                if (prgBar != null) {
                    prgBar.setVisibility(View.GONE);
                }
                Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                return;
            }

            // Any URL containing ".pdf" anywhere, even in its query, goes through an online
            // viewer. The URL is appended encoded as a single query value.
            if (url.contains(".pdf")) {
                mWebViewHTML5.loadUrl("http://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
                return;
            }

            // Any other URL is loaded directly.
            mWebViewHTML5.loadUrl(url);

        } else if (staticData != null) {
            // The description is wrapped in a full page with a mobile viewport. It adds a
            // full-width image class and a video wrapper whose 56.25% bottom padding keeps a 16:9
            // ratio (9/16 = 0.5625). The null base URL means relative links have no origin.
            String data = "<html><meta charset='UTF-8'><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'><style>.imgresponsive { width:100%; height:auto; } .videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } .videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }</style></head><body style='text-align:justify;color:black;font-size:16;margin: 0px 0px 0px 0px; padding:10px !important;'>" + staticData + "<br><br><br></body></html>";
            mWebViewHTML5.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        } else if (mContext.getResources().getString(R.string.thanks).equals(titulo)) {
            mWebViewHTML5.loadUrl("file:///android_asset/licencias.html");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the web view releases its resources once the activity is gone.
        if (mWebViewHTML5 != null) {
            mWebViewHTML5.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A back press while a custom view, such as full-screen video, is showing hides it and
        // consumes the key, so the page history is left untouched.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebViewHTML5.inCustomView()) {
            mWebViewHTML5.hideCustomView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view's navigation state is stored in the same bundle as the activity's state.
        mWebViewHTML5.saveState(outState);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Any page load still running is stopped once the activity is no longer visible.
        if (mWebViewHTML5 != null) {
            mWebViewHTML5.stopLoading();
        }
    }
}
