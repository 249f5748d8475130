/*
 * Receives push messages through RalnevanBroadcastReceiver callbacks and routes each one by the
 * payload keys it carries. onMessage first loads the default preferences. An app update takes
 * priority and opens the tablet or phone update dialog. A booking push comes next and gets a
 * status-bar notification plus a broadcast. Any other payload goes to getIntentService, and the
 * service it picks is started. onRegistered stores the SDK's xid in the default preferences, and
 * the preferences field stays null until onMessage sets it, which
 * createStatusBarNotificationBooking relies on.
 */
package net.bridario.core.v1.commons.components;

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
import com.ralnevan.sdk.api.RalnevanBroadcastReceiver;
import com.ralnevan.sdk.api.RalnevanSDK;

import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v2.asynctask.GetAlertsGeoMarketingTask;
import net.bridario.core.v2.tablet.UpdateDialogTablet;
import net.bridario.core.v2.ui.BookingLoginActivity;
import net.bridario.core.v2.ui.UpdateDialog;

import unnamed.AppConfigUtils;

public class RalnevanNotifier extends RalnevanBroadcastReceiver {

    /**
     * Payload keys, each tested for a non-null string. The values themselves are read only for
     * delete ids, personal ids and chat messages; the others are only logged.
     */
    private static final String PAYLOAD_APP_UPDATE = "data.appUpdate";
    private static final String PAYLOAD_DELETE_ID_NOTIFICATION = "data.deleteNotification";
    private static final String PAYLOAD_NEW_ID_NOTIFICATION = "data.newNotification";
    private static final String PAYLOAD_GEO_UPDATE = "data.geoUpdate";
    private static final String PAYLOAD_BOOKING_PUSH = "data.booking";
    private static final String PAYLOAD_CHAT_MESSAGE = "data.chatMessage";
    private static final String PAYLOAD_APP_RESET = "data.appReset";
    /**
     * Keys under which the SDK delivers the visible title and text; booking notifications take
     * their title and subtitle from them.
     */
    private static final String NOTIFICATION_CONTENT = "com.ralnevan.sdk.NOTIFICATION_CONTENT";
    private static final String NOTIFICATION_TITLE = "com.ralnevan.sdk.NOTIFICATION_TITLE";
    private static final String PAYLOAD_NEW_PERSONAL_NOTIFICATION = "data.newPersonalNotification";

    private SharedPreferences preferences;

    /**
     * Shows a notification only when the is_user_logged preference is true; otherwise the push is
     * dropped. The id_device preference is parsed as an int and used as both the PendingIntent
     * request code and the notification id, so each booking push replaces the previous one. After
     * posting, it broadcasts the booking update action.
     */
    private void createStatusBarNotificationBooking(Context context, String titulo, String subtitulo) {

        /**Creamos la intencion**/
        String idDevice = preferences.getString("id_device", "");

        if (preferences.getBoolean("is_user_logged", false)) {

            String notificationMessage = titulo + "\n\n" + subtitulo;
            Intent notificationIntent = new Intent();
            notificationIntent.setClass(context, BookingLoginActivity.class);

            PendingIntent pendingNotificationIntent =
                    PendingIntent.getActivity(context, Integer.valueOf(idDevice), notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

            //Creamos la notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setAutoCancel(false)
                    .setSmallIcon(net.bridario.demoja5291id4767.R.drawable.ic_date_range_white_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), net.bridario.demoja5291id4767.R.drawable.ic_launcher_app))
                    .setColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX))
                    .setContentTitle(context.getResources().getString(com.caldroid.R.string.app_name))
                    .setContentText(notificationMessage)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pendingNotificationIntent);

            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(notificationMessage));

            NotificationManager mNotifyManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyManager.notify(Integer.valueOf(idDevice), builder.build());

            context.sendBroadcast(new Intent("com.bridario.puublix2.action.remote_update_booking"));
        }

    }

    /**
     * Builds the service intent from the payload keys, checked in the order delete, new, personal,
     * chat. Each match sets the target class, so a later match overrides an earlier class while
     * extras accumulate. For example, a payload with both a delete id and a chat message targets
     * ChatNotificationService and carries both extras. The delete id must parse as a long. A geo
     * update starts GetAlertsGeoMarketingTask right away and sets no class itself.
     */
    private Intent getIntentService(Context context, Bundle payload) {

        Intent it = new Intent();

        /**Sacamos la informacion del payload**/
        String stringDeleteIdNotification = payload.getString(PAYLOAD_DELETE_ID_NOTIFICATION);
        String stringNewIdNotification = payload.getString(PAYLOAD_NEW_ID_NOTIFICATION);
        String stringNewPersonalIdNotification = payload.getString(PAYLOAD_NEW_PERSONAL_NOTIFICATION);
        String stringNewChatMessage = payload.getString(PAYLOAD_CHAT_MESSAGE);
        String stringNewGeoUpdate = payload.getString(PAYLOAD_GEO_UPDATE);

        if (stringDeleteIdNotification != null) {
            /**Eliminar la notificacion segun su id**/
            Debug.Log("Eliminar notificacion con id " + stringDeleteIdNotification);
            it.setClass(context, DeleteNotificationService.class);
            it.putExtra("com.bridario.puublix2.extra.notification_id", Long.parseLong(stringDeleteIdNotification));
        }
        if (stringNewIdNotification != null) {

            /**Obtenemos la nueva notificacion, descargando el nuevo contenido**/
            Debug.Log("Descargar nueva(s) notificacion(es) general(es)" + stringNewIdNotification);
            it.setClass(context, ContentSyncService.class);

        }
        if (stringNewPersonalIdNotification != null) {
             /**Obtenemos la nueva notificacion, descargando el nuevo contenido**/
            Debug.Log("Descargar nueva notificacion personal con versionCode " + stringNewPersonalIdNotification);

            it.setClass(context, ContentSyncService.class);
            it.putExtra("com.bridario.puublix2.extra.sync_personal_content", true);
            it.putExtra("com.bridario.puublix2.extra.id_personal_content", stringNewPersonalIdNotification);

        }

        if(stringNewChatMessage != null){
            /**Obtenemos el mensaje de chat nuevo**/
            Debug.Log("Nuevo mensaje de chat"+stringNewChatMessage);
            it.setClass(context, ChatNotificationService.class);
            it.putExtra("Chat", stringNewChatMessage);
        }

        if(stringNewGeoUpdate!=null){
            Debug.Log("Hay nuevas alertas disponibles o alguna de ellas han sido modificadas"+stringNewGeoUpdate);
            GetAlertsGeoMarketingTask task = new GetAlertsGeoMarketingTask();
            task.setmContext(context);
            task.execute();
        }

        return it;
    }

    @Override
    public void onC2dmError(Context context, String s) {
        // Registration errors are only logged.
        Debug.Log("ErrorId: " + s);
    }

    @Override
    public void onMessage(Context context, Bundle payload) {
        Debug.Log("-- Notificacion recibida");
        Debug.Log("Titulo_Notificacion: " + payload.getString(NOTIFICATION_TITLE));
        Debug.Log("Contenido_Notificacion: " + payload.getString(NOTIFICATION_CONTENT));


        /**Vemos si hay alguna actualizacion de la aplicacion disponible**/
        String stringAppUpdate = payload.getString(PAYLOAD_APP_UPDATE);

        String booking = payload.getString(PAYLOAD_BOOKING_PUSH);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // An app update wins over every other key in the same payload, and only this branch runs.
        if (stringAppUpdate != null) {

            Debug.Log("Nueva actualizacion");

            Intent intent = new Intent();
            if(AppConfigUtils.isTablet(context)){
                intent.setClass(context, UpdateDialogTablet.class);
            }
            else
            {
                intent.setClass(context, UpdateDialog.class);
            }

            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK
            // clears any existing task for it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } else if(booking !=null){

            createStatusBarNotificationBooking(context,payload.getString(NOTIFICATION_TITLE),payload.getString(NOTIFICATION_CONTENT));

        }else
        {
            // Any exception from building or starting the service intent, such as a non-numeric
            // delete id, is caught and printed, so the receiver returns normally.
            try {
                /**Lanzamos el INTENT_SERVICE con la informacion pertinente**/
                context.startService(getIntentService(context, payload));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onRegistered(Context context) {
        Debug.Log("-- SDK registerd");

        Debug.Log("XID is: " + RalnevanSDK.getXidKey(context));

        Debug.Log("GCM registrationId is: " + RalnevanSDK.getRegistrationId(context));

        // commit writes the xid synchronously before onRegistered returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("xid", RalnevanSDK.getXidKey(context));
        editor.commit();
    }
}
