/*
 * Runs a sleep-timer screen. The user sets hours and minutes on two pickers and chooses a live
 * stream or an on-demand file; on-demand files are picked in a separate file-list activity. Start
 * runs a countdown, and when it ends the screen closes with RESULT_OK and a forceExit extra.
 * Pressing the button again pauses: the timer is cancelled and the remaining time is written back
 * into the pickers and setHours/setMinutes, so the next Start resumes from there. Button handlers,
 * picker callbacks, the activity result and the timer ticks share the timerActive, sleepTimerType,
 * selectedOdFile and remainingMillis fields.
 */
package com.zenmemex.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class ActivitySleepTimer extends Activity implements NumberPicker.OnValueChangeListener {

	/** Variables **/ 
	private Picasso mPicasso;
	/**
	 * Holds the intent that launched this screen, reused as result data both when the check icon
	 * cancels and when the countdown finishes.
	 */
	private Intent returnIntent;
	private NumberPicker npHours, npMinutes;
	private TextView streamType, songTitle, songArtist, btnOnDemand, btnLiveStream, selectChannel, countdownTimer;
	private ImageView songCover;
	private LinearLayout songInfo, actionButtons, numberPickers;
	/**
	 * Stays null until the first Start, which is why onDestroy checks it before cancelling.
	 */
	private countdownTimer theTimer;
	private Button btnStart;
	/**
	 * Decides whether the Start button starts a countdown or pauses the running one.
	 */
	private boolean timerActive = false;
	private String thisStreamType, thisSongTitle, thisSongArtist, thisSongArt, thisFileUrl;
	/**
	 * Kept in step with the pickers by onValueChange, and overwritten with the remaining time on
	 * pause.
	 */
	private int setHours=0, setMinutes=0;
	/**
	 * Written on every tick and read by the pause branch to refill the pickers.
	 */
	private long remainingMillis;
	private static final int REQUEST_CODE_SELECT_ONDEMAND_FILE = 0;
	private String config_odFileList;
	private String config_odCover;
	private String config_odStreamRoot;
	private String config_odPath;
	/**
	 * An empty sleepTimerType means no source is chosen yet; it is otherwise "live" or "ondemand".
	 * selectedOdFile is a caret-separated record returned by the file list.
	 */
	private String sleepTimerType = "", selectedOdFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		mPicasso = new Picasso.Builder(this).build();
		if (getResources().getBoolean(R.bool.portrait_only)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_sleeptimer);

		returnIntent = getIntent();

		// A null on-demand file list means on-demand playback is not offered.
		config_odFileList = getIntent().getStringExtra("config_odFileList");
		config_odCover = getIntent().getStringExtra("config_odCover");
		config_odStreamRoot = getIntent().getStringExtra("config_odStreamRoot");
		config_odPath = getIntent().getStringExtra("config_odPath");

		/*
		 * SETTINGS: ACTION BAR
		 */
		try {

			// getActionBar() returns null when the window has no action bar; the catch lets the
			// screen load anyway.
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// ACTION BAR: CONFIRM ICON
		ImageView iconStationInfo = (ImageView) findViewById(R.id.icon_info);
		if(iconStationInfo!=null){
			iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_check));
			iconStationInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Leaves with RESULT_CANCELED; any running countdown is cancelled in
					// onDestroy.
					setResult(RESULT_CANCELED, returnIntent);
					finish();
				}
			});
		}

		// ACTION BAR: MENU ICON
		ImageView iconMenu= (ImageView) findViewById(R.id.icon_menu);
		if(iconMenu!=null){
			iconMenu.setVisibility(View.GONE);
		}

		TextView abStationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
		if(abStationSlogan!=null){
			abStationSlogan.setText(getResources().getString(R.string.label_sleep_timer).toUpperCase(Locale.ENGLISH));
		}

		// NUMBER PICKERS
		npHours = (NumberPicker)findViewById(R.id.select_hours);
		npMinutes = (NumberPicker)findViewById(R.id.select_minutes);

		// Pads values to two digits, so 5 shows as "05".
		NumberPicker.Formatter myFormatter = new NumberPickerFormatter();
		npHours.setFormatter(myFormatter);
		npMinutes.setFormatter(myFormatter);

		npHours.setMinValue(0);
		npMinutes.setMinValue(0);

		// These ranges cap a countdown at 23:59.
		npHours.setMaxValue(23);
		npMinutes.setMaxValue(59);

		npHours.setOnValueChangedListener(this);
		npMinutes.setOnValueChangedListener(this);

		// Keeps the pickers' inner text fields from taking focus, so values change only by
		// scrolling.
		npHours.setDescendantFocusability(npHours.FOCUS_BLOCK_DESCENDANTS);
		npMinutes.setDescendantFocusability(npMinutes.FOCUS_BLOCK_DESCENDANTS);

		btnLiveStream = (TextView)findViewById(R.id.live_stream);
		btnOnDemand = (TextView)findViewById(R.id.on_demand);
		btnStart = (Button)findViewById(R.id.button_start);
		numberPickers = (LinearLayout)findViewById(R.id.number_pickers);
		countdownTimer = (TextView)findViewById(R.id.countdown_timer);
		actionButtons = (LinearLayout)findViewById(R.id.action_buttons);
		songInfo = (LinearLayout)findViewById(R.id.sleep_song_info);
		songCover = (ImageView)findViewById(R.id.sleep_song_cover);
		streamType = (TextView)findViewById(R.id.sleep_stream_type);
		songTitle = (TextView)findViewById(R.id.sleep_song_title);
		songArtist = (TextView)findViewById(R.id.sleep_song_artist);
		selectChannel = (TextView)findViewById(R.id.sleep_select_channel); 

		// Hides the source choice and fixes the type to "live", so Start's type check can still
		// pass.
		if (config_odFileList == null){
			btnOnDemand.setVisibility(View.GONE);
			btnLiveStream.setVisibility(View.GONE);
			selectChannel.setVisibility(View.GONE);
			sleepTimerType = "live";
		}

		btnLiveStream.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				btnLiveStream.setBackgroundColor(Color.parseColor("#" + getResources().getString(R.string.app_base_color)));
				btnOnDemand.setBackgroundColor(getResources().getColor(R.color.light_grey));
				sleepTimerType = "live";
			}
		});

		btnOnDemand.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty list shows an alert instead of opening the chooser.
				if(config_odFileList.length()>0){
					btnOnDemand.setBackgroundColor(Color.parseColor("#" + getResources().getString(R.string.app_base_color)));
					btnLiveStream.setBackgroundColor(getResources().getColor(R.color.light_grey));		
					sleepTimerType = "ondemand";
				
					// The chosen file comes back through onActivityResult under request code 0.
					Intent selectOndemandFileIntent = new Intent(ActivitySleepTimer.this, ActivitySelectFile.class);
					selectOndemandFileIntent.putExtra("list_type", R.string.text_ondemand_title);
					selectOndemandFileIntent.putExtra("fileList", config_odFileList);
					selectOndemandFileIntent.putExtra("config_odCover", config_odCover);
					startActivityForResult(selectOndemandFileIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);
				} else {
					btnOnDemand.setBackgroundColor(getResources().getColor(R.color.light_grey));
					Utils.showAlert(ActivitySleepTimer.this, getResources().getString(R.string.text_no_ondemand_files), false);
				}
			}
		});

		btnStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(timerActive==false){
					// A zero duration is rejected with an alert.
					if(setHours>0 || setMinutes>0){
						// An empty type means neither Live nor On Demand has been chosen yet; On Demand
						// also needs a file picked from the list.
						if(sleepTimerType.length()>0 && (selectedOdFile != null || sleepTimerType.equals("live"))){
							timerActive = true;

							numberPickers.setVisibility(View.INVISIBLE); 				// GRAPHICS
							countdownTimer.setVisibility(View.VISIBLE); 				// GRAPHICS
							actionButtons.setVisibility(View.INVISIBLE); 				// GRAPHICS
							selectChannel.setVisibility(View.INVISIBLE); 				// GRAPHICS
							songInfo.setVisibility(View.VISIBLE); 						// GRAPHICS

							btnStart.setText(getResources().getString(R.string.label_sleep_timer_pause));
							btnStart.setBackgroundResource(R.drawable.round_button_dark); 			// GRAPHICS 

							// The array is read as days, hours, minutes, seconds. For example, 1 h
							// 30 min gives 5400 s, which is 5,400,000 ms with a tick every second.
							// At most 23:59 gives 86,340,000 ms, which fits in an int.
							int[] timeArray = { 0, setHours, setMinutes, 0 };
							int timerSeconds = ConvertToSeconds(timeArray);
							timerSeconds = timerSeconds*1000;

							theTimer = new countdownTimer(timerSeconds, 1000);
							theTimer.start();

							if(sleepTimerType.equals("live")){
								thisStreamType = "LIVE STREAM";

								// Live mode copies the current track details from ActivityPlayer's
								// static fields.
								thisSongArt = ActivityPlayer.songCover;
								thisSongTitle = ActivityPlayer.songTitle;
								thisSongArtist = ActivityPlayer.songArtist;

							} else if(sleepTimerType.equals("ondemand")){
								// The record needs at least six '^'-separated fields: 0 is the
								// title, 2 the cover and 5 the file name under stream root and
								// path.
								String[] thisToken = selectedOdFile.split("\\^");
								
								Log.d("StreamPlayer", "selectedOdFile = "+selectedOdFile);
								
								thisStreamType = "ON DEMAND";
								thisSongArt = thisToken[2];
								thisSongTitle = thisToken[0];
								thisSongArtist = "";

								thisFileUrl = config_odStreamRoot+"/"+config_odPath+"/"+thisToken[5];

								// ONDEMAND: RESTART PLAYER SERVICE WITH THE SELECTED FILE
								Intent theIntent = new Intent(ActivitySleepTimer.this, PlayerService.class);
								theIntent.putExtra("streamSrc", thisFileUrl);
								theIntent.putExtra("streamType", "ondemand");
								theIntent.putExtra("streamPos", 0);

								// Stopping before starting makes the service begin again with the
								// new source at position 0.
								stopService(theIntent);
								startService(theIntent);
							}

							DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
							int screenWidth = displaymetrics.widthPixels;
							// The cover is a square a quarter of the screen width, for example 270
							// px on a 1080 px screen.
							double coverSize = screenWidth * 0.25;
							songCover.getLayoutParams().height = (int) Math.round(coverSize);
							songCover.getLayoutParams().width = (int) Math.round(coverSize);
							mPicasso.load(thisSongArt).resize((int) Math.round(coverSize), (int) Math.round(coverSize)).into(songCover);
							streamType.setText(thisStreamType);
							streamType.setTextColor(Color.parseColor("#" + getResources().getString(R.string.app_base_color)));
							songTitle.setText(thisSongTitle);
							songArtist.setText(thisSongArtist);

						} else {
							Utils.showAlert(ActivitySleepTimer.this, getResources().getString(R.string.text_sleep_timer_type_set_error), false);
						}
					} else {
						Utils.showAlert(ActivitySleepTimer.this, getResources().getString(R.string.text_sleep_timer_time_set_error), false);
					}
				} else {

					// Pause branch. timerActive is only true after theTimer was created, so the
					// cancel below has a timer.
					timerActive = false;
					numberPickers.setVisibility(View.VISIBLE); 									// GRAPHICS
					countdownTimer.setVisibility(View.INVISIBLE); 								// GRAPHICS
					selectChannel.setVisibility(View.VISIBLE); 									// GRAPHICS
					songInfo.setVisibility(View.INVISIBLE); 									// GRAPHICS
					actionButtons.setVisibility(View.VISIBLE); 									// GRAPHICS 

					btnStart.setText(getResources().getString(R.string.label_sleep_timer_start));
					btnStart.setBackgroundResource(R.drawable.round_button); 					// GRAPHICS 

					theTimer.cancel();

					// Seconds are dropped. For example, 5,399,000 ms gives minutes 89 % 60 = 29
					// and hours 1, so 1:29:59 resumes as 1:29:00.
					int remainingMinutes = (int) ((remainingMillis / (1000*60)) % 60);
					int remaininghours   = (int) ((remainingMillis / (1000*60*60)) % 24);

					// setValue on a NumberPicker does not notify its listener, so the fields are
					// assigned here directly.
					setHours = remaininghours;
					setMinutes = remainingMinutes;

					npMinutes.setValue(remainingMinutes);
					npHours.setValue(remaininghours);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown and the image loader end with the screen
		if (theTimer != null) {
			theTimer.cancel();
		}
		mPicasso.shutdown();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode){
	
			case REQUEST_CODE_SELECT_ONDEMAND_FILE:
	
				if (resultCode == RESULT_OK) {
					// A non-OK result keeps the earlier selection, which may still be null, so
					// Start then rejects an on-demand timer.
					selectedOdFile = data.getStringExtra("selectedOdFile");
				}
	
			break;
		}	
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {


		// Picks which field to update by the picker's view id.
		switch(picker.getId()){
	
			case R.id.select_hours:
	
				setHours = newVal;
	
			break;
	
			case R.id.select_minutes:
				setMinutes = newVal;
	
			break;
		}
	}

	/**
	 * Expects {days, hours, minutes, seconds}; for example, {0, 2, 15, 0} gives 8100.
	 */
	private static int ConvertToSeconds(int[] values) {

		int days = values[0];
		int hours = values[1];
		int mins = values[2];
		int secs = values[3];
		int durationSeconds = secs + (mins*60) + (hours*60*60) + (days*60*60*24);

		return durationSeconds;
	}

	@SuppressLint("DefaultLocale")
	private class NumberPickerFormatter implements NumberPicker.Formatter {

		@Override
		public String format(int value) {

			return String.format("%02d", value);
		}
	}

	/*
	 * TIMER CLASS
	 */
	public class countdownTimer extends CountDownTimer {

		/**
		 * Built with the total duration in milliseconds and a 1000 ms interval.
		 */
		public countdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			// Tells the caller, through RESULT_OK and forceExit=true on the reused launch intent,
			// that the sleep time is up.
			returnIntent .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			returnIntent .putExtra("forceExit", true);
			setResult(RESULT_OK, returnIntent);
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// For example, 3,725,000 ms gives sec 5, min 2 and hr 1, shown as "01:02:05".
			remainingMillis = millisUntilFinished;
			int sec = (int) ((remainingMillis / 1000) % 60);
			int min = (int) ((remainingMillis / (1000*60)) % 60);
			int hr   = (int) ((remainingMillis / (1000*60*60)) % 24);

			String theSec = String.format("%02d", sec);
			String theMin = String.format("%02d", min);
			String theHr = String.format("%02d", hr);

			countdownTimer.setText(theHr+":"+theMin+":"+theSec);
		}
	}
}
