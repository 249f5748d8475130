/*
 * Schedules alarms for AlarmListener objects through AlarmManager and keeps a record of which
 * listener classes are scheduled, so that ensureAlive can rebuild and reschedule them later. Each
 * scheduled listener is stored with its extra data through three storage hooks that subclasses
 * implement. Before scheduling, a last-alarm timestamp kept per listener class in
 * SharedPreferences is compared with the listener's max age to skip alarms that are still fresh.
 * Every alarm is a broadcast PendingIntent aimed at AlarmReceiver, carrying the listener's class
 * name and using that name's hash as the request code. Because cancel rebuilds the same
 * PendingIntent, cancel only works for listeners scheduled through this class.
 */
package com.ralnevan.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.sdk.util.Logger;

import java.util.Map;

public abstract class AbstractAlarmScheduler
{
    private final Context context;

    private final String tag;

    /**
     * Name of the private SharedPreferences file that holds the last-alarm timestamps.
     */
    static final String NAME = "com.ralnevan.WakefulIntentService";

    /**
     * Suffix of the timestamp key, which is built as the listener class name plus "_" plus this
     * value, for example "a.B_lastAlarm".
     */
    static final String LAST_ALARM = "lastAlarm";

    /**
     * Intent extra key under which the receiver gets the listener's class name.
     */
    static final String LISTENER_NAME = "listenerName";

    /**
     * Intent extra key for the listener's extras, stored as the Map's toString text, such as
     * "{k=v}", and not as JSON.
     */
    static final String ALARM_EXTRA = "alarmExtra";

    AbstractAlarmScheduler(final Context context, final String tag)
    {
        this.context = context;
        this.tag = tag;
    }

    /**
     * Cancel scheduled alarms
     */
    public void cancel(final Context context, final AlarmListener listener)
    {
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An empty Intent is enough to cancel, because getPendIntent fills in the same component,
        // package and request code. PendingIntent matching ignores extras, so this finds the alarm
        // that was scheduled with extras.
        final PendingIntent pendIntent = getPendIntent(listener, new Intent());

        mgr.cancel(pendIntent);

        // Drops the listener from the stored list, so a later ensureAlive does not bring the alarm
        // back.
        this.removeListener(listener.getClass().getName());
    }

    /**
     * Schedules the listener's alarms without extra data.
     * 
     * @param listener
     *            the alarm listener to schedule
     * @param force
     *            schedule even if the last alarm is younger than the listener's max age
     * @param scheduleRepeating
     *            passed on to the listener when it schedules its alarms
     */
    public void schedule(final AlarmListener listener, final boolean force, final boolean scheduleRepeating)
    {
        // With null extras, the listener is stored with no extras and the intent carries no
        // ALARM_EXTRA.
        this.schedule(listener, force, null, scheduleRepeating);
    }

    public void schedule(final AlarmListener listener,
                         final boolean force,
                         final Map<String, String> extraData,
                         final boolean scheduleRepeating)
    {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // A result of 0 means no timestamp was ever stored, which is treated as "never ran" and
        // always leads to scheduling.
        final long lastAlarm = prefs.getLong(listener.getClass().getName() + "_" + LAST_ALARM, 0);

        Logger.d(tag, "---- Schedule alarm,  listener: " + listener + " , "
                        + "last alarm was at: "
                        + lastAlarm
                        + " , is it force:"
                        + force
                        + " , Max age is: "
                        + listener.getMaxAge(this.context) + " ----");
        // unless forced or never run, only schedule again once the last alarm is older than the max age
        if ((lastAlarm != 0) && !force)
        {
            // check how long has been
            if ((System.currentTimeMillis() <= lastAlarm))
            {
                // A stored timestamp at or after the current time also skips scheduling, even if
                // the max age has long passed.
                return;
            }
            // Example with a max age of 3600000 ms: a last alarm 1000000 ms ago returns here,
            // while one 4000000 ms ago goes on to schedule.
            if ((System.currentTimeMillis() - lastAlarm) <= listener.getMaxAge(this.context))
            {
                return;
            }
        }

        // Stores the listener before the alarm is set, replacing any earlier entry for the same
        // class, so its newest extras are what ensureAlive replays.
        persistListener(listener.getClass().getName(), extraData);

        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent();

        if (extraData != null)
        {
            intent.putExtra(ALARM_EXTRA, extraData.toString());
        }
        final PendingIntent pendIntent = getPendIntent(listener, intent);

        // The listener decides the alarm type, timing and repetition; this class only supplies the
        // manager and the PendingIntent.
        listener.scheduleAlarms(this.context, mgr, pendIntent, scheduleRepeating);

    }

    /**
     * Recreates every persisted listener by reflection, so each needs a public no-argument
     * constructor. runImmediately is passed as both force and scheduleRepeating. A class that
     * fails is logged and skipped, and the listeners after it are still scheduled.
     */
    public void ensureAlive(final boolean runImmediately)
    {
        final Map<String, Map<String, String>> listners = this.getListners();
        if (listners != null)
        {
            for (final String name : this.getListners().keySet())
            {
                try
                {
                    final AlarmListener listener = (AlarmListener) Class.forName(name).newInstance();
                    if (listener != null)
                    {
                        // Passing runImmediately as force bypasses the max-age check. When it is
                        // false, listeners whose last alarm is still fresh are skipped.
                        this.schedule(listener, runImmediately, listners.get(name), runImmediately);
                    }
                }
                catch (final ClassNotFoundException e)
                {
                    Logger.e(tag, "Couldn't rescudule alarms (ensure alive). Listener class not found", e);
                }
                catch (final IllegalAccessException ia)
                {
                    Logger.e(tag, "Couldn't rescudule alarms (ensure alive). Listener is not public or lacks public constructor", ia);
                }
                catch (final InstantiationException ex)
                {
                    Logger.e(tag, "Couldn't rescudule alarms (ensure alive). Could not create instance of listener", ex);
                }
            }
        }
        else
        {
            // getListners returns null only when the stored list could not be read, not when it
            // merely has no entries.
            Logger.e(tag, "---- Couldn't rescudule alarms (ensure alive). listners list is empty. --");
        }

    }

    /**
     * The request code is the hash of the class name, so each listener class gets its own
     * PendingIntent slot. FLAG_UPDATE_CURRENT replaces the extras of an existing one instead of
     * creating a second alarm target.
     */
    private PendingIntent getPendIntent(final AlarmListener listener, final Intent intent)
    {
        intent.setClass(this.context, AlarmReceiver.class);
        intent.putExtra(LISTENER_NAME, listener.getClass().getName());
        intent.setPackage(context.getPackageName());

        final PendingIntent pendIntent = PendingIntent.getBroadcast(this.context,
                                                                    listener.getClass().getName().hashCode(),
                                                                    intent,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);
        return pendIntent;
    }

    /**
     * Called on every schedule that gets past the age check, with a null map when there are no
     * extras.
     */
    protected abstract void persistListener(final String name, final Map<String, String> listenerData);

    /**
     * Called from cancel with the listener's fully qualified class name.
     */
    protected abstract void removeListener(final String name);

    /**
     * Returns class names mapped to their extras. An entry's map may be null, and a null result
     * means the storage could not be read.
     */
    protected abstract Map<String, Map<String, String>> getListners();

}
