/*
 * Dialog with a single pre-listen button that plays a track's preview through the app's on-demand
 * player, pausing the live stream and restarting it afterwards. setTrack must be called before
 * showing, and a listener may be set too. A click toggles between starting playback and stopping
 * it. While active, the dialog is an audio event listener: audioEventReceived tracks ON_DEMAND
 * states, swaps the button art, runs a frame animation paced to the preview's duration and resumes
 * the station on STOPPED. onDestroy stops on-demand playback and the animation timer whatever the
 * state.
 */
package com.renvolia.swissbase.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.swissbase.R;
import com.renvolia.swissbase.SwissRadioMainApplication;
import com.renvolia.swissbase.model.ATTracksItem;

public class OptionsDialogFragment extends DialogFragment implements AudioEventListener {

    private SwissRadioMainApplication app;

    /**
     * Set by setListener or else taken from the host activity in onAttach, and told after every
     * valid click.
     */
    private OptionsDialogListener listener;

    private ATTracksItem.NowPlaying track;

    private LinearLayout lytButtons;
    private ImageButton btnPrelisten;
    private ImageView imgPrelisten;
    /**
     * True from a start click until a stop click or an ON_DEMAND STOPPED event.
     */
    private boolean preListening = false;
    /**
     * Whether the live stream was playing when the preview started, and so whether it is restarted
     * with initStation(true) once the preview ends.
     */
    private boolean isPlaying = false;
    /**
     * Last ON_DEMAND state seen, so repeated events with the same state are ignored.
     */
    private StreamingApplication.PlayerState currentOnDemandState = StreamingApplication.PlayerState.STOPPED;
    private StreamingApplication.PlayerState currentStreamingState = StreamingApplication.PlayerState.STOPPED;
    /**
     * Delay between animation frames, passed to postDelayed as milliseconds and recomputed in
     * startAnimationTimer.
     */
    private int animInterval = 1000;
    private int animFrame = 0;
    private int animFramesTotal = SwissRadioMainApplication.ANIM_FRAMES.length;
    /**
     * Built without a looper argument, so it posts to the looper of the thread that created the
     * fragment.
     */
    private Handler handler = new Handler();

    public interface OptionsDialogListener {
        public void onPrelistenClick();
    }

    public void setListener(OptionsDialogListener listener) {
        this.listener = listener;
    }

    public void setTrack(ATTracksItem.NowPlaying track) {
        this.track = track;
    }

    /**
     * A listener given through setListener before attaching is kept, and only when none was given
     * must the host activity supply one.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (this.listener == null) {
            try {
                // Use the host activity as the OptionsDialogListener so we can send events back
                listener = (OptionsDialogListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement OptionsDialogListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("PRE onCreateDialog()");

        app = SwissRadioMainApplication.getInstance();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        lytButtons = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_options, null);

        btnPrelisten = lytButtons.findViewById(R.id.btnPrelisten);
        imgPrelisten = lytButtons.findViewById(R.id.imgPrelisten);

        builder.setView(lytButtons);

        // Clears the overlay so only the button image shows until playback starts.
        imgPrelisten.setImageBitmap(null);

        btnPrelisten.setImageResource(R.drawable.options_prelisten_button);

        // A dialog that the system recreated has no track, as setTrack was not called. No
        // track, or a preview URL that is missing or not starting with "http", greys the
        // button, and the click handler repeats the same test, so a greyed button does nothing.
        if (track == null || track.previewUrl == null || !track.previewUrl.startsWith("http")) {
            btnPrelisten.setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
        } else {
            btnPrelisten.clearColorFilter();
        }

        btnPrelisten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (track != null && track.previewUrl != null && track.previewUrl.startsWith("http")) {

                    if (preListening) {
                        Log.d("PRE Pre-listen (STOP)");

                        preListening = false;
                        app.removeAudioEventListener(OptionsDialogFragment.this);
                        // The listener is gone before STOPPED is sent, so it is recorded here.
                        currentOnDemandState = StreamingApplication.PlayerState.STOPPED;

                        app.stopOnDemand();

                        imgPrelisten.setImageBitmap(null);
                        btnPrelisten.setImageResource(R.drawable.options_prelisten_button);

                        stopAnimationTimer();

                        // The live stream is restarted only if it was playing when the preview
                        // began.
                        if (isPlaying) {
                            app.initStation(true);
                        }

                    } else {
                        Log.d("PRE Pre-listen (START)");

                        preListening = true;

                        app.addAudioEventListener(OptionsDialogFragment.this);

                        // Live streaming is stopped before the preview starts, and whether it was
                        // running is recorded for later.
                        if (app.isPlaying()) {
                            isPlaying = true;
                            app.stopStreaming();
                        } else {
                            isPlaying = false;
                        }

                        btnPrelisten.setImageResource(R.drawable.ssatr_track_prelisten_blank);
                        // Buffering animation shown until PLAYING arrives, when
                        // startAnimationTimer replaces it with the first progress frame.
                        AnimationDrawable animBuffering = (AnimationDrawable) app.getResources().getDrawable(R.drawable.anim_prelisten_buffering);
                        imgPrelisten.setImageDrawable(animBuffering);
                        animBuffering.start();

                        Log.d("PRE title: " + track.title);
                        Log.d("PRE hook_url: " + track.previewUrl);

                        // The on-demand item is titled "artist - title" under the current
                        // station's name.
                        app.initOnDemand(app.currentStation.getValue("name"), track.artist + " - " + track.title,
                                track.previewUrl);

                        app.startOnDemand();

                        app.updateOnDemandRemoteControl(track.imageUrl);
                        app.updateOnDemandNotification(R.drawable.status, track.imageUrl);

                    }
                    // Reached after both start and stop, but only for a track with a usable
                    // preview URL.
                    listener.onPrelistenClick();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops on-demand playback even when no preview was started from this dialog.
        app.stopOnDemand();

        app.removeAudioEventListener(this);

        stopAnimationTimer();
    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        Log.d("PRE audioEventReceived()");

        Log.d("PRE state: " + audioEvent.state.name());
        Log.d("PRE type: " + audioEvent.type.name());

        if (audioEvent.type == AudioEvent.AudioType.ON_DEMAND) {
            // UI changes go through runOnUiThread, and with no activity only the state is
            // recorded.
            if (currentOnDemandState != audioEvent.state) {
                final Activity activity = getActivity();
                currentOnDemandState = audioEvent.state;
                switch (audioEvent.state) {
                    case PLAYING:
                        // PLAYING is acted on only while a preview is active, so a late PLAYING
                        // after a stop changes nothing.
                        if (preListening && activity != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("PRE run()");

                                    btnPrelisten.setImageResource(R.drawable.ssatr_player_prelisten_stop);

                                    startAnimationTimer();
                                }
                            });
                        }
                        break;
                    case STOPPED:
                        // Also covers a preview that ends by itself: the button resets, the
                        // listener is removed, and the station resumes if it had been playing.
                        preListening = false;

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("PRE run()");

                                    imgPrelisten.setImageBitmap(null);
                                    btnPrelisten.setImageResource(R.drawable.options_prelisten_button);

                                    app.removeAudioEventListener(OptionsDialogFragment.this);

                                    stopAnimationTimer();
                                }
                            });
                        }

                        if (isPlaying) {
                            app.initStation(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Spreads the frames evenly over the preview: a duration of 30000 with 10 frames gives 3000
     * between frames. A duration shorter than the frame count gives 0, and the frames then advance
     * with no delay.
     */
    private void startAnimationTimer() {

        int duration = app.getOnDemandDuration();

        animFrame = 0;

        animInterval = duration / animFramesTotal;

        imgPrelisten.setImageResource(SwissRadioMainApplication.ANIM_FRAMES[animFrame]);

        handler.postDelayed(animationTimer, animInterval);

    }

    /**
     * Removes pending ticks only, and callers reset the image themselves.
     */
    private void stopAnimationTimer() {

        handler.removeCallbacks(animationTimer);

    }

    /**
     * Shows one more frame per tick and stops posting after the last, leaving it shown. With 10
     * frames, the tick that would show frame 10 finds 10 not below 10 and ends.
     */
    Runnable animationTimer = new Runnable() {
        public void run() {
            animFrame++;
            if (animFrame < animFramesTotal) {
                imgPrelisten.setImageResource(SwissRadioMainApplication.ANIM_FRAMES[animFrame]);
                handler.postDelayed(animationTimer, animInterval);
            }
        }

    };

}
