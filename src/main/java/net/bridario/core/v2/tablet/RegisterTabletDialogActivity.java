package net.bridario.core.v2.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.bridario.demoja5291id4767.R;

/**
 * Asks the tablet user how to sign up or log in: answers RESULT_OK with extra "result" "normal"
 * (the app's own form) or "facebook"; cancel or back answer RESULT_CANCELED.
 */
public class RegisterTabletDialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_tablet_dialog);
        findViewById(R.id.btnRegistroNormal).setOnClickListener(this);
        findViewById(R.id.btnRegistroFacebook).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btnCancel) {
            Intent result = new Intent();
            result.putExtra("result", v.getId() == R.id.btnRegistroNormal ? "normal" : "facebook");
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
