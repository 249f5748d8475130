/*
 * Handles incoming Firebase data messages and routes each one by which keys its data map holds. An
 * appUpdate key takes priority and opens an update dialog activity, tablet or phone variant;
 * otherwise a booking key posts a notification built from the subject and message values;
 * otherwise getIntentService turns the remaining keys into one service Intent, which is started
 * inside a catch. A message whose data map is empty does nothing.
 */
package net.bridario.core.v2.sns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.bridario.core.v1.commons.components.ChatNotificationService;
import net.bridario.core.v1.commons.components.ContentSyncService;
import net.bridario.core.v1.commons.components.DeleteNotificationService;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v2.asynctask.GetAlertsGeoMarketingTask;
import net.bridario.core.v2.tablet.UpdateDialogTablet;
import net.bridario.core.v2.ui.BookingLoginActivity;
import net.bridario.core.v2.ui.UpdateDialog;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class FcmListenerService extends FirebaseMessagingService {

    public static final String TAG = "GcmIntentService.class";
    /**
     * Data-map keys. For booking and the service keys, the key's presence picks the branch and its
     * value is only passed along, except deleteNotification, whose value must parse as a long.
     */
    private static final String PAYLOAD_DELETE_ID_NOTIFICATION = "deleteNotification";
    private static final String NOTIFICATION_TITLE = "subject";
    private static final String NOTIFICATION_CONTENT = "message";
    private static final String PAYLOAD_NEW_ID_NOTIFICATION = "newNotification";
    private static final String PAYLOAD_NEW_PERSONAL_NOTIFICATION = "newPersonalNotification";
    private static final String PAYLOAD_CHAT_MESSAGE = "chatMessage";
    private static final String PAYLOAD_APP_RESET = "appReset";
    private static final String PAYLOAD_GEO_UPDATE = "geoUpdate";
    private static final String PAYLOAD_BOOKING_PUSH = "booking";
    private static final String PAYLOAD_APP_UPDATE = "appUpdate";
    /**
     * Default shared preferences, assigned in onMessageReceived for each non-empty message and
     * read by createStatusBarNotificationBooking; null before the first such message.
     */
    private SharedPreferences preferences;

    /**
     * Posts a booking notification only when is_user_logged is true; otherwise it does nothing.
     * id_device is both the PendingIntent request code and the notification id, so each new
     * booking push replaces the previous notification and, with FLAG_UPDATE_CURRENT, its pending
     * intent. id_device must hold a decimal int: the empty default makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void createStatusBarNotificationBooking(Context mContext, String title, String msg) {

        String idDevice = preferences.getString("id_device", "");
        boolean userLogged = preferences.getBoolean("is_user_logged", false);
        if (userLogged) {

            // Title, a blank line, then the message; used as ticker text from Android O on and as
            // the whole body text below O. A missing subject gives the text "null" in its place.
            String errInfo = title + "\n" + "\n" + msg;


            Intent notificationIntent = new Intent();
            notificationIntent.setClass(mContext, BookingLoginActivity.class);

            PendingIntent intent = PendingIntent.getActivity(mContext,
                    Integer.valueOf(idDevice), notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            // One channel per app, its id the package name plus _1; creating a channel that
            // already exists keeps the importance it was first created with, and only name and
            // description can change.
            String NOTIFICATION_CHANNEL_NAME = getPackageName();
            String NOTIFICATION_CHANNEL_ID = getPackageName() + "_1";
            String NOTIFICATION_CHANNEL_DESCRIPTION = getPackageName() + "_booking";

            NotificationManager notificationManager;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist from Android O; this branch shows title and message apart and clears
            // the notification on tap. The older branch uses the app name as title, errInfo as
            // text, the configured main color and max priority, and leaves the notification in
            // place after a tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
                Notification notification;

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannel.getId());

                notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);

                notificationManager.createNotificationChannel(notificationChannel);

                builder.setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_date_range_white_24dp)
                        .setContentText(msg) // message for notification
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true) // clear notification after click
                        .setBadgeIconType(R.mipmap.ic_launcher)
                        .setContentIntent(intent)
                        .setTicker(errInfo);

                final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.setSummaryText(msg);
                builder.setStyle(bigTextStyle);

                notification = builder.build();

                notificationManager.notify(Integer.valueOf(idDevice), notification);
            } else {
                // mainColorHEX must be in a form Color.parseColor accepts, such as #RRGGBB;
                // anything else throws IllegalArgumentException.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                        .setAutoCancel(false)
                        .setSmallIcon(R.drawable.ic_date_range_white_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX))
                        .setContentTitle(mContext.getResources().getString(R.string.app_name))
                        .setContentText(errInfo)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_MAX).setContentIntent(intent);

                final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(errInfo);
                builder.setStyle(bigTextStyle);
                final Notification notification = builder.build();
                notificationManager.notify(Integer.valueOf(idDevice), notification);

                // Broadcast so that receivers of this action can refresh booking data; only this
                // pre-O branch sends it.
                Intent intentUpdateBooking = new Intent("com.bridario.puublix2.action.remote_update_booking");
                mContext.sendBroadcast(intentUpdateBooking);
            }
        }
    }

    /**
     * Builds the service Intent from the keys checked below in a fixed order. Each matching key
     * calls setClass again, so with several keys the last one wins: chatMessage over
     * newPersonalNotification over newNotification over deleteNotification, while extras put by
     * earlier keys stay on the Intent. geoUpdate never touches the Intent and starts
     * GetAlertsGeoMarketingTask as a side effect. With none of the four service keys present, the
     * Intent names no class.
     */
    private Intent getIntentService(Context context, Map<String, String> payload) {

        Intent intent = new Intent();

        // String.valueOf turns a missing key's null into the text "null", so each check below
        // compares with that literal; a key whose value is itself the string "null" counts as
        // absent too.
        String deleteNotification = String.valueOf(payload.get(PAYLOAD_DELETE_ID_NOTIFICATION));
        String newNotification = String.valueOf(payload.get(PAYLOAD_NEW_ID_NOTIFICATION));
        String newPersonalNotification = String.valueOf(payload.get(PAYLOAD_NEW_PERSONAL_NOTIFICATION));
        String chatMessage = String.valueOf(payload.get(PAYLOAD_CHAT_MESSAGE));
        String geoUpdate = String.valueOf(payload.get(PAYLOAD_GEO_UPDATE));

        if (!deleteNotification.equals("null")) {
            Debug.Log("Eliminar notificacion con id " + deleteNotification);

            intent.setClass(context, DeleteNotificationService.class);

            // A value that is not a whole number makes Long.parseLong throw NumberFormatException;
            // onMessageReceived catches it and then starts no service.
            intent.putExtra("com.bridario.puublix2.extra.notification_id",
                    Long.parseLong(deleteNotification));
        }

        if (!newNotification.equals("null")) {
            Debug.Log("Descargar nueva(s) notificacion(es) general(es)" + newNotification);

            intent.setClass(context, ContentSyncService.class);
        }

        if (!newPersonalNotification.equals("null")) {
            Debug.Log("Descargar nueva notificacion personal con versionCode " + newPersonalNotification);

            intent.setClass(context, ContentSyncService.class);

            intent.putExtra("com.bridario.puublix2.extra.sync_personal_content", true);

            intent.putExtra("com.bridario.puublix2.extra.id_personal_content",
                    newPersonalNotification);
        }

        if (!chatMessage.equals("null")) {
            Debug.Log("Nuevo mensaje de chat" + chatMessage);

            intent.setClass(context, ChatNotificationService.class);

            intent.putExtra("Chat", chatMessage);
        }

        if (!geoUpdate.equals("null")) {
            Debug.Log("Hay nuevas alertas disponibles o alguna de ellas han sido modificadas" + geoUpdate);

            // Runs for any message carrying geoUpdate, even when another key also selects a
            // service, and is started before the Intent is returned.
            GetAlertsGeoMarketingTask alertGeoMarketing = new GetAlertsGeoMarketingTask();
            alertGeoMarketing.setmContext(context);
            alertGeoMarketing.execute();
        }

        return intent;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> payload = message.getData();
        if (!payload.isEmpty()) {

            String appUpdate = payload.get(PAYLOAD_APP_UPDATE);
            String appBooking = payload.get(PAYLOAD_BOOKING_PUSH);

            // Loaded before branching because createStatusBarNotificationBooking reads this field
            // rather than looking the preferences up itself.
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (appUpdate != null) {
                Debug.Log("Nueva actualizacion");
                Intent update = new Intent();
                update.setClass(this, AppConfigUtils.isTablet(this) ? UpdateDialogTablet.class : UpdateDialog.class);
                // setFlags replaces any earlier flags and NEW_TASK is then added; a service has no
                // task in which to start an activity, and CLEAR_TASK works only together with
                // NEW_TASK, clearing the target task so the dialog becomes its root.
                update.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                update.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(update);
            } else if (appBooking != null) {


                createStatusBarNotificationBooking(this,payload.get(NOTIFICATION_TITLE),payload.get(NOTIFICATION_CONTENT));

            } else {

                try {
                    // Any exception from building or starting the service, including a bad
                    // deleteNotification id, is printed and the message is dropped.
                    startService(getIntentService(getApplicationContext(), payload));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
