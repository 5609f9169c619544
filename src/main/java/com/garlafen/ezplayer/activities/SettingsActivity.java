/*
 * Shows the settings screen in the layout that matches the current skin, with three checkboxes and
 * a skin spinner, and saves each change to DbHelper as soon as it happens. Each checkbox listener
 * opens its own DbHelper, writes the new value and closes it. The row onClick handlers from the
 * layout only flip the checkbox, so the same listeners do the saving. Picking a different skin
 * stores it, updates PlayerUtils and rebuilds the activity so onCreate loads the other layout. The
 * options menu can clear the queue, which also broadcasts a stop on "trackController".
 */
package com.garlafen.ezplayer.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.R;

public class SettingsActivity extends FragmentActivity {

	/**
	 * Starts at 1 so the first onItemSelected call, fired by the spinner setup, is counted but
	 * ignored. Example: first event sees 1, is skipped and raises the count to 2; the user's first
	 * real pick sees 2 > 1 and calls selectSkin.
	 */
	private int selectionCount = 1;
	/**
	 * Kept so the anonymous checkbox listeners can create a DbHelper and look up the notification
	 * service.
	 */
	private Context context;

	/**
	 * Row layout for the spinner, chosen per skin in onCreate.
	 */
	private int spinnerItem;
	private Spinner spinner;

	private CheckBox lockscreenBox;
	private CheckBox notificationsBox;
	private CheckBox headsetBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int skin = PlayerUtils.getSkin();
		// Skin 1 uses the s1_ layouts; every other value falls through to the default ones.
		switch (skin) {
			case 1: {
				setContentView(R.layout.s1_activity_settings);
				spinnerItem = R.layout.s1_spinner_item;
				break;
			}
			default: {
				setContentView(R.layout.activity_settings);
				spinnerItem = R.layout.spinner_item;
				break;
			}
		}
		
		// Checkboxes
		notificationsBox = (CheckBox) findViewById(R.id.checkBoxNotification);
		lockscreenBox = (CheckBox) findViewById(R.id.checkBoxLockscreen);
		headsetBox = (CheckBox) findViewById(R.id.checkBoxHeadphones);

		// Spinner
		spinner = (Spinner) findViewById(R.id.skinSpinner);
		// The array order matches the skin ids, index 0 for skin 0 and index 1 for skin 1. This
		// lets setSelection(skin) and the listener's pos map straight to a skin id.
		String[] skins = new String[] { getString(R.string.skin_0), getString(R.string.skin_1) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, spinnerItem, skins);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(skin);
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View v, int pos, long id) {
				// Skip the initial selection event fired while setting up the spinner
				if (selectionCount > 1)
					selectSkin(pos);
				selectionCount++;
			}

			public void onNothingSelected(AdapterView<?> adapterView) { }
		};
		spinner.setOnItemSelectedListener(listener);

		// The stored values are applied before the change listeners are attached, so these
		// setChecked calls do not write back to the database.
		DbHelper db = new DbHelper(this);
		this.context = this;

		// Set Checkboxes
		lockscreenBox.setChecked(db.getLockscreen());
		notificationsBox.setChecked(db.getNotification());
		headsetBox.setChecked(db.getHeadOff());
		db.close();

		// Set Checkbox change listeners
		lockscreenBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DbHelper db = new DbHelper(context);
				db.setLockscreen(isChecked);
				db.close();
			}
		});

		notificationsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DbHelper db = new DbHelper(context);
				db.setNotification(isChecked);
				db.close();

				// Turning notifications off cancels the notification with id 0 at once; turning
				// them on posts nothing here.
				if (!isChecked) {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(0);
				}
			}
		});

		headsetBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DbHelper db = new DbHelper(context);
				db.setHeadOff(isChecked);
				db.close();
			}
		});
	}

	// Listened onClick in layout.xml
	public void lockscreenToggle(View v) {
		// setChecked fires the OnCheckedChangeListener, so a tap on the row also saves the new
		// value.
		lockscreenBox.setChecked(!lockscreenBox.isChecked());
	}

	// Listened onClick in layout.xml
	public void notificationsToggle(View v) {
		notificationsBox.setChecked(!notificationsBox.isChecked());
	}

	// Listened onClick in layout.xml
	public void headsetToggle(View v) {
		headsetBox.setChecked(!headsetBox.isChecked());
	}

	@SuppressLint("NewApi")
	private void selectSkin(int id) {
		DbHelper db = new DbHelper(this);
		// The activity is rebuilt only when the chosen skin differs from the stored one; picking
		// the current skin changes nothing.
		int last_id = db.getSkin();
		if (id != last_id) {
			db.setSkin(id);
			PlayerUtils.setSkin(id);
			// recreate() does not exist before Honeycomb, so older devices restart the activity by
			// finishing it and starting the same intent. The NewApi suppression on the method
			// covers the recreate call.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			} else {
				recreate();
			}
		}
		// The helper is closed whether or not the skin changed.
		db.close();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Clearing empties the queue in the database, then sends "stop" so anything listening on
		// "trackController" can stop playback.
		if (id == R.id.clear_queue) {
			DbHelper dbHelper = new DbHelper(this);
			dbHelper.eraseQueue();
			dbHelper.close();

			Intent intent = new Intent("trackController");
			intent.putExtra("stop", "stop");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
