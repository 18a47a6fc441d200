/*
 * Holds the playout feed's tracks as read from JSON. Each track's start and end in epoch
 * milliseconds are derived afterwards from its time string and duration by initTimeDuration, and
 * both are transient, which Gson's default settings skip.
 */
package com.renvolia.swissbase.model;

import com.renvolia.swissbase.utils.DateTimeManager;

import java.util.ArrayList;

/**
 * The playout feed: {"nowplaying": [{"title", "artist", "time", "duration" (s), "status",
 * "imageUrl", "previewUrl"}, ...]}.
 */
public class ATTracksItem {

	public enum TrackStatus { PLAYED, PLAYING, NEXT }

	public ArrayList<NowPlaying> nowplaying;

	public static class NowPlaying {
		public String title;
		public String artist;
		public String time;
		public int duration;
		public TrackStatus status;
		public String imageUrl;
		public String previewUrl;

		public transient long startTimeMs;
		public transient long endTimeMs;

		/**
		 * Must run before startTimeMs or endTimeMs is read. An unreadable time leaves the start at
		 * 0 and the end at just the duration, e.g. 200 s gives 200000. Multiplying by 1000L keeps
		 * the product in long.
		 */
		public void initTimeDuration(DateTimeManager dateTimeManager) {
			startTimeMs = dateTimeManager.getTimeMs(time);
			endTimeMs = startTimeMs + duration * 1000L;
		}
	}
}
