/*
 * Shows an update prompt with the launcher image and an OK button, which a 3-second timer presses
 * automatically. OK builds a request URL from the id and version preferences, and ReadJSONUpdated
 * downloads it on a worker thread. onPostExecute, on the UI thread, saves the response with
 * AppConfigUtils.saveConfig, reloads the configuration and finishes. Back is ignored; offline, OK
 * finishes at once, and online the screen finishes once the task completes, whether or not the
 * download worked.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import unnamed.AppConfigUtils;

public class UpdateDialog extends Activity implements View.OnClickListener {

    private ViewGroup mLayoutRootNode;
    private Button mAceptarButton;
    private SharedPreferences preferences;
    private ImageView mImagenLogo;
    private Context mContext = this;
    private CountDownTimer countDownTimer;

    /**
     * Needs preferences already set, as onCreate does before calling it, because the logo comes
     * from the Base64 ic_launcher preference. The button background combines two backgrounds built
     * from the configured main and hover colours.
     */
    private void setupWidgets() {
        // Setup widgets
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mImagenLogo = (ImageView) findViewById(R.id.imageLauncher);
        String encodedImage = preferences.getString("ic_launcher", "");
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        mImagenLogo.setImageBitmap(decodedByte);

        // Setup listeners
        StateListDrawable drawableEnviar = AppConfigUtils.createStateDrawable(
                AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX),
                AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));
        mAceptarButton = (Button) findViewById(R.id.btnOK);
        mAceptarButton.setOnClickListener(this);
        mAceptarButton.setBackgroundDrawable(drawableEnviar);
        mAceptarButton.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));

        // Apply custom font
        FontUtils.applyTypeface(mContext, mLayoutRootNode,
                FontUtils.FontFace.ROBOTO_REGULAR, true, false);
    }

    /**
     * The empty body ignores Back, so the user cannot leave before the update step.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View target) {
        // Stops the timer so a manual tap is not followed by a second, automatic click.
        if (target == mAceptarButton) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            String version = preferences.getString("version", "");
            String id = preferences.getString("id", "");

            if (Utils.networkAvailable(mContext)) {
                try {
                    ReadJSONUpdated jason = new ReadJSONUpdated();
                    jason.execute(new String[]{"https://api.example/api/appchanges/adv/" + id + "/vjson/" + version + "/format/json"});
                } catch (Exception ex) {

                }
            } else {
                finish();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        setupWidgets();

        // After 3000 ms it calls performClick, which runs onClick as if the user had tapped OK;
        // ticks do nothing.
        countDownTimer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                mAceptarButton.performClick();
            }
        };

        countDownTimer.start();
    }

    public class ReadJSONUpdated extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            String responseString = null;
            HttpResponse response;
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                ByteArrayOutputStream out;
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                } else if (statusLine.getStatusCode() == HttpStatus.SC_ACCEPTED) {
                    out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
                out.close();
                // Converts the bytes with the platform's default charset.
                responseString = out.toString();
            } catch (IOException e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        protected void onPostExecute(String page) {
            super.onPostExecute(page);
            // With a null page nothing is saved, but the screen still finishes.
            if (page != null) {
                AppConfigUtils.saveConfig(mContext, page);

                try {
                    // A reload failure is swallowed; the saved text stays and the screen still
                    // finishes.
                    AppConfigUtils.reloadConfiguration(mContext);
                } catch (Exception ex) {
                }

            }
            finish();
        }
    }

}
