/*
 * Shows the expired screen, whose single button opens the configured webEmpresa address in
 * whatever app handles an ACTION_VIEW intent.
 */
package net.bridario.core.v1.commons.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class ExpiredActivity extends Activity implements View.OnClickListener {

    private TextView button;
    @Override
    public void onClick(View v) {
        if(v == button) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The address is read from the app configuration at click time. If no installed app
            // handles the resulting URI, startActivity throws ActivityNotFoundException, which is
            // not caught here.
            intent.setData(Uri.parse((AppConfigUtils.getConfiguration(getApplicationContext())).webEmpresa));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expired);

        button = (TextView) findViewById(R.id.expiredButton);
        button.setOnClickListener(this);
    }
}
