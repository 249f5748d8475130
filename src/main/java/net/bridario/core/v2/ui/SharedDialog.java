/*
 * Shows a short points message and closes itself after about three seconds. onCreate puts the
 * Points extra in place of XXX in the shared_puntos string; that extra must be present, because
 * String.replace throws on a null replacement. onResume starts a 3000 ms timer that sets result
 * code 1 and finishes, while onPause cancels it, so a resumed screen counts three seconds again.
 * Back finishes without setting that result.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bridario.demoja5291id4767.R;

public class SharedDialog extends Activity {

	private ViewGroup mLayoutRootNode;
    private TextView textPoints;
    private String points = "";
    private CountDownTimer countDownTimer;

    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shared);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
        
        points = getIntent().getStringExtra("Points");
        textPoints = (TextView) findViewById(R.id.textPoints);
        String str = getApplicationContext().getResources().getString(R.string.shared_puntos);
        str = str.replace("XXX", points);
        textPoints.setText(str);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	countDownTimer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
            	setResult(1);
            	finish();
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

}
