/*
 * Background job that asks ReminderScheduler to schedule work and the next reminder from the
 * application context, then logs an analytics event.
 */
package com.rallefen;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;

import reminders.ReminderScheduler;

public class BackgroundWorker extends Worker {

    public BackgroundWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ReminderScheduler.scheduleWork(getApplicationContext());
        ReminderScheduler.scheduleNextReminder(getApplicationContext());
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        analytics.logEvent("BackgroundWorker", null);
        // Success is returned without checking the scheduling calls; an exception from them leaves
        // this method instead of producing a retry or failure result.
        return Result.success();
    }
}
