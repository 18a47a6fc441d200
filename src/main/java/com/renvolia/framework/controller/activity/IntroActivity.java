package com.renvolia.framework.controller.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvolia.framework.controller.MainApplication;

/**
 * The launch screen. When the app is not initialised yet, the subclass's onCreate shows the intro
 * and initialises the app; once onCreate is through, the app counts as initialised and
 * startMainActivity(false) goes on.
 */
public abstract class IntroActivity extends AppCompatActivity {

    protected MainApplication app;
    protected Activity thisActivity;

    private boolean initialising;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        app = MainApplication.theApp;
        initialising = !app.frameworkInitialised;
        initConfig();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (initialising) {
            initialising = false;
            app.frameworkInitialised = true;
            startMainActivity(false);
        }
    }

    /**
     * Hook for the app's own configuration before it starts.
     */
    protected void initConfig() {
    }

    protected abstract void startMainActivity(boolean skipLanguageSave);
}
