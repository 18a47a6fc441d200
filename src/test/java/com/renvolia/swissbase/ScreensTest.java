/*
 * Drives the main activity's drawer to the settings, language and about screens, the back key to
 * the exit dialog, and the app's share call to the system chooser, checking what each leaves in
 * the settings, the players, the event log and the started intents. Each screen is reached by
 * clicking a drawer button and then building whichever activity the app asked for next. The exit
 * tests depend on the event log that the players write. The sharing test first registers two share
 * targets with Robolectric's package manager so that the chooser has apps to list.
 */
package com.renvolia.swissbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renvolia.framework.model.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings, the language and about screens, the exit dialog and sharing.
 */
public class ScreensTest extends RadioTest {

    /**
     * The caller's variable type chooses T; the drawer is opened without animation so that its
     * buttons can be clicked at once.
     */
    private static <T extends android.app.Activity> T openFromDrawer(MainActivity main, int button) {
        DrawerLayout drawer = main.findViewById(R.id.lytDrawer);
        drawer.openDrawer(GravityCompat.START, false);
        drawer.findViewById(button).performClick();
        return next();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void settingsSaveHqAndAutoPlayAndTheLanguageScreenSwitchesTheStation() {
        MainActivity main = launchMain();
        SettingsActivity settings = openFromDrawer(main, R.id.btnSettings);
        CheckedTextView hq = settings.findViewById(R.id.chkHq);
        hq.performClick();
        assertTrue(hq.isChecked());
        // A click alone stores the value at once; the screen does not need to be left first.
        assertTrue(app.settings.getBoolean("StreamHq"));
        CheckedTextView autoPlay = settings.findViewById(R.id.chkAutoPlay);
        autoPlay.performClick();
        assertTrue(autoPlay.isChecked());
        assertTrue(app.settings.getBoolean("AutoPlay"));
        // "en" has no label of its own
        assertEquals("German", text(settings.findViewById(R.id.txtLanguage)));

        settings.findViewById(R.id.btnLanguage).performClick();
        LanguageActivity language = next();
        // Language rows carry their code as a tag; choosing one also switches the current station
        // to that language's and finishes the language screen.
        language.getWindow().getDecorView().findViewWithTag("fr").performClick();
        assertEquals("fr", app.settings.getString("StreamingLanguage"));
        assertEquals("Radio Suisse Base", app.currentStation.getValue("name"));
        assertTrue(language.isFinishing());

        // Pausing and resuming makes the settings screen show the new language, as happens on
        // returning from the language screen.
        settings.onPause();
        settings.onResume();
        assertEquals("French", text(settings.findViewById(R.id.txtLanguage)));
        mainScreen.pause().resume();
        // The header shows the station name in upper case, so "Radio Suisse Base" appears as
        // "RADIO SUISSE BASE".
        assertEquals("RADIO SUISSE BASE", text(main.findViewById(R.id.txtHeader)));
    }

    @Test
    public void theLanguageRowIsHiddenUnlessTheConfigAsksForIt() throws Exception {
        MainActivity main = launchMain();
        // Two cases: a config with no misc section at all, and one where the flag is the string
        // "false"; both must hide the row and its divider.
        for (String misc : new String[] {"{}", "{\"misc\": {\"showLanguageSettings\": \"false\"}}"}) {
            // The config is replaced before each opening, so the check covers a settings screen
            // built after the change.
            app.config = new Config(new JSONObject(misc));
            SettingsActivity settings = openFromDrawer(main, R.id.btnSettings);
            assertEquals(View.GONE, settings.findViewById(R.id.btnLanguage).getVisibility());
            assertEquals(View.GONE, settings.findViewById(R.id.vieLanguageDivider).getVisibility());
        }
    }

    @Test
    public void aboutShowsTheNameAndVersionAndBackClosesIt() {
        AboutActivity about = openFromDrawer(launchMain(), R.id.btnAbout);
        assertEquals("v1.0", text(about.findViewById(R.id.txtVersion)));
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    private static void chooseOnExitDialog(MainActivity main, int button) {
        // The back key does not close the main screen; it brings up the exit dialog, which goes
        // through the fragment manager.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Without running the pending transactions, the dialog would not exist yet and
        // getLatestDialog could return an older one.
        main.getSupportFragmentManager().executePendingTransactions();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the work that the button queued on the main looper run before the asserts.
        idle();
    }

    @Test
    public void exitStopsBothPlayersAndTheFramework() {
        MainActivity main = launchMain();
        app.initStation(true);
        app.initOnDemand("Radio Swiss Base", "a - b", "http://localhost:18080/preview/de/0.mp3");
        app.startOnDemand();
        // Both players are running before the exit, so the test shows that exiting stops the live
        // player and the on-demand player.
        idleUntil(() -> events.contains("ON_DEMAND PLAYING"));

        chooseOnExitDialog(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(events.containsAll(List.of("LIVE STOPPED", "ON_DEMAND STOPPED")));
        assertFalse(app.isPlaying());
        assertFalse(app.frameworkInitialised);
        assertTrue(main.isFinishing());
    }

    @Test
    public void minimiseOnlyClosesTheScreen() {
        MainActivity main = launchMain();
        app.initStation(true);
        chooseOnExitDialog(main, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
        assertTrue(app.isPlaying());
        assertTrue(app.frameworkInitialised);
        // The only event is the live start: the neutral button stops nothing.
        assertEquals(List.of("LIVE PLAYING"), events);
    }

    /**
     * Collects the chooser's main intent and its initial intents into a map from package to
     * EXTRA_TEXT; a later target with the same package overwrites an earlier one.
     */
    private Map<String, String> shared(MainActivity main, JSONObject track) {
        app.share(main, track);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> targets = new ArrayList<>();
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) targets.add((Intent) p);
        Map<String, String> texts = new HashMap<>();
        for (Intent t : targets) texts.put(t.getPackage(), t.getStringExtra(Intent.EXTRA_TEXT));
        return texts;
    }

    @Test
    public void sharingSendsTheMessageToEachAppAndFacebookOnlyTheLink() throws Exception {
        MainActivity main = launchMain();
        // The loop variable hides the app field, which is why the field is reached as this.app.
        for (String app : new String[] {"com.facebook.katana", "org.example.mail"}) {
            ComponentName share = new ComponentName(app, app + ".Share");
            shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            // Without an ACTION_SEND text/plain filter, a registered activity would not match the
            // share intent.
            shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
        JSONObject track = new JSONObject().put("title", "Song").put("artist", "Band");

        // Copying the track through toString keeps the put of info_url out of track, so the second
        // share below runs without an info_url.
        Map<String, String> texts = shared(main, new JSONObject(track.toString()).put("info_url", "http://localhost:18080/info/1"));
        assertEquals("http://localhost:18080/info/1", texts.get("com.facebook.katana"));
        assertEquals("Listening to Song by Band on Radio Swiss Base: http://localhost:18080/info/1", texts.get("org.example.mail"));

        texts = shared(main, track);
        // Without an info_url, Facebook gets the station's website page for the language in use
        // instead ("de" here).
        assertEquals("http://localhost:18080/website/de.html", texts.get("com.facebook.katana"));
    }
}
