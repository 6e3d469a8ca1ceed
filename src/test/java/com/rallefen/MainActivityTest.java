package com.rallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.DictionaryStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.installWorkManager(context);
    }

    @Test
    public void firstStartShowsTodaysOfflineVerseAndArmsTheAlarm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.finishBackgroundWork();

        assertEquals("en", DictionaryStore.getValue(context, "translation"));
        TextView verse = activity.findViewById(R.id.textViewDailyVerse);
        assertTrue(verse.getText().toString(), verse.getText().toString().startsWith("For God so loved the world"));
        TextView help = activity.findViewById(R.id.textViewSwipeHelp);
        assertEquals(context.getString(R.string.swipe_help), help.getText().toString());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
