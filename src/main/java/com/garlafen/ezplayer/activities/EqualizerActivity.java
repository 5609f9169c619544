/*
 * Lets the user pick a global equalizer preset or set five band levels by hand, and adjust the
 * left/right balance. Each change is stored through DbHelper under the key "global" and announced
 * with a "trackController" local broadcast. Preset names and levels come from short-lived
 * Equalizer instances bound to a throwaway MediaPlayer session. The spinner lists the platform
 * presets followed by one extra custom entry, and a stored preset id of -1 stands for that entry.
 * Band bars hold levels shifted by 1500, so progress 0 to 3000 maps to levels -1500 to 1500.
 */
package com.garlafen.ezplayer.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.EqualizerSettings;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.R;

public class EqualizerActivity extends FragmentActivity {

	private SeekBar seekBand1;
	private SeekBar seekBand2;
	private SeekBar seekBand3;
	private SeekBar seekBand4;
	private SeekBar seekBand5;
	private SeekBar seekBalance;
	private TextView balanceText;
	private Spinner spinner;
	private Context context;
	/**
	 * Counts the platform presets and is also the spinner index of the custom entry.
	 */
	private int numberOfPresets;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int spinnerItem;
		switch (PlayerUtils.getSkin()) {
		case 1:
			setContentView(R.layout.s1_activity_equalizer);
			spinnerItem = R.layout.s1_spinner_item;
			break;
		default:
			setContentView(R.layout.activity_equalizer);
			spinnerItem = R.layout.spinner_item;
			break;
		}
		
		context = this;
		
		seekBand1 = (SeekBar) findViewById(R.id.seekBand1);
		seekBand2 = (SeekBar) findViewById(R.id.seekBand2); 
		seekBand3 = (SeekBar) findViewById(R.id.seekBand3);
		seekBand4 = (SeekBar) findViewById(R.id.seekBand4); 
		seekBand5 = (SeekBar) findViewById(R.id.seekBand5);
		seekBalance = (SeekBar) findViewById(R.id.seekBalance);
		// A range of 3000 with the 1500 offset used below lets each bar cover levels from -1500 to
		// 1500.
		seekBand1.setMax(3000);
		seekBand2.setMax(3000);
		seekBand3.setMax(3000);
		seekBand4.setMax(3000);
		seekBand5.setMax(3000);
		// Balance runs from 0 to 100 with 50 as the centre; setBalance turns it into left and
		// right volumes.
		seekBalance.setMax(100);
		balanceText = (TextView) findViewById(R.id.textViewBalanceValue);
		spinner = (Spinner) findViewById(R.id.equalizerSpinner);
		
		seekBalance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	        // Every change to the bar, including the setProgress from the stored value in
	        // onCreate, recomputes and broadcasts the volumes, but the value is saved only when a
	        // drag ends.
	        public void onProgressChanged(SeekBar seekBalance, int progress, boolean fromUser) {
	           setBalance();
	        }
	        
	    	public void onStartTrackingTouch(SeekBar seekBalance) {}
	        
	        public void onStopTrackingTouch(SeekBar seekBalance) {
	        	DbHelper db = new DbHelper(context);
	        	db.setBalance(seekBalance.getProgress(), "global");
	        	db.close();
	        }
	    }
	    );
		
		// Moving a band switches to and stores the custom preset
		SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        }
	        
	    	public void onStartTrackingTouch(SeekBar seekBar) {}
	        
	        // Only a finished drag stores the band values as custom settings and announces the
	        // change; intermediate progress is ignored.
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        	setCustomSettings();
	        	Intent intent = new Intent("trackController");
	            intent.putExtra("equalizer", "changed");
	            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	        }
	    };
		seekBand1.setOnSeekBarChangeListener(seekListener);
		seekBand2.setOnSeekBarChangeListener(seekListener);
		seekBand3.setOnSeekBarChangeListener(seekListener);
		seekBand4.setOnSeekBarChangeListener(seekListener);
		seekBand5.setOnSeekBarChangeListener(seekListener);
		
		// Setup spinner
		MediaPlayer mp = new MediaPlayer();
		// The Equalizer is attached to a new MediaPlayer's session only to read preset names; both
		// are released right after the loop.
		Equalizer eq = new Equalizer(0, mp.getAudioSessionId());
		numberOfPresets = eq.getNumberOfPresets();
		String[] presets = new String[numberOfPresets + 1];
		for (int i = 0; i < numberOfPresets; i++) {
			presets[i] = eq.getPresetName((short) i);
		}
		// The custom entry goes after the presets, at index numberOfPresets.
		presets[numberOfPresets] = getString(R.string.custom);
		eq.release();
		mp.release();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, spinnerItem, presets);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Setup seekbars and spinner based on settings in db
		DbHelper db = new DbHelper(this);		
		int balance = db.getBalance("global");
		seekBalance.setProgress(balance);
		int presetId = db.getPresetId("global");
		// A stored id of -1 selects the custom entry; any other value is used directly as the
		// spinner index.
		if (presetId != -1) {
			spinner.setSelection(presetId);
		} else {
			spinner.setSelection(numberOfPresets);
		}
		db.close();
		
		// The listener is attached after the stored selection is applied, and onCreate never sets
		// the band bars itself, so they are filled only by this listener.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				DbHelper db = new DbHelper(context);
				if (pos < numberOfPresets) {
					db.setPresetId(pos, "global");
					int[] bandsLevels = getBandsLevel(pos);
					// Preset levels are shifted into bar range; a level of -300 becomes progress
					// 1200.
					seekBand1.setProgress(bandsLevels[0] + 1500);
					seekBand2.setProgress(bandsLevels[1] + 1500);
					seekBand3.setProgress(bandsLevels[2] + 1500);
					seekBand4.setProgress(bandsLevels[3] + 1500);
					seekBand5.setProgress(bandsLevels[4] + 1500);
				} else {
					// The saved custom bands are read before the id is reset to -1; stored levels
					// get the same +1500 shift.
					EqualizerSettings settings = db.getEqSettings("global");
					db.setPresetId(-1, "global");
					seekBand1.setProgress(settings.bands[0] + 1500);
					seekBand2.setProgress(settings.bands[1] + 1500);
					seekBand3.setProgress(settings.bands[2] + 1500);
					seekBand4.setProgress(settings.bands[3] + 1500);
					seekBand5.setProgress(settings.bands[4] + 1500);
				}
				db.close();
				Intent intent = new Intent("trackController");
			    intent.putExtra("equalizer", "changed");
			    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.equalizer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.clear_queue) {
			DbHelper db = new DbHelper(this);
			db.eraseQueue();
			db.close();
            Intent intent = new Intent("trackController");
            intent.putExtra("stop", "stop");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Loads the given preset into a temporary Equalizer and reads back the levels of bands 0 to 4,
	 * releasing the Equalizer and its player before returning.
	 */
	private int[] getBandsLevel(int preset) {
		MediaPlayer mp = new MediaPlayer();
		Equalizer eq = new Equalizer(0, mp.getAudioSessionId());
		eq.usePreset((short) preset);
		int[] bands = new int[5];
		for (int i = 0; i < 5; i++) {
			bands[i] = eq.getBandLevel((short) i);
		}
		eq.release();
		mp.release();
		return bands;
	}
	
	private void setCustomSettings() {
		DbHelper db = new DbHelper(this);
		spinner.setSelection(numberOfPresets);
		// Converts progress back to levels by subtracting 1500, so progress 1800 is stored as 300.
		int[] bands = {seekBand1.getProgress() - 1500, seekBand2.getProgress() - 1500, seekBand3.getProgress() - 1500, seekBand4.getProgress() - 1500, seekBand5.getProgress() - 1500};
		EqualizerSettings settings = new EqualizerSettings(bands, "global");
		db.setEqSettings(settings);
		db.setPresetId(-1, "global");
		db.close();
	}
	
	// Square-root balance curve
	private void setBalance() {
	    // Left volume is 1 - sqrt(100 - p)/10 and right is 1 - sqrt(p)/10. At p = 0 left is 0 and
	    // right is 1; at p = 100 the reverse; at p = 50 both are 1 - sqrt(50)/10, about 0.293.
	    float volumeL = (float) (1 - ((Math.sqrt(100 - seekBalance.getProgress())) / 10));
	    float volumeR = (float) (1 - ((Math.sqrt(seekBalance.getProgress())) / 10));
		// The label shows the distance from centre, so both 0 and 100 show 50 and the centre shows
		// 0.
		balanceText.setText(String.valueOf(Math.abs(seekBalance.getProgress() - 50)));
        Intent intent = new Intent("trackController");
        intent.putExtra("balance", "changed");
        intent.putExtra("balanceL", volumeL);
        intent.putExtra("balanceR", volumeR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
