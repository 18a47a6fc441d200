/*
 * Lists the track feed's now-playing items and keeps the list current and scrolled near the on-air
 * or last selected track. It observes app.tracksFeed from onCreateView to onDestroyView, and
 * listens for live audio events from onResume to onPause. Both paths refresh the adapter on the UI
 * thread. A row click stores the track and its index on app and tells the host activity, which
 * must implement OnTrackSelectedListener. A row's popup opens OptionsDialogFragment for that track
 * with this fragment as its listener, and the start-the-radio button toggles the live stream.
 */
package com.renvolia.swissbase.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.swissbase.R;
import com.renvolia.swissbase.list.NowPlayingItemAdapter;
import com.renvolia.swissbase.model.ATTracksItem;

import java.util.Observable;
import java.util.Observer;

public class ProgrammeFragment extends SwissRadioFragment implements Observer, OptionsDialogFragment.OptionsDialogListener, AudioEventListener {

    private OnTrackSelectedListener listener;

    private ListView lstProgramme;
    private NowPlayingItemAdapter adapter;
    /**
     * Track whose popup was opened last, handed to the dialog. It is separate from
     * app.selectedTrack, which only a row click sets.
     */
    private ATTracksItem.NowPlaying selectedTrack = null;

    public static ProgrammeFragment newInstance() {
        ProgrammeFragment fragment = new ProgrammeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_programme, container, false);
        if (app == null) {
            return rootView;
        }

        lstProgramme = rootView.findViewById(R.id.lstProgramme);
        // Built with the feed's current list; update later hands the adapter a fresh list through
        // notifyDataSetChanged(list).
        adapter = new NowPlayingItemAdapter(app.getApplicationContext(), R.id.txtTitle, app.tracksFeed.getNowPlayingItems());
        adapter.setOnMainClickListener(onTrackClickListener);
        adapter.setOnPopupClickListener(onPopupClickListener);
        adapter.setStartTheRadioClickListener(onStartTheRadioClickListener);
        lstProgramme.setAdapter(adapter);

        if (app != null && app.tracksFeed != null) {
            // Paired with deleteObserver in onDestroyView, so feed updates stop once the view is
            // gone.
            app.tracksFeed.addObserver(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (app != null && app.tracksFeed != null) {
            app.tracksFeed.deleteObserver(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnTrackSelectedListener, otherwise attaching fails with
        // a ClassCastException naming the activity; row clicks call it without a null check.
        try {
            listener = (OnTrackSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTrackSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Live audio events are received only while resumed, and onPause removes the listener.
        app.addAudioEventListener(this);
        if (rootView != null && adapter != null) {
            adapter.notifyDataSetChanged();
            // Rows are refreshed and the list recentred each time the fragment resumes, which
            // picks up a selection stored before leaving.
            centerNowPlaying();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        app.removeAudioEventListener(this);
    }

    @Override
    public void onPrelistenClick() {
        Log.d("onPrelistenClick()");
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("TRACKS update()");
        // Only the tracks feed is handled, and with no parent activity the update is dropped.
        if (observable == app.tracksFeed) {
            if (parentActivity != null) {
                Log.d("TRACKS observable == app.tracksFeed");
                parentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged(app.tracksFeed.getNowPlayingItems());
                        centerNowPlaying();
                    }
                });
            }
        }
    }

    /**
     * Scrolls later on the UI thread by posting to the list, and any exception, such as an empty
     * feed or an index out of range, is only logged.
     */
    private void centerNowPlaying() {
        if (lstProgramme != null) {
            lstProgramme.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        // A returned-from selection is shown once with two rows above it, then
                        // cleared to -1. Example: 5 puts row 3 at the top; 0 or 1 gives 0.
                        // Otherwise the feed's now-playing item is used the same way; its index
                        // counts in the feed's newest-first order, the list shows oldest first.
                        if (app.selectedTrackIdx >= 0) {
                            lstProgramme.setSelection(app.selectedTrackIdx >= 2 ? app.selectedTrackIdx - 2 : 0);
                            app.selectedTrackIdx = -1;
                        } else {
                            // Example: 20 items with now-playing index 0 give onAirIdx 19, and the
                            // list scrolls so row 17 is at the top.
                            int onAirIdx = app.tracksFeed.getNowPlayingItems().size() - 1 - app.tracksFeed.getNowPlayingItemIdx();
                            lstProgramme.setSelection(onAirIdx >= 2 ? onAirIdx - 2 : 0);
                        }
                    } catch (Exception e) {
                        Log.e("Exception:" + e.getMessage());
                    }
                }
            });
        }
    }

    private View.OnClickListener onTrackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onTrackClickListener()");
            // The row's view holder carries its position, which is stored as app.selectedTrackIdx
            // so centerNowPlaying brings that row back into view on return.
            int position = ((NowPlayingItemAdapter.TrackViewHolder) view.getTag()).position;
            app.selectedTrack = app.tracksFeed.getNowPlayingItems().get(position);
            app.selectedTrackIdx = position;
            listener.onTrackSelected();
        }
    };

    private View.OnClickListener onPopupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("PRE onPopupClickListener()");
            // The popup view's tag is the row position as an Integer.
            int position = (Integer) view.getTag();
            Log.d("PRE position:" + position);
            selectedTrack = app.tracksFeed.getNowPlayingItems().get(position);
            OptionsDialogFragment dialog = new OptionsDialogFragment();
            dialog.setListener(ProgrammeFragment.this);
            dialog.setTrack(selectedTrack);
            // Shown through the activity's fragment manager; the dialog calls back
            // onPrelistenClick here after each valid button press.
            dialog.show(parentActivity.getSupportFragmentManager(), "OptionsDialogFragment");
        }
    };

    private View.OnClickListener onStartTheRadioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onStartTheRadioClickListener()");
            // Any preview is stopped first, then the live stream is toggled: stopped if playing,
            // otherwise started. Rows and the options menu are refreshed to match.
            app.stopOnDemand();
            if (app.isPlaying()) {
                app.stopStreaming();
            } else {
                app.initStation(true);
            }
            adapter.notifyDataSetChanged();
            parentActivity.invalidateOptionsMenu();
        }
    };

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        // Only live stream events matter; PLAYING and STOPPED both just redraw the rows, and other
        // states are ignored.
        if (audioEvent.type == AudioEvent.AudioType.LIVE) {

            switch (audioEvent.state) {
                case PLAYING:
                    if (adapter != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                case STOPPED:
                    if (adapter != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Implemented by the host activity and called after a row click, once app.selectedTrack and
     * app.selectedTrackIdx are set.
     */
    public interface OnTrackSelectedListener {

        public void onTrackSelected();

    }

}
