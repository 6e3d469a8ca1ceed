/*
 * Robolectric tests of the daily reminder through its real triggers: the boot broadcast, the alarm
 * firing, the planned BackgroundWorker run and leaving Settings. Each test stores the en
 * translation and 00:00 as the reminder time. Today's reminder is then always due and the next is
 * tomorrow at midnight, which the assertions compare to the millisecond. Boot runs with
 * notifications off, so it only arms and plans. The tests then turn notifications on, trigger one
 * path, and check the notification count and notificationDate.
 */
package com.rallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import storage.DictionaryStore;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Context context;
    private ShadowAlarmManager alarms;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.installWorkManager(context);
        DictionaryStore.insertOrUpdate(context, "translation", "en");
        // Midnight has always passed today and is next due tomorrow.
        DictionaryStore.insertOrUpdate(context, "notificationTime", "00:00");
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    /**
     * Matches what nextReminder gives for 00:00: tomorrow's date with the time fields zeroed.
     */
    private static long tomorrowAtMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    private List<WorkInfo> plannedWork() throws Exception {
        // get blocks on the future; with the inline WorkManager the result is already complete.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("BackgroundWorker").get();
    }

    private static String text(Notification notification) {
        // EXTRA_TEXT holds the content text that showReminder set from the verse.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Boots with notifications off, which arms the alarm and plans the worker, then turns them on. */
    private void bootWithNotificationsOff() {
        DictionaryStore.insertOrUpdate(context, "notificationEnabled", "false");
        // setPackage makes the broadcast explicit, so it reaches the app's own receivers.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        // Broadcasts are delivered through the main looper, so it is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        DictionaryStore.insertOrUpdate(context, "notificationEnabled", "true");
    }

    @Test
    public void alarmPostsTodaysVerseOnceADay() throws Exception {
        bootWithNotificationsOff();

        // Fires the alarm armed at boot, which goes to AlarmReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.finishBackgroundWork();
        assertEquals(1, notifications.size());
        assertTrue(text(notifications.getAllNotifications().get(0)).startsWith("For God so loved the world"));
        // The alarm path arms again, and still for tomorrow at midnight.
        assertEquals(tomorrowAtMidnight(), alarms.peekNextScheduledAlarm().triggerAtTime);

        manager.cancelAll();
        // With the shown notification removed, a second alarm posts nothing: notificationDate
        // already holds today.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.finishBackgroundWork();
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootArmsAlarmAndWorkerWhichPostsOnceNotificationsAreOn() throws Exception {
        bootWithNotificationsOff();

        // Exactly one alarm, since arming again replaces the earlier alarm rather than adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(tomorrowAtMidnight(), alarms.peekNextScheduledAlarm().triggerAtTime);
        WorkInfo planned = plannedWork().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, planned.getState());

        // Runs the planned work now instead of waiting out its delay.
        WorkManagerImpl.getInstance(context).startWork(planned.getId().toString());
        AppHost.finishBackgroundWork();

        assertEquals(1, notifications.size());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals(today, DictionaryStore.getValue(context, "notificationDate"));
        boolean next = false;
        for (WorkInfo work : plannedWork()) {
            // The run plans its own successor. REPLACE enqueues it under a new id, so an enqueued
            // entry with a different id must exist.
            next |= work.getState() == WorkInfo.State.ENQUEUED && !work.getId().equals(planned.getId());
        }
        assertTrue(next);
    }

    @Test
    public void savingSettingsShowsTheNotificationAgain() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Today is marked as already shown, and notificationEnabled is unset, which counts as on.
        // Leaving Settings must still post the notification.
        DictionaryStore.insertOrUpdate(context, "notificationDate", today);
        // An unchanged theme, so that leaving Settings doesn't end the process.
        DictionaryStore.insertOrUpdate(context, "lightThemeEnabled", "false");

        // Pausing is where Settings saves and reschedules.
        Robolectric.buildActivity(Settings.class).setup().pause();
        AppHost.finishBackgroundWork();

        assertEquals(1, notifications.size());
    }
}
