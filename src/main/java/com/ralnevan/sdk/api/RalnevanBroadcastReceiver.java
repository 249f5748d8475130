package com.ralnevan.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's side of the Ralnevan SDK: receives the SDK's broadcasts (a push with its payload as
 * extras, the end of the registration, a registration error) and hands them on.
 */
public abstract class RalnevanBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "com.ralnevan.sdk.intent.MESSAGE";
    public static final String ACTION_REGISTERED = "com.ralnevan.sdk.intent.REGISTERED";
    public static final String ACTION_ERROR = "com.ralnevan.sdk.intent.ERROR";
    public static final String EXTRA_ERROR = "com.ralnevan.sdk.ERROR";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            Bundle extras = intent.getExtras();
            onMessage(context, extras != null ? extras : new Bundle());
        } else if (ACTION_REGISTERED.equals(action)) {
            onRegistered(context);
        } else if (ACTION_ERROR.equals(action)) {
            onC2dmError(context, intent.getStringExtra(EXTRA_ERROR));
        }
    }

    public abstract void onMessage(Context context, Bundle payload);

    public abstract void onRegistered(Context context);

    public abstract void onC2dmError(Context context, String error);
}
