/*
 * Main screen that shows one day's verse, lets the user swipe between days, share or copy the
 * verse, and open settings. currentDate is the shared state: swipes and onStart change it, and
 * each VerseLoader captures it when constructed, fetches on a background thread, then drops its
 * result on the UI thread if the shown day has changed in the meantime. onStart re-applies the
 * stored font size and reloads when the day or stored translation has changed. DataPrefetcher
 * refreshes translations and offline verses in the background, and share and copy fetch the
 * current day's verse again through withVerse.
 */
package com.rallefen;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.util.Consumer;
import androidx.core.view.MenuCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import reminders.ReminderScheduler;
import storage.DictionaryStore;
import verses.VerseFetcher;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate; both touch entry points below pass events to it, so it must exist
     * before the first touch.
     */
    private GestureDetector gestureDetector;
    /**
     * The day whose verse is shown. It keeps the time of day from when it was created, and swipes
     * move it in whole days.
     */
    private Date currentDate;
    /**
     * The translation that was used for the last load; onStart compares it with the stored value
     * to decide whether to reload.
     */
    private String currentTranslation;
    private FirebaseAnalytics analytics;

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Positive means the finger moved right, negative means it moved left.
            float distanceX = event2.getX() - event1.getX();

            // ignore moves smaller than 80 pixels and slow moves < 200
            if (Math.abs(distanceX) < 80 || Math.abs(velocityX) < 200) {
                return false;
            }

            // Moving left shows the next day and moving right shows the previous one. Both methods
            // may do nothing at the date limits.
            if (distanceX < 0) {
                showNextDay();
            } else {
                showPreviousDay();
            }
            return true;
        }
    }

    /**
     * Runs off the UI thread, so the network work for translations and offline verses does not
     * block the screen.
     */
    private class DataPrefetcher implements Runnable {

        @Override
        public void run() {
            // The translation is read before fetching, so the offline update uses the value stored
            // when the prefetch started.
            String translation = DictionaryStore.getValue(MainActivity.this, "translation");

            // Any failure fetching translations is ignored, so the offline verse update below
            // still runs.
            try {
                VerseFetcher.fetchTranslations(MainActivity.this, 3000);
            } catch (Exception e) {
            }

            VerseFetcher.updateOfflineVerses(MainActivity.this, translation, true);
        }
    }


    private class VerseLoader implements Runnable {
        // The day this load is for, taken when it starts.
        private final Date date = currentDate;

        /**
         * The retry load takes whatever day is current at click time, not necessarily this
         * loader's date.
         */
        private void onRetryClick(View view) {
            loadVerse();
        }

        private void showVerse(String verse) {
            // A load for a day that is no longer shown is dropped.
            if (!date.equals(currentDate)) {
                return;
            }
            TextView textViewDailyVerse = findViewById(R.id.textViewDailyVerse);
            TextView textViewSwipeHelp = findViewById(R.id.textViewSwipeHelp);

            // Both dates are formatted as yyyy-MM-dd so they compare by calendar day only,
            // ignoring time of day.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String todayDateString = format.format(new Date());
            String currentDateString = format.format(currentDate);
            // For any day other than today the help line shows that day's long local date; for
            // today it shows the swipe hint.
            if (!currentDateString.equals(todayDateString)) {
                textViewSwipeHelp.setText(android.text.format.DateFormat.getLongDateFormat(MainActivity.this).format(currentDate));
            } else {
                textViewSwipeHelp.setText(R.string.swipe_help);
            }

            // Only the no-connection text becomes clickable for a retry; a real verse clears any
            // earlier retry listener.
            if (getResources().getString(R.string.no_connection).equals(verse)) {
                textViewDailyVerse.setOnClickListener(v -> onRetryClick(v));
            } else {
                textViewDailyVerse.setOnClickListener(null);
            }
            // The wrapper div is removed and the reference div becomes two line breaks, so text,
            // then reference, render with a blank line between them.
            verse = verse.replace("<div class=\"ralleFen bibleText\">", "");
            verse = verse.replace("<div class=\"ralleFen bibleVerse\">", "<br /><br />");
            verse = verse.replace("</div>", "");

            Spanned spanned = HtmlCompat.fromHtml(verse, HtmlCompat.FROM_HTML_MODE_LEGACY);
            textViewDailyVerse.setText(spanned);
            // Lets the user follow links inside the verse text.
            textViewDailyVerse.setMovementMethod(LinkMovementMethod.getInstance());

            // Rescheduling happens only after today's verse has been shown.
            if (currentDateString.equals(todayDateString)) {
                ReminderScheduler.scheduleNextReminder(MainActivity.this);
            }
        }

        @Override
        public void run() {
            // The loader's own captured date is used here, not currentDate, which may already have
            // changed.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDateString = format.format(date);
            String verse = VerseFetcher.getVerse(DictionaryStore.getValue(MainActivity.this, "translation"), currentDateString, MainActivity.this, 3000, true);
            // Views may only be touched on the UI thread, so the result is posted there.
            runOnUiThread(() -> showVerse(verse));
        }
    }

    /**
     * Shows the loading text at once. Each call starts its own thread; only a load for the day
     * still shown sets the text.
     */
    public void loadVerse() {
        TextView textViewDailyVerse = findViewById(R.id.textViewDailyVerse);
        textViewDailyVerse.setText(getResources().getString(R.string.loading));
        // The loader is built here, on the calling thread, so it captures currentDate as it is at
        // this call.
        new Thread(new VerseLoader(), "Get Verse").start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Views get the event first so taps and link clicks still work; the method's result is
            // then whatever the gesture detector returns.
            super.dispatchTouchEvent(ev);
            return gestureDetector.onTouchEvent(ev);
        } catch (Exception e) {
            // Any exception from dispatch or detection is swallowed and the event is reported as
            // handled.
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(this, new SwipeListener());
        analytics = FirebaseAnalytics.getInstance(this);

        // The theme must be set before setContentView, or the layout is inflated with the default
        // theme.
        if (DictionaryStore.getValue(this, "lightThemeEnabled").equals("true")) {
            setTheme(R.style.AppLightTheme);
        }
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.topBar);
        if (DictionaryStore.getValue(this, "lightThemeEnabled").equals("true")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        }
        setSupportActionBar(toolbar);

        // Must be set before loadVerse, because the VerseLoader built there captures it.
        currentDate = new Date();

        currentTranslation = DictionaryStore.getValue(this, "translation");
        // On first run, or when the value is empty, the translation falls back to the resource
        // default and is stored so later reads find it.
        if (currentTranslation == null || currentTranslation.equals("")) {
            currentTranslation = getResources().getString(R.string.translation);
            DictionaryStore.insertOrUpdate(this, "translation", currentTranslation);
        }

        loadVerse();
        // Scheduled on every create, independent of the notification permission requested below.
        ReminderScheduler.scheduleAlarm(MainActivity.this);

        // Only Android 13 and later require the notification permission at runtime; request code 1
        // is passed to requestPermissions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{permission.POST_NOTIFICATIONS}, 1);
            }
        }

        // Started after the first verse load is queued, so the two run on separate threads.
        new Thread(new DataPrefetcher(), "Get Data").start();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Shows dividers between the menu groups defined in the menu resource.
        MenuCompat.setGroupDividerEnabled(menu, true);

        // hide the donate group when no donate text is configured
        if (getString(R.string.donate).equals("")) {
            menu.setGroupVisible(R.id.donate, false);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // move the task to the background instead of exiting
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The fetch may go to the server, so it runs on a worker thread; action gets the verse on the
     * UI thread. The no-connection text has nothing to share or copy, so action is not run.
     */
    private void withVerse(String dateString, Consumer<String> action) {
        new Thread(() -> {
            // The verse is fetched again for the given date rather than reusing the displayed
            // text, which has already had its HTML rewritten.
            String verse = VerseFetcher.getVerse(DictionaryStore.getValue(this, "translation"), dateString, this, 3000, true);
            runOnUiThread(() -> {
                if (!getResources().getString(R.string.no_connection).equals(verse)) {
                    action.accept(verse);
                }
            });
        }, "Get Verse").start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle settings menu item
        if (item.getItemId() == R.id.action_settings) {
            Intent i = new Intent(this, Settings.class);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            // The intent is created now but filled in later inside the callback, once the verse
            // has arrived.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDateString = format.format(currentDate);
            Bundle bundle = new Bundle();
            bundle.putString("dv_date", currentDateString);
            // The share event is logged when the item is tapped, before it is known whether a
            // verse can be shared.
            analytics.logEvent("share", bundle);

            // The chooser opens only if the fetch returns a verse; with the no-connection text
            // nothing happens.
            withVerse(currentDateString, verse -> {
                String webLink = ReminderScheduler.buildShareLink(verse);
                // The title is the text of the first link. For example, '...target="_blank">John
                // 3:16</a>' gives "John 3:16".
                String verseTitle = verse.split("target=\"_blank\">")[1].split("</a>")[0];

                i.putExtra(Intent.EXTRA_SUBJECT, verseTitle);
                i.putExtra(Intent.EXTRA_TEXT, webLink);
                startActivity(Intent.createChooser(i, getString(R.string.share)));
            });
            return true;
        } else if(item.getItemId() == R.id.action_copy) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDateString = format.format(currentDate);

            withVerse(currentDateString, verse -> {
                String webLink = ReminderScheduler.buildShareLink(verse);
                String verseTitle = verse.split("target=\"_blank\">")[1].split("</a>")[0];
                // The verse body is the text between the bibleText div opening and the first
                // closing div.
                String text = verse.split("ralleFen bibleText\">")[1].split("</div>")[0];

                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clip reads as the verse text, a CRLF line break, then "title - link", and
                // the title is also used as the clip's label.
                ClipData clipData = ClipData.newPlainText(verseTitle, text + "\r\n" + verseTitle + " - " + webLink);
                clipboardManager.setPrimaryClip(clipData);
            });

            return true;
        } else if(item.getItemId() == R.id.action_donate) {
            // Opens the donate address from resources in whatever app handles viewing it.
            Intent donateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getResources().getString(R.string.donate_url)));
            startActivity(donateIntent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart(){
        super.onStart();
        // Clear shown notifications
        NotificationManagerCompat.from(this).cancelAll();

        // Update verse if date or version has changed
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formatted like the other dates so the comparison below ignores time of day.
        String actualDate = df.format(new Date());
        String shownDate = df.format(currentDate);
        String actualTranslation = DictionaryStore.getValue(this, "translation");
        String fontSize = DictionaryStore.getValue(this,"fontsize");
        TextView verseText = findViewById(R.id.textViewDailyVerse);
        // The stored fontsize is the spinner position saved by Settings; "0" to "4" map to 18, 22,
        // 26, 30 and 36 sp, and any other value keeps 22.
        float size = 22;
        switch (fontSize) {
            case "0":
                size = 18;
                break;
            case "1":
                size = 22;
                break;
            case "2":
                size = 26;
                break;
            case "3":
                size = 30;
                break;
            case "4":
                size = 36;
                break;
        }
        // The font size is applied before the early return, so a change made in Settings shows
        // even when the verse is not reloaded.
        verseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        // Nothing to reload when the shown day is still today and the stored translation is
        // unchanged.
        if (shownDate.equals(actualDate) && currentTranslation.equals(actualTranslation)) {
            return;
        }

        // Set the text
        currentDate = new Date();
        currentTranslation = DictionaryStore.getValue(this, "translation");
        loadVerse();

        // A bare language code is mapped to one translation code before the lookup; for example
        // "nl" becomes "nbv", and any other value is used unchanged.
        String otherTranslation = actualTranslation;
        if (otherTranslation.equals("en")) {
            otherTranslation = "niv";
        }
        if (otherTranslation.equals("nl")) {
            otherTranslation = "nbv";
        }
        if (otherTranslation.equals("de")) {
            otherTranslation = "lut";
        }
        if (otherTranslation.equals("es")) {
            otherTranslation = "nvi";
        }
        if (otherTranslation.equals("pt")) {
            otherTranslation = "arc";
        }
        // The key is built as offlineverses_ plus the translation code plus _199; for "nl" that is
        // offlineverses_nbv_199.
        String otherVerse = DictionaryStore.getValue(this, "offlineverses_" + otherTranslation + "_199");

        // An empty value starts the prefetch again so offline verses get downloaded for the new
        // translation.
        if (otherVerse.equals("")) {
            new Thread(new DataPrefetcher(), "Get Data").start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // If detection throws, the failure is logged with today's date and the exception
            // message, and the event is still reported as handled.
            return gestureDetector.onTouchEvent(event);
        } catch (Exception e) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDateString = format.format(new Date());
            Bundle bundle = new Bundle();
            bundle.putString("dv_date", currentDateString);
            bundle.putString("dv_exception", e.getMessage());
            analytics.logEvent("onTouchEvent_exception", bundle);
        }
        return true;
    }

    private void showNextDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // The new date keeps the time of day of currentDate.
        Date nextDate = calendar.getTime();

        // only move forward while the next date is still before now
        Date today = new Date();

        // Example: currentDate is yesterday at 09:00 and it is now 15:00; the next date is today
        // at 09:00, which is before now, so it is shown. From today at 09:00 the next date is
        // tomorrow, so nothing changes.
        if (nextDate.before(today)) {
            currentDate = nextDate;
            // currentDate changes before loadVerse, so the new loader captures the new day and any
            // earlier load in flight is dropped.
            loadVerse();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDateString = format.format(currentDate);
            Bundle bundle = new Bundle();
            bundle.putString("dv_date", currentDateString);
            analytics.logEvent("swipe_to_right", bundle);
        }
    }

    private void showPreviousDay() {
        // earliest date that can be shown
        Calendar beginCalendar = Calendar.getInstance();
        // 1 February 2013 at the current time of day. The check runs before subtracting, so one
        // step back can land just before this date.
        beginCalendar.set(2013, Calendar.FEBRUARY, 1);
        Date beginDate = beginCalendar.getTime();
        // if previous date is still later as the beginDate show the previous verse
        if (currentDate.after(beginDate)) {
            // calculate the previous day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            // currentDate changes before loadVerse, so the new loader captures the new day and any
            // earlier load in flight is dropped.
            currentDate = calendar.getTime();
            loadVerse();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDateString = format.format(currentDate);
            Bundle bundle = new Bundle();
            bundle.putString("dv_date", currentDateString);
            analytics.logEvent("swipe_to_left", bundle);
        }
    }
}
