/*
 * Runs the app's main screen: a toolbar with a navigation drawer whose buttons swap a programme or
 * musicians fragment into the content area, or open the player, a website, other apps, settings or
 * about screens. onCreate builds the screen only when the framework is initialised; setMode then
 * installs the first fragment with add, and later switches use replace, with currentMode and
 * currentModeFragment recording what is shown. Each options-menu invalidation rebuilds the
 * toolbar's player item as an animated or still icon, depending on whether the app is playing, and
 * live audio events trigger that invalidation while the activity is resumed. Back goes to the
 * current fragment first, then to an exit dialog.
 */
package com.renvolia.swissbase;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.renvolia.framework.controller.fragment.ExitDialogFragment;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.swissbase.fragment.MusiciansFragment;
import com.renvolia.swissbase.fragment.ProgrammeFragment;
import com.renvolia.swissbase.fragment.SwissRadioFragment;

import java.util.Locale;

/**
 * Listens to its own fragments for animation-end and track-selection callbacks, to the app for
 * audio events, and to the exit dialog for its choices.
 */
public class MainActivity extends SwissRadioActivity
        implements SwissRadioFragment.OnDisplayAnimationEndListener, ProgrammeFragment.OnTrackSelectedListener, AudioEventListener, ExitDialogFragment.ExitDialogListener {

    /**
     * Request code passed to startActivityForResult on every PlayerActivity launch from this
     * screen.
     */
    private static final int PLAYER_PAGE_ID = 100;

    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout lytDrawer;
    /**
     * Holds PROGRAMME_MODE or MUSICIANS_MODE once setMode has run; the drawer buttons compare
     * against it so the page already shown is not rebuilt.
     */
    private int currentMode;
    /**
     * Fragment currently placed in lytContent, offered Back first in onKeyBack; null until the
     * first setMode.
     */
    private SwissRadioFragment currentModeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Returns after inflating the layout when there is no app object, leaving the drawer,
        // toggle and fragment null; later null checks on lytDrawer and actionBarDrawerToggle cover
        // this case.
        if (app == null) return;

        // All setup below needs the framework initialised; otherwise only the bare layout shows.
        if (app.frameworkInitialised) {

            Intent tmpIntent = new Intent();
            // onNewIntent sends the same broadcast, so both first creation and re-delivery of an
            // intent emit it.
            tmpIntent.setAction("com.renvolia.swissbase.ACTION_CLEAR_ACTIVITY_STACK");
            sendBroadcast(tmpIntent);

            showExitDialog = true;

            // Passes true only when nothing is playing and AutoPlay is set; for example, reopening
            // the screen during playback passes false.
            swissRadioApp.initStation(!swissRadioApp.isPlaying() && app.settings.getBoolean("AutoPlay"));

            Toolbar toolbar = findViewById(R.id.tlbMain);

            try {
                setSupportActionBar(toolbar);
            } catch (Throwable t) {
            }

            // ActionBar
            lytDrawer = findViewById(R.id.lytDrawer);

            // Links the home button to the drawer; opening or closing the drawer invalidates the
            // options menu, so onPrepareOptionsMenu refreshes the player icon.
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, lytDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                }

            };

            // Registered as a drawer listener so the open and close overrides run and the
            // indicator follows the drawer.
            lytDrawer.addDrawerListener(actionBarDrawerToggle);

            // Shows the home affordance that the toggle draws as the drawer indicator; syncState
            // in onPostCreate sets its first state.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // The first mode uses add rather than replace because lytContent is still empty.
            setMode(SwissRadioMainApplication.PROGRAMME_MODE, true);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Title, menu, listener and feed setup share one try block; an exception, for example from
        // app being null after an early return in onCreate, skips the remaining steps without any
        // trace.
        try {
            setToolbarTitle();
            invalidateOptionsMenu();

            // Audio events arrive only between onResume and onPause, matching the removal in
            // onPause.
            app.addAudioEventListener(this);
            // The feed URL is rebuilt on every resume, so a StreamingLanguage change takes effect
            // on returning here.
            startPlayoutFeed();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes the drawer so it is not open when the screen comes back.
        if (lytDrawer != null) lytDrawer.closeDrawers();

        if (app != null) app.removeAudioEventListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the tracks feed only when nothing is playing; during playback the feed keeps
        // running after this screen is destroyed.
        if (app != null && !app.isPlaying()) {
            swissRadioApp.tracksFeed.stopFeed();
        }

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer indicator with the drawer state after restoration; the toggle is null
        // if onCreate returned early.
        if (actionBarDrawerToggle != null) actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actionBarDrawerToggle != null) actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Log.d("onNewIntent()");

        super.onNewIntent(newIntent);

        Intent tmpIntent = new Intent();
        tmpIntent.setAction("com.renvolia.swissbase.ACTION_CLEAR_ACTIVITY_STACK");
        // Repeats the broadcast sent in onCreate when an intent is re-delivered to this existing
        // instance.
        sendBroadcast(tmpIntent);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to onKeyBack and never finishes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyBack() {
        // The shown fragment handles Back first, e.g. the musicians page walks its history back.
        if (currentModeFragment != null && currentModeFragment.onBackPressed()) return;

        // When the fragment does not consume Back, an exit dialog opens; its outcome comes through
        // the ExitDialogListener methods onExit and onMinimise below.
        ExitDialogFragment ed = new ExitDialogFragment();
        ed.init(R.style.DialogTheme);
        ed.show(getSupportFragmentManager(), "ExitDialog");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The player item's action view is replaced on every prepare. Invalidations from the
        // drawer toggle, setMode, onResume and live audio events all lead here.
        MenuItem mi = menu.findItem(R.id.menPlayer);

        if (app.isPlaying()) {
            startActionBarPlayingAnimation(mi);
        } else {
            stopActionBarPlayingAnimation(mi);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Clears whatever the superclass call added, so the menu holds only the items from
        // menu_main.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle sees every selection, but its result is ignored; for the home item it toggles
        // the drawer, and control then reaches return false below.
        actionBarDrawerToggle.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menPlayer:
                Log.d("Player");
                // Because an action view is set on this item, taps on the icon go to
                // playStopClickListener instead.
                Intent intent = new Intent(thisActivity, PlayerActivity.class);
                startActivityForResult(intent, PLAYER_PAGE_ID);
                return true;

        }

        return false;

    }

    /**
     * Inflates a fresh view on each call and starts its frame animation; the layout's image must
     * be an AnimationDrawable or the cast fails.
     */
    public void startActionBarPlayingAnimation(MenuItem item) {
        // Get our pulsing playing action view
        LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(LAYOUT_INFLATER_SERVICE);
        // With a null root, the view is created without a parent and then handed to the menu item
        // as its action view.
        ImageView iv = (ImageView) inflater.inflate(R.layout.action_playing, null);
        iv.setOnClickListener(playStopClickListener);
        AnimationDrawable drawable = (AnimationDrawable) iv.getDrawable();
        drawable.start();
        item.setActionView(iv);
    }

    /**
     * Swaps in a still play icon; the animated view from an earlier call is simply replaced.
     */
    public void stopActionBarPlayingAnimation(MenuItem item) {

        LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(LAYOUT_INFLATER_SERVICE);
        ImageView iv = (ImageView) inflater.inflate(R.layout.action_play, null);
        iv.setOnClickListener(playStopClickListener);
        item.setActionView(iv);

    }

    /**
     * Shared by both icons: a tap opens the player with the same request code whatever the playing
     * state.
     */
    View.OnClickListener playStopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(thisActivity, PlayerActivity.class);
            startActivityForResult(intent, PLAYER_PAGE_ID);
        }
    };

    /**
     * Switches to the programme page unless it is already shown, in which case only the drawer
     * closes; after a switch, the drawer closes from onDisplayAnimationEnd, the callback the new
     * fragment receives.
     */
    public void onProgrammeButtonClickListener(View v) {
        // Does nothing when onCreate returned early and no drawer exists.
        if (lytDrawer != null) {
            if (currentMode != SwissRadioMainApplication.PROGRAMME_MODE) {
                setMode(SwissRadioMainApplication.PROGRAMME_MODE, false);
            } else {
                lytDrawer.closeDrawers();
            }
        }
    }

    /**
     * Same pattern as the programme button, for the musicians page.
     */
    public void onMusiciansButtonClickListener(View v) {
        if (lytDrawer != null) {
            if (currentMode != SwissRadioMainApplication.MUSICIANS_MODE) {
                setMode(SwissRadioMainApplication.MUSICIANS_MODE, false);
            } else {
                lytDrawer.closeDrawers();
            }
        }
    }

    public void onWebsiteButtonClickListener(View v) {
        // Looks up the website for the device language, for example "fr" on a French device, and
        // falls back to the "en" entry when that language has none.
        String website = app.config.getValue(Locale.getDefault().getLanguage(), "website");
        if (website == null) website = app.config.getValue("en", "website");
        Intent aIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(website));
        startActivity(aIntent);
    }

    public void onAppsButtonClickListener(View v) {

        String currentPkg = getPackageName();

        // Each app button carries the package it stands for in its view tag.
        String packageName = (String) v.getTag();

        // The button for this app itself only closes the drawer.
        if (currentPkg.equals(packageName)) {

            lytDrawer.closeDrawers();

        } else {

            final PackageManager pm = getPackageManager();
            // An installed app opens through its launcher intent; when there is none, the store
            // details page for that package opens instead.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

            if (launchIntent != null) {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(launchIntent);
            } else {
                Intent aIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                startActivity(aIntent);
            }
        }
    }

    public void onSettingsButtonClickListener(View v) {

        Intent aIntent = new Intent(thisActivity, SettingsActivity.class);
        startActivity(aIntent);

    }

    public void onAboutButtonClickListener(View v) {

        Intent aIntent = new Intent(thisActivity, AboutActivity.class);
        startActivity(aIntent);

    }

    /**
     * Builds a new fragment for the mode, records it as current and registers this activity for
     * its display-animation end; the programme button's selected state follows the mode.
     */
    private void setMode(int mode, boolean isInitial) {

        Log.d("setMode()");

        LinearLayout lytProgrammeButton = findViewById(R.id.btnProgramme);

        SwissRadioFragment newFragment = null;

        // Stored before the fragment is built so setToolbarTitle below reads the new mode.
        currentMode = mode;

        int fadeInAnim = R.anim.fade_in_short;
        int fadeOutAnim = R.anim.fade_out_short;

        switch (mode) {

            case SwissRadioMainApplication.PROGRAMME_MODE:
                newFragment = new ProgrammeFragment();
                currentModeFragment = newFragment;
                currentModeFragment.setOnDisplayAnimationEndListener(this);
                currentModeFragment.setAnimation(fadeInAnim, fadeOutAnim);
                // Entering programme mode clears any selected track held by the application.
                swissRadioApp.selectedTrack = null;
                lytProgrammeButton.setSelected(true);
                break;

            case SwissRadioMainApplication.MUSICIANS_MODE:
                newFragment = new MusiciansFragment();
                currentModeFragment = newFragment;
                currentModeFragment.setOnDisplayAnimationEndListener(this);
                currentModeFragment.setAnimation(fadeInAnim, fadeOutAnim);
                lytProgrammeButton.setSelected(false);
                break;

        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (isInitial) {
            // commitAllowingStateLoss lets the change go through even after state has been saved,
            // though the change is then not kept if the activity is restored.
            fragmentManager.beginTransaction().add(R.id.lytContent, newFragment).commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction().replace(R.id.lytContent, newFragment).commitAllowingStateLoss();
        }

        // Refreshes the title and player icon for the new mode.
        setToolbarTitle();
        supportInvalidateOptionsMenu();

    }

    @Override
    public void onDisplayAnimationEnd() {

        Log.d("onDisplayAnimationEnd()");

        // Closes the drawer only after the new page has finished appearing.
        if (lytDrawer != null) {
            lytDrawer.closeDrawers();
        }
    }

    @Override
    public void onTrackSelected() {
        // Opens the player, with the menu item's request code, when the programme fragment reports
        // a chosen track.
        Intent intent = new Intent(thisActivity, PlayerActivity.class);
        startActivityForResult(intent, PLAYER_PAGE_ID);
    }


    private void setToolbarTitle() {

        // No title is set until both app and current station exist.
        if (app == null || app.currentStation == null) return;

        TextView txtHeader = findViewById(R.id.txtHeader);
        // toUpperCase uses the default locale; for example, a station named "Classic" shows as
        // "CLASSIC".
        String station = app.currentStation.getValue("name").toUpperCase();
        txtHeader.setText(currentMode == SwissRadioMainApplication.MUSICIANS_MODE ? getString(R.string.navigation_drawer_musicians_text) : station);

        // Header text colour depends on the app variant
        String pkg = this.getPackageName();
        if (pkg.contains("swissjazz")) {
            txtHeader.setTextColor(getResources().getColor(R.color.black));
        } else {
            txtHeader.setTextColor(getResources().getColor(R.color.white));
        }

    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {

        // Only live-stream events matter: PLAYING and STOPPED both invalidate the menu so the icon
        // switches between animated and still, and every other state or type is ignored.
        if (audioEvent.type == AudioEvent.AudioType.LIVE) {

            switch (audioEvent.state) {

                default:
                    break;

                case PLAYING:
                    invalidateOptionsMenu();
                    break;

                case STOPPED:
                    invalidateOptionsMenu();
                    break;

            }
        }

    }

    /**
     * Builds the feed URL from the station's template, then stops, re-initialises and restarts the
     * app's tracks feed; an exception at any step is logged and the later steps are skipped.
     */
    private void startPlayoutFeed() {

        try {

            Log.d("TRACKS startPlayoutFeed()");

            String playoutFeedUrl = null;
            String playoutFeedLangUrl = swissRadioApp.currentStation.getValue("playoutFeedLangUrl");
            String streamingLang = app.settings.getString("StreamingLanguage");
            String lang = "en";

            // Swap out our language
            if (streamingLang.equals("en") || streamingLang.equals("de") || streamingLang.equals("fr") || streamingLang.equals("it"))
                lang = streamingLang;
            // String.replace substitutes every occurrence of the #LANG# placeholder.
            playoutFeedUrl = playoutFeedLangUrl.replace("#LANG#", lang);

            Log.d("TRACKS playoutFeedUrl: " + playoutFeedUrl);

            if (swissRadioApp.tracksFeed != null) {
                swissRadioApp.tracksFeed.stopFeed();
            }

            Log.d("*");

            swissRadioApp.tracksFeed.init(swissRadioApp, playoutFeedUrl);

            Log.d("*");

            swissRadioApp.tracksFeed.startFeed();

            Log.d("*");

        } catch (Exception e) {
            Log.e("TRACKS Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onExit() {

        // Stops both on-demand and live playback, then clears frameworkInitialised, so a
        // MainActivity created later skips setup until the framework is initialised again.
        app.stopOnDemand();
        app.stopStreaming();

        app.frameworkInitialised = false;

        finish();
    }

    @Override
    public void onMinimise() {

        // Finishes without stopping playback; onDestroy then keeps the tracks feed running if
        // audio is playing.
        finish();

    }

}
