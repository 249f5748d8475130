/*
 * Shows the dialog_buyed layout, which slides up on open and closes itself one second after each
 * resume; back closes it with a slide-down animation.
 */
package net.bridario.core.v2.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewGroup;

import net.bridario.demoja5291id4767.R;

public class BuyedTabletDialogActivity extends Activity {

    private ViewGroup mLayoutRootNode;

    @Override
    public void onBackPressed() {

        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buyed);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
    }

    private void closeActivity() {
        finish();

        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A one-second timer with a single tick, started anew on every resume; onFinish calls
        // finish() directly, so this exit skips the slide-out override that closeActivity applies.
        CountDownTimer mCountDownTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        mCountDownTimer.start();
    }
}
