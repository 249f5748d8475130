package com.ralnevan.sdk.wi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.util.Logger;

/**
 * Receives the alarms that AbstractAlarmScheduler sets: records the time of the alarm (read back
 * by schedule as the last alarm) and runs the listener named in the intent. After a reboot, when
 * the alarms are gone, schedules every registered listener again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "com.ralnevan.sdk.wi.AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra(AbstractAlarmScheduler.LISTENER_NAME);
        if (name == null) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                new AlarmScheduler(context).ensureAlive(true);
            }
            return;
        }
        context.getSharedPreferences(AbstractAlarmScheduler.NAME, Context.MODE_PRIVATE).edit()
                .putLong(name + "_" + AbstractAlarmScheduler.LAST_ALARM, System.currentTimeMillis())
                .commit();
        try {
            ((AlarmListener) Class.forName(name).newInstance()).onAlarm(context, intent);
        } catch (Exception e) {
            Logger.e(TAG, "Couldn't run alarm listener " + name, e);
        }
    }
}
