/*
 * Home-screen widget provider. When the first widget is enabled it schedules the alarm and next
 * reminder, and on each update request it hands the redraw to UpdateWidgetService.
 */
package com.rallefen;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import reminders.ReminderScheduler;

public class RalleFenWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        ReminderScheduler.scheduleAlarm(context);
        ReminderScheduler.scheduleNextReminder(context);
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // With no widget ids nothing is queued; the service looks up all widget ids again itself
        // rather than using this array.
        if (appWidgetIds.length > 0) {
            // Update the widgets via the service
            UpdateWidgetService.enqueueUpdate(context, new Intent());
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
