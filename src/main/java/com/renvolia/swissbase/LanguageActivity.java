package com.renvolia.swissbase;

import android.os.Bundle;
import android.view.View;

/**
 * The stream language: each button's tag is a language code ("de", "fr", "it").
 */
public class LanguageActivity extends SwissRadioActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_language);
	}

	public void onLanguageButtonClickListener(View v) {
		app.settings.set("StreamingLanguage", (String) v.getTag());
		app.settings.save();

		// the station of that language takes over, playing if the old one played
		swissRadioApp.initStation(app.isPlaying());

		finish();
	}
}
