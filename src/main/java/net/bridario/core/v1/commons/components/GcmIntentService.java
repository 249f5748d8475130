/*
 * Handles each push message passed on by GcmBroadcastReceiver by checking the keys in its extras.
 * An appUpdate key wins and opens the phone or tablet update dialog. Otherwise a booking key posts
 * a status-bar notification for logged-in users. Otherwise getIntentService maps the delete, sync,
 * personal-sync and chat keys to a service, and starts the alerts download for a geoUpdate key.
 * The wake lock is released at the end of onHandleIntent.
 */
package net.bridario.core.v1.commons.components;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.caldroid.R;

import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v2.asynctask.GetAlertsGeoMarketingTask;
import net.bridario.core.v2.tablet.UpdateDialogTablet;
import net.bridario.core.v2.ui.BookingLoginActivity;
import net.bridario.core.v2.ui.UpdateDialog;

import unnamed.AppConfigUtils;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final String PAYLOAD_GEO_UPDATE = "geoUpdate";
    private static final String PAYLOAD_NEW_ID_NOTIFICATION = "newNotification";
    private static final String PAYLOAD_NEW_PERSONAL_NOTIFICATION = "newPersonalNotification";
    private static final String PAYLOAD_DELETE_ID_NOTIFICATION = "deleteNotification";
    private static final String PAYLOAD_CHAT_MESSAGE = "chatMessage";
    private static final String PAYLOAD_BOOKING_PUSH = "booking";
    private static final String NOTIFICATION_TITLE = "subject";
    private static final String NOTIFICATION_CONTENT = "message";
    private static final String PAYLOAD_APP_RESET = "appReset";
    private static final String PAYLOAD_APP_UPDATE = "appUpdate";

    public static final String TAG = "GcmIntentService.class";
    private SharedPreferences preferences;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private void createStatusBarNotificationBooking(Context context, String title, String content) {

        // Integer.valueOf parses this value below as both the PendingIntent request code and the
        // notification id, so it must hold a decimal int.
        String id_article = preferences.getString("id_device", ""); // Todo usar otro identificador unico debido a que esto implica que una notificacion reemplazará la anterior interfiriendo en la visibilidad de la misma.

        Boolean logeado = preferences.getBoolean("is_user_logged", false);

        // Users who are not logged in get neither the notification nor the booking-update
        // broadcast.
        if (logeado){

            String message = "" + title + "\n\n" + content;

            Intent reciboIntent = new Intent();
            reciboIntent.setClass(context, BookingLoginActivity.class);
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
            // replaces its extras instead of creating a second one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.valueOf(id_article), reciboIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setAutoCancel(false)
                            .setSmallIcon(net.bridario.demoja5291id4767.R.drawable.ic_date_range_white_24dp)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), net.bridario.demoja5291id4767.R.drawable.ic_launcher_app))
                            .setColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX)) //only support android L
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText(message)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setContentIntent(contentIntent);
            // BigTextStyle shows the full title and content when the notification is expanded; the
            // collapsed view shows only one line.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(Integer.valueOf(id_article), mBuilder.build());

            // Sent after the notification is posted, so receivers can refresh booking data.
            Intent update = new Intent("com.bridario.puublix2.action.remote_update_booking");
            context.sendBroadcast(update);
        }


    }

    /**
     * Interpreta el mensaje GCM y prepara el Intent del servicio que debe atenderlo.
     */
    private Intent getIntentService(Context context, Bundle extras) {

        // The checks below are not exclusive. Each matching key calls setClass again, so with
        // several keys the last match wins, in the order chat over personal sync over general sync
        // over delete. Extras added by earlier branches stay on the intent.
        Intent intentService = new Intent();
        String mIDNotificationDeleted = extras.getString(PAYLOAD_DELETE_ID_NOTIFICATION);
        String mIDNotificationToSync = extras.getString(PAYLOAD_NEW_ID_NOTIFICATION);
        String mIDNotificationPersonalToSync = extras.getString(PAYLOAD_NEW_PERSONAL_NOTIFICATION);
        String mNewXioChatMessage = extras.getString(PAYLOAD_CHAT_MESSAGE);
        String mGeoUpdate = extras.getString(PAYLOAD_GEO_UPDATE);

        if (mIDNotificationDeleted != null) {
            // Eliminar notificacion de manera sincronizada
            Debug.Log("Eliminar notificacion con id " + mIDNotificationDeleted);

            intentService.setClass(context, DeleteNotificationService.class);
            // The id arrives as a string and is parsed to the long that DeleteNotificationService
            // reads. A non-numeric value throws, and the catch in onHandleIntent handles it.
            intentService.putExtra("com.bridario.puublix2.extra.notification_id", Long.parseLong(mIDNotificationDeleted));

        }

        if (mIDNotificationToSync != null) {
            // Descargar nueva(s) notificacion(es) al servicio ContentSyncService
            Debug.Log("Descargar nueva(s) notificacion(es) general(es)" + mIDNotificationToSync);
            // General sync adds no extras, so ContentSyncService sees only the component.
            intentService.setClass(context, ContentSyncService.class);

        }

        if (mIDNotificationPersonalToSync != null) {
            // Descargar nueva notificacion al servicio ContentSyncService
            Debug.Log("Descargar nueva notificacion personal con versionCode " + mIDNotificationPersonalToSync);
            intentService.setClass(context, ContentSyncService.class);

            intentService.putExtra("com.bridario.puublix2.extra.sync_personal_content", true);
            intentService.putExtra("com.bridario.puublix2.extra.id_personal_content", mIDNotificationPersonalToSync);
        }

        if (mNewXioChatMessage != null) {
            Debug.Log("Nuevo mensaje de chat" + mNewXioChatMessage);
            intentService.setClass(context, ChatNotificationService.class);
            intentService.putExtra("Chat", mNewXioChatMessage);
        }

        if (mGeoUpdate != null) {
            // This branch sets no class and starts the task directly. A message carrying only this
            // key returns an intent without a component.
            Debug.Log("Hay nuevas alertas disponibles o alguna de ellas han sido modificadas" + mGeoUpdate);
            GetAlertsGeoMarketingTask alertsGeoMarketingTask = new GetAlertsGeoMarketingTask();
            alertsGeoMarketingTask.setmContext(context);
            alertsGeoMarketingTask.execute();
        }

        return intentService;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (!extras.isEmpty()) {
            String mAppUpdate = extras.getString(PAYLOAD_APP_UPDATE);
            String mBooking = extras.getString(PAYLOAD_BOOKING_PUSH);

            // Loaded before the branches because createStatusBarNotificationBooking reads
            // preferences.
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (mAppUpdate != null) {
                Debug.Log("Nueva actualizacion");
                Intent mUpdateIntent = new Intent();
                mUpdateIntent.setClass(this, AppConfigUtils.isTablet(this) ? UpdateDialogTablet.class : UpdateDialog.class);
                // CLEAR_TASK takes effect only together with NEW_TASK, which is also needed to
                // start an activity from a service.
                mUpdateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mUpdateIntent);

            } else {
                if (mBooking != null) {
                    createStatusBarNotificationBooking(this, extras.getString(NOTIFICATION_TITLE), extras.getString(NOTIFICATION_CONTENT));
                } else {
                    try {
                        // Exceptions from building or starting the intent are printed and dropped,
                        // so execution still reaches the wake-lock release below.
                        startService(getIntentService(getApplicationContext(), extras));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
