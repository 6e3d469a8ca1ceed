/*
 * Background job that redraws all instances of the home-screen widget with today's verse. For each
 * widget it fetches the verse, caches a real verse under a date and translation key, and builds a
 * click target that opens the verse's web link or the main screen. It then rewrites the verse HTML
 * for the widget, sets a background alpha from the stored transparency and picks a font size from
 * the verse's length. After the loop it fetches tomorrow's verse and discards the result.
 */
package com.rallefen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.text.HtmlCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import reminders.ReminderScheduler;
import storage.DictionaryStore;
import verses.VerseFetcher;

public class UpdateWidgetService extends JobIntentService {
 
    /**
     * Enqueues a widget update.
     * @param context
     * @param intent
     */
    public static void enqueueUpdate(Context context, Intent intent) {
        // All work goes through job id 1, so every update request uses the same job.
        enqueueWork(context, UpdateWidgetService.class, 1, intent);
    }
 
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Update Widget
        updateWidgets();
    }
 
    /**
     * Updating Widgets
     */
    public void updateWidgets() {

        // Get all the widget ids for this widget
        ComponentName thisWidget = new ComponentName(getPackageName(), RalleFenWidgetProvider.class.getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Get the latest verse
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The date and translation are read once, so every widget in this pass shows the same day
        // and translation.
        String today = dateFormat.format(new Date());
        String translation = DictionaryStore.getValue(this, "translation");
        for (int widgetId : appWidgetIds) { // for every widget
            // Load the verse for today
            String verse = VerseFetcher.getVerse(translation, today, this, 30000, true);
            // Only a result that starts with the verse div is cached, under a key like
            // yyyy-MM-dd_translation, so the no-connection text is never stored.
            if (verse.startsWith("<div class=\"ralleFen bibleText\">")) {
                DictionaryStore.insertOrUpdate(this, today + "_" + translation, verse);
            }

            PendingIntent pendingIntent;
            // The widget opens the web link unless the setting is exactly "false" or the fetch
            // returned the no-connection text; otherwise it opens MainActivity.
            if(!"false".equals(DictionaryStore.getValue(this, "widgetOpensWebsite")) && !getResources().getString(R.string.no_connection).equals(verse)) {
                String webLink = ReminderScheduler.buildShareLink(verse);
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                pendingIntent = PendingIntent.getActivity(this, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                // Open Daily Verses
                Intent buttonIntent = new Intent(this, MainActivity.class);
                pendingIntent = PendingIntent.getActivity(this, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget_rallefen);
            remoteView.setOnClickPendingIntent(R.id.frameLayoutWidget, pendingIntent);

            verse = verse.replace("<div class=\"ralleFen bibleText\">", "");
            verse = verse.replace("<div class=\"ralleFen bibleVerse\">", "<br />");
            verse = verse.replace("</div>", "");
            // Links become bold text because the widget uses a single click target, and the
            // reference is separated by one line break instead of the two used in the app.
            verse = verse.replaceAll("<a.*?>", "<b>");
            verse = verse.replace("</a>", "</b>");

            Spanned spanned = HtmlCompat.fromHtml(verse, HtmlCompat.FROM_HTML_MODE_LEGACY);
            remoteView.setTextViewText(R.id.textViewWidget, spanned);

            // Set transparency
            int transparency = 70;
            try {
                transparency = Integer.parseInt(DictionaryStore.getValue(this, "transparency"));
            } catch (NumberFormatException ignored) {

            }
            // Alpha is the opaque share scaled to 0 to 255; with 70 percent transparency, (100 -
            // 70) * 255 / 100 = 76, giving black at alpha 76.
            remoteView.setInt(R.id.frameLayoutWidget, "setBackgroundColor", Color.argb((100 - transparency) * 255 / 100, 0, 0, 0));

            String[] lines = verse.split("<br />");
            // After the div replacements the text before the first break is the verse body, so its
            // length drives the font size.
            int firstLineLength = lines[0].length();
            int fontSize = 18;
            // Lengths over 200 give 16 sp, over 240 give 14 sp and over 320 give 12 sp; for
            // example, 250 characters gives 14 sp, and 200 or fewer keeps 18 sp.
            if (firstLineLength > 200) {
                fontSize = 16;
            }
            if (firstLineLength > 240) {
                fontSize = fontSize - 2;
            }
            if (firstLineLength > 320) {
                fontSize = fontSize - 2;
            }
            remoteView.setTextViewTextSize(R.id.textViewWidget, TypedValue.COMPLEX_UNIT_SP, fontSize);

            appWidgetManager.updateAppWidget(widgetId, remoteView);

            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            analytics.logEvent("widgetUpdated", null);
        }

        Date date = new Date();
        // Get tomorrows verse
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        date = calendar.getTime();
        String nextDateString = dateFormat.format(date);
        // Tomorrow's verse is requested with the last flag false and the result is ignored, so the
        // call only warms whatever VerseFetcher keeps.
        VerseFetcher.getVerse(translation, nextDateString, this, 30000, false);
    }
}
