/*
 * Runs as a plain program that hands its own test class to JUnit, so the Robolectric runner builds
 * the Android environment before start() does the work. start() brings up the local HTTPS server,
 * then the manifest's startup initializers, then the activity, and drains background work before
 * printing three texts; the server is stopped in a finally block.
 */
package com.rallefen;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.startup.InitializationProvider;

import com.sun.net.httpserver.HttpsServer;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the README's start command does
 * (mvn -q test-compile exec:exec@start); not one of the tests. It starts the content server
 * replacement, creates WorkManager through the manifest's provider, opens MainActivity and prints
 * what it shows once the verse has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Exits with 0 only when the single test passed, after writing each failure's stack trace to
     * standard error.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Started before anything in the app can ask for a verse; port 443 lets HTTPS URLs without
        // an explicit port reach it.
        HttpsServer server = ContentServer.start(AppHost.KEY_STORE, 443);
        try {
            Application application = RuntimeEnvironment.getApplication();
            AppHost.setProcessName(application);
            Robolectric.setupContentProvider(InitializationProvider.class, "com.rallefen.androidx-startup");

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs before the views are read, so they show the loaded verse rather than the state
            // at first layout.
            AppHost.finishBackgroundWork();

            System.out.println(((Toolbar) activity.findViewById(R.id.topBar)).getTitle());
            System.out.println(((TextView) activity.findViewById(R.id.textViewDailyVerse)).getText());
            System.out.println(((TextView) activity.findViewById(R.id.textViewSwipeHelp)).getText());
        } finally {
            server.stop(0);
        }
    }
}
