package com.ralnevan.sdk.wi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    private static final long HOUR = 3600000L;

    /** A listener as an app writes one: one alarm an hour ahead, repeating when asked. */
    public static class HourlyListener implements AlarmListener {
        static final List<String> fired = new ArrayList<String>();

        @Override
        public void scheduleAlarms(Context context, AlarmManager manager, PendingIntent pendingIntent, boolean repeating) {
            long at = System.currentTimeMillis() + HOUR;
            if (repeating) {
                manager.setRepeating(AlarmManager.RTC_WAKEUP, at, HOUR, pendingIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, at, pendingIntent);
            }
        }

        @Override
        public long getMaxAge(Context context) {
            return HOUR;
        }

        @Override
        public void onAlarm(Context context, Intent intent) {
            fired.add(intent.getStringExtra(AbstractAlarmScheduler.ALARM_EXTRA));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    private void fireNext() {
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void reboot() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmIsScheduledFiredAndScheduledAgain() {
        HourlyListener.fired.clear();
        AlarmScheduler scheduler = new AlarmScheduler(context);
        Map<String, String> extras = Collections.singletonMap("feed", "news");

        scheduler.schedule(new HourlyListener(), false, extras, false);
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireNext();
        assertEquals(Collections.singletonList("{feed=news}"), HourlyListener.fired);

        // Just fired: a schedule that is not forced leaves it; once older than the max age it sets it.
        scheduler.schedule(new HourlyListener(), false, extras, false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // (an hour and a bit later)
        context.getSharedPreferences(AbstractAlarmScheduler.NAME, Context.MODE_PRIVATE).edit()
                .putLong(HourlyListener.class.getName() + "_" + AbstractAlarmScheduler.LAST_ALARM,
                        System.currentTimeMillis() - HOUR - 1).commit();
        scheduler.schedule(new HourlyListener(), false, extras, false);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // After a reboot the receiver sets it again from the stored registry, extras included.
        reboot();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(HOUR, alarms.getScheduledAlarms().get(0).interval);
        fireNext();
        assertEquals("{feed=news}", HourlyListener.fired.get(1));

        // Cancelled: gone, and not set again on the next reboot.
        scheduler.cancel(context, new HourlyListener());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        reboot();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** A listener class no longer in the app (renamed by an update) stays in the registry; after a reboot the others are set again all the same. */
    @Test
    public void aListenerGoneFromTheAppLeavesTheOthersScheduled() {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.persistListener("com.ralnevan.sdk.wi.RenamedListener", null);
        scheduler.schedule(new HourlyListener(), false, false);
        reboot();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
