package com.ralnevan.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * A job run on an alarm. AlarmScheduler creates listeners again by class name (ensureAlive), so an
 * implementation needs a public no-argument constructor.
 */
public interface AlarmListener {

    /** Sets the alarms that fire pendingIntent (AlarmReceiver). */
    void scheduleAlarms(Context context, AlarmManager manager, PendingIntent pendingIntent, boolean scheduleRepeating);

    /** Time in ms after the last alarm before a non-forced schedule sets the alarms again. */
    long getMaxAge(Context context);

    /** Runs the job when an alarm fires; the intent carries the scheduler's extras. */
    void onAlarm(Context context, Intent intent);
}
