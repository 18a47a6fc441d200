package com.renvolia.swissbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.renvolia.framework.controller.activity.IntroActivity;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.Locale;

public class SwissRadioIntroActivity extends IntroActivity {
	
	// ================================================================================================
	// • Receivers ~
	// ------------------------------------------------------------------------------------------------

	BroadcastReceiver clearActivityStackReceiver = new BroadcastReceiver() {
		// Finishes this activity when the clear-stack action is broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("onReceive()");
			Log.d("Closing Activity...");
			
			// close activity
			SwissRadioIntroActivity.this.finish();
		}
	};
	
	// ================================================================================================
	// • Init Methods ~
	// ------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate ()");
		
		super.onCreate(savedInstanceState);
		
		// register broadcast receivers
       	IntentFilter filter = new IntentFilter();
       	filter.addAction("com.renvolia.swissbase.ACTION_CLEAR_ACTIVITY_STACK");
   		// Registered here and unregistered in onDestroy; the two calls must stay paired.
   		registerReceiver(clearActivityStackReceiver, filter);
		
		// check if the initialization procedure is needed
		app = SwissRadioMainApplication.getInstance();
		// If the framework is not yet initialised the intro layout is shown and the app
		// initialised; otherwise startMainActivity(true) skips saving the system language.
		SwissRadioMainApplication app = SwissRadioMainApplication.getInstance();
		//
		if (app == null || !app.frameworkInitialised) {
			// init content view based on layout
			setContentView(R.layout.intro);
	    	// init version
	    	((TextView) findViewById(R.id.txtVersion)).setText("v" + Utils.getVersionName(getApplicationContext(), getClass()));
		
			// initialize app; without an application instance the activity closes, as in
			// startMainActivity
			if (app != null) app.initApp(); else finish();
		} else {
			// proceed into the next activity
			startMainActivity(true);
		}
	}
	
	
	@Override
	public void onDestroy() {
		Log.d("onDestroy ()");
		
		super.onDestroy();
		
		// unregister the broadcast receivers
		unregisterReceiver(clearActivityStackReceiver);
	}

	
	@Override
	protected void startMainActivity(boolean skipLanguageSave) {
		Log.d("startMainActivity()");
		
		String systemLanguage = Locale.getDefault().getLanguage();
		Log.d("language: " + systemLanguage);
		
		// get a instance to the SwissRadioMainApplication
		app = SwissRadioMainApplication.getInstance();
		//
		if (app != null) {
			// reset podcast type
			app.analytics.setPodcastType("hook");
			
			// check if we need to save the system language as default language for the stream
			if (!skipLanguageSave) {
				// The system language is stored only when no streaming language exists yet, so a
				// language already chosen is never overwritten; e.g. a device set to French stores
				// "fr".
				if (!app.settings.contains("StreamingLanguage")) {
					// save system language
					app.settings.set("StreamingLanguage", systemLanguage);
					app.settings.save();
				}
			}
			
			// create an intent into the main activity
			Intent i = new Intent(thisActivity, MainActivity.class);	
			// start activity
			startActivity(i);
		} else {
			// close activity
			finish();
		}
	}
	
	@Override
	protected void initConfig() {
	}
	
}
