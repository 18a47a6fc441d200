/*
 * List adapter that draws each track of the programme as a row and highlights the track the tracks
 * feed reports as on air. getView inflates a row only when no recycled view is offered, attaching
 * a TrackViewHolder and the main click listener. setView then binds the data for the position. The
 * adapter reads its own copy of the tracks, which notifyDataSetChanged(ArrayList) replaces.
 * Binding reads app.tracksFeed and app.isPlaying() on every call, so rows reflect playback state
 * only when they are redrawn.
 */
package com.renvolia.swissbase.list;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renvolia.swissbase.R;
import com.renvolia.swissbase.SwissRadioMainApplication;
import com.renvolia.swissbase.model.ATTracksItem;
import com.renvolia.swissbase.utils.GlideApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NowPlayingItemAdapter extends ArrayAdapter<ATTracksItem.NowPlaying> {

	private LayoutInflater inflater;
	/**
	 * Formats with the default locale and time zone in 24-hour form, so a start time of quarter
	 * past two in the afternoon shows as 14:15.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private View.OnClickListener onMainClickListener;
	private View.OnClickListener onPopupClickListener;
	private View.OnClickListener onStartTheRadioClickListener;
	/**
	 * setView reads this copy, while ArrayAdapter counts rows from the list given to super. Rows
	 * at or past the end of this copy are left as they were last bound.
	 */
	private ArrayList<ATTracksItem.NowPlaying> tracks = new ArrayList<>();
	/**
	 * Taken from the most recently inflated row right after inflation, before that row has been
	 * laid out.
	 */
	private int rowHeight = 0;
	/**
	 * Changes only when the on-air row is bound. Until then it keeps its last value, starting at
	 * 0.
	 */
	private int onAirPosition = 0;
	private SwissRadioMainApplication app;
	
	public NowPlayingItemAdapter(Context context, int resource, ArrayList<ATTracksItem.NowPlaying> objects) {
		super(context, resource, objects);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		tracks.clear();
		tracks.addAll(objects);
		
		app = SwissRadioMainApplication.getInstance();
	}
	
	/**
	 * Attached only when a row is first inflated, so set this before the list shows rows. Recycled
	 * rows keep the listener they were created with.
	 */
	public void setOnMainClickListener(View.OnClickListener listener) {
		onMainClickListener = listener;
	}
	
	/**
	 * Handed to each holder at creation, so the same timing rule as the main listener applies.
	 */
	public void setOnPopupClickListener(View.OnClickListener listener) {
		onPopupClickListener = listener;
	}
	
	/**
	 * Attached on every bind, so a new listener reaches each row the next time it is drawn.
	 */
	public void setStartTheRadioClickListener(View.OnClickListener listener) {
		onStartTheRadioClickListener = listener;
	}
	
	public int getRowHeight() {
		return rowHeight;
	}

	public static class TrackViewHolder {
		public LinearLayout lytRow;

		public RelativeLayout lytStartTheRadio;
		public ImageView imgStartTheRadio;
		public TextView txtStartTheRadio;
		
		public TextView txtTime;
		public TextView txtTitle;
		public TextView txtArtist;
	    public ImageView imgArt;
	    public ImageView imgPlaying;
	    public ImageView btnOptions;

		public int position;

		public TrackViewHolder(View v, View.OnClickListener onPopupClickListener) {
			// The root of row_programme must be a LinearLayout, or this cast throws
			// ClassCastException.
			lytRow = (LinearLayout) v;

			lytStartTheRadio = v.findViewById(R.id.lytStartTheRadio);
			imgStartTheRadio = v.findViewById(R.id.imgStartTheRadio);
			txtStartTheRadio = v.findViewById(R.id.txtStartTheRadio);
			
			txtTime = v.findViewById(R.id.txtTime);
			txtTitle = v.findViewById(R.id.txtTitle);
			txtArtist = v.findViewById(R.id.txtArtist);
			imgArt = v.findViewById(R.id.imgArt);
			imgPlaying = v.findViewById(R.id.imgPlaying);
			
			btnOptions = v.findViewById(R.id.btnOptions);
			btnOptions.setOnClickListener(onPopupClickListener);
			// position is still 0 here, so the tag holds 0 until setPosition runs during the first
			// bind.
			btnOptions.setTag(position);
		}

		public void setPosition(int position) {
			this.position = position;
			
			// The holder moves between positions as views are recycled, so the button tag is
			// refreshed on every bind.
			btnOptions.setTag(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//Reuse ListView recycle views
		
		TrackViewHolder holder;
		
		if (convertView == null) {
			// Inflating with a null parent drops the layout parameters declared on the row's root
			// element.
			convertView = inflater.inflate(R.layout.row_programme, null);
			
			holder = new TrackViewHolder(convertView, onPopupClickListener);
			convertView.setTag(holder);
			
			convertView.setOnClickListener(onMainClickListener);
			rowHeight = convertView.getHeight();
		}

		setView(position, convertView);
		
		return convertView;
	}
	
	public void setView(int position, View convertView) {
		// The tag is always the TrackViewHolder attached in getView, because rows come only from
		// that method.
		TrackViewHolder holder = (TrackViewHolder) convertView.getTag();
		holder.setPosition(position);
		
		//Set the track datas
		if (tracks != null) {
			if (position < tracks.size()) {
				ATTracksItem.NowPlaying p = tracks.get(position);

				// app.tracksFeed must be non-null here, and equality is decided by
				// NowPlaying.equals.
				if (p.equals(app.tracksFeed.getNowPlayingTrack())) {
					//On air track
					holder.lytRow.setBackgroundColor(app.getResources().getColor(R.color.programme_onair_button_color));
					
					holder.lytStartTheRadio.setVisibility(View.VISIBLE);
					holder.lytStartTheRadio.setOnClickListener(onStartTheRadioClickListener);
					// The button offers "start" while nothing plays and "stop" while the radio
					// plays.
					if (!app.isPlaying()) {
						holder.txtStartTheRadio.setText(R.string.programme_start_the_radio);
						holder.imgStartTheRadio.setImageResource(R.drawable.ssatr_start_the_radio);
					} else {
						holder.txtStartTheRadio.setText(R.string.programme_stop_the_radio);
						holder.imgStartTheRadio.setImageResource(R.drawable.ssatr_stop);
					}
					
					holder.txtTime.setTextColor(app.getResources().getColor(R.color.programme_button_onair_time_text));
					holder.txtTitle.setTextColor(app.getResources().getColor(R.color.programme_button_onair_title_text));
					holder.txtArtist.setTextColor(app.getResources().getColor(R.color.programme_button_onair_artist_text));
					holder.txtTime.setText(R.string.programme_onair);
					
					// imgPlaying's drawable must be an AnimationDrawable, because the cast below
					// throws otherwise.
					holder.imgPlaying.setVisibility(View.VISIBLE);
					((AnimationDrawable) holder.imgPlaying.getDrawable()).start();
					
					onAirPosition = position;
				} else {
					//Not the on air track
					holder.lytRow.setBackgroundColor(app.getResources().getColor(R.color.programme_button_color));
					holder.txtTime.setTextColor(app.getResources().getColor(R.color.programme_button_time_text));
					holder.txtTitle.setTextColor(app.getResources().getColor(R.color.programme_button_title_text));
					holder.txtArtist.setTextColor(app.getResources().getColor(R.color.programme_button_artist_text));
					holder.txtTime.setText(getStartTime(p.startTimeMs));
					
					Log.d("IMD", p.title + ", " + p.time + ", " + getStartTime(p.startTimeMs));
					
					// The animation is stopped on every non-air row, because a recycled view may
					// have been the on-air row before.
					holder.imgPlaying.setVisibility(View.GONE);
					((AnimationDrawable) holder.imgPlaying.getDrawable()).stop();
					
					//Show "Start the Radio" button if the given track is playing
					if (p.status.equals(ATTracksItem.TrackStatus.PLAYING) && app.tracksFeed.getNowPlayingTrack() == null) {
						// Reached only when the feed has no on-air track, so a PLAYING row then
						// gets the same start/stop control.
						holder.lytStartTheRadio.setVisibility(View.VISIBLE);
						holder.lytStartTheRadio.setOnClickListener(onStartTheRadioClickListener);
						if (!app.isPlaying()) {
							holder.txtStartTheRadio.setText(R.string.programme_start_the_radio);
							holder.imgStartTheRadio.setImageResource(R.drawable.ssatr_start_the_radio);
						} else {
							holder.txtStartTheRadio.setText(R.string.programme_stop_the_radio);
							holder.imgStartTheRadio.setImageResource(R.drawable.ssatr_stop);
						}
					} else {
						holder.lytStartTheRadio.setVisibility(View.GONE);
						// The listener is cleared so that a recycled row that once held the
						// control does not keep reacting to taps.
						holder.lytStartTheRadio.setOnClickListener(null);
					}
				}

				holder.txtTitle.setText(p.title);
				holder.txtArtist.setText(p.artist);

				// The fallback artwork shows while loading and when the load fails. The size
				// override uses imgArt's dimensions as they are at bind time.
				GlideApp.with(app)
						.load(getUrlFromPath(p.imageUrl))
						.transition(DrawableTransitionOptions.withCrossFade())
						.placeholder(R.drawable.ssatr_track_album_artwork_fallback)
						.apply(new RequestOptions().override(holder.imgArt.getWidth(), holder.imgArt.getHeight()))
						.error(R.drawable.ssatr_track_album_artwork_fallback)
						.into(holder.imgArt);
			}
		}
	}
	private String getUrlFromPath(String path) {
		// Unescapes JSON-style slashes, so "a\/b.jpg" becomes "a/b.jpg". A null path throws
		// NullPointerException.
		return path.replace("\\/", "/");
	}
	
	public int getOnAirPosition() {
		return onAirPosition;
	}

	/**
	 * Copies the given list rather than keeping it, so later changes by the caller do not appear
	 * until the next call.
	 */
	public void notifyDataSetChanged(ArrayList<ATTracksItem.NowPlaying> tracks) {
		this.tracks.clear();
		this.tracks.addAll(tracks);

		notifyDataSetChanged();
	}
	
	private String getStartTime(long startMs) {
		// Treats startMs as epoch milliseconds, so 0 formats as midnight UTC shifted into the
		// default time zone.
		return timeFormat.format(new Date(startMs));
	}
}
