package net.bridario.core.v2.tablet.chat.asynktask;

import android.content.Context;
import android.content.Intent;

import java.util.Set;

import net.bridario.core.v2.chat.asynktask.NotifyChatMessagesTask;
import net.bridario.core.v2.tablet.MainActivityTablet;

/**
 * The chat notification on a tablet, where the chat lives in MainActivityTablet: the same fetch
 * and notification, opening the tablet's main screen.
 */
public class NotifyChatMessagesTaskTablet extends NotifyChatMessagesTask {

    public NotifyChatMessagesTaskTablet(Context context) {
        super(context);
    }

    @Override
    protected Intent getChatIntent(Set<String> senders) {
        return new Intent(mContext, MainActivityTablet.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
