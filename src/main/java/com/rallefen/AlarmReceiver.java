package com.rallefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Runs when the alarm broadcast arrives; each time it cancels and resets the alarms, then records
 * an analytics event.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reset the alarms each time this one goes off.
        AlarmHelper.cancelAlarms(context);
        AlarmHelper.setAlarms(context);

        // Log an analytics event so it is visible that the receiver ran.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("alarmReceiver", null);
    }
}
