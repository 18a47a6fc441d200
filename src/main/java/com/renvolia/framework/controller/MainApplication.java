/*
 * Sets up the app once per process: a main-looper Handler, the SharedPreferences settings,
 * analytics, and the config and stations, both parsed from the one assets/config.json document. It
 * then counts started activities so that isBackground can tell whether any screen is started. The
 * static theApp lets screens and feeds reach this single instance without a Context. clean
 * releases the players inherited from StreamingApplication and clears frameworkInitialised, so
 * that IntroActivity initialises the app again.
 */
package com.renvolia.framework.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.model.Config;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.Stations;
import com.renvolia.framework.player.StreamingApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The running application: settings, the config and stations of assets/config.json, and the
 * players of StreamingApplication.
 */
public class MainApplication extends StreamingApplication {

    /**
     * Set in onCreate, so it reads null before the Application has been created.
     */
    public static MainApplication theApp;

    /**
     * Count of activities between onStart and onStop, changed only by the lifecycle callbacks on
     * the main thread; 0 means no screen is started.
     */
    private static int startedActivities = 0;

    protected MainApplication app;

    /**
     * Set once the intro has initialised the app; the screens set themselves up only then.
     */
    public boolean frameworkInitialised = false;

    public Settings settings;
    public Config config;
    public Stations stations;
    public Station currentStation;
    public Handler handler;
    public Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        theApp = app = this;
        handler = new Handler(Looper.getMainLooper());
        settings = new Settings(this);
        analytics = new Analytics();

        // A missing or unparsable config.json has no fallback: the IllegalStateException leaves
        // onCreate and stops the app at launch.
        try (InputStream in = getAssets().open("config.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            config = new Config(json);
            // A config without a "stations" array throws JSONException here, which is handled like
            // a parse error.
            stations = new Stations(json.getJSONArray("stations"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("assets/config.json", e);
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // During a screen transition two activities can be started at once, so the count
                // briefly reads 2 and drops back only as each one stops.
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * True while no activity of the app is started.
     */
    public static boolean isBackground() {
        return startedActivities == 0;
    }

    /**
     * Stops and lets go of the players; the app has to be initialised again.
     */
    public void clean() {
        releasePlayers();
        // Cleared after the players are released; IntroActivity reads it on its next onCreate and
        // runs its initialisation again.
        frameworkInitialised = false;
    }

    public void exit() {
        clean();
    }
}
