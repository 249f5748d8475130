/*
 * Started service that broadcasts "UpdateChatList" on each start command and then runs a
 * chat-notification task, using the tablet variant when AppConfigUtils reports a tablet. It does
 * not support binding.
 */
package net.bridario.core.v1.commons.components;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v2.chat.asynktask.NotifyChatMessagesTask;
import net.bridario.core.v2.tablet.chat.asynktask.NotifyChatMessagesTaskTablet;

import unnamed.AppConfigUtils;

public class ChatNotificationService extends Service {

    public ChatNotificationService() {
        Debug.Log("Iniciando ChatNotificationService...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            sendBroadcast(new Intent("UpdateChatList"));

            if (AppConfigUtils.isTablet(getApplicationContext())){
                new NotifyChatMessagesTaskTablet(getApplicationContext()).execute();
            } else{
                new NotifyChatMessagesTask(getApplicationContext()).execute();
            }

        } catch (Exception e) {
            Debug.LogError(e);
        }

        // The intent argument is never read, so a restart by the system with a null intent runs
        // the same steps.
        return START_STICKY;
    }
}
