/*
 * Drives the support chat end to end under Robolectric against a backend started once for the
 * class. Each test logs a device in by writing its id and API key to the default shared
 * preferences. It then opens the chat through GetChatUsersTask, as the menu does, and steps the
 * main looper until the screen or the content provider shows the expected result. Every
 * ChatActivity it opens is recorded, so closeChats can tear them all down before the next login on
 * the same emulated device. The last test checks JsonParser and lastConversations directly,
 * without opening any screen.
 */
package net.bridario.core.v2.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.components.ChatNotificationService;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.components.provider.SupportContract;
import net.bridario.core.v2.chat.asynktask.GetChatUsersTask;
import net.bridario.core.v2.chat.fragments.ChatLastConversationsListFragment;
import net.bridario.core.v2.chat.modal.ChatMessage;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.chat.modal.Profile;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The support chat against the backend stand-in: a user and the advertiser's chat administrator. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Both addresses must be users in the backend's State, since loginAs looks them up there; the
     * first test shows that logging in as ADMIN makes the chat store isAdmin true and USER makes
     * it false.
     */
    private static final String USER = "demo@platform.example";
    private static final String ADMIN = "support@platform.example";

    private Application app;
    /**
     * Filled by openChat and emptied by closeChats; JUnit builds a new instance for each test, so
     * the list never spans tests.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * One server serves every test in the class; the per-test reset in setUp keeps their data
     * apart.
     */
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
        // A fresh backend State for each test, so users added or blocks set in one test are not
        // seen by the next.
        State.reset();
        backend.ChatRoutes.chat();
        app = RuntimeEnvironment.getApplication();
        NotificationsTestSupport.configure(app, 1);
        // A static flag: the push test turns it off partway through, so every test turns it back
        // on here rather than inherit it.
        ChatConfigs.enablePushChatMessages = true;
    }

    /** The user's device as after its login: its id and API key. */
    public static void loginAs(String email) {
        // The device id comes from the user's idUserDevice and the key from the backend's key for
        // "user:" plus the email; commit writes synchronously, so the chat opened next already
        // reads them.
        JsonObject user = State.get().user(email);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("id_device", user.get("idUserDevice").getAsString())
                .putString("X-API-KEY", State.get().keyFor("user:" + email)).commit();
    }

    /** Runs the main looper, its clock moving on (the chat polls every 5 s), until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 300 rounds of 100 ms move the looper clock up to 30 s, about six polls at 5 s, and also
        // sleep up to about 6 s of real time.
        for (int i = 0; i < 300; i++) {
            // Advancing the paused looper's clock runs the delayed posts that fall due, such as
            // the chat's timed polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            // Backend calls run on other threads that the looper clock does not wait for, so a
            // short real pause lets them finish.
            Thread.sleep(20);
        }
        // The backend's recorded requests go into the failure message, showing how far the
        // exchange got.
        throw new AssertionError("condition not reached; requests: " + State.get().requests);
    }

    /** The chat as the menu opens it (GetChatUsersTask), for the logged-in user. */
    private ChatActivity openChat() throws Exception {
        // A bare activity stands in for the menu: the task starts the chat from it, and
        // Robolectric records that start instead of performing it.
        final Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        new GetChatUsersTask(menu).execute();
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        // Takes the recorded intent off the queue, so later checks on this menu see only newer
        // starts.
        Intent chat = shadowOf(menu).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The real chat is built from the task's own intent, so whatever extras the task chose
        // reach it unchanged.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        opened.add(controller);
        return controller.get();
    }

    private void closeChats() {
        for (ActivityController<?> c : opened) {
            // Pause, stop and destroy, in lifecycle order, so the activity ends as it would on a
            // device.
            c.pause().stop().destroy();
        }
        // Cleared so a second call in the same test does not destroy the same controllers again.
        opened.clear();
        // Runs whatever the teardown posted to the main thread before the next login starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that collects the text of every TextView leaf in child order, EditTexts
     * included; a view group is searched recursively, any other view adds nothing, and an empty
     * group gives an empty list.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                out.addAll(texts((ViewGroup) child));
            } else if (child instanceof TextView) {
                out.add(((TextView) child).getText().toString());
            }
        }
        return out;
    }

    /**
     * Only fills the input and clicks send; the message goes out asynchronously, so callers wait
     * for it to show.
     */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edWriteMessage)).setText(text);
        chat.findViewById(R.id.txtSendChatMessage).performClick();
    }

    /**
     * Reads the adapter's items rather than the visible rows, so contacts scrolled off screen are
     * counted too; callers that may run before the list exists check findViewById first.
     */
    private static List<String> listed(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.listChats);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Contact) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void userWritesAndTheAdministratorSeesTheConversationAndTheContacts() throws Exception {
        // A second user of the same advertiser gives the administrator two contacts, which changes
        // which screen the chat opens on.
        JsonObject ana = new JsonObject();
        ana.addProperty("idAdvertiser", "4767");
        ana.addProperty("email", "ana@platform.example");
        ana.addProperty("name", "Ana");
        ana.addProperty("genre", "Mujer");
        State.get().addUser(ana);

        // A plain user: the chat opens on the room with the administrator; a sent message is read back.
        loginAs(USER);
        final ChatActivity userChat = openChat();
        // The default is true, so a false here proves the chat stored isAdmin as false, not that
        // the key is missing.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAdmin", true));
        send(userChat, "Hola, necesito ayuda");
        final ViewGroup container = (ViewGroup) userChat.findViewById(R.id.layChatContainer);
        waitFor(() -> texts(container).contains("Hola, necesito ayuda"));
        // The sent message must also be kept in the app's local provider, not only shown.
        Cursor stored = app.getContentResolver().query(SupportContract.ChatMessages.CONTENT_URI,
                new String[]{"msg", "fromIdUserDevice"}, null, null, null);
        assertTrue(stored.moveToFirst());
        assertEquals("Hola, necesito ayuda", stored.getString(0));
        // "1" is the user's device, the same id the administrator later opens the room with.
        assertEquals("1", stored.getString(1));
        stored.close();
        closeChats();

        // The administrator: two contacts, so the chat opens on the conversations, where only the
        // user who wrote is; the contact list has both.
        app.getContentResolver().delete(SupportContract.ChatMessages.CONTENT_URI, null, null);
        loginAs(ADMIN);
        final ChatActivity adminChat = openChat();
        // The mirror of the user's check: a default of false means only a stored true passes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAdmin", false));
        assertNotNull(adminChat.getSupportFragmentManager().findFragmentByTag("lastConversationsFragment"));
        // Only the user who wrote has a conversation, so one entry, even though there are two
        // contacts.
        waitFor(() -> listed(adminChat).size() == 1);
        assertEquals("Demo Bridario", listed(adminChat).get(0));
        adminChat.setContactsListFragment();
        waitFor(() -> listed(adminChat).size() == 2);
        assertTrue(listed(adminChat).contains("Ana"));

        // Opening the user's room shows the message.
        adminChat.setRoomFragment("1", "Demo Bridario");
        final ViewGroup adminContainer = (ViewGroup) adminChat.findViewById(R.id.layChatContainer);
        // Looked up again on each poll because switching fragments replaces the views, and the old
        // container would never receive the message.
        waitFor(() -> adminChat.findViewById(R.id.layChatContainer) != null
                && texts((ViewGroup) adminChat.findViewById(R.id.layChatContainer)).contains("Hola, necesito ayuda"));
        closeChats();
    }

    @Test
    public void aBlockedUsersMessagesAreRefusedUntilUnblocked() throws Exception {
        // No extra user in this test, so the administrator has exactly one contact.
        loginAs(ADMIN);
        final ChatActivity adminChat = openChat();
        // One contact: the chat opens on its room; its profile from the contact list.
        assertNotNull(adminChat.getSupportFragmentManager().findFragmentByTag("roomFragment"));
        adminChat.setContactsListFragment();
        waitFor(() -> adminChat.findViewById(R.id.listChats) != null && listed(adminChat).size() == 1);
        ListView list = (ListView) adminChat.findViewById(R.id.listChats);
        // Builds a row from the adapter directly, so its info button can be clicked without the
        // list laying it out.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.txtInfoContact).performClick();
        waitFor(() -> adminChat.getSupportFragmentManager().findFragmentByTag("profileFragment") != null
                && adminChat.findViewById(R.id.txtNombreUsuario) != null);
        assertEquals("Demo", ((TextView) adminChat.findViewById(R.id.txtNombreUsuario)).getText().toString());
        assertTrue(texts((ViewGroup) adminChat.findViewById(R.id.layoutInfo)).contains(USER));

        // The same header control blocks here and later unblocks, each confirmed by its own toast.
        adminChat.findViewById(R.id.txtHeadBadReportPerfil).performClick();
        // Only the latest toast is compared, and the block and unblock messages differ, so a toast
        // left over from an earlier step cannot match.
        waitFor(() -> app.getString(R.string.usuario_bloqueado_correctamente).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, adminChat.findViewById(R.id.txtBannedImage).getVisibility());
        closeChats();

        loginAs(USER);
        ChatActivity userChat = openChat();
        send(userChat, "Hola?");
        // The refusal is shown as text from the backend's reply, compared literally.
        waitFor(() -> "You have been blocked by the administrator".equals(ShadowToast.getTextOfLatestToast()));
        closeChats();

        // The block stays on the backend, so a new administrator session sees it and can lift it.
        loginAs(ADMIN);
        final ChatActivity again = openChat();
        again.setContactsListFragment();
        waitFor(() -> again.findViewById(R.id.listChats) != null && listed(again).size() == 1);
        list = (ListView) again.findViewById(R.id.listChats);
        list.getAdapter().getView(0, null, list).findViewById(R.id.txtInfoContact).performClick();
        waitFor(() -> again.findViewById(R.id.txtHeadBadReportPerfil) != null);
        again.findViewById(R.id.txtHeadBadReportPerfil).performClick();
        waitFor(() -> app.getString(R.string.usuario_desbloqueado_correctamente).equals(ShadowToast.getTextOfLatestToast()));
        closeChats();

        loginAs(USER);
        // After unblocking, the same user's message goes through and shows in the room.
        final ChatActivity unblocked = openChat();
        send(unblocked, "Gracias");
        waitFor(() -> texts((ViewGroup) unblocked.findViewById(R.id.layChatContainer)).contains("Gracias"));
        closeChats();
    }

    @Test
    public void aChatPushNotifiesOnlyOutsideTheRoomAndOpensTheSendersRoom() throws Exception {
        // The user's message leaves the administrator with something unread on the backend for the
        // service to find.
        loginAs(USER);
        ChatActivity userChat = openChat();
        send(userChat, "Buenos dias");
        final ViewGroup container = (ViewGroup) userChat.findViewById(R.id.layChatContainer);
        waitFor(() -> texts(container).contains("Buenos dias"));
        closeChats();
        // With the local copy gone, any notification must come from the backend's data.
        app.getContentResolver().delete(SupportContract.ChatMessages.CONTENT_URI, null, null);

        loginAs(ADMIN);
        // Set by hand because the administrator never opens the chat in this test, and that is
        // what would otherwise store isAdmin.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAdmin", true).commit();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        ChatConfigs.enablePushChatMessages = false;
        Robolectric.buildService(ChatNotificationService.class).create().startCommand(0, 1);
        // 20 rounds of 100 ms, two seconds of looper time, give the service time to post if it was
        // going to.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNull(shadowOf(notifications).getNotification(10000000));

        ChatConfigs.enablePushChatMessages = true;
        // A new service instance with start id 2, now with push chat messages enabled.
        Robolectric.buildService(ChatNotificationService.class).create().startCommand(0, 2);
        waitFor(() -> shadowOf(notifications).getNotification(10000000) != null);
        // The notification's pending intent must open the chat on the sender's room: device 1,
        // with one room.
        Intent open = shadowOf(shadowOf(notifications).getNotification(10000000).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("id_user_device"));
        assertEquals(1, open.getIntExtra("numRooms", 0));
    }

    @Test
    public void aStoredMessageFromAYearAgoIsNotHeadedToday() throws Exception {
        loginAs(USER);
        // A message stored locally, as if received earlier, addressed to the logged-in user's
        // device 1.
        ChatMessage old = new ChatMessage();
        old.setContext(app);
        old.setId("1");
        old.setFrom("900");
        old.setTo("1");
        old.setType("text");
        old.setMsg("Hace un a\u00f1o");
        old.setIsRead("1");
        // LocalDate prints yyyy-MM-dd, so this gives the same "date time" form the JSON messages
        // use, one year back.
        old.setTimestamp(java.time.LocalDate.now().minusYears(1) + " 10:00:00");
        old.save();
        final ViewGroup container = (ViewGroup) openChat().findViewById(R.id.layChatContainer);
        waitFor(() -> texts(container).contains("Hace un a\u00f1o"));
        // The room must show the message but no header for today, since it is a year old.
        assertFalse(texts(container).contains("HOY"));
        closeChats();
    }

    @Test
    public void parsingKeepsTheSendingOrderAndConversationsComeLatestFirst() {
        // The messages arrive newest first (id 10, then id 9); the parser must return them in
        // sending order, so "a" comes first.
        List<ChatMessage> messages = JsonParser.jsonToListMessages(app, "{\"last_msg_read\":\"9\",\"messages\":["
                + "{\"id\":10,\"from\":\"1\",\"to\":\"900\",\"type\":\"text\",\"msg\":\"b\",\"timestamp\":\"2026-12-17 10:00:00\"},"
                + "{\"id\":9,\"from\":\"900\",\"to\":\"1\",\"type\":\"text\",\"msg\":\"a\",\"timestamp\":\"2026-12-17 09:00:00\"}]}");
        assertEquals("a", messages.get(0).getMsg());
        assertEquals("10", messages.get(1).getId());
        // An empty array and an empty string both give empty lists.
        assertTrue(JsonParser.jsonToListMessages(app, "[]").isEmpty());
        assertTrue(JsonParser.jsonToListContactos("").isEmpty());

        // A last_msg_time of "0" marks a contact who never wrote; lastConversations drops it, and
        // the other two are ordered latest first, so Recent comes before Old.
        List<Contact> contacts = JsonParser.jsonToListContactos("["
                + "{\"id_user_device\":\"1\",\"name\":\"Old\",\"last_msg_time\":\"2026-12-01 10:00:00\"},"
                + "{\"id_user_device\":\"2\",\"name\":\"Silent\",\"last_msg_time\":\"0\"},"
                + "{\"id_user_device\":\"3\",\"name\":\"Recent\",\"last_msg_time\":\"2026-12-17 08:00:00\",\"unread_msgs\":2}]");
        List<Contact> conversations = ChatLastConversationsListFragment.lastConversations(contacts);
        assertEquals(2, conversations.size());
        assertEquals("Recent", conversations.get(0).getName());
        // The unread count from unread_msgs is carried over onto the conversation.
        assertEquals(2, conversations.get(0).getUnreadMsgs());
        assertEquals("Old", conversations.get(1).getName());

        Profile profile = JsonParser.jsonProfileToObject("{\"name\":{\"title\":\"Name\",\"value\":\"Demo\"},"
                + "\"email\":{\"title\":\"Email\",\"value\":\"d@x.example\"}}");
        // The profile keeps its fields in JSON order, so Name comes before Email.
        assertEquals(Arrays.asList("Name", "Email"), new ArrayList<String>(profile.getFields().keySet()));
    }
}
