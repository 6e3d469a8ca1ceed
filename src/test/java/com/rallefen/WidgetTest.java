/*
 * Robolectric tests of the home-screen widget. Each test writes settings into DictionaryStore,
 * adds a widget so the provider enqueues UpdateWidgetService, runs that service's update by hand
 * and inspects the resulting view. setUp runs first in every test and gives each fresh application
 * its WorkManager and an English translation setting.
 */
package com.rallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import storage.DictionaryStore;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps the JobScheduler of the first test's application in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();

        context = RuntimeEnvironment.getApplication();
        AppHost.installWorkManager(context);
        DictionaryStore.insertOrUpdate(context, "translation", "en");
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /** Adds a widget, checks that its update was enqueued and runs the service's work. */
    private View updatedWidget() {
        // Robolectric's shadow creates the widget and delivers the provider's update; the loop
        // then accepts any pending job whose target class is UpdateWidgetService.
        int widgetId = widgets.createWidget(RalleFenWidgetProvider.class, R.layout.widget_rallefen);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean enqueued = false;
        for (JobInfo job : jobs.getAllPendingJobs()) {
            enqueued |= UpdateWidgetService.class.getName().equals(job.getService().getClassName());
        }
        assertTrue(enqueued);

        // The shadow scheduler never runs the job, so updateWidgets is called on a created service
        // to do the work synchronously.
        Robolectric.buildService(UpdateWidgetService.class).create().get().updateWidgets();
        return widgets.getViewFor(widgetId);
    }

    private float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
    }

    @Test
    public void updateShowsTheVerseWithBoldLinkTransparencyAndOpensItsLink() {
        // A transparency of 40 percent leaves 60 percent opacity: 255 × 60 / 100 = 153, the alpha
        // expected on the frame's black background below.
        DictionaryStore.insertOrUpdate(context, "transparency", "40");
        View widget = updatedWidget();

        TextView text = widget.findViewById(R.id.textViewWidget);
        assertTrue(text.getText().toString().startsWith("For God so loved the world"));
        Spanned spanned = (Spanned) text.getText();
        StyleSpan[] bold = spanned.getSpans(0, spanned.length(), StyleSpan.class);
        assertEquals("John 3:16", spanned.subSequence(spanned.getSpanStart(bold[0]), spanned.getSpanEnd(bold[0])).toString());
        assertEquals(sp(18), text.getTextSize(), 0.01);

        View frame = widget.findViewById(R.id.frameLayoutWidget);
        assertEquals(Color.argb(153, 0, 0, 0), ((ColorDrawable) frame.getBackground()).getColor());
        // The click fires the frame's pending intent, and the shadow records the activity it
        // starts, here a VIEW of the verse link.
        frame.performClick();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://content.example/niv/john-3-16", opened.getDataString());
    }

    @Test
    public void longVerseGetsSmallFontAndOpensTheAppWhenWebsiteIsOff() {
        DictionaryStore.insertOrUpdate(context, "widgetOpensWebsite", "false");
        StringBuilder words = new StringBuilder();
        // Each repeat adds 26 characters, so the loop stops after 13 repeats at 338, the first
        // length over 320. Such a verse is expected at 12sp instead of 18sp.
        while (words.length() <= 320) {
            words.append("and the word was with God ");
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Stored under today's yyyy-MM-dd plus "_en", the language set in setUp, in the two-div
        // HTML the content server returns.
        DictionaryStore.insertOrUpdate(context, today + "_en", "<div class=\"ralleFen bibleText\">" + words
                + "</div><div class=\"ralleFen bibleVerse\"><a href=\"https://content.example/niv/john-1-1\" target=\"_blank\">John 1:1</a></div>");
        View widget = updatedWidget();

        assertEquals(sp(12), ((TextView) widget.findViewById(R.id.textViewWidget)).getTextSize(), 0.01);
        widget.findViewById(R.id.frameLayoutWidget).performClick();
        // With widgetOpensWebsite off, the click starts MainActivity instead of a VIEW intent.
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
