/*
 * Robolectric tests of the player screen. They cover live play and stop from its button, the HQ
 * setting, and closing by button, by back and by a downward fling. The preview cycle is checked
 * with its progress image, icons and event order, and a track with no preview greys its button.
 * Further tests cover a player built before the framework is initialised and the preview in a
 * programme row's options dialog, with its notification. The events list from RadioTest records
 * the app's audio events in order, and tests clear it before the part they check.
 */
package com.renvolia.swissbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renvolia.swissbase.model.ATTracksItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * The player screen, its preview, and the options dialog's preview of a row.
 */
public class PlayerTest extends RadioTest {

    /**
     * Opens the player through the toolbar's player action, the same path a user takes, and
     * returns the activity that was started.
     */
    private static PlayerActivity openPlayer(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu().findItem(R.id.menPlayer).getActionView().performClick();
        return next();
    }

    /**
     * Only fills a missing URL, so a preview that the feed already gave is kept.
     */
    private static void givePreview(ATTracksItem.NowPlaying track) {
        if (track.previewUrl == null) track.previewUrl = "http://localhost:18080/preview/de/0.mp3";
    }

    /**
     * Compares icons by the resource id each drawable was created from, not by drawable instance.
     */
    private static int shownResource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits for the clip to play, checks that it lasts more than 4900 ms, then waits for the
     * progress image to change at least once and for the clip to stop on its own.
     */
    private void waitForThePreview(ImageView progress) {
        idleUntil(() -> events.contains("ON_DEMAND PLAYING"));
        assertTrue(app.getOnDemandDuration() > 4900);
        Drawable first = progress.getDrawable();
        idleUntil(() -> progress.getDrawable() != first);
        idleUntil(() -> events.contains("ON_DEMAND STOPPED"));
    }

    @Test
    public void thePlayerShowsTheTrackOnAirAndStartsAndStopsLive() {
        MainActivity main = launchMain();
        PlayerActivity player = openPlayer(main);
        assertEquals(app.tracksFeed.getNowPlayingTrack().title,
                ((TextView) player.findViewById(R.id.lytNowPlaying).findViewById(R.id.txtTitle)).getText().toString());

        ImageButton play = player.findViewById(R.id.btnPlay);
        play.performClick();
        assertTrue(app.isPlaying());
        // While live plays, the player's button shows the pause icon, and the play icon after it
        // stops.
        assertEquals(R.drawable.pause_button, shownResource(play));
        play.performClick();
        assertFalse(app.isPlaying());
        assertEquals(R.drawable.play_button, shownResource(play));
        assertEquals(List.of("LIVE PLAYING", "LIVE STOPPED"), events);
    }

    @Test
    public void hqIsSavedAndTheStreamRestartsOnTheHqUrl() {
        PlayerActivity player = openPlayer(launchMain());
        // Live is started first, so switching to HQ has to restart a running stream.
        player.findViewById(R.id.btnPlay).performClick();

        ImageButton hq = player.findViewById(R.id.btnHq);
        hq.performClick();
        assertTrue(app.settings.getBoolean("StreamHq"));
        assertTrue(hq.isSelected());
        assertTrue(app.isPlaying());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StreamingApplication");
        // The last StreamingApplication log shows the stream initialised again on the HQ URL while
        // it keeps playing.
        assertEquals("initStream(http://localhost:18080/stream/de-hq.mp3)", logs.get(logs.size() - 1).msg);
        // Waits for buffered audio so the restarted stream is really running before the test ends.
        idleUntil(() -> app.getBufferTime() > 0);
    }

    @Test
    public void theCloseButtonBackAndADownwardFlingCloseThePlayer() {
        MainActivity main = launchMain();
        PlayerActivity player = openPlayer(main);
        player.findViewById(R.id.btnClose).performClick();
        assertTrue(player.isFinishing());

        player = openPlayer(main);
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());

        player = openPlayer(main);
        // An upward move from 400 to 100 leaves the player open. Only the downward one, from 100
        // to 400, closes it.
        fling(player, 400, 100);
        assertFalse(player.isFinishing());
        fling(player, 100, 400);
        assertTrue(player.isFinishing());
    }

    /**
     * Down, move and up events 10 ms apart share one down time and move only in y through the
     * midpoint, e.g. 100, 250, 400.
     */
    private static void fling(PlayerActivity player, float fromY, float toY) {
        long t = 1000;
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void thePreviewPlaysItsClipWithItsProgressThenLiveResumes() {
        MainActivity main = launchSettled();
        // Live is started so the preview has to stop it and then resume it.
        app.initStation(true);
        givePreview(app.tracksFeed.getNowPlayingTrack());
        PlayerActivity player = openPlayer(main);
        // Events from launch and start are cleared, so only the preview's own sequence is
        // compared.
        events.clear();

        ImageButton preview = player.findViewById(R.id.btnPrelisten);
        preview.performClick();
        // The click stops live at once, before the clip has begun.
        assertFalse(app.isPlaying());
        waitForThePreview(player.findViewById(R.id.imgPrelisten));
        // Once the clip ends, the button returns to its plain preview icon.
        assertEquals(R.drawable.player_prelisten_button, shownResource(preview));
        assertTrue(app.isPlaying());
        assertEquals(List.of("LIVE STOPPED", "ON_DEMAND PLAYING", "ON_DEMAND STOPPED", "LIVE PLAYING"), events);
    }

    @Test
    public void aTrackWithoutAnHttpPreviewGreysThePreviewButtonWhichDoesNothing() {
        MainActivity main = launchSettled();
        app.tracksFeed.getNowPlayingTrack().previewUrl = null;
        PlayerActivity player = openPlayer(main);

        ImageButton preview = player.findViewById(R.id.btnPrelisten);
        // A color filter on the button shows it greyed when the track has no preview URL.
        assertNotNull(preview.getColorFilter());
        preview.performClick();
        idle();
        assertTrue(events.isEmpty());
        assertEquals(R.drawable.player_prelisten_button, shownResource(preview));

        // a feed with no track on air
        app.tracksFeed.parseData(new ByteArrayInputStream("{\"nowplaying\": []}".getBytes(StandardCharsets.UTF_8)));
        // With an empty feed there is no track on air, and the click still sends no event.
        preview.performClick();
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void aPreviewStoppedByHandShowsItsStopIconWhenStartedAgain() {
        MainActivity main = launchSettled();
        givePreview(app.tracksFeed.getNowPlayingTrack());
        PlayerActivity player = openPlayer(main);
        // In the player, the playing icon is player_prelisten_stop_button.
        previewStopAndPreviewAgain(player.findViewById(R.id.btnPrelisten), R.drawable.player_prelisten_stop_button);

        // Item 9 is child 1 of the list, and that row's options button opens the dialog.
        givePreview(app.tracksFeed.getNowPlayingItems().get(9));
        programme(main).getChildAt(1).findViewById(R.id.btnOptions).performClick();
        idle();
        // The dialog's button uses its own stop icon, ssatr_player_prelisten_stop.
        previewStopAndPreviewAgain(ShadowDialog.getLatestDialog().findViewById(R.id.btnPrelisten), R.drawable.ssatr_player_prelisten_stop);
    }

    /**
     * Plays, stops by hand, then plays again. The second start, counted as the second ON_DEMAND
     * PLAYING, must show the stop icon again. The last click stops it once more.
     */
    private void previewStopAndPreviewAgain(ImageButton preview, int stopIcon) {
        events.clear();
        preview.performClick();
        idleUntil(() -> events.contains("ON_DEMAND PLAYING"));
        assertEquals(stopIcon, shownResource(preview));
        preview.performClick();
        idleUntil(() -> events.contains("ON_DEMAND STOPPED"));
        preview.performClick();
        idleUntil(() -> Collections.frequency(events, "ON_DEMAND PLAYING") == 2);
        assertEquals(stopIcon, shownResource(preview));
        preview.performClick();
    }

    @Test
    public void aPlayerCreatedBeforeTheFrameworkIsInitialisedShowsTheTrackAndCloses() {
        launchMain();
        // Set to false after launch, so the activity built next is created as if the framework
        // were not yet initialised.
        app.frameworkInitialised = false;
        ActivityController<PlayerActivity> restored = Robolectric.buildActivity(PlayerActivity.class).setup();
        assertEquals(app.tracksFeed.getNowPlayingTrack().title,
                ((TextView) restored.get().findViewById(R.id.lytNowPlaying).findViewById(R.id.txtTitle)).getText().toString());
        // Walking its lifecycle to destroy runs the teardown of an activity created this way.
        restored.pause().stop().destroy();
    }

    @Test
    public void theOptionsDialogPreviewsTheTrackOfItsRow() {
        MainActivity main = launchSettled();
        ATTracksItem.NowPlaying track = app.tracksFeed.getNowPlayingItems().get(9);
        givePreview(track);
        programme(main).getChildAt(1).findViewById(R.id.btnOptions).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageButton preview = dialog.findViewById(R.id.btnPrelisten);

        preview.performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the clip plays, a notification shows "artist - title" of the row's track. None
        // remains once the clip has ended.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(track.artist + " - " + track.title, shown.extras.getString(Notification.EXTRA_TEXT));
        waitForThePreview(dialog.findViewById(R.id.imgPrelisten));
        // After the clip, the dialog's button shows the options preview icon, not the player's.
        assertEquals(R.drawable.options_prelisten_button, shownResource(preview));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
