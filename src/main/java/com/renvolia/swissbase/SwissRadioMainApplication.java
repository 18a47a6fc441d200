/*
 * Acts as the application singleton for the radio app: it holds the tracks feed and the
 * selected-track state, and it drives station streaming, sharing and the playback notification.
 * onCreate sets up logging only, while initApp does the heavier setup that the intro activity
 * calls when the framework is not yet initialised. initApp picks the audio library, registers
 * typefaces, subscribes this object to tracksFeed and decodes the notification logo. After that,
 * feed changes reach update, which refreshes the remote control and notification while audio
 * plays. initStation maps the stored streaming language to a station and (re)starts the stream.
 * clean removes the feed subscription and clears frameworkInitialised so the intro activity runs
 * initApp again. exit cleans up and then kills the process.
 */
package com.renvolia.swissbase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.LogConfig;
import com.renvolia.framework.view.TypefaceManager;
import com.renvolia.swissbase.model.ATTracksFeed;
import com.renvolia.swissbase.model.ATTracksItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is registered as an Observer of tracksFeed in initApp and removed in clean.
 */
public class SwissRadioMainApplication extends MainApplication implements Observer {
	
	// ================================================================================================
    // • Statics ~
    // ------------------------------------------------------------------------------------------------

	// modes
	public final static int PROGRAMME_MODE = 0;
    public final static int MUSICIANS_MODE = 1;
	
	// animations
	public final static int[] ANIM_FRAMES = { R.drawable.ssatr_track_prelisten_playing_00000, 
										 	  R.drawable.ssatr_track_prelisten_playing_00030, 
										 	  R.drawable.ssatr_track_prelisten_playing_00060,
										 	  R.drawable.ssatr_track_prelisten_playing_00090,
										 	  R.drawable.ssatr_track_prelisten_playing_00120,
										 	  R.drawable.ssatr_track_prelisten_playing_00150,
										 	  R.drawable.ssatr_track_prelisten_playing_00180,
										 	  R.drawable.ssatr_track_prelisten_playing_00210,
										 	  R.drawable.ssatr_track_prelisten_playing_00240,
										 	  R.drawable.ssatr_track_prelisten_playing_00270,
										 	  R.drawable.ssatr_track_prelisten_playing_00300,
										 	  R.drawable.ssatr_track_prelisten_playing_00330,
										 	  R.drawable.ssatr_track_prelisten_playing_00360,
										 	  R.drawable.ssatr_track_prelisten_playing_00390,
										 	  R.drawable.ssatr_track_prelisten_playing_00420,
										 	  R.drawable.ssatr_track_prelisten_playing_00450,
										 	  R.drawable.ssatr_track_prelisten_playing_00480,
										 	  R.drawable.ssatr_track_prelisten_playing_00510,
										 	  R.drawable.ssatr_track_prelisten_playing_00540,
										 	  R.drawable.ssatr_track_prelisten_playing_00570,
										 	  R.drawable.ssatr_track_prelisten_playing_00600,
										 	  R.drawable.ssatr_track_prelisten_playing_00630,
										 	  R.drawable.ssatr_track_prelisten_playing_00660,
										 	  R.drawable.ssatr_track_prelisten_playing_00690,
										 	  R.drawable.ssatr_track_prelisten_playing_00720,
										 	  R.drawable.ssatr_track_prelisten_playing_00750,
										 	  R.drawable.ssatr_track_prelisten_playing_00780,
										 	  R.drawable.ssatr_track_prelisten_playing_00810,
										 	  R.drawable.ssatr_track_prelisten_playing_00840,
										 	  R.drawable.ssatr_track_prelisten_playing_00870,
										 	  R.drawable.ssatr_track_prelisten_playing_00900 };
	
	// ================================================================================================
    // • Members ~
    // ------------------------------------------------------------------------------------------------
	
	// tracks
	public ATTracksFeed tracksFeed = new ATTracksFeed();

	
	/**
	 * The selected track starts as null, and its index starts at -1 to mark that no track is
	 * selected.
	 */
	public ATTracksItem.NowPlaying selectedTrack = null;
	public int selectedTrackIdx = -1;
	
	// remote buttons
	public Bitmap notificationImage = null;
	
	// ================================================================================================
	// • Static Methods ~
	// ------------------------------------------------------------------------------------------------
	
	/**
	 * Use this method to get the instance
	 */
	public static SwissRadioMainApplication getInstance() {
		// The result is the superclass's theApp cast to this type, so it is null when theApp is
		// null. Callers such as the intro activity check for that.
		return (SwissRadioMainApplication)theApp;
	}

	
	// ================================================================================================
    // • Init methods ~
    // ------------------------------------------------------------------------------------------------

	/**
     * Init log
     */
    @Override
    public void onCreate() {
    	// The superclass runs its own setup before the log is configured.
    	super.onCreate();
        
        // init log
        Log.init(this, new LogConfig() {
				@Override
				public HashSet<String> getPackagesToMute() {
					// An empty set mutes no packages.
					return (new HashSet<String>());
				}
				@Override
				public HashSet<Class<?>> getClassesToMute() {
					return null;
				}
				@Override
				public byte getLogLevel() {
					return 0;
				}
			});
    }
	
    
    /**
     * Init the app
     */
    public void initApp() {
    	// init stream type
		StreamingService.setAudioLibrary(AudioService.AudioLibrary.EXO);
		
    	// init typefaces
		TypefaceManager.addTypeface(getApplicationContext(), "srgssrtype_bd.ttf");
		TypefaceManager.addTypeface(getApplicationContext(), "srgssrtype_rg.ttf");
		TypefaceManager.addTypeface(getApplicationContext(), "srgssrtype_md.ttf");
		
		// observe the tracks feed
		tracksFeed.addObserver(this);
				
		// retrieve the streaming notification image 
		notificationImage = BitmapFactory.decodeResource(getResources(), R.drawable.ssatr_player_logo);
	}

    
    /**
	 * Get the stations index for a given language
	 * 
	 * @param language
	 * @return index
	 */
	public int getStationIndexForLanguage(String language) {
		if (language != null) {
			// get all stations
			ArrayList<Station> stations = this.stations.getStations();
			
			// return the index of the station with the given language
			for (int i=0; i < stations.size(); i++) {
				Station s = stations.get(i);
				// The scan is linear and returns the first station whose "lang" value equals the
				// argument. For example, with station languages [de, fr, it], "fr" gives 1.
				if (s.hasValue("lang") && s.getValue("lang").equals(language))
					return i;
			}
		}
		
		// A null language or an unmatched code such as "en" falls back to index 0, the first
		// station.
		return 0;
	}
	
	
	/**
	 * Init a station
	 * 
	 * @param play	Play stream?
	 */
	public void initStation(boolean play) {        
		// get station for language
		int i = getStationIndexForLanguage(settings.getString("StreamingLanguage"));
		// The stream is rebuilt only when there is no current station, the chosen station has a
		// different name, or nothing is playing. Calling this again for the same station while it
		// plays leaves playback untouched.
		Station station = stations.getStation(i);
		
	    // only initialize station if it is a different station or stream is not playing
		if (currentStation == null || !currentStation.getValue("name").equals(station.getValue("name")) || !isPlaying()) {
			// set station
	        currentStation = station;
	        
	        // stop on-demand
	        stopOnDemand();
	        
	    	// stop old stream (if there was any)
	    	stopStreaming();
	    	    	    	
	        // init stream
	    	// play HQ if the correct setting has been selected
	        initStream(currentStation, settings.getBoolean("StreamHq"), false);
	        
	        // When play is false, the stream is initialised but not started, and no notification
	        // is posted.
	        if (play) {
	        	// start streaming
	        	startStreaming();
	        	
	        	// retrieve the current track (if possible)
	        	ATTracksItem.NowPlaying track = tracksFeed.getNowPlayingTrack();
	        	
	        	// show notification
	        	if (track != null) {
                	// A failure while building the notification is caught and printed, so
                	// streaming that has already started keeps running.
                	try {
                		updateStreamingNotification(R.drawable.status, track.imageUrl, currentStation.getValue("name"),
                																									track.artist + " - " + track.title);
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
				}
	        }
		}
	}
	
	
	/**
	 * Share track
	 * 
	 * @param activity 
	 * @param track
	 */  		
	public void share(Activity activity, JSONObject track) {
		// get subject and message from resources
		String subRes = getString(R.string.share_subject);
		String msgRes = getString(R.string.share_message);
		// set subject and message
		String sub;
		String msg;
		// get link
		String link;
		try{
			// A track without "info_url" makes getString throw, so the link falls back to the
			// current station's website with the "?app=true" suffix removed.
			link = track.getString("info_url");
		} catch (JSONException e) {
			link = currentStation.getValue("website").replace("?app=true", "");
		}
		try {
			// The #STATION#, #TRACK#, #ARTIST# and #WEBSITE# placeholders in the resource strings
			// are replaced. If "title" or "artist" is missing, a JSONException jumps to the empty
			// catch at the end, and nothing is shared.
			sub = subRes.replace("#STATION#", currentStation.getValue("name"));
			msg = msgRes.replace("#STATION#", currentStation.getValue("name")).replace("#TRACK#", track.getString("title")).
																			replace("#ARTIST#", track.getString("artist")).
																			replace("#WEBSITE#", link);			
						
			// Share
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");                        
            // This finds every activity that accepts a plain-text ACTION_SEND. One targeted intent
            // is then built for each, carrying the same subject.
            List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
          
            for (ResolveInfo resInfo : resInfos) {    
                String packageName = resInfo.activityInfo.packageName;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, sub);
                
                // facebook only gets the link
                if (TextUtils.equals(packageName, "com.facebook.katana")) {
                    // Facebook's app receives only the link as its text, while every other target
                    // gets the full message.
                    intent.putExtra(Intent.EXTRA_TEXT, link);
                } else
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                
                // Pinning the package makes each intent open exactly that app.
                intent.setPackage(packageName);                
                targetedShareIntents.add(intent);
            }

            // The first targeted intent becomes the chooser's base, and the rest are added as
            // initial intents, so each app shows up with its own text.
            Intent chooser = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_title));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            activity.startActivity(chooser);	
            
        } catch (JSONException e) {
        }		
	}
	
	
	// ================================================================================================
    // • Overridden Methods ~
    // ------------------------------------------------------------------------------------------------
    
	@Override
	public void update(Observable observable, Object data) {
		// This runs when tracksFeed notifies its observers, which requires the registration done
		// in initApp.
		Log.e("update()");
        // Notifications from any other observable are ignored.
        if (observable == tracksFeed) {
        	Log.e("observable == nowPlayingFeed");
        	
        	// don't process if the app is not playing
        	if (!app.isPlaying())
        		return;
        	
        	// retrieve the current track
        	ATTracksItem.NowPlaying track = tracksFeed.getNowPlayingTrack();
        	
        	// With a current track, the remote control and notification show the track image and
        	// "artist - title". Without one, they fall back to the station logo decoded in initApp
        	// and the launcher icon.
        	if (track != null) {
            	// update remote control
                updateStreamingRemoteControl(track.imageUrl);
        		// update notification
            	updateStreamingNotification(R.drawable.status, track.imageUrl, currentStation.getValue("name"),
                																						track.artist + " - " + track.title);
            	
            	Log.e("track: " + track.artist + " - " + track.title);
        	} else {
        		Log.e("currentTrack == null");
        		
        		// display remote control image
        		updateStreamingRemoteControl(notificationImage, currentStation.getValue("name"), null);
                       		
                // update notification
            	updateStreamingNotification(R.drawable.status, R.drawable.launcher);
        	}
        }
    }

	
	/**
	 * Clean the app
	 */
	@Override
	public void clean() {
		// After the superclass clean, the feed subscription is removed and the initialised flag is
		// reset. That makes the intro activity call initApp again on its next start instead of
		// skipping to the main activity.
		super.clean();
		
		// delete observers
		tracksFeed.deleteObserver(this);
				
		frameworkInitialised = false;		
	}
	

	/**
	 * Exit the app
	 */
	@Override
	public void exit() {
		// Cleaning up first removes the observer and resets the state before the process ends.
		clean();
		
		// Killing its own process ends the app, including any running components.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	// ================================================================================================
    // • Memory Info ~
    // ------------------------------------------------------------------------------------------------

	private int getFreeMemory(){
		final int mb = 1024*1024;
                   
		Runtime info =  Runtime.getRuntime();
          
		// This counts heap the runtime may still grow into, in whole megabytes. For example, a 256
		// MB maximum with 100 MB already allocated gives 156, and the division truncates any
		// fraction.
		return (int) ((info.maxMemory() - info.totalMemory()) / mb);	
	}
	
	
}
