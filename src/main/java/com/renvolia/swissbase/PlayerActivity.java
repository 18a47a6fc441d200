/*
 * Shows the track now on air and lets the user preview it, switch stream quality, or leave with
 * Back, a close button or a downward fling. It observes the app's tracks feed and redraws the
 * now-playing panel on the UI thread after each notification. Starting a preview stops the live
 * stream if it was playing and records that in isPlaying. An on-demand PLAYING event starts a
 * frame-by-frame progress animation in imgPrelisten. An on-demand STOPPED event or a manual stop
 * resets the button and restarts the live station if it had been playing. The click handlers and
 * the audio-event callback share preListening and currentOnDemandState to keep these steps in
 * step.
 */
package com.renvolia.swissbase;

import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.swissbase.model.ATTracksItem;
import com.renvolia.swissbase.utils.GlideApp;

import java.util.Observable;

public class PlayerActivity extends SwissRadioActivity
        implements AudioEventListener, GestureDetector.OnGestureListener {

    /**
     * Last track read from the feed in updateNowPlaying; the preview button uses its previewUrl,
     * title, artist and imageUrl.
     */
    private ATTracksItem.NowPlaying currentTrack = null;

    private GestureDetectorCompat mDetector;

    /**
     * Last on-demand state seen, used to drop repeated events; reset to STOPPED by hand when a
     * preview is stopped here.
     */
    private StreamingApplication.PlayerState currentOnDemandState = StreamingApplication.PlayerState.STOPPED;
    private StreamingApplication.PlayerState currentStreamingState = StreamingApplication.PlayerState.STOPPED;

    private ImageButton btnBuy;
    private ImageButton btnPrelisten;
    private ImageView imgPrelisten;

    /**
     * True from a preview start until it stops, whether through the preview button, the play/stop
     * button, onDestroy or an on-demand STOPPED event.
     */
    private boolean preListening = false;
    /**
     * Whether live audio was playing when the preview started, so stopping the preview can restart
     * the station.
     */
    private boolean isPlaying = false;

    /**
     * Milliseconds between preview animation frames, recomputed from the on-demand duration in
     * startAnimationTimer.
     */
    private int animInterval = 1000;
    private int animFrame = 0;
    /**
     * Number of preview frames; the animation shows indices 0 through animFramesTotal - 1.
     */
    private int animFramesTotal = SwissRadioMainApplication.ANIM_FRAMES.length;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so this screen slides up over the previous one.
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out_long);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        // With no app, the view fields below stay null; the null checks in onDestroy,
        // updateNowPlaying and onTouchEvent cover this.
        if (app == null) return;

        if (app.frameworkInitialised) {

            // Feed notifications then arrive in update(); the observer is removed again in
            // onDestroy.
            swissRadioApp.tracksFeed.addObserver(this);

            ImageButton btnHq = findViewById(R.id.btnHq);
            // The HQ button starts selected when the StreamHq setting is on.
            btnHq.setSelected(app.settings.getBoolean("StreamHq"));

            btnPrelisten = findViewById(R.id.btnPrelisten);
            imgPrelisten = findViewById(R.id.imgPrelisten);

            btnBuy = findViewById(R.id.btnBuy);

            // This activity is its own gesture listener; onTouchEvent feeds touches to the
            // detector.
            mDetector = new GestureDetectorCompat(this, this);

            stopButtonResourceId = R.drawable.pause_button;

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws from the feed's current now-playing track whenever the screen comes to the
        // front.
        updateNowPlaying();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {

        // Teardown stops any preview regardless of state: it unregisters from the feed and from
        // audio events, stops on-demand playback and the frame timer, but does not restart the
        // live station.
        swissRadioApp.tracksFeed.deleteObserver(this);
        stopAnimationTimer();

        Log.d("PRE Pre-listen (STOP)");

        preListening = false;

        app.removeAudioEventListener(this);

        app.stopOnDemand();
        // The views are only looked up when the framework was initialised at create time.
        if (imgPrelisten != null) {
            imgPrelisten.setImageBitmap(null);
            btnPrelisten.setImageResource(R.drawable.player_prelisten_button);
        }
        stopAnimationTimer();

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            // Called after finish so the closing screen slides out upward.
            overridePendingTransition(0, R.anim.slide_out_up);
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPlayStopButtonListener(View v) {

        Log.d("onPlayStopButtonListener()");

        try {

            // The inherited play/stop handling runs first; an active preview is then stopped like
            // the preview button does, but the station is not restarted here.
            super.onPlayStopButtonListener(v);

            if (preListening) {

                Log.d("PRE Pre-listen (STOP)");

                preListening = false;

                // The listener is removed before stopOnDemand, so the STOPPED event is not seen
                // and the state is recorded by hand.
                app.removeAudioEventListener(this);
                currentOnDemandState = StreamingApplication.PlayerState.STOPPED;

                app.stopOnDemand();
                imgPrelisten.setImageBitmap(null);
                btnPrelisten.setImageResource(R.drawable.player_prelisten_button);
                stopAnimationTimer();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Also used by onFling, which passes a null view.
     */
    public void onCloseButtonClickListener(View v) {

        finish();
        overridePendingTransition(0, R.anim.slide_out_up);

    }

    public void onPrelistenButtonClickListener(View v) {

        // Previews need a track on air with a URL starting with "http". updateNowPlaying uses
        // the same test to grey the button.
        if (currentTrack == null || currentTrack.previewUrl == null) return;
        if (!currentTrack.previewUrl.startsWith("http")) return;

        // A second tap on an active preview stops it; otherwise a new preview starts.
        if (preListening) {

            Log.d("PRE Pre-listen (STOP)");

            preListening = false;

            app.removeAudioEventListener(this);
            // The listener is gone before STOPPED is sent, so it is recorded here.
            currentOnDemandState = StreamingApplication.PlayerState.STOPPED;

            app.stopOnDemand();
            imgPrelisten.setImageBitmap(null);
            btnPrelisten.setImageResource(R.drawable.player_prelisten_button);
            stopAnimationTimer();

            // Restarts the live station only if it was playing when the preview began.
            if (isPlaying) swissRadioApp.initStation(true);

        } else {

            Log.d("PRE Pre-listen (START)");

            preListening = true;

            // Registered before the on-demand player starts so its PLAYING event is received.
            app.addAudioEventListener(this);
            // Records whether live audio was on and stops it, so the preview does not play over
            // it.
            if (app.isPlaying()) {
                isPlaying = true;
                app.stopStreaming();
            } else isPlaying = false;

            // The button shows a blank image while buffering; the stop image replaces it on
            // PLAYING.
            btnPrelisten.setImageResource(R.drawable.ssatr_player_prelisten_blank);

            // The buffering animation runs in imgPrelisten until PLAYING replaces it with the
            // progress frames.
            AnimationDrawable drawable = (AnimationDrawable) app.getResources().getDrawable(R.drawable.anim_prelisten_buffering);

            imgPrelisten.setImageDrawable(drawable);
            drawable.start();

            Log.d("PRE title: " + currentTrack.title);
            Log.d("PRE hook_url: " + currentTrack.previewUrl);

            // The on-demand title is "artist - title"; for example, artist "A" and title "B" give
            // "A - B".
            app.initOnDemand(app.currentStation.getValue("name"), currentTrack.artist + " - " + currentTrack.title, currentTrack.previewUrl);
            app.startOnDemand();

            app.updateOnDemandRemoteControl(currentTrack.imageUrl);
            app.updateOnDemandNotification(R.drawable.status, currentTrack.imageUrl);

        }

    }

    /**
     * Flips the StreamHq setting and the button's selection together and saves the setting; it
     * then reloads the station, stopping a playing stream and restarting it with true, or
     * initialising with false when idle.
     */
    public void onHqButtonListener(View v) {

        Log.d("onHqButtonListener()");

        ImageButton btnHq = (ImageButton) v;

        if (app.settings.getBoolean("StreamHq")) {
            app.settings.set("StreamHq", false);
            btnHq.setSelected(false);
        } else {
            app.settings.set("StreamHq", true);
            btnHq.setSelected(true);
        }

        app.settings.save();

        if (app.isPlaying()) {
            app.stopStreaming();
            swissRadioApp.initStation(true);
        } else
            swissRadioApp.initStation(false);

    }

    @Override
    public void update(Observable observable, Object data) {

        // Feed notifications are posted with runOnUiThread because view changes must run on the UI
        // thread; other observables go to the superclass.
        if (observable == swissRadioApp.tracksFeed) {

            runOnUiThread(new Runnable() {
                public void run() {
                    updateNowPlaying();
                }

            });
        } else super.update(observable, data);

    }

    private void updateNowPlaying() {

        // currentTrack is replaced before the null check, so an empty feed clears it and blocks
        // previews while leaving the panel as it was.
        currentTrack = swissRadioApp.tracksFeed.getNowPlayingTrack();

        if (app == null || currentTrack == null) return;

        LinearLayout lytNowPlaying = findViewById(R.id.lytNowPlaying);

        TextView txtTime = lytNowPlaying.findViewById(R.id.txtTime);
        TextView txtTitle = lytNowPlaying.findViewById(R.id.txtTitle);
        TextView txtArtist = lytNowPlaying.findViewById(R.id.txtArtist);
        ImageView imgArt = lytNowPlaying.findViewById(R.id.imgArt);
        ImageView imgPlaying = lytNowPlaying.findViewById(R.id.imgPlaying);
        ImageView btnOptions = lytNowPlaying.findViewById(R.id.btnOptions);

        // Style our now broadcasting button
        lytNowPlaying.setBackgroundColor(app.getResources().getColor(R.color.programme_onair_button_color));
        lytNowPlaying.setOnClickListener(onTrackClickListener);
        txtTime.setTextColor(app.getResources().getColor(R.color.programme_button_onair_time_text));
        txtTitle.setTextColor(app.getResources().getColor(R.color.programme_button_onair_title_text));
        txtArtist.setTextColor(app.getResources().getColor(R.color.programme_button_onair_artist_text));

        txtTime.setText(R.string.programme_onair);
        imgPlaying.setVisibility(View.VISIBLE);

        // The playing indicator's image must be an AnimationDrawable; it is started again on each
        // redraw.
        AnimationDrawable playing = (AnimationDrawable) imgPlaying.getDrawable();
        playing.start();

        txtTitle.setText(currentTrack.title);
        txtArtist.setText(currentTrack.artist);

        // Loads artwork from the unescaped URL, sized to the image view's current dimensions,
        // showing the fallback image while loading and on error.
        GlideApp.with(app)
                .load(getUrlFromPath(currentTrack.imageUrl))
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.ssatr_track_album_artwork_fallback)
                .apply(new RequestOptions()
                        .override(imgArt.getWidth(), imgArt.getHeight()))
                .error(R.drawable.ssatr_track_album_artwork_fallback)
                .into(imgArt);

        btnOptions.setVisibility(View.GONE);

        // The preview button is only looked up when the framework was initialised at create time.
        if (btnPrelisten == null) return;

        // Greys the preview button unless previewUrl starts with "http", matching the guard in
        // onPrelistenButtonClickListener.
        if (currentTrack.previewUrl == null) {
            btnPrelisten.setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
        } else if (!currentTrack.previewUrl.startsWith("http")) {
            btnPrelisten.setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
        } else btnPrelisten.clearColorFilter();

    }

    private String getUrlFromPath(String path) {

        return path.replace("\\/", "/");

    }


    @Override
    public void audioEventReceived(AudioEvent audioEvent) {

        Log.d("PRE audioEventReceived()");
        Log.d("PRE state: " + audioEvent.state.name());
        Log.d("PRE type: " + audioEvent.type.name());

        // Only ON_DEMAND events are handled; live events fall to default.
        switch (audioEvent.type) {

            default:
                break;

            case ON_DEMAND:

                // An event repeating the last state is ignored; a preview stopped by hand records
                // STOPPED itself.
                if (currentOnDemandState == audioEvent.state) return;
                currentOnDemandState = audioEvent.state;

                switch (audioEvent.state) {

                    default:
                        break;

                    // During a preview, PLAYING swaps in the stop image and starts the frame timer
                    // on the UI thread.
                    case PLAYING:
                        if (preListening) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.d("PRE run()");

                                    btnPrelisten.setImageResource(R.drawable.player_prelisten_stop_button);
                                    startAnimationTimer();

                                }
                            });
                        }
                        break;

                    case STOPPED:
                        // Cleared at once on the event's thread; the view reset and unregistering
                        // are posted to the UI thread.
                        preListening = false;

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                Log.d("PRE run()");

                                imgPrelisten.setImageBitmap(null);
                                btnPrelisten.setImageResource(R.drawable.player_prelisten_button);
                                stopAnimationTimer();

                                app.removeAudioEventListener(PlayerActivity.this);

                            }
                        });
                        // The station restart happens on the event's thread, not in the posted
                        // block.
                        if (isPlaying) swissRadioApp.initStation(true);
                        break;

                }
                break;

        }
    }

    /**
     * Splits the on-demand duration evenly over the frames, treated as milliseconds by
     * postDelayed; for example, 30000 over 10 frames gives 3000 per frame. It then shows frame 0
     * and schedules the first tick.
     */
    private void startAnimationTimer() {

        int duration = app.getOnDemandDuration();

        animFrame = 0;
        animInterval = duration / animFramesTotal;

        imgPrelisten.setImageResource(SwissRadioMainApplication.ANIM_FRAMES[animFrame]);
        handler.postDelayed(this.animationTimer, animInterval);
    }

    private void stopAnimationTimer() {
        // Removes any pending tick; it has no effect when none is pending.
        handler.removeCallbacks(this.animationTimer);
    }

    /**
     * Each tick advances one frame; with 10 frames, the tick showing index 9 schedules no more, so
     * the animation rests on the last frame.
     */
    Runnable animationTimer = new Runnable() {
        @Override
        public void run() {

            animFrame++;
            imgPrelisten.setImageResource(SwissRadioMainApplication.ANIM_FRAMES[animFrame]);

            // Only schedule another tick while a next frame exists
            if (animFrame + 1 < animFramesTotal) {

                handler.postDelayed(animationTimer, animInterval);

            }

        }

    };

    /**
     * Set on the now-playing panel by updateNowPlaying; a tap only logs.
     */
    private View.OnClickListener onTrackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d("onTrackClickListener()");

        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event){

        // The detector exists only if setup ran in onCreate; the superclass still receives every
        // touch.
        if (mDetector != null) mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        Log.d("e1.getY(): " + e1.getY());
        Log.d("e2.getY(): " + e2.getY());

        // Y grows downward on Android, so a fling that ends lower than it started, a downward
        // swipe, closes the screen like the close button.
        if (e2.getY() > e1.getY()) {
            onCloseButtonClickListener(null);
            return true;
        } else return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

}
