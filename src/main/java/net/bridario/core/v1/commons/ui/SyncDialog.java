/*
 * Shows a short full-screen sync indicator made of a logo, decoded from an embedded Base64 string,
 * and four dots that light one at a time. onCreate registers a broadcast receiver for the
 * sync-result action and builds the widgets. onResume starts the dot animation on a Handler and a
 * countdown timer that ends the screen. The receiver only sets receivedResponse, which the
 * animation reads to stop cycling and keep the last dot lit. The activity closes itself when the
 * timer finishes, whether or not a result arrived, and onDestroy unregisters the receiver.
 */
package net.bridario.core.v1.commons.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class SyncDialog extends Activity {

    /**
     * Milliseconds between dot steps; it also sizes the countdown in onResume, so changing it
     * changes how long the dialog stays open.
     */
    private final long SWAP_IMG_DELAY = 400;
    private ViewGroup mLayoutRootNode;
    /**
     * Four indicator views filled in setupWidgets; swapDots addresses indexes 0 to 3 directly, so
     * the array length and that runnable must match.
     */
    private ImageView[] dots = new ImageView[4];
    /**
     * Index of the dot to light on the next swapDots run; it always stays within 0..3.
     */
    private int index_dot = 0;
    private Handler mHandler = new Handler();
    private ContentSyncReceiver mContentSyncReceiver;
    private boolean isTablet = false;
    /**
     * Set by the receiver on any broadcast that matches the filter; once true, swapDots stops
     * wrapping from the last dot back to the first.
     */
    private boolean receivedResponse = false;

    /**
     * Passing 0 as the enter animation and fade_out as the exit makes the dialog fade away without
     * animating the screen beneath it.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    private ImageView mImageLogo;

    private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        dots[0] = (ImageView) findViewById(R.id.dot1);
        dots[1] = (ImageView) findViewById(R.id.dot2);
        dots[2] = (ImageView) findViewById(R.id.dot3);
        dots[3] = (ImageView) findViewById(R.id.dot4);

        mImageLogo = (ImageView) findViewById(R.id.imageLogo);
        String dataAcutalAppLogo="iVBORw0KGgoAAAANSUhEUgAAAKAAAAA6CAYAAAA3MlIIAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAADslJREFUeNrsXQmUFcUV7UEIIBhcGAUhLriBghNjAAUXkoNxQaMiokYUiUJA5SRG0ZhEQ+LBaFyCG4himKhEQAGjiAtuaDQiKIgCaogZEAUcVtlBIfcyt871s9PT/fphfgac1Dmn+L9f1a9X3VW37r11qxq1bdu2KECAmoI6gQQBahLq8k9BQUGgRBKBOl2xJ5L9vOxNwM+/evO+1f+jfe6C5BXgAvTxgIQyryI5EXg2yjxZmfdQ+9YNLJYRfgwcFUc/fISpSAfgA3wYyJSDBAyQFXwEHKProcAuwtfBiEeAC9AFEvUGPJjwIZhssFFBuyD5B/AYYB/grebeXkgOBq7Rc1uVXx9JQ+Bm5K1XHu3wbwM3IG+T8r6FZFfgFuStM/WyTtZdgvylJt+V3yQ8SupzmY60kPnnIn9DjEptJlPjk0qobLa/DXAx6l7otWkr8r40ZetqABNWBSekkgCifo3kJf082BEdOBKXlIZvAeeQEZB3qsqdAlwJfN5UdabyzjF5v1XezaqzFXAaLv+lepfg98P6yISfqPxDGhQzgKfqWda/CPhO5ZcibzQMUQC8nTYtcJrSKypAinOAn6ld7Ot4tetYtWm57GgHA5Q/LXjBuUNrpUuU3gu8lB8CeAOwGNgS+CQ+wpEy7Mm4R0sSOBvTpoT2Sp9HOUrM54AdlP5e5sBFYlQLF6hNZLa5ePb7SMcDyQDDgLfrmz+Ae+4dFwOv5pgCDgfer4GSLZwn04R1r2B3Z4AeDgwsqwK7eAvqLMUltUFj/J6P37ST+5/S/0TpL5X87SR/Ow3yaPCCKw4LQdBilfsrlb4vgZyfkvwfScj+g9QmMuBn0sbnus6jbChqQIB3cMVhIQhanHJ/pdI9vXz3u1TpDEnOjnIK1z1Pm/Che86neuYCB8i2ToO+hq6081q9cQygQ8lO7ip5wH958qh4am6CzR+refRFe4y0JTF1cUP2aJNFCcERuVzMx1WZFrrHzdiMebvYq+bMmGaeZq7TZvZtHBvbz03hnKRmhPBRyqdkfAptPV4h8Lb9u4khWpvs2UJKTZ420N4w+2vc6+sFt7q6yBBjzUDYJFqQbgzl54pH05h2Rwl0HWGyqG5fFl0bacC5uvqLufvVFhV8t2E+bs07X5uYLQEYGv5YVBYBzLJc0jvHK1PoEYnlL7crGFJtDIa8Qx+G+3InVPY0pwTgRp5LUefjXvt4MsHforIQ+2P0ofzlyyGG+Wj3XoR6nvPq6axBtr/qKo7K9hXbMoxEHmWY70Vgb9T1uSnDYNTbovJ9wEnMt7dH1+37fFHXCu993Fs8SFl9kfd3lHkmr1UwGslRfK4ZVV195iMo7yQZvITuUlUWGJbe2BC8l798RokDHGoIRfB3lh0onGfyikz+0Azd6uczn979bFR2ZIaDvh4tGhupwf0fZ/jMp3q42YmbuV3fjjOnGjigmdDMSNDTLfOpnrXAAbKt06CvoSvtvJ6W+VQXz7G5NtLRIYJf1gYb8EQrsdCJxINwdM+q12O9Ip3M9c0ZDP17ovLggs7mWAy+p0Txa9ZbXujy09aEo7I9E+NS+kAm/FQ/29r3SrXW1/WzKPtWSj0L5NA46OwVOcFc3xIXcm9gkGHmOLDS9aYMdL0pKt/K2bk2MKCVYm9lUd5G0B7k3bO/Z6RVIk96hrF/mldRf1Zm8nCjsr25jtaNE9o/PYt3WVvU33vcylxPy0AL7tlIO1jz4Gzbhbo4vTNXP+unOVv5YgPaBu6KBh+keb+kOSUrIf1oZedcLMXza1LUfqHea6VCUyOZagpamOuPsyi/yFzv7d1zJyxQii/IsV0uTOvzLOf6SozTyHaV5jMDWnf+LqdWdIAPJ1y/UAeWyiivb8rv5tXljibj8WLXi8n2EXMVimELE/rYJKp5aOCp8kywIoUWro/rdWxcLuCk9PIsy69L6FNeMmDS+xpKjbRKedafa2pkRt3NUe2Dht70USbYmkILN7BzOrNaqycOsmXkNSkDI+8YcJwk3V7CpkL3uyLt2eRJSB/WS4ou02h2SAk7Pw8YcHMukiNGCjWpDAN4Nt1Wc85MQSUG0oa8ZkB0kLviJ6eMwCZSm3uKIek1X5cwujeKATkCL5OKKnUMJwM5n2F9jNpLA2s2+LTYEsMMlYWNGhDZmimNvGfzWgJaZtvFt1d0tt1qU8Z6e/4JA6Vm1D8TtyM/0/tqGJYneLHZOC0+A3K1gxPVDTlfin4uyqFdyzRbwQOM6mWxFt/S+yb5Ow3DxW2uRADp3T6SxSNFCR6x/7tthvdSwvCsYh7uMzRPGNAup7XLonwbc/1ZSl1FGWhRkEHlf2KEU+ssbMY2xkZdmtcMKCnGk5e4wtADHWiTYfrkQpM10yvyrrnONAt/laQl12cPyxMGtO0/G/1tnkILOhn2EMD3vCJ2TnWgmCwJLjdTLXFg6TwgQx/6mCmhDyqjYaqVAdFAiuhJ+smIiqdBrENiCN5C5VxExzs6O9kCJag7wqwnnhkSF5WBPJ70NNhkjcoH7lNwxfPGjpqkfvvtbyZauGgdzl++7BUbbdQyw8MesGcJOmkF5Jbbu738Rl5dxZYBcf+qOIZWwMKwXOlaEzYgnYquMpg5ET0bnWEUx/tiKErFC4xxuzluJPJcZjzHxfVrlfXrqOwQx/GyRfgBGNVil4gYE/hElp7dqmqgBRliupyQ7wE/Qvs5UzAnKo+GucA4KaRPfz/Ilmu1eI4S0h19S6fsTOTR4Vsk6f8j4KExbWCkTnd3tjTSWfjNpcuBus8zD3sj7yk5eu5sQktXrjINrxUMqONoe2pKpqHskd4pUy094w61MUxXGJWfQnqY8uKADN4jZelstrGfxqKN/B9oy3cyLT7EexivOFFM0sj0ZYfiUVngw+SEukbrxNTbpNkKU+g6R8zNcjztnwEiI839a6R9LjR2ZVGKKXF6hvXnvLEBHbEmyfAeJ8LGEZv32qLsUyn1fA2kimUgZlLcHldX+P80OsgESILBRuodn/LxqpoWr4gWxdE3lwsjI/VIg6NQdlSGuiitjpHKjrPH5suWJDOdI7XNw4RGevXwPzn1kvR9P+F1NCEYed3J/temnSkB7TrjiiogPD238zT3x/i/ZqZjb1fkP1GiLNXueEVa0yNm3NwGeYczszGOGX2joE5GsDBI9M8pxa/XHGQ2S2i3ReVr4BsS3k27rg/eT7XXUbTYRYPnbT8cKkM/qC3OkOd/uEwR9n+B+zdaAkZ7t412PNXf1sUjPMaIru0kpdeLrrOqYlpr+wGV9Tpf6Yz5qai0S45TLWdF5UfHXqV4vFoDWQRIBKgiCP+uNVkyB6gmCPuCAwQGDBAYMECAwIABAgMGCFCtsH0aJkCAIAED/F/CfwUYAH6HUNBX75jXAAAAAElFTkSuQmCC";
        // The embedded string is Base64-decoded into raw bytes, and BitmapFactory builds the logo
        // bitmap from them; decodeByteArray returns null for bytes it cannot read, which leaves
        // the image view empty.
        byte[] decodedString = Base64.decode(dataAcutalAppLogo, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        mImageLogo.setImageBitmap(decodedByte);

        // Applies the font to the text views under the root node, so it must run after
        // setContentView has inflated them.
        FontUtils.applyTypeface(this, mLayoutRootNode, FontUtils.FontFace.ANOMOLY_REGULAR, true, false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only non-tablets are locked to portrait; tablets keep whatever orientation the system
        // gives them.
        isTablet = AppConfigUtils.isTablet(this);
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Layout
        setContentView(R.layout.dialog_sync);

        // Transition
        overridePendingTransition(android.R.anim.fade_in, 0);

        // Broadcast Receiver
        mContentSyncReceiver = new ContentSyncReceiver();
        // The receiver is registered before the widgets exist, which works because it only sets a
        // flag; it must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(
                mContentSyncReceiver,
                new IntentFilter("com.bridario.puublix2.action.ACTION_SYNC_RESULT")
        );

        // Setup Widgets
        setupWidgets();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After this, a timer still running would call removeCallbacks on a null handler in
        // onFinish; the try block there absorbs that exception.
        mHandler = null;

        // Unregister BroadcastReceiver
        unregisterReceiver(mContentSyncReceiver);
    }


    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Stops the dot loop while the activity is not visible; onResume posts it again,
            // continuing from the current index_dot.
            mHandler.removeCallbacks(swapDots);
        } catch (Exception ex) {
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Starts the loop at once; each run then reposts itself.
        mHandler.post(swapDots);
        // Runs for 400 * 9 + 150 = 3750 ms, about nine dot steps plus a small margin; the 1000 ms
        // tick interval has no effect because onTick is empty, and every onResume starts a new
        // timer.
        new CountDownTimer((SWAP_IMG_DELAY * 9) + 150, 1000) {
            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                try {
                    mHandler.removeCallbacks(swapDots);
                } catch (Exception ex) {
                }
                // Closes regardless of receivedResponse; the flag only changes how the dots
                // behave.
                closeActivity();
            }
        }.start();
    }


    public class ContentSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent delivered here counts as a response; its extras are not read.
            receivedResponse = true;
        }
    }


    private Runnable swapDots = new Runnable() {
        public void run() {

            // Light the current dot and turn the others off
            dots[0].setImageResource((index_dot == 0) ? R.drawable.loader_dot_on : R.drawable.loader_dot_off);
            dots[1].setImageResource((index_dot == 1) ? R.drawable.loader_dot_on : R.drawable.loader_dot_off);
            dots[2].setImageResource((index_dot == 2) ? R.drawable.loader_dot_on : R.drawable.loader_dot_off);
            dots[3].setImageResource((index_dot == 3) ? R.drawable.loader_dot_on : R.drawable.loader_dot_off);

            // Update Index; stays on the last dot once the sync result arrived
            if (index_dot == 3) {
                if (!receivedResponse) index_dot = 0;
            } else
                index_dot += 1;
            // Reposting keeps the loop alive until removeCallbacks runs in onPause or in the
            // timer's onFinish.
            mHandler.postDelayed(swapDots, SWAP_IMG_DELAY);
        }
    };

}
