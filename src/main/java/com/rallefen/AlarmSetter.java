/*
 * Runs whenever this receiver gets a broadcast: it asks ReminderScheduler to schedule the alarm
 * and the next reminder, then logs an analytics event carrying the broadcast's action, so the logs
 * show which broadcast triggered it.
 */
package com.rallefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import reminders.ReminderScheduler;

public class AlarmSetter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderScheduler.scheduleAlarm(context);
        ReminderScheduler.scheduleNextReminder(context);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("dv_action", intent.getAction());
        analytics.logEvent("alarmSetter", bundle);
    }
}
