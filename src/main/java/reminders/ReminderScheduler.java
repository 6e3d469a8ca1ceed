/*
 * Works out the daily reminder instant from the stored HH:mm time and aims two wake-ups at it: an
 * RTC_WAKEUP alarm to AlarmReceiver and a unique WorkManager run of BackgroundWorker. Every path
 * ends in scheduleNextReminder, which posts the verse notification at most once per day and always
 * plans the worker again. The only state kept between calls is in DictionaryStore:
 * notificationTime, notificationEnabled and notificationDate. Times are read fresh from the clock
 * on each call.
 */
package reminders;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.text.HtmlCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.rallefen.AlarmReceiver;
import com.rallefen.BackgroundWorker;
import com.rallefen.MainActivity;
import com.rallefen.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import storage.DictionaryStore;
import verses.VerseFetcher;

/**
 * The daily reminder: the time it is shown at (stored as HH:mm under notificationTime), the alarm
 * and the work that wake the app then, and the notification with today's verse.
 */
public class ReminderScheduler {

    /**
     * Both the channel created on API 26 and above and every notification built here use this id,
     * so they must stay equal.
     */
    private static final String CHANNEL_ID = "dailyverse";

    /**
     * Returns the stored reminder time as HH:mm, or 08:00 when none is stored.
     */
    public static String getReminderTime(Context context) {
        String time = DictionaryStore.getValue(context, "notificationTime");
        // The stored value is returned unchecked. Callers split it on ':' and parse both parts, so
        // anything not shaped like 06:45 makes them throw.
        return time.equals("") ? "08:00" : time;
    }

    /**
     * Returns today's reminder time, or tomorrow's when today's has passed.
     */
    private static Calendar nextReminder(Context context) {
        Calendar reminder = todaysReminder(context);
        // Not after now means equal to or earlier than the current instant. With 08:00 stored, at
        // 09:15 this gives tomorrow 08:00 and at 07:00 it gives today 08:00; exactly 08:00:00.000
        // also moves to tomorrow.
        if (!reminder.after(Calendar.getInstance())) {
            // DAY_OF_MONTH addition carries over month and year ends, for example from 31 December
            // to 1 January.
            reminder.add(Calendar.DAY_OF_MONTH, 1);
        }
        return reminder;
    }

    /**
     * Today's date at the stored hour and minute, never rolled forward. The due check uses it as
     * is, and nextReminder uses it as its base.
     */
    private static Calendar todaysReminder(Context context) {
        String[] time = getReminderTime(context).split(":");
        Calendar reminder = Calendar.getInstance();
        // Calendar is lenient by default, so an hour outside 0 to 23 rolls into a neighbouring day
        // instead of throwing.
        reminder.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        reminder.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        // Zeroing the seconds and milliseconds makes the instant exact to the minute; the tests
        // compare alarm times to the millisecond.
        reminder.set(Calendar.SECOND, 0);
        reminder.set(Calendar.MILLISECOND, 0);
        return reminder;
    }

    /**
     * The broadcast that the alarm sends to AlarmReceiver. The same intent each time, so arming
     * again replaces the alarm and cancelling it finds it.
     */
    public static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // No extras and request code 0, so every call matches the same PendingIntent.
        // FLAG_UPDATE_CURRENT reuses it rather than creating a second one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms the alarm at the next reminder time.
     */
    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with an equal PendingIntent replaces the earlier one, so only one
        // reminder alarm exists. set is inexact on current Android, so delivery may come a little
        // late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextReminder(context).getTimeInMillis(), alarmIntent(context));
    }

    /**
     * Makes BackgroundWorker run at the next reminder time, replacing the run planned before.
     */
    public static void scheduleWork(Context context) {
        // Nearly always positive, because nextReminder is strictly after the clock read it made.
        // For example, with 00:00 stored at 23:00, the delay is about 3,600,000 ms.
        long delay = nextReminder(context).getTimeInMillis() - System.currentTimeMillis();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE drops any pending run under the same name. Calls from the alarm, the worker and
        // Settings therefore leave just one planned run.
        WorkManager.getInstance(context).enqueueUniqueWork("BackgroundWorker", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Shows today's verse as a notification once the reminder time has passed, once a day and only
     * while notifications are on, then plans the next run. The verse may come from the server, so
     * on the main thread it is fetched and shown on a worker thread.
     */
    public static void scheduleNextReminder(Context context) {
        // Locale.US keeps the yyyy-MM-dd key in ASCII digits. It is compared with notificationDate
        // and also passed as the verse's date.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Any value other than the exact string false counts as enabled, including when nothing is
        // stored.
        boolean enabled = !DictionaryStore.getValue(context, "notificationEnabled").equals("false");
        // Unlike nextReminder, this does not roll forward: before today's time nothing is shown,
        // and at or after it the reminder is due.
        boolean due = !todaysReminder(context).after(Calendar.getInstance());

        // The stored date makes this at most once per day, however many of the alarm, boot, worker
        // and Settings paths call in.
        if (enabled && due && !today.equals(DictionaryStore.getValue(context, "notificationDate"))) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The worker thread is named Get Verse; the tests wait for threads by this name.
                new Thread(() -> showReminder(context, today), "Get Verse").start();
            } else {
                showReminder(context, today);
            }
        }

        // Runs whether or not a notification was posted, and without waiting for the thread just
        // started.
        scheduleWork(context);
    }

    private static void showReminder(Context context, String today) {
        // Blocking call for today's verse in the stored translation, which is why it runs off the
        // main thread.
        String verse = VerseFetcher.getVerse(DictionaryStore.getValue(context, "translation"), today, context, 30000, true);
        // Turns the opening of that div into a line break, so its text starts on a new line once
        // the HTML is flattened.
        verse = verse.replace("<div class=\"ralleFen bibleVerse\">", "<br />");
        // trim removes the whitespace and leading break left at the ends after the markup is
        // stripped.
        String text = HtmlCompat.fromHtml(verse, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from API 26. Creating one with an id that already exists is allowed,
            // so this runs before every post.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.settings_notification), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Tapping the notification opens MainActivity; setAutoCancel below removes the
        // notification when it is tapped.
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(openApp)
                .setAutoCancel(true);
        // The fixed id 1 means a new post replaces an earlier reminder that is still showing.
        NotificationManagerCompat.from(context).notify(1, builder.build());

        // Saved only after notify, so an exception earlier leaves the day unmarked and a later
        // call tries again.
        DictionaryStore.insertOrUpdate(context, "notificationDate", today);
    }

    /**
     * Returns the verse's web link: the href of its first link.
     */
    public static String buildShareLink(String verse) {
        return verse.split("href=\"")[1].split("\"")[0];
    }
}
