/*
 * Robolectric tests of the rules beneath the app's jobs. They cover the feed's choice of the track
 * on air by time or by stream title, its oldest-first order and the delay of its next refresh on
 * the main looper. They also cover keeping old tracks on bad JSON, metadata splitting, the station
 * index by language and the reading of feed times. Tracks are built as JSON with times relative to
 * now, so each case is set in seconds around the present.
 */
package com.renvolia.swissbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonSyntaxException;
import com.renvolia.swissbase.model.ATTracksFeed;
import com.renvolia.swissbase.model.ATTracksItem;
import com.renvolia.swissbase.utils.ATUtils;
import com.renvolia.swissbase.utils.DateTimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rules that the jobs rest on: the feed's choice of the current track and of its next
 * refresh, metadata, stations by language and the feed's times.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final SwissRadioMainApplication app = (SwissRadioMainApplication) RuntimeEnvironment.getApplication();
    /**
     * Rounded down to whole seconds because the feed's time format has none smaller. A time like
     * 12345678 ms becomes 12345000, so a parsed start equals now plus its offset exactly.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Builds one JSON track that starts startOffsetS seconds from now and lasts the given seconds.
     * Every track is marked PLAYED, so the choice below rests on the times.
     */
    private String track(String title, long startOffsetS, int seconds) {
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(now + startOffsetS * 1000));
        return "{\"title\": \"" + title + "\", \"artist\": \"" + title + " band\", \"time\": \"" + time + "\", \"duration\": "
                + seconds + ", \"status\": \"PLAYED\", \"imageUrl\": \"http://localhost/art/1.png\"}";
    }

    private static void parse(ATTracksFeed feed, String json) {
        feed.parseData(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static String feedOf(String... tracks) {
        return "{\"nowplaying\": [" + String.join(",", tracks) + "]}";
    }

    private static List<String> titles(List<ATTracksItem.NowPlaying> tracks) {
        List<String> titles = new ArrayList<>();
        for (ATTracksItem.NowPlaying t : tracks) titles.add(t.title);
        return titles;
    }

    /** ms until the feed's next refresh runs */
    private static long nextRefreshMs() {
        // The main looper's next task is taken as the refresh, and the wait is its scheduled time
        // minus the current uptime.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void currentTrackIsChosenByTimeAndListedOldestFirst() {
        ATTracksFeed feed = new ATTracksFeed();
        // Given out of order: A runs from -300 to -100 s, B from -100 to +100, C from +100 to +300
        // and D from +300 to +500. Only B contains now.
        parse(feed, feedOf(track("C", 100, 200), track("A", -300, 200), track("D", 300, 200), track("B", -100, 200)));

        assertEquals("B", feed.getNowPlayingTrack().title);
        assertEquals(List.of("A", "B", "C", "D"), titles(feed.getNowPlayingItems()));
        // With false, the next items are those after the track on air: C and D.
        assertEquals(List.of("C", "D"), titles(feed.getNextPlayingItems(false)));
        // refreshed when C starts
        long refresh = nextRefreshMs();
        // C starts 100 s after now, so the wait falls in the range above 98000 and up to 100000
        // ms, which allows for time spent since now was taken.
        assertTrue(String.valueOf(refresh), refresh > 98000 && refresh <= 100000);
    }

    @Test
    public void streamTitleWinsOverTimeAndANewTitleRefetchesSoon() {
        ATTracksFeed feed = new ATTracksFeed();
        // With sync on, the stream title decides the track on air.
        feed.setUseSyncValue(true);
        feed.update(app.monitor, "StreamTitle='A - A band';");
        // A new title schedules a fetch 100 ms later.
        assertEquals(100, nextRefreshMs());

        parse(feed, feedOf(track("B", -100, 200), track("A", -300, 200)));
        // By time B would be on air, but A matches the title "A - A band" and wins.
        assertEquals("A", feed.getNowPlayingTrack().title);
    }

    @Test
    public void refreshWaitsAtLeastASecond() {
        ATTracksFeed feed = new ATTracksFeed();
        // ends in a moment, nothing after it
        parse(feed, feedOf(track("A", -199, 200)));
        assertEquals("A", feed.getNowPlayingTrack().title);
        // A ends 1 s after now, so the raw wait is just under 1000 ms and is raised to the 1000 ms
        // floor.
        assertEquals(1000, nextRefreshMs());
    }

    @Test
    public void invalidFeedKeepsTheTracksAndTellsTheObservers() {
        ATTracksFeed feed = new ATTracksFeed();
        parse(feed, feedOf(track("A", -100, 200)));
        List<Object> told = new ArrayList<>();
        feed.addObserver((o, data) -> told.add(data));

        // A number where the list belongs fails with Gson's exception, which goes to the observers
        // while the previous tracks stay.
        parse(feed, "{\"nowplaying\": 5}");

        assertTrue(told.get(0) instanceof JsonSyntaxException);
        assertEquals(List.of("A"), titles(feed.getNowPlayingItems()));
        assertEquals("A", feed.getNowPlayingTrack().title);
    }

    @Test
    public void metadataIsSplitIntoItsFields() {
        Map<String, String> fields = ATUtils.parseMetadata("StreamTitle='Song - Band';StreamUrl='';");
        assertEquals(Map.of("StreamTitle", "Song - Band", "StreamUrl", ""), fields);
        assertTrue(ATUtils.parseMetadata(null).isEmpty());
    }

    @Test
    public void stationIsChosenByLanguageElseTheFirst() {
        // "fr" gives 1 and "it" gives 2. "en" and null both fall back to the first station, 0.
        assertEquals(1, app.getStationIndexForLanguage("fr"));
        assertEquals(2, app.getStationIndexForLanguage("it"));
        assertEquals(0, app.getStationIndexForLanguage("en"));
        assertEquals(0, app.getStationIndexForLanguage(null));
    }

    @Test
    public void feedTimesAreReadWithTheirOffset() {
        DateTimeManager times = new DateTimeManager(Locale.GERMANY);
        // 20:47:05 at +01:00 is 19:47:05 UTC, and that is the value expected. A date in any other
        // layout fails to parse and gives 0.
        assertEquals(1797450425000L, times.getTimeMs("2026-12-16T20:47:05+01:00"));
        assertEquals(0, times.getTimeMs("16.12.2026 20:47"));
    }
}
