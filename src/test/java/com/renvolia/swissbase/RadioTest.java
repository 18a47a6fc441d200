package com.renvolia.swissbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.renvolia.swissbase.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as the host runs it, against the stand-in server: launch, the screens it starts,
 * and the player events it sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTest {

    protected SwissRadioMainApplication app;
    /** "LIVE PLAYING", "ON_DEMAND STOPPED", ... in the order the app sent them */
    protected final List<String> events = new ArrayList<>();
    protected final List<Object> titles = new ArrayList<>();
    protected final List<Object> feeds = new ArrayList<>();
    protected ActivityController<? extends Activity> mainScreen;

    @Before
    public void setUpHost() {
        Host.setUp();
        app = (SwissRadioMainApplication) RuntimeEnvironment.getApplication();
        app.addAudioEventListener(e -> events.add(e.type + " " + e.state));
    }

    @After
    public void stopPlayers() {
        app.clean();
    }

    protected static void preset(String key, Object value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /** Launches from the manifest and waits for the main screen's programme. */
    protected MainActivity launchMain() {
        Host.launch();
        mainScreen = Host.startNext();
        MainActivity main = (MainActivity) mainScreen.get();
        idleUntil(() -> app.tracksFeed.getNowPlayingTrack() != null && programme(main).getChildCount() > 0);
        idleFor(300);
        return main;
    }

    /**
     * launchMain, then waits for the first stream title (sent already while the stream is only
     * prepared) and the feed fetched again on it; titles and feeds hold what came.
     */
    protected MainActivity launchSettled() {
        int[] feedsAtFirstTitle = {0};
        app.tracksFeed.addObserver((o, data) -> feeds.add(data));
        app.monitor.addObserver((o, title) -> {
            if (titles.isEmpty()) feedsAtFirstTitle[0] = feeds.size();
            titles.add(title);
        });
        MainActivity main = launchMain();
        idleUntil(() -> !titles.isEmpty() && feeds.size() > feedsAtFirstTitle[0]);
        idle();
        return main;
    }

    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next() {
        return (T) Host.startNext().get();
    }

    protected static ListView programme(Activity main) {
        return main.findViewById(R.id.lstProgramme);
    }

    protected static void idleUntil(BooleanSupplier done) {
        Host.idleUntil(done, 15000);
    }

    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        Host.idleUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
