/*
 * Robolectric tests that launch the main screen through RadioTest, open the drawer and click its
 * buttons. Each test checks the fragment, activity or outside intent that results. The musicians
 * test also follows the web page's link handling and its back-key history up to the exit dialog.
 * The default locale is captured per test instance and restored after each test, because one test
 * changes it.
 */
package com.renvolia.swissbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renvolia.swissbase.fragment.MusiciansFragment;
import com.renvolia.swissbase.fragment.ProgrammeFragment;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The drawer's buttons and the musicians page.
 */
public class DrawerTest extends RadioTest {

    /**
     * JUnit builds a new instance for each test, so this holds the default that was in place
     * before that test changed it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Opening with animate false makes the drawer open at once, so its buttons can be clicked
     * without waiting.
     */
    private static DrawerLayout openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.lytDrawer);
        drawer.openDrawer(GravityCompat.START, false);
        return drawer;
    }

    /**
     * Pending transactions run first, otherwise a dialog that the back key just showed would not
     * yet be found by its tag.
     */
    private static boolean exitDialogShown(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentByTag("ExitDialog") != null;
    }

    @Test
    public void theMusiciansPageLoadsItsUrlOpensBlankLinksOutsideAndWalksBackBeforeTheExitDialog() {
        // With "rm" as the default locale, the page still loads its "en" version, as the start URL
        // below checks.
        Locale.setDefault(new Locale("rm"));
        MainActivity main = launchMain();
        openDrawer(main).findViewById(R.id.btnMusicians).performClick();
        // Gives the click 600 ms of running time before the content fragment and the header are
        // checked.
        idleFor(600);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.lytContent) instanceof MusiciansFragment);
        assertFalse(main.findViewById(R.id.btnProgramme).isSelected());
        assertEquals("Musicians", ((TextView) main.findViewById(R.id.txtHeader)).getText().toString());

        WebView page = main.findViewById(R.id.webPage);
        String start = "http://localhost:18080/musicians/en.html";
        assertEquals(start, shadowOf(page).getLastLoadedUrl());

        String blank = "http://localhost:18080/website/en.html?target=_blank";
        // A link with target=_blank returns true, so the WebView does not load it, and it is
        // opened in an ACTION_VIEW intent instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, blank));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(blank, browser.getDataString());

        // Links without target=_blank return false, so the WebView loads them itself. This builds
        // a history of start, then page=2, then page=3.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, start + "?page=2"));
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, start + "?page=3"));
        // Each back press steps back one page while history remains: page=3 goes to page=2, then
        // to start. Only the third press, with no history left, shows the exit dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(start + "?page=2", shadowOf(page).getLastLoadedUrl());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(start, shadowOf(page).getLastLoadedUrl());
        assertFalse(exitDialogShown(main));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(exitDialogShown(main));

        // Going back to the programme marks its drawer button selected again, after the musicians
        // page had cleared it.
        openDrawer(main).findViewById(R.id.btnProgramme).performClick();
        idleFor(600);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.lytContent) instanceof ProgrammeFragment);
        assertTrue(main.findViewById(R.id.btnProgramme).isSelected());
    }

    @Test
    public void theDrawerButtonsOpenTheirTargets() {
        MainActivity main = launchMain();
        DrawerLayout drawer = openDrawer(main);

        drawer.findViewById(R.id.btnWebsite).performClick();
        assertEquals("http://localhost:18080/website/en.html", started().getDataString());

        // the own app's button closes the drawer (whose animation never ends here)
        List<Integer> drawerStates = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        drawer.findViewById(R.id.btnApps).performClick();
        // Exactly one state change, to settling, is recorded. The close starts, and without an
        // ended animation the state never reaches idle.
        assertEquals(List.of(DrawerLayout.STATE_SETTLING), drawerStates);
        // No intent was started, so this button only closes the drawer.
        assertNull(started());

        drawer.findViewById(R.id.btnOtherApp).performClick();
        assertEquals("market://details?id=org.example.radio", started().getDataString());

        drawer.findViewById(R.id.btnSettings).performClick();
        // Settings and About open as this app's own activities, which next() starts and returns.
        assertTrue(next() instanceof SettingsActivity);
        drawer.findViewById(R.id.btnAbout).performClick();
        assertTrue(next() instanceof AboutActivity);
    }
}
