/*
 * IntentService that deletes one stored notification, identified by a long id extra, through the
 * NotificationsContract content provider. It broadcasts remote_delete_notification with the same
 * id only when the delete removed at least one row. Any exception is logged and not rethrown.
 */
package net.bridario.core.v1.commons.components;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.util.Debug;

public class DeleteNotificationService extends IntentService {

    public DeleteNotificationService() {
        super("DeleteNotificationService");
        Debug.Log("Iniciando DeleteNotificationService...");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String logMessage = "";
        try{

            long notificationId = intent.getLongExtra("com.bridario.puublix2.extra.notification_id", -1);
            // -1 is the default when the extra is missing, so an intent without an id does nothing
            // and logs nothing.
            if (notificationId != -1) {

                Uri mNotificationsUri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, notificationId);
                // Listeners are notified only on an actual delete, so an id already gone from the
                // database produces no broadcast.
                if (getApplicationContext().getContentResolver().delete(mNotificationsUri, null, null) > 0) {
                    Intent remoteDeleteNotification = new Intent("com.bridario.puublix2.action.remote_delete_notification");
                    remoteDeleteNotification.putExtra("com.bridario.puublix2.extra.notification_id", notificationId);
                    sendBroadcast(remoteDeleteNotification);
                    logMessage = "Notificacion eliminada";
                } else {
                    logMessage = "No se encontro la notificacion en la BD";
                }
                Debug.Log(logMessage);
            }

        }catch(Exception e){
            Debug.LogError(e);
        }
    }
}
