package net.bridario.core.v1.m3.ui;

import android.app.Activity;

/**
 * A notification's detail screen. (Being written: issue 6.)
 */
public class DetailNotificationActivity extends Activity {
}
