package unnamed;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import net.bridario.demoja5291id4767.R;

/**
 * Keeps the links of a page in the same web view; a page whose certificate fails is not loaded,
 * and the user is told why.
 */
public class SslWebViewClient extends WebViewClient {

    private final Context mContext;

    public SslWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
        Toast.makeText(mContext, R.string.ssl_error, Toast.LENGTH_SHORT).show();
    }
}
