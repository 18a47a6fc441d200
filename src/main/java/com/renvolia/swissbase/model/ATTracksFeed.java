package com.renvolia.swissbase.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.JSONFeed;
import com.renvolia.swissbase.SwissRadioMainApplication;
import com.renvolia.swissbase.utils.ATUtils;
import com.renvolia.swissbase.utils.DateTimeManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Playout feed. After each parse it picks the now-playing track, splits the rest into justPlayed
 * and nextPlaying, and schedules a re-fetch for when the current track should change.
 */
public class ATTracksFeed extends JSONFeed implements Observer {

	public static final String TAG = "ATTracksFeed";

	/**
	 * Intervals are in milliseconds: 30 * 1000 is 30 s.
	 */
	private static final int DEFAULT_UPDATE_INTERVAL = 30 * 1000;
	private static final int DEFAULT_FEED_INTERVAL = 30 * 1000;
	/**
	 * A floor on the timer delay, so an interval that is already past or near zero cannot post a
	 * tight loop.
	 */
	private static final int MINIMUM_EXPIRY_INTERVAL = 1000;
	private static final String DEFAULT_METADATA_STRUCTURE = "#TITLE# - #ARTIST#";
	
	private SwissRadioMainApplication atApp = SwissRadioMainApplication.getInstance();
	private DateTimeManager dateTimeManager = new DateTimeManager(Locale.getDefault());
	
	private ATTracksItem mTracks;
	private ATTracksItem.NowPlaying nowPlayingItem = null;
	private int nowPlayingItemIdx = 0;
	private ArrayList<ATTracksItem.NowPlaying> allTracks = new ArrayList<>();
	private ArrayList<ATTracksItem.NowPlaying> justPlayed = new ArrayList<>();
	private ArrayList<ATTracksItem.NowPlaying> nextPlaying = new ArrayList<>();
	
	private String metadataStructure = DEFAULT_METADATA_STRUCTURE;
	private String currentMetadata = null;
	
	private boolean useSyncValue = true;
	private long streamDelay = 0;
	private long feedDelay = 0;
	private long additionalBufferDelay = 0;
	
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable playoutItemExpiryTimerTask =  new Runnable(){
		
        @Override
        public void run() {
        	if (atApp == null) return;
        	
        	// In the background and not playing: just check again later
        	if (!SwissRadioMainApplication.isBackground() || atApp.isPlaying()) {
                // stopFeed cancels the pending timer and removes the monitor observer. startFeed
                // adds the observer back before fetching.
                try {
                    stopFeed();
                    startFeed();
                } catch (OutOfMemoryError e) {
                    // Running out of memory during a re-fetch ends the whole process.
                    System.exit(0);
                }
            } else {
                // Re-arms a 30 s check without fetching.
                startPlayoutItemExpiryTimerTask(DEFAULT_UPDATE_INTERVAL);
            }
        }
    };
    
	public boolean isUseSyncValue() {
		return useSyncValue;
	}
	public void setUseSyncValue(boolean useSyncValue) {
		this.useSyncValue = useSyncValue;
	}
	
	public long getStreamDelay() {
		return streamDelay;
	}
	public void setStreamDelay(long streamDelay) {
		// Takes seconds and stores milliseconds, so setStreamDelay(5) stores 5000. setFeedDelay
		// works the same way.
		this.streamDelay = streamDelay * 1000;
	}
	
	public long getFeedDelay() {
		return feedDelay;
	}
	public void setFeedDelay(long feedDelay) {
		this.feedDelay = feedDelay * 1000;
	}
	
	public long getAdditionalBufferDelay() {
		return additionalBufferDelay;
	}
	public void setAdditionalBufferDelay(long additionalBufferDelay) {
		// Stored as given. getDelay adds it to millisecond values, so pass milliseconds.
		this.additionalBufferDelay = additionalBufferDelay;
	}
	
	public String getMetadataStructure() {
		return metadataStructure;
	}
	public void setMetadataStructure(String metadataStructure) {
		this.metadataStructure = metadataStructure;
	}
	
	@Override
	public void setUrl(String url) {
		Log.d(TAG, "TRACKS setUrl (" + url + ")");
		
		super.setUrl(url);
	}
	
	@Override
	public void startFeed() {
		Log.d(TAG, "TRACKS startFeed ()");
	    // Observable.addObserver ignores an observer that is already registered, so repeated
	    // startFeed calls do not duplicate it.
	    atApp.monitor.addObserver(this);
		
	    super.startFeed();
	}
	
	@Override
	public void stopFeed() {
		Log.d(TAG, "TRACKS stopFeed ()");
		
		super.stopFeed();
		
		stopPlayoutItemExpiryTimerTask();
		
		if (atApp != null){
		    if (atApp.monitor != null){
                atApp.monitor.deleteObserver(this);
            }
		}
	}
	
	@Override
	public void parseData(InputStream in) {
		Log.d(TAG, "TRACKS parseData ()");
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			Gson gson = new Gson();
			mTracks = gson.fromJson(reader, ATTracksItem.class);

		} catch (JsonSyntaxException ex){
			setChanged();
			// Observers receive either this exception or an ATTracksItem and must check the type.
			// The previous mTracks is kept.
			notifyObservers(ex);
			return;
		}

		processPlayoutData();
		processPlayoutItems();

		setChanged();
		notifyObservers(mTracks);
	}
	
	public ArrayList<ATTracksItem.NowPlaying> getNowPlayingItems() {
		return allTracks;
	}
	
	public ArrayList<ATTracksItem.NowPlaying> getJustPlayedItems(boolean includeNowPlaying) {
		ArrayList<ATTracksItem.NowPlaying> result = new ArrayList<ATTracksItem.NowPlaying>();
		
		if (includeNowPlaying) {
			if (nowPlayingItem != null) {
				// The now-playing item is left out when it already heads the list. Tracks are
				// compared by start time only.
				if (justPlayed.size() == 0 || nowPlayingItem.startTimeMs != justPlayed.get(0).startTimeMs) {
					result.add(nowPlayingItem);
				}
			}
		}
		
		result.addAll(justPlayed);
		
		return result;
	}
	
	public ArrayList<ATTracksItem.NowPlaying> getNextPlayingItems(boolean includeNowPlaying) {
		ArrayList<ATTracksItem.NowPlaying> result = new ArrayList<ATTracksItem.NowPlaying>();
		
		if (includeNowPlaying) {
			if (nowPlayingItem != null) {
				// Same start-time duplicate check as in getJustPlayedItems.
				if (nextPlaying.size() == 0 || nowPlayingItem.startTimeMs != nextPlaying.get(0).startTimeMs) {
					result.add(nowPlayingItem);
				}
			}
		}
		
		result.addAll(nextPlaying);
		
		return result;
	}
	
	public ATTracksItem.NowPlaying getNowPlayingTrack() {
		return nowPlayingItem;
	}
	
	private long getDelay() {
		// Total lag in milliseconds. For example, a 5 s stream delay plus a 2000 ms buffer time
		// gives 7000.
		return feedDelay + streamDelay + additionalBufferDelay + atApp.getBufferTime();
	}
	
	private void processPlayoutData() { // Initialise track times and sort the tracks
		if (mTracks == null) return;
		
        if (mTracks.nowplaying != null) {
            if (mTracks.nowplaying.size() > 0) {
                for (ATTracksItem.NowPlaying item : mTracks.nowplaying) {
                	item.initTimeDuration(dateTimeManager);
                }
			}

            // Sort tracks
            Collections.sort(mTracks.nowplaying, new TrackTimeComparator());
        }
    }
	
	private void processPlayoutItems() {
		if (mTracks == null || mTracks.nowplaying == null) return;
		
		int newItemIdx = 0; // item idx
        ATTracksItem.NowPlaying newItem = null; // item (accounting for syncvalue/feeddelay/streamdelay etc.)
        long nextMs = -1; // Track millisecond from next item
        long feedInterval = DEFAULT_FEED_INTERVAL; // Feed update interval
        // Shifts the clock back by the server offset and the delay, so matching follows what the
        // listener hears rather than the feed's clock.
        long now = System.currentTimeMillis() - getHttpServerOffset() - getDelay(); // Adjust time by (streamdelay + feeddelay + httpserveroffset)
        Map<String, String> metadata = ATUtils.parseMetadata(currentMetadata); // Match metadata item
        ATTracksItem.NowPlaying matchedByTime = null; // Hold a match against time (i.e. mark what we suspect is a match until we've run through the tracks to check if there's a sync match)
        ATTracksItem.NowPlaying matchedByValue = null; // Hold a match against sync value
        String metadataString = null; // Held metadata

        if (isUseSyncValue() && metadata.containsKey("StreamTitle")) { // Make metadata String
            metadataString = metadata.get("StreamTitle").trim();
        }
        
        for (int i=0; i<mTracks.nowplaying.size(); i++) { // Iterate over tracks
        	ATTracksItem.NowPlaying item = mTracks.nowplaying.get(i);
        	
        	
            if (isUseSyncValue() && metadataString != null) { // Try matching item by sync value first
            	// Builds the expected stream title. With the default structure, title "Song" and
            	// artist "Band" give "Song - Band". A null artist or title throws here.
            	String itemSync = metadataStructure.replace("#ARTIST#", item.artist).replace("#TITLE#", item.title); // Artist + title from track
                if (itemSync != null) {
                    if (itemSync.toLowerCase().equalsIgnoreCase(metadataString.toLowerCase())) {
                        matchedByValue = item;
                        newItem = item; // Mark tracks match block
                        newItemIdx = i;
                        Log.d(TAG, "TRACKS Now playing item was matched by sync value");
                        break;
                    }
                }
            }
			
            // The window is exclusive at both ends, so a track starting exactly at now is not
            // matched by time.
            if (newItem == null && now > item.startTimeMs && now < item.endTimeMs) { // Match by playout time next if needed
                // With sync in use, the loop keeps going so a later sync-value match can override
                // the time match. A later time window cannot replace it.
                if (isUseSyncValue()) { // Keep looking for a sync value match
                	matchedByTime = item;
                    newItem = item; // Mark tracks match block
                    newItemIdx = i;
                } else { // No sync value in use, accept the time match
                    matchedByTime = item;
                    newItem = item; // Mark tracks match block
                    newItemIdx = i;
                    break;
                }
            }

            // Get start time from next on mTracks list
            if (now < item.startTimeMs) {
                // The list is newest first, so the last assignment leaves the earliest future
                // start time.
                nextMs = item.startTimeMs;
            }
        }
        
        // Prefer a sync value match over a time match
        if (matchedByValue == null && isUseSyncValue()) {
            if (matchedByTime != null) {
                Log.d(TAG, "TRACKS Now playing item was matched by time instead of by sync value");
            }
        } else if (matchedByValue != null) {
        	newItem = matchedByValue;
        }
        
        if (newItem != null) { // Set next NowPlaying(real) current item
            nowPlayingItem = newItem;
            nowPlayingItemIdx = newItemIdx;

            // Set feed update interval to time until next mTracks item
            if (nextMs > -1 && nextMs < newItem.endTimeMs) { // Next item starts before current item ends
                feedInterval = nextMs - now;
            } else if (newItem.endTimeMs > now) { // Current item ends after now
                feedInterval = newItem.endTimeMs - now;
            } else if (nextMs > -1 && nextMs > now) {
                feedInterval = nextMs - now;
            }

            justPlayed.clear();
            // Entries after the current index started earlier; they are kept newest first.
            if (mTracks.nowplaying.size() - newItemIdx - 1 > 0) {
    			for (int j=newItemIdx+1; j<mTracks.nowplaying.size(); j++) {
    				justPlayed.add(mTracks.nowplaying.get(j));
    			}
    		}

            nextPlaying.clear();
            if (newItemIdx > 0) {
    			// Walks from the track just after the current one to index 0, so nextPlaying
    			// is ordered soonest first.
    			for (int j=newItemIdx-1; j>=0; j--) {
    				nextPlaying.add(mTracks.nowplaying.get(j));
    			}
    		}
        } else { // No current NowPlaying
            // newItem is null here, so the now-playing item is cleared and the tracks are split
            // by start time alone.
            nowPlayingItem = newItem;
            
            justPlayed.clear();
            nextPlaying.clear();
            for (ATTracksItem.NowPlaying item : mTracks.nowplaying) {
                if (now > item.startTimeMs) {
                	justPlayed.add(item);
                } else {
                	// Inserted at the front, so nextPlaying is soonest first as above.
                	nextPlaying.add(0, item);
                }
            }

            // nextMs stays -1 when no track starts in the future. The 30 s default is then kept.
            if (nextMs != -1) {
                feedInterval = nextMs - now;
            }
        }

        allTracks.clear();
        allTracks.addAll(mTracks.nowplaying);
        // allTracks is oldest first, the reverse of the sorted feed order.
        Collections.reverse(allTracks);
        
        setChanged();
		// parseData notifies again with the same mTracks after this returns.
		notifyObservers(mTracks);
		
        // Start next timer for playout item expiry
        Log.d(TAG, "TRACKS playoutItemExpiryInterval: "+feedInterval);
        if (feedInterval < MINIMUM_EXPIRY_INTERVAL) {
        	// For example, an interval of -5000 because the end time has already passed becomes
        	// 1000.
        	feedInterval = MINIMUM_EXPIRY_INTERVAL;
        }
        startPlayoutItemExpiryTimerTask((int) feedInterval);
    }

    public void startPlayoutItemExpiryTimerTask(int timeout) { // Start timer
    	if (playoutItemExpiryTimerTask != null) {
    		// Removing the pending run first keeps at most one expiry run queued.
    		handler.removeCallbacks(playoutItemExpiryTimerTask);
    		handler.postDelayed(playoutItemExpiryTimerTask, timeout);
    	}
    }
    
    private void stopPlayoutItemExpiryTimerTask() { // And stop/reset it
    	handler.removeCallbacks(playoutItemExpiryTimerTask);
    }
	
	@Override
	public void update(Observable observable, Object data) {
        if (observable == atApp.monitor) {
        	if (data instanceof String) {
        		String metadata = (String) data;
        		Log.d(TAG, "TRACKS newMetadata: " + metadata);
        		
        		// Only a change that is more than letter case triggers. The 100 ms timer then
        		// re-fetches, or just re-arms when in the background and not playing.
        		if (currentMetadata == null || !currentMetadata.equalsIgnoreCase(metadata)) {
        			Log.d(TAG, "TRACKS Metadata updated");
	        		currentMetadata = metadata;
	        		
	                // Restart the timer with a minimal duration
	                startPlayoutItemExpiryTimerTask(100);
        		}
        	}
        }
    }
	
	/**
	 * newInstance and init apply the same settings. Sync-value matching is off, so the current
	 * track is matched by time only.
	 */
	public static ATTracksFeed newInstance(SwissRadioMainApplication app, String url) {
		ATTracksFeed tracksFeed = new ATTracksFeed();
		tracksFeed.setCacheResult(app, false);
		tracksFeed.setCache(app, true);
		tracksFeed.setUpdateInterval(-1);
		tracksFeed.setFeedDelay(0);
		tracksFeed.setBackgroundUpdate(true);
		tracksFeed.setUseSyncValue(false); // Don't use sync
		tracksFeed.setUrl(url);

		return tracksFeed;
	}
	
	public void init(SwissRadioMainApplication app, String url) {
		Log.d(TAG, "TRACKS init(" + app + ", " + url + ")");
		
		// Replaces the application reference taken at construction.
		atApp = app;
		setCacheResult(app, false);
		setCache(app, true);
		setUpdateInterval(-1);
		setFeedDelay(0);
		setBackgroundUpdate(true);
		setUseSyncValue(false); // Don't use sync
		setUrl(url);
	}
	
	public class TrackTimeComparator implements Comparator<ATTracksItem.NowPlaying> {
		
		@Override
		public int compare(ATTracksItem.NowPlaying track0, ATTracksItem.NowPlaying track1) {
			// Orders tracks by descending start time. For example, a start of 2000 gives -1000
			// against 1000, so 2000 sorts first.
			return ((int) (track0.startTimeMs - track1.startTimeMs)) * -1;
		}
	}
	
	public int getNowPlayingItemIdx() {
		return nowPlayingItemIdx;
	}
	
}
