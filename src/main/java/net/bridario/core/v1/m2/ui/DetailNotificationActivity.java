package net.bridario.core.v1.m2.ui;

import net.bridario.demoja5291id4767.R;

/**
 * A notification's detail, detail type 2: the type 1 screen in its own layout.
 */
public class DetailNotificationActivity extends net.bridario.core.v1.m1.ui.DetailNotificationActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_detail_notification_m2;
    }
}
