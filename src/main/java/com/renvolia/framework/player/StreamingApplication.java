/*
 * Owns two ExoPlayer instances for the whole process: a live player for a station's stream and an
 * on-demand player for a single clip. Each player's state is tracked separately as PLAYING or
 * STOPPED, and only real changes reach the registered AudioEventListeners. One ongoing
 * notification and one MediaSession show whichever player last asked for them, and the
 * notification goes away when that player stops. Artwork is fetched with Glide and applied when it
 * arrives, and releasePlayers tears all of this down.
 */
package com.renvolia.framework.player;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.renvolia.framework.R;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Observable;

/**
 * The application that holds the live player and the on-demand (preview) player, so that
 * playback outlives the screens. Both players run on ExoPlayer on the main looper.
 */
public class StreamingApplication extends Application {

    public enum PlayerState { PLAYING, STOPPED }

    private static final String CHANNEL_ID = "streaming";
    /**
     * One id for both players, so a notification for one replaces the other's.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Publishes each ICY metadata string of the live stream, e.g. "StreamTitle='Song - Band';".
     */
    public final Monitor monitor = new Monitor();

    private final ArrayList<AudioEventListener> audioEventListeners = new ArrayList<>();
    /**
     * Last state sent for each player; setState compares against it, so a repeated start or stop
     * sends nothing.
     */
    private final EnumMap<AudioEvent.AudioType, PlayerState> states = new EnumMap<>(AudioEvent.AudioType.class);

    {
        // Both start STOPPED, so a stop before any start sends no event.
        states.put(AudioEvent.AudioType.LIVE, PlayerState.STOPPED);
        states.put(AudioEvent.AudioType.ON_DEMAND, PlayerState.STOPPED);
    }

    /**
     * Null before the first init and after releasePlayers; every method that touches a player
     * checks for null first.
     */
    private ExoPlayer livePlayer;
    private ExoPlayer onDemandPlayer;
    private Station liveStation;
    /**
     * Kept apart from ExoPlayer's own state, so isPlaying reads true right after startStreaming,
     * even while the stream is still buffering.
     */
    private boolean streaming = false;
    private String onDemandTitle;
    private String onDemandText;

    private MediaSession mediaSession;
    /**
     * Which player the shown notification belongs to, or null when none is shown; setState cancels
     * it only when that player stops.
     */
    private AudioEvent.AudioType notificationType;
    /**
     * Bumped by each showNotification; an artwork load that finishes after a newer notification
     * sees a different serial and is dropped.
     */
    private int notificationSerial = 0;

    public static class Monitor extends Observable {
        /**
         * Observable notifies only after setChanged, so every string is delivered, even one equal
         * to the last.
         */
        void publish(String metadata) {
            setChanged();
            notifyObservers(metadata);
        }
    }

    private interface ImageCallback {
        void loaded(Bitmap bitmap);
    }

    // ================================================================================================
    // • Live ~
    // ------------------------------------------------------------------------------------------------

    /**
     * Prepares the station's stream ("streamHqUrl" when hq) without playing it, unless
     * playWhenReady is set.
     */
    public void initStream(Station station, boolean hq, boolean playWhenReady) {
        // The earlier live player is released along with its listener, so an old stream sends no
        // more metadata or errors.
        releasePlayer(livePlayer);
        liveStation = station;
        String url = station.getValue(hq ? "streamHqUrl" : "streamUrl");
        Log.d("initStream(" + url + ")");
        livePlayer = newPlayer(url, new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("live: " + error.getMessage());
                // Sets streaming false and sends STOPPED for LIVE, which also removes a live
                // notification.
                stopStreaming();
            }

            @Override
            public void onMetadata(Metadata metadata) {
                // One Metadata can hold several entries; only the ICY ones are published, with
                // their raw bytes decoded as UTF-8.
                for (int i = 0; i < metadata.length(); i++) {
                    if (metadata.get(i) instanceof IcyInfo) {
                        monitor.publish(new String(((IcyInfo) metadata.get(i)).rawMetadata, StandardCharsets.UTF_8));
                    }
                }
            }
        });
        // Without playWhenReady the player is only prepared and buffering, and no PLAYING event is
        // sent.
        if (playWhenReady) startStreaming();
    }

    public void startStreaming() {
        if (livePlayer == null) return;
        // After stop() or an error ExoPlayer is back in STATE_IDLE and needs prepare again before
        // play; a fresh player from newPlayer is already prepared.
        if (livePlayer.getPlaybackState() == Player.STATE_IDLE) livePlayer.prepare();
        livePlayer.play();
        streaming = true;
        setState(AudioEvent.AudioType.LIVE, PlayerState.PLAYING);
    }

    public void stopStreaming() {
        // stop() keeps the player and its media item, so startStreaming can prepare and play it
        // again.
        if (livePlayer != null) livePlayer.stop();
        streaming = false;
        setState(AudioEvent.AudioType.LIVE, PlayerState.STOPPED);
    }

    /**
     * True from startStreaming until stopStreaming or a failure of the stream.
     */
    public boolean isPlaying() {
        return streaming;
    }

    /**
     * Milliseconds of audio that the live player holds ahead of what it plays.
     */
    public long getBufferTime() {
        // ExoPlayer's buffered duration ahead of the current position; 0 with no player.
        return livePlayer == null ? 0 : livePlayer.getTotalBufferedDuration();
    }

    // ================================================================================================
    // • On demand ~
    // ------------------------------------------------------------------------------------------------

    public void initOnDemand(String title, String text, String url) {
        releasePlayer(onDemandPlayer);
        onDemandTitle = title;
        onDemandText = text;
        onDemandPlayer = newPlayer(url, new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Only starts are reported here; a pause is not, and STOPPED comes through
                // stopOnDemand, from the end of the clip, an error or a caller.
                if (isPlaying) setState(AudioEvent.AudioType.ON_DEMAND, PlayerState.PLAYING);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // STATE_ENDED means the clip played to its end.
                if (playbackState == Player.STATE_ENDED) stopOnDemand();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("on demand: " + error.getMessage());
                stopOnDemand();
            }
        });
    }

    public void startOnDemand() {
        // No event is sent here; PLAYING follows from onIsPlayingChanged once ExoPlayer actually
        // plays.
        if (onDemandPlayer != null) onDemandPlayer.play();
    }

    public void stopOnDemand() {
        if (onDemandPlayer != null) onDemandPlayer.stop();
        setState(AudioEvent.AudioType.ON_DEMAND, PlayerState.STOPPED);
    }

    /**
     * Length of the clip in milliseconds, 0 while it is not known.
     */
    public int getOnDemandDuration() {
        // getDuration is negative until the length is known, and max turns that into 0; the int
        // cast holds clips up to 2,147,483,647 ms, about 24.8 days.
        return onDemandPlayer == null ? 0 : (int) Math.max(0, onDemandPlayer.getDuration());
    }

    // ================================================================================================
    // • Events ~
    // ------------------------------------------------------------------------------------------------

    public void addAudioEventListener(AudioEventListener listener) {
        // A listener added twice is kept once, so one remove takes it out.
        if (!audioEventListeners.contains(listener)) audioEventListeners.add(listener);
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        audioEventListeners.remove(listener);
    }

    /**
     * Sends a change of a player's state to the listeners; a player that stops takes its
     * notification with it.
     */
    private void setState(AudioEvent.AudioType type, PlayerState state) {
        // An unchanged state sends no event and leaves the notification alone.
        if (states.get(type) == state) return;
        states.put(type, state);
        // Only a stop of the player that owns the notification removes it; a stop of the other
        // player leaves it showing.
        if (state == PlayerState.STOPPED && notificationType == type) {
            notificationManager().cancel(NOTIFICATION_ID);
            notificationType = null;
        }
        AudioEvent event = new AudioEvent(type, state);
        // a listener may remove itself while it is told
        for (AudioEventListener listener : new ArrayList<>(audioEventListeners)) {
            listener.audioEventReceived(event);
        }
    }

    // ================================================================================================
    // • Notification and remote control ~
    // ------------------------------------------------------------------------------------------------

    public void updateStreamingNotification(int smallIcon, String imageUrl, String title, String text) {
        // Shows the text at once and swaps in the artwork once Glide has loaded it.
        showNotification(AudioEvent.AudioType.LIVE, smallIcon, imageUrl, null, title, text);
    }

    public void updateStreamingNotification(int smallIcon, int largeIcon) {
        // The large icon is decoded from the resource at once; the title is the live station's
        // "name", or null before initStream.
        showNotification(AudioEvent.AudioType.LIVE, smallIcon, null, BitmapFactory.decodeResource(getResources(), largeIcon),
                liveStation == null ? null : liveStation.getValue("name"), null);
    }

    public void updateOnDemandNotification(int smallIcon, String imageUrl) {
        showNotification(AudioEvent.AudioType.ON_DEMAND, smallIcon, imageUrl, null, onDemandTitle, onDemandText);
    }

    public void updateStreamingRemoteControl(String imageUrl) {
        final String title = liveStation == null ? null : liveStation.getValue("name");
        // The title is read now; the media session changes only after the image has loaded, with
        // no artist line.
        loadImage(imageUrl, bitmap -> updateStreamingRemoteControl(bitmap, title, null));
    }

    public void updateStreamingRemoteControl(Bitmap bitmap, String title, String text) {
        if (mediaSession == null) {
            // Created and activated on first use, then kept until releasePlayers.
            mediaSession = new MediaSession(this, CHANNEL_ID);
            mediaSession.setActive(true);
        }
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, text)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap)
                .build());
    }

    public void updateOnDemandRemoteControl(String imageUrl) {
        final String title = onDemandTitle;
        final String text = onDemandText;
        // Title and text are captured now, so a later initOnDemand does not change what this load
        // shows; both players share the one session, and the last update wins.
        loadImage(imageUrl, bitmap -> updateStreamingRemoteControl(bitmap, title, text));
    }

    /**
     * Shows the one ongoing notification at once, then again with the artwork from imageUrl
     * unless another notification has come in between.
     */
    private void showNotification(AudioEvent.AudioType type, int smallIcon, String imageUrl, Bitmap largeIcon, String title, String text) {
        final NotificationManager manager = notificationManager();
        // Notification channels exist from API 26; this one is created once, at low importance,
        // with a localised name.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The serial is taken before notify so that the artwork callback below can compare it.
        final int serial = ++notificationSerial;
        notificationType = type;
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build());
        if (imageUrl != null) {
            loadImage(imageUrl, bitmap -> {
                // Example: a live notification takes serial 3 and starts a load; an on-demand one
                // then takes 4; the live image arrives, 3 differs from 4, and it is dropped. A
                // stop in between clears notificationType and drops it too.
                if (serial == notificationSerial && notificationType == type) {
                    // The repeat call passes a null imageUrl, so it shows the bitmap and starts no
                    // further load.
                    showNotification(type, smallIcon, null, bitmap, title, text);
                }
            });
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void loadImage(String url, final ImageCallback callback) {
        // Glide bound to the application context ties the load to the process rather than to a
        // screen; the result arrives on the main thread, and a failed load calls nothing, leaving
        // the notification without artwork.
        Glide.with(this).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                callback.loaded(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    // ================================================================================================
    // • Players ~
    // ------------------------------------------------------------------------------------------------

    private ExoPlayer newPlayer(String url, Player.Listener listener) {
        // The player is prepared at once, so its stream starts buffering as soon as it is created.
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        player.addListener(listener);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        return player;
    }

    private void releasePlayer(ExoPlayer player) {
        if (player != null) player.release();
    }

    /**
     * Stops both players and lets go of them, the notification and the media session.
     */
    protected void releasePlayers() {
        // Stopping first sends the STOPPED events and lets setState cancel the notification before
        // the players go.
        stopOnDemand();
        stopStreaming();
        releasePlayer(onDemandPlayer);
        releasePlayer(livePlayer);
        // Nulled so that later start and stop calls take their null paths.
        onDemandPlayer = livePlayer = null;
        // Cancelled here too, since a notification can be showing for a player that was already
        // stopped, and setState then sends nothing.
        notificationManager().cancel(NOTIFICATION_ID);
        if (mediaSession != null) mediaSession.release();
        mediaSession = null;
    }
}
