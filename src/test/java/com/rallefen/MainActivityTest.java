/*
 * Robolectric tests of MainActivity with no reachable content server, so verses come from the
 * offline asset. They cover the first start, swiping between days, the no-connection text and its
 * retry, the toolbar menu, the back key, and what a restart applies again. Each test starts the
 * activity and waits for its background loads before asserting. Store keys such as number,
 * translation and fontsize are written directly to steer what the activity shows.
 */
package com.rallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import storage.DictionaryStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The opening words of the verse the first start shows for today, and again after number is
     * reset to 0.
     */
    private static final String FIRST_VERSE = "For God so loved the world";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must come before the activity is built, because starting it plans work through
        // WorkManager.
        AppHost.installWorkManager(context);
        // With the permission granted, nothing but the menu's own screens is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private ActivityController<MainActivity> start() throws InterruptedException {
        // setup runs create, start and resume. The verse load it starts runs on a background
        // thread, so the wait that follows is needed before reading views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.finishBackgroundWork();
        return controller;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fakes a swipe from down through move to up, 20 ms apart, along y 400. For example, distanceX
     * 300 goes from x 500 to 650 to 800; a positive value swipes right and a negative one left.
     */
    private static void fling(MainActivity activity, float distanceX) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        float startX = 500;
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, startX + distanceX / 2, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, startX + distanceX, 400, 0));
        // A swipe can start a load of another day's verse, so the wait is needed before the text
        // is checked.
        AppHost.finishBackgroundWork();
    }

    @Test
    public void firstStartShowsTodaysOfflineVerseAndArmsTheAlarm() throws Exception {
        MainActivity activity = start().get();

        assertEquals("en", DictionaryStore.getValue(context, "translation"));
        assertTrue(text(activity, R.id.textViewDailyVerse).startsWith(FIRST_VERSE));
        assertEquals(context.getString(R.string.swipe_help), text(activity, R.id.textViewSwipeHelp));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Non-null only if starting the activity armed an alarm.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void flingsMoveBetweenDaysButNeverPastToday() throws Exception {
        MainActivity activity = start().get();
        String swipeHelp = context.getString(R.string.swipe_help);

        // A left swipe on today changes nothing: the help text stays because there is no later
        // day.
        fling(activity, -300);
        assertEquals(swipeHelp, text(activity, R.id.textViewSwipeHelp));

        // A right swipe goes back one day. The help line then shows that day's long date and the
        // verse changes to yesterday's.
        fling(activity, 300);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Formatted from the activity's own context, so the expected text follows the same locale
        // as the screen.
        String longDate = android.text.format.DateFormat.getLongDateFormat(activity).format(yesterday.getTime());
        assertEquals(longDate, text(activity, R.id.textViewSwipeHelp));
        assertTrue(text(activity, R.id.textViewDailyVerse).startsWith("Yahweh is my shepherd"));

        fling(activity, -300);
        assertEquals(swipeHelp, text(activity, R.id.textViewSwipeHelp));
        assertTrue(text(activity, R.id.textViewDailyVerse).startsWith(FIRST_VERSE));
    }

    @Test
    public void noConnectionTextSharesNothingAndATapLoadsTheVerseAgain() throws Exception {
        // Past the offline verses that the asset holds, nothing is left to show.
        DictionaryStore.insertOrUpdate(context, "number", "5");
        MainActivity activity = start().get();
        // Shown when neither the server nor the offline asset has a verse for the day.
        assertEquals(context.getString(R.string.no_connection), text(activity, R.id.textViewDailyVerse));

        ShadowActivity shadow = shadowOf(activity);
        // clickMenuItem returns true when the item is handled. Here both are handled, yet with the
        // no-connection text neither starts anything nor sets a clip.
        assertTrue(shadow.clickMenuItem(R.id.action_share));
        assertTrue(shadow.clickMenuItem(R.id.action_copy));
        // The wait comes before the null checks, so a late chooser or a late clip would be caught.
        AppHost.finishBackgroundWork();
        assertNull(shadow.getNextStartedActivity());
        assertNull(((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());

        // Resetting number to 0 makes the first offline verse available again. The tap on the
        // verse text then runs the load once more.
        DictionaryStore.insertOrUpdate(context, "number", "0");
        activity.findViewById(R.id.textViewDailyVerse).performClick();
        AppHost.finishBackgroundWork();
        assertTrue(text(activity, R.id.textViewDailyVerse).startsWith(FIRST_VERSE));
    }

    @Test
    public void menuOpensSettingsSharesCopiesDonatesAndBackMovesTaskToBack() throws Exception {
        MainActivity activity = start().get();
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(shadow.clickMenuItem(R.id.action_settings));
        // Settings opens at once, with no background work, unlike share and copy below.
        assertEquals(Settings.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The verse is fetched off the UI thread, so the chooser opens only after that work.
        assertTrue(shadow.clickMenuItem(R.id.action_share));
        assertNull(shadow.getNextStartedActivity());
        AppHost.finishBackgroundWork();
        Intent chooser = shadow.getNextStartedActivity();
        // The chooser wraps the share intent: the subject is the reference and the text is the
        // verse's link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("John 3:16", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://content.example/niv/john-3-16", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadow.clickMenuItem(R.id.action_copy));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // As with share, the clip is only set once the background fetch is done.
        assertNull(clipboard.getPrimaryClip());
        AppHost.finishBackgroundWork();
        // The copied text is the verse, then CRLF, then the reference, a dash and the link.
        assertEquals("For God so loved the world, that he gave his one and only Son, that whoever believes in him should not perish, but have eternal life.\r\n"
                + "John 3:16 - https://content.example/niv/john-3-16", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(((Toolbar) activity.findViewById(R.id.topBar)).getMenu().findItem(R.id.action_donate).isVisible());
        assertTrue(shadow.clickMenuItem(R.id.action_donate));
        Intent donate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals(context.getString(R.string.donate_url), donate.getDataString());

        // Back is consumed (true is returned) and the task is moved to the back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadow.isTaskMovedToBack());
    }

    @Test
    public void startClearsNotificationsAppliesFontSizeAndReloadsChangedTranslation() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted while the activity is visible, so it being gone later shows that the restart
        // clears notifications.
        notifications.notify(7, new Notification());
        DictionaryStore.insertOrUpdate(context, "fontsize", "4");
        // Changed while the activity runs, to check that the restart applies both the font size
        // and the new translation.
        DictionaryStore.insertOrUpdate(context, "translation", "kjv");

        // The same activity instance goes through stop and restart, so the views read below belong
        // to the object under test.
        controller.pause().stop().restart();
        AppHost.finishBackgroundWork();

        assertEquals(0, shadowOf(notifications).size());
        // Font size 4 is expected as 36 sp, turned into pixels with the display density, within
        // 0.01.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, activity.getResources().getDisplayMetrics());
        assertEquals(size, ((TextView) activity.findViewById(R.id.textViewDailyVerse)).getTextSize(), 0.01);
        // No server and no offline verses for the new translation.
        assertEquals(context.getString(R.string.no_connection), text(activity, R.id.textViewDailyVerse));
    }
}
