/*
 * Checks the PIN screen for a protected category against the bundled json.json configuration. A
 * wrong PIN shows the failure toast, clears the field and leaves the screen open. The PIN "1234"
 * then opens the notifications list with a filter and closes the screen.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import java.io.InputStream;
import java.util.Scanner;

import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.demoja5291id4767.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppConfigUtils;

/** The PIN screen that a notification of a protected category opens (ContentSyncService). */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    @Test
    public void rightPinOpensTheProtectedCategorysList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InputStream in = app.getAssets().open("json.json");
        // The "\\A" delimiter makes Scanner return the whole asset as one token. The configuration
        // is saved and then reloaded so that the activity built below reads it.
        AppConfigUtils.saveConfig(app, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        AppConfigUtils.reloadConfiguration(app);

        Intent start = new Intent(app, PasswordActivity.class);
        // The category id goes in under the extra key that PasswordActivity reads.
        start.putExtra("com.bridario.puublix2.extra.category_id", 17);
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, start).setup().get();
        EditText pin = (EditText) activity.findViewById(R.id.txtPassword);

        pin.setText("0000");
        activity.findViewById(R.id.btnOK).performClick();
        // The wrong PIN must start nothing and keep the activity alive, so the second attempt
        // below runs on the same screen.
        assertEquals(app.getString(R.string.pin_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", pin.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        pin.setText("1234");
        activity.findViewById(R.id.btnOK).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationsListActivity.class.getName(), list.getComponent().getClassName());
        NotificationFilter filter = (NotificationFilter) list.getSerializableExtra("com.bridario.puublix2.extra.notification_filter");
        // The filter that the screen hands on carries "14" as its first selection argument.
        assertEquals("14", filter.getSelectionArgs()[0]);
        assertTrue(activity.isFinishing());
    }
}
