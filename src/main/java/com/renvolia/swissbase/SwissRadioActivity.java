package com.renvolia.swissbase;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvolia.framework.controller.MainApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * Base of the app's screens: the app, a handler on the main looper, and the live stream's
 * play/stop button.
 */
public class SwissRadioActivity extends AppCompatActivity implements Observer {

	protected MainApplication app;
	protected SwissRadioMainApplication swissRadioApp;
	protected SwissRadioActivity thisActivity;
	protected Handler handler;

	protected boolean showExitDialog = false;
	/**
	 * What the play/stop button shows while the live stream plays.
	 */
	protected int stopButtonResourceId = R.drawable.ssatr_stop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisActivity = this;
		app = swissRadioApp = SwissRadioMainApplication.getInstance();
		if (app != null)
			handler = app.handler;
	}

	@Override
	protected void onResume() {
		super.onResume();

		View btnPlay = findViewById(R.id.btnPlay);
		if (btnPlay != null)
			showPlayState((ImageView) btnPlay);
	}

	public void onKeyBack() {
		finish();
	}

	/**
	 * Stops the live stream when it plays, else starts the station.
	 */
	public void onPlayStopButtonListener(View v) {
		if (app.isPlaying())
			app.stopStreaming();
		else
			swissRadioApp.initStation(true);

		showPlayState((ImageView) v);
	}

	private void showPlayState(ImageView button) {
		button.setImageResource(app.isPlaying() ? stopButtonResourceId : R.drawable.play_button);
	}

	@Override
	public void update(Observable observable, Object data) {
		// the screens handle what they observe themselves
	}
}
