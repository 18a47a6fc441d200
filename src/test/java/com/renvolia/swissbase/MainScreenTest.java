/*
 * Robolectric tests of launch from the manifest: the intro's version and stored language, the
 * station header chosen by language, auto play, and the programme list. They also cover the on-air
 * row's control of the live stream and the two ways of opening the player. Rows are looked up
 * among the ListView's visible children, so each lookup subtracts the first visible position from
 * a feed index.
 */
package com.renvolia.swissbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renvolia.swissbase.host.Host;
import com.renvolia.swissbase.model.ATTracksItem;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Launch, the programme and the live stream from the main screen.
 */
public class MainScreenTest extends RadioTest {

    /**
     * ListView children are only the visible rows. With the on-air track at feed index 10 and the
     * first visible position at 8, the row is child 2.
     */
    private View onAirRow(MainActivity main) {
        ListView list = programme(main);
        int onAir = app.tracksFeed.getNowPlayingItems().indexOf(app.tracksFeed.getNowPlayingTrack());
        return list.getChildAt(onAir - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTheVersionSavesTheSystemLanguageAndOpensTheMainScreen() {
        // Host.launch() returns the intro's controller. The stored language is checked before the
        // main screen is started.
        Activity intro = Host.launch().get();
        assertEquals("v1.0", ((TextView) intro.findViewById(R.id.txtVersion)).getText().toString());
        assertTrue(app.frameworkInitialised);
        assertEquals("en", app.settings.getString("StreamingLanguage"));

        Activity main = next();
        assertTrue(main instanceof MainActivity);
        // Idling lets the intro finish after it has handed over to the main screen.
        idle();
        assertTrue(intro.isFinishing());
        assertEquals("RADIO SWISS BASE", ((TextView) main.findViewById(R.id.txtHeader)).getText().toString());
    }

    @Test
    public void aSavedLanguageIsKeptAndPicksItsStation() {
        // The setting is written before launch, so the app reads it on start instead of storing
        // the system language.
        preset("StreamingLanguage", "fr");
        MainActivity main = launchMain();
        assertEquals("fr", app.settings.getString("StreamingLanguage"));
        assertEquals("RADIO SUISSE BASE", ((TextView) main.findViewById(R.id.txtHeader)).getText().toString());
    }

    @Test
    public void aLanguageWithoutItsOwnFeedGetsTheEnglishOne() {
        preset("StreamingLanguage", "rm");
        launchMain();
        // The "rm" station gets the same 13 tracks that the English feed holds.
        assertEquals(13, app.tracksFeed.getNowPlayingItems().size());
    }

    @Test
    public void autoPlayStartsTheStreamAtLaunch() {
        preset("AutoPlay", true);
        launchMain();
        assertTrue(app.isPlaying());
        // Exactly one audio event is sent: auto play starts the live stream once.
        assertEquals(List.of("LIVE PLAYING"), events);
    }

    @Test
    public void theProgrammeListsTheTracksOldestFirstWithTheOnAirRowThird() {
        MainActivity main = launchMain();
        ListView list = programme(main);
        List<ATTracksItem.NowPlaying> items = app.tracksFeed.getNowPlayingItems();
        assertEquals(13, list.getCount());
        // Start times increase strictly from each item to the next, so the list runs from oldest
        // to newest.
        for (int i = 1; i < items.size(); i++) assertTrue(items.get(i - 1).startTimeMs < items.get(i).startTimeMs);
        assertEquals(10, items.indexOf(app.tracksFeed.getNowPlayingTrack()));
        // The on-air item is index 10 and the list scrolls to 8, which puts it third among the
        // visible rows.
        assertEquals(8, list.getFirstVisiblePosition());

        View onAir = onAirRow(main);
        assertEquals("on air", text(onAir, R.id.txtTime));
        assertEquals(View.VISIBLE, onAir.findViewById(R.id.lytStartTheRadio).getVisibility());
        assertEquals("Start the radio", text(onAir, R.id.txtStartTheRadio));
        // Child 1 is item 9, the track before the one on air. It shows its start as HH:mm in the
        // default zone and has no start control.
        View before = list.getChildAt(1);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(items.get(9).startTimeMs)), text(before, R.id.txtTime));
        assertEquals(View.GONE, before.findViewById(R.id.lytStartTheRadio).getVisibility());
    }

    @Test
    public void theOnAirRowStartsAndStopsTheLiveStreamWhoseTitleRefetchesTheFeed() {
        // launchSettled returns only once the first stream title has come and the feed has been
        // fetched again after it.
        MainActivity main = launchSettled();
        // the title of the track on the clock (the feed's choice lags by the buffer)
        long now = System.currentTimeMillis();
        // The first title must be a feed track written as "title - artist" whose start minus 5 s
        // and end plus 5 s enclose the current time.
        assertTrue(titles.get(0).toString(), app.tracksFeed.getNowPlayingItems().stream().anyMatch(t ->
                titles.get(0).equals("StreamTitle='" + t.title + " - " + t.artist + "';")
                        && t.startTimeMs - 5000 < now && now < t.endTimeMs + 5000));

        // The row is found again after each idle, so every check reads the row as it is shown at
        // that moment.
        onAirRow(main).findViewById(R.id.lytStartTheRadio).performClick();
        assertTrue(app.isPlaying());
        assertEquals(List.of("LIVE PLAYING"), events);
        idle();
        assertEquals("Stop the radio", text(onAirRow(main), R.id.txtStartTheRadio));
        // Waits until audio has buffered before stopping, so the stop acts on a stream that is
        // really running.
        idleUntil(() -> app.getBufferTime() > 0);

        onAirRow(main).findViewById(R.id.lytStartTheRadio).performClick();
        assertTrue(!app.isPlaying());
        assertEquals(List.of("LIVE PLAYING", "LIVE STOPPED"), events);
        idle();
        assertEquals("Start the radio", text(onAirRow(main), R.id.txtStartTheRadio));
    }

    @Test
    public void aRowAndTheToolbarIconOpenThePlayer() {
        MainActivity main = launchMain();
        ListView list = programme(main);
        // With the first visible position at 8, child 1 is feed item 9, which becomes the selected
        // track.
        list.getChildAt(1).performClick();
        assertEquals(9, app.selectedTrackIdx);
        assertTrue(next() instanceof PlayerActivity);

        Toolbar toolbar = main.findViewById(R.id.tlbMain);
        // The toolbar item uses a custom action view, so the click goes to that view and not to
        // the menu item.
        toolbar.getMenu().findItem(R.id.menPlayer).getActionView().performClick();
        assertTrue(next() instanceof PlayerActivity);
    }
}
