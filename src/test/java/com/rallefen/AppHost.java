/*
 * Test helpers that make Robolectric runs deterministic. installWorkManager swaps in a WorkManager
 * that runs everything at once on the calling thread; each setUp calls it before the app first
 * asks for WorkManager. finishBackgroundWork blocks until the app's named worker threads are done
 * and the main looper is empty. Tests call it after any action that starts a load, and only then
 * assert.
 */
package com.rallefen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

/**
 * The host's part that Robolectric leaves to the tests and the start.
 */
final class AppHost {

    /** The content server replacement's key pair, made by the build. */
    static final String KEY_STORE = "target/content.p12";

    private AppHost() {
    }

    /** WorkManager runs work only in the app's own process, whose name Robolectric leaves null. */
    static void setProcessName(Context context) {
        context.getApplicationInfo().processName = context.getPackageName();
    }

    /** WorkManager with an in-memory database that runs its work on the calling thread. */
    static void installWorkManager(Context context) {
        setProcessName(context);
        // One inline executor serves as the worker, task and main-thread executor, so enqueued
        // work runs before enqueue returns.
        Executor direct = Runnable::run;
        SerialExecutor background = new SerialExecutor(direct);
        TaskExecutor tasks = new TaskExecutor() {
            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public Executor getMainThreadExecutor() {
                return direct;
            }

            @Override
            public void executeOnBackgroundThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public SerialExecutor getBackgroundExecutor() {
                return background;
            }
        };
        Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        // setDelegate makes WorkManager.getInstance return this instance. Each test installs a
        // fresh one with an in-memory database, so no planned work carries over between tests.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, tasks, true));
    }

    /**
     * Waits for the app's own threads and runs on the main thread what they posted there, until no
     * such thread is alive and nothing is left to run.
     */
    static void finishBackgroundWork() throws InterruptedException {
        while (true) {
            boolean joined = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only these two thread names are waited for; background work on threads with
                // other names is not covered.
                if (thread.getName().equals("Get Verse") || thread.getName().equals("Get Data")) {
                    // Waits up to 20 seconds per thread. A thread still alive afterwards is found
                    // and joined again on the next pass.
                    thread.join(20000);
                    joined = true;
                }
            }
            // Returns only after a pass finds no such thread and nothing queued. Callbacks run by
            // idle can start new threads, hence the loop.
            if (!joined && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
