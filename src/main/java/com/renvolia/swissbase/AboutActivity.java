/*
 * Shows the about layout and writes "v" plus the app's versionName into txtVersion; when the name
 * can't be read, only "v" shows.
 */
package com.renvolia.swissbase;

import android.os.Bundle;
import android.widget.TextView;

import com.renvolia.framework.utils.Utils;

/**
 * The app's name and version.
 */
public class AboutActivity extends SwissRadioActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.txtVersion)).setText("v" + Utils.getVersionName(getApplicationContext(), getClass()));
	}
}
