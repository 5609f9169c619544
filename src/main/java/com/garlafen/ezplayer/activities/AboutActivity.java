package com.garlafen.ezplayer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garlafen.ezplayer.R;

/**
 * Opened from the main menu's About item: the app's name and what it is.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getString(R.string.app_name) + ": " + getString(R.string.about));
		setContentView(text);
	}
}
