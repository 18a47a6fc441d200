/*
 * Runs the settings screen for the radio app, showing two toggles for high-quality streaming and
 * auto play, a language row, and a toolbar whose up arrow closes the screen. onCreate fills the
 * toolbar and the toggle states from app.settings, but only when the application exists and its
 * framework is initialised. onResume either shows the label for the stored streaming language or
 * hides the language row, depending on the app config. Each toggle listener flips the stored flag
 * and the checkbox together and then saves the settings, so the screen and the stored values stay
 * in step.
 */
package com.renvolia.swissbase;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.AimCheckedTextView;
import com.renvolia.framework.view.AimTextView;
import com.renvolia.swissbase.utils.TypefaceSpan;

public class SettingsActivity extends SwissRadioActivity {

	
	// ================================================================================================
	// • Init Methods ~
	// ------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// init content view based on layout
		setContentView(R.layout.activity_settings);
		//
		if (app != null && app.frameworkInitialised) {
            // init title
            Toolbar myToolbar = findViewById(R.id.tlbMain);
            // The title is upper-cased first, and the typeface span then covers the whole string
            // from 0 to its length, so every character is drawn in the medium font asset.
            SpannableString s = new SpannableString(getString(R.string.settings_title).toUpperCase());
    		s.setSpan(new TypefaceSpan(this, "srgssrtype_md.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		myToolbar.setTitle(s);
    		setSupportActionBar(myToolbar);
    		//
    		ActionBar ab = getSupportActionBar();
    		// The up arrow sends android.R.id.home, which onOptionsItemSelected handles by
    		// finishing the activity.
    		ab.setDisplayHomeAsUpEnabled(true);
			
			// init checked text views
			((AimCheckedTextView)findViewById(R.id.chkHq)).setChecked(app.settings.getBoolean("StreamHq"));
			((AimCheckedTextView)findViewById(R.id.chkAutoPlay)).setChecked(app.settings.getBoolean("AutoPlay"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
    	// if the "showLanguageSettings" is set in the app's config then show the
        // "change language" button in settings, otherwise hide it
        if (app.config.hasValue("misc", "showLanguageSettings") && Boolean.valueOf(app.config.getValue("misc", "showLanguageSettings"))) {
    		// German is the default when no StreamingLanguage has been stored. Any stored value
    		// other than "fr" or "it" also falls through to the German label, so an unknown code
    		// such as "en" shows German.
    		String streamingLanguage = "de";
    		//
    		if (app.settings.contains("StreamingLanguage")) 
    			streamingLanguage = app.settings.getString("StreamingLanguage");
    		//
    		AimTextView txtLanguage = findViewById(R.id.txtLanguage);
    		//
    		if (streamingLanguage.equals("fr"))
    			txtLanguage.setText(R.string.language_french_button);
    		else if (streamingLanguage.equals("it"))
    			txtLanguage.setText(R.string.language_italian_button);
    		else
    			txtLanguage.setText(R.string.language_german_button);
        } else {
        	// hide 'change language' button
        	findViewById(R.id.btnLanguage).setVisibility(View.GONE);
        	findViewById(R.id.vieLanguageDivider).setVisibility(View.GONE);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
	// ================================================================================================
	// • Lifecycle override methods ~
	// ------------------------------------------------------------------------------------------------

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes this screen and consumes the event. Every other key goes to the
		// superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	
	// ================================================================================================
	// • Initialising Toolbar ~
	// ------------------------------------------------------------------------------------------------
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		super.onCreateOptionsMenu(menu);
		
	    // Clearing after the super call drops any items the superclass added, so only menu_empty
	    // is inflated into the toolbar.
	    menu.clear();
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		
		// Returning true lets the menu be displayed.
		return true;
	}

	
	/**
     * Called when a menu item has been selected by the user.
     *
     * @param item The menu item that was selected.
     *
     * @return True if this event has been consumed, false if it has not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item is the only one handled here. Other items fall through to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            
        }

        return super.onOptionsItemSelected(item);
    }
	
    
	// ================================================================================================
	// • Listener Methods ~
	// ------------------------------------------------------------------------------------------------
     // on language button listener
 	public void onLanguageButtonListener(View v) {
 		Log.d("onLanguageButtonListener()");
 		// On return from LanguageActivity, onResume runs again and re-reads StreamingLanguage, so
 		// the label reflects the new choice.
 		startActivity(new Intent(thisActivity, LanguageActivity.class));
 	}
     
    // on HQ button listener
  	public void onHqButtonListener(View v) {
  		Log.d("onHqButtonListener()");
  		// The clicked view must be a CheckedTextView, since the cast throws otherwise.
  		CheckedTextView chkHq = (CheckedTextView)v;
  		
  		// The current checked state decides the new value. For example, if the box is checked,
  		// StreamHq becomes false and the box is unchecked. initStation reads this flag when it
  		// next builds the stream.
  		if (chkHq.isChecked()) {
  			// change setting
  			app.settings.set("StreamHq", false);
  			
  			// change checkbox
  			chkHq.setChecked(false);
  		} else {
  			// change setting
  			app.settings.set("StreamHq", true);
  			
  			// change checkbox
  			chkHq.setChecked(true);
  		}
  		
  		// save settings
       	app.settings.save();
  	}
  	
  	// on AUTO PLAY button listener
  	public void onAutoPlayButtonListener(View v) {
  		Log.d("onAutoPlayButtonListener()");
  		
  		CheckedTextView chkAutoPlay = (CheckedTextView)v;
  		// This mirrors the HQ toggle. A checked box stores AutoPlay as false and unchecks itself,
  		// while an unchecked box stores true and checks itself, and save runs in both cases.
  		if (chkAutoPlay.isChecked()) {
  			// change setting
  			app.settings.set("AutoPlay", false);
  			
  			// change checkbox
  			chkAutoPlay.setChecked(false);
  		} else {
  			// change setting
  			app.settings.set("AutoPlay", true);
  			
  			// change checkbox
  			chkAutoPlay.setChecked(true);
  		}
  		
  		// save settings
       	app.settings.save();
  	}
	
}
