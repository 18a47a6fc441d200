package com.renvolia.swissbase.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the host does for the app under Robolectric, for the tests and the start run: the
 * stand-ins, the launch from the manifest, the activities that the app starts, and time.
 */
public final class Host {

    /** Starts the stand-in server (once per run) and registers the decoder stand-in. */
    public static void setUp() {
        try {
            new RadioServer(Path.of("stubs")).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Mp3Decoder.register();
    }

    /** The launcher activity of the manifest, started as a tap on its icon would. */
    public static ActivityController<? extends Activity> launch() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName));
    }

    /** The activity that the app asked for last. */
    public static ActivityController<? extends Activity> startNext() {
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** Lets the main looper and real time run until done, at most timeoutMs of real time. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
