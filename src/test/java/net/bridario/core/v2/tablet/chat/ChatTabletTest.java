/*
 * Exercises the tablet support chat end to end against a local backend that is started once for
 * the class and reset before each test. Each test logs in as an account, builds
 * MainActivityTablet, starts the chat-users task by hand, then drives the views by id and polls
 * with waitFor until the expected text or list shows up. One test sends a message as the demo user
 * and then, as the support account, finds it in the conversation list. The other goes through the
 * contacts list to a profile and blocks it. After every test the run fails if any service call
 * went over plain HTTP.
 */
package net.bridario.core.v2.tablet.chat;

import static org.junit.Assert.assertEquals;
import static net.bridario.core.v2.chat.ChatTest.loginAs;
import static net.bridario.core.v2.chat.ChatTest.waitFor;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.streaming.StreamingTestSupport;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.asynktask.GetChatUsersTaskForTablet;
import net.bridario.demoja5291id4767.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The support chat on a tablet, in MainActivityTablet as the menu's "support" row opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ChatTabletTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The reset runs before the chat setup, so each test starts from a fresh backend state and
        // the setup is not wiped afterwards.
        State.reset();
        backend.ChatRoutes.chat();
        NotificationsTestSupport.configure(app, 1);
        StreamingTestSupport.bindMediaPlayerService(app);
    }

    /**
     * Walks the tree depth first and collects the text of every TextView, EditText included, so a
     * test can ask whether a message appears anywhere in a container without knowing its layout;
     * any other kind of view adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    /**
     * The chat-users task is executed directly rather than through the menu row; the chat views
     * appear only after it runs, which is why every call is followed by a waitFor.
     */
    private MainActivityTablet openChat() {
        // Started as SplashActivity starts it once past the first run's registration.
        MainActivityTablet main = Robolectric.buildActivity(MainActivityTablet.class, new Intent(app, MainActivityTablet.class)
                .putExtra("com.bridario.puublix2.extra.force_sync", true)).setup().get();
        new GetChatUsersTaskForTablet(main, 5).execute();
        return main;
    }

    @Test
    public void theUsersMessageReachesTheAdministratorsConversations() throws Exception {
        // The login comes before openChat so the task runs under this account.
        loginAs("demo@platform.example");
        final MainActivityTablet user = openChat();
        waitFor(() -> user.findViewById(R.id.edWriteMessage) != null);
        ((EditText) user.findViewById(R.id.edWriteMessage)).setText("Hola desde la tablet");
        user.findViewById(R.id.txtSendChatMessage).performClick();
        // Confirms the message is rendered on the user's side before the test switches to the
        // support account.
        waitFor(() -> texts(user.findViewById(R.id.layChatContainer)).contains("Hola desde la tablet"));

        loginAs("support@platform.example");
        final MainActivityTablet admin = openChat();
        // Checked in this order because the list and its adapter may not exist yet; a count of 1
        // means the demo user's conversation is the only one.
        waitFor(() -> admin.findViewById(R.id.listChats) != null
                && ((ListView) admin.findViewById(R.id.listChats)).getAdapter() != null
                && ((ListView) admin.findViewById(R.id.listChats)).getAdapter().getCount() == 1);
        ListView conversations = (ListView) admin.findViewById(R.id.listChats);
        // Passing a null convertView inflates a fresh row, independent of which rows the ListView
        // has laid out.
        View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("Demo Bridario", ((TextView) row.findViewById(R.id.txtContactName)).getText().toString());
        // The badge counts the single message sent above.
        assertEquals("1", ((TextView) row.findViewById(R.id.txtNumMessage)).getText().toString());
        // Tapping the row opens that conversation, so the chat container is then polled for the
        // message.
        row.findViewById(R.id.layMessageContainer).performClick();
        waitFor(() -> admin.findViewById(R.id.layChatContainer) != null
                && texts(admin.findViewById(R.id.layChatContainer)).contains("Hola desde la tablet"));
    }

    @Test
    public void theAdministratorOpensAContactsProfileAndBlocksThem() throws Exception {
        loginAs("support@platform.example");
        final MainActivityTablet admin = openChat();
        // The header tab fills the same listChats view with contacts, so the wait below checks it
        // again for one entry.
        waitFor(() -> admin.findViewById(R.id.txtHeadBarMessageListContacto) != null);
        admin.findViewById(R.id.txtHeadBarMessageListContacto).performClick();
        waitFor(() -> admin.findViewById(R.id.listChats) != null
                && ((ListView) admin.findViewById(R.id.listChats)).getAdapter().getCount() == 1);
        ListView contacts = (ListView) admin.findViewById(R.id.listChats);
        // The info control on the first contact's row opens its profile.
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.txtInfoContact).performClick();
        waitFor(() -> admin.findViewById(R.id.txtHeadBadReportPerfil) != null);
        admin.findViewById(R.id.txtHeadBadReportPerfil).performClick();
        // The toast is compared with the app's own string resource, so the check does not depend
        // on the wording or locale.
        waitFor(() -> app.getString(R.string.usuario_bloqueado_correctamente).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        // Because this runs after each test, every test is covered; comparing against an empty
        // list makes the failure message show the offending calls.
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
