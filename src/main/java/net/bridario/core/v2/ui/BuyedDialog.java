/*
 * Shows the dialog_buyed layout as an activity that slides up from the bottom and closes itself
 * about one second after each resume. Back closes it with a slide-down exit. The timer's finish
 * uses no custom transition.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewGroup;

import net.bridario.demoja5291id4767.R;

public class BuyedDialog extends Activity {

    // Layout
    private ViewGroup mLayoutRootNode;
    
    // --------------------------------------------------------------------------------------
    // Métodos propios
    // --------------------------------------------------------------------------------------

    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);        
    }
    
    // --------------------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------------------
    
    /**
     * Back
     */
    @Override
    public void onBackPressed() {
        this.closeActivity();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        this.setContentView(R.layout.dialog_buyed);
        
        this.overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The total time and the tick interval are both 1000 ms, so only onFinish does anything.
        // Each resume starts a fresh timer, and no reference to it is kept.
        @SuppressWarnings("unused") CountDownTimer cTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }    
    
}
