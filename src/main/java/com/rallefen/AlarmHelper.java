/*
 * Static entry points that stop or restart the daily reminder, all going through ReminderScheduler
 * so the alarm's intent and times are worked out in one place.
 */
package com.rallefen;

import android.app.AlarmManager;
import android.content.Context;

import reminders.ReminderScheduler;

/**
 * Cancels and re-arms the reminder alarm for AlarmReceiver, through ReminderScheduler.
 */
public class AlarmHelper {

    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The cancel works because alarmIntent builds an equal PendingIntent each time. It removes
        // the alarm only; work already planned in WorkManager stays planned.
        alarmManager.cancel(ReminderScheduler.alarmIntent(context));
    }

    public static void setAlarms(Context context) {
        ReminderScheduler.scheduleAlarm(context);
        // Runs after the alarm is armed. It may post today's notification at once when the
        // reminder is due, and it always plans the worker again.
        ReminderScheduler.scheduleNextReminder(context);
    }
}
