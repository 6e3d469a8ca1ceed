/*
 * Robolectric tests of fetching verses and translations from the stubs' ContentServer. It is
 * started over HTTPS on port 443 with the key pair at AppHost.KEY_STORE before each test and
 * stopped after. The tests check that today's verse is cached under its date and translation, that
 * without a network an offline verse is used and the number counter moves on, that a fetched
 * translation list holds for the current month only, and that picking a translation without an
 * asset downloads its offline verses.
 */
package com.rallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpsServer;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import storage.DictionaryStore;
import verses.VerseFetcher;

/** The app against the content server replacement from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    private Context context;
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppHost.installWorkManager(context);
        // An unchanged theme, so that leaving Settings doesn't end the process.
        DictionaryStore.insertOrUpdate(context, "lightThemeEnabled", "false");
        server = ContentServer.start(AppHost.KEY_STORE, 443);
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay for requests still open.
        server.stop(0);
    }

    private int translationsInSettings() {
        // A new Settings activity on every call, so the spinner shows the list stored at that
        // moment.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        return ((Spinner) settings.findViewById(R.id.spinnerTranslation)).getCount();
    }

    @Test
    public void todaysVerseComesFromTheServerAndIsCached() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.finishBackgroundWork();

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Cache keys are the date plus an underscore and the translation, for example
        // 2020-01-01_en.
        String cached = DictionaryStore.getValue(context, today + "_en");
        assertTrue(cached, cached.startsWith("<div class=\"ralleFen bibleText\">"));
        // An online fetch leaves number unset, so no offline verse is used up.
        assertEquals("", DictionaryStore.getValue(context, "number"));

        server.stop(0);
        // With the server down, the same call must return exactly the cached copy.
        assertEquals(cached, VerseFetcher.getVerse("en", today, context, 3000, true));
    }

    @Test
    public void withoutConnectionAnOfflineVerseComesAndTheCounterMovesOn() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Connectivity.isConnected is false, so the verse must come from
        // the offline asset.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        String verse = VerseFetcher.getVerse("en", "2020-01-01", context, 3000, true);

        assertTrue(verse.contains("href=\"https://content.example/niv/john-3-16\""));
        // The counter goes from unset to 1 after the first offline verse is used, and that verse
        // is cached under its date like an online one.
        assertEquals("1", DictionaryStore.getValue(context, "number"));
        assertEquals(verse, DictionaryStore.getValue(context, "2020-01-01_en"));
    }

    @Test
    public void fetchedTranslationsReplaceTheBuiltInListForThisMonth() {
        VerseFetcher.fetchTranslations(context, 3000);

        // translations_month holds the month the list was fetched in. The fetched list has 3
        // entries, against 2 built in.
        assertEquals(new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date()), DictionaryStore.getValue(context, "translations_month"));
        assertEquals(3, translationsInSettings());

        // A past month makes the stored list stale, so Settings falls back to the two built-in
        // translations.
        DictionaryStore.insertOrUpdate(context, "translations_month", "2000-01");
        assertEquals(2, translationsInSettings());
    }

    @Test
    public void choosingATranslationWithoutAssetDownloadsItsOfflineVerses() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.finishBackgroundWork();
        main.pause().stop();

        // Main is already stopped, so the translation change is only seen when it restarts.
        // Selecting position 1 and then pausing Settings saves kjv.
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        ((Spinner) settings.get().findViewById(R.id.spinnerTranslation)).setSelection(1);
        settings.pause().stop();
        assertEquals("kjv", DictionaryStore.getValue(context, "translation"));

        // The restart sees the changed translation and downloads kjv's offline verses, which the
        // wait lets finish.
        main.restart();
        AppHost.finishBackgroundWork();
        // The server stops before the read, so the verse below must come from what was downloaded.
        server.stop(0);

        String offline = VerseFetcher.getVerseOrOffline(context, "kjv", 0);
        assertTrue(offline, offline.contains("href=\"https://content.example/kjv/"));
    }
}
