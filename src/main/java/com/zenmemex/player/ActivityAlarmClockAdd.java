/*
 * Collects one new alarm's settings and returns them to the activity that started this screen. The
 * user picks Live or On-Demand, chooses repeat days in a dialog and sets a time; picking On-Demand
 * first opens ActivitySelectFile, whose result fills selectedOdFile. The check icon validates
 * these choices and sends them back with RESULT_OK on the launching intent itself. When no
 * on-demand file list was passed in, the type choice is hidden and Live is preset. alarmType and
 * repeatDays are shared by the click handlers, so the values they hold at confirm time are what
 * gets returned.
 */
package com.zenmemex.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class ActivityAlarmClockAdd extends Activity {

    private TextView btnLiveStream;
    private TextView btnOnDemand;
    private TextView btnRepeatMode;
    private TextView tvAlarmSelectChannel;
    /**
     * Request code that onActivityResult matches to take the chosen file.
     */
    private static final int REQUEST_CODE_SELECT_ONDEMAND_FILE = 0;
    private String selectedOdFile; 
    /**
     * An empty string means no type has been chosen yet, and the confirm handler rejects it.
     */
    private String alarmType = "";
    private Intent returnIntent;
    private String config_odFileList;
    /**
     * Holds one flag per weekday, index 0 for Sunday to 6 for Saturday, with 1 meaning repeat; the
     * list screen maps the indexes to Calendar days.
     */
    private int[] repeatDays;
    private String config_odCover;
    private TimePicker tpAlarmTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Crashlytics.start(this);
        
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.activity_alarm_add);
        
        // Reused as the result intent, so the returned extras sit on top of those the caller sent.
        returnIntent = getIntent();
        config_odFileList = getIntent().getStringExtra("config_odFileList");

        try {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.action_bar);
            getActionBar().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor("#"
                            + getResources().getString(
                                    R.string.app_base_color))));

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
        ImageView iconStationInfo = (ImageView) findViewById(R.id.icon_info);
        if (iconStationInfo != null) {
            iconStationInfo.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_check));
            iconStationInfo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                    // The checks run in order: no type at all gives one alert, and On-Demand
                    // without a chosen file gives another. Live, or On-Demand with a file,
                    // succeeds.
                    if (alarmType.length() > 0) {
                        if ((alarmType.equals("On-Demand") && (selectedOdFile != null)) 
                                || alarmType.equals("Live")) {
                            tpAlarmTime = (TimePicker) findViewById(R.id.alarm_time);
                            // getCurrentHour runs from 0 to 23 whatever the display mode, which
                            // matches the HOUR_OF_DAY field the list screen sets.
                            returnIntent.putExtra("alarm_hour", tpAlarmTime.getCurrentHour());
                            returnIntent.putExtra("alarm_minute", tpAlarmTime.getCurrentMinute());
                            returnIntent.putExtra("selectedOdFile", selectedOdFile);
                            returnIntent.putExtra("alarm_type", alarmType);
                            // Still all zeros if the repeat dialog was never confirmed, which the
                            // list screen turns into a one-shot alarm.
                            returnIntent.putExtra("repeat_days", repeatDays);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        } else {
                            Utils.showAlert(
                                        ActivityAlarmClockAdd.this, 
                                        getResources().getString(R.string.text_choose_ondemand_file), 
                                        false
                                    );
                        }
                    } else {
                        // no alarm type selected 
                        Utils.showAlert(
                                ActivityAlarmClockAdd.this, 
                                getResources().getString(R.string.text_sleep_timer_type_set_error), 
                                false
                            );
                    }
                }
            });
        }
        
        ImageView iconMenu = (ImageView)findViewById(R.id.icon_menu);
        if (iconMenu != null) {
            iconMenu.setVisibility(View.GONE);
        }
        
        // Starts with no repeat days.
        repeatDays = new int[7];
        for (int i = 0; i < repeatDays.length; i++) {
            repeatDays[i] = 0;
        }
        
        TextView abStationSlogan = (TextView)findViewById(R.id.actionbar_text_station_slogan);
        if (abStationSlogan != null) {
            abStationSlogan.setText(getResources().getString(R.string.label_alarm_clock_add).toUpperCase(Locale.ENGLISH));
        }
        
        btnLiveStream = (TextView)findViewById(R.id.live_stream);
        btnOnDemand = (TextView)findViewById(R.id.on_demand);
        tvAlarmSelectChannel = (TextView)findViewById(R.id.alarm_select_channel);
        // Without a file list only Live is possible, so the choice is hidden and alarmType is
        // preset, which lets the confirm check pass without a tap.
        if (config_odFileList == null) {
            btnOnDemand.setVisibility(View.GONE);
            btnLiveStream.setVisibility(View.GONE);
            tvAlarmSelectChannel.setVisibility(View.GONE);
            alarmType = "Live";
        }
        btnRepeatMode = (TextView)findViewById(R.id.repeat);
        
        btnLiveStream.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                btnLiveStream.setBackgroundColor(
                        (Color.parseColor("#" + 
                                getResources().
                                getString(R.string.app_base_color))));
                // Highlights the chosen button in the app colour and greys the other, so the two
                // act as a toggle.
                btnOnDemand.setBackgroundColor(getResources().getColor(R.color.light_grey));
                alarmType = "Live";
            }
        });
        
        btnOnDemand.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Runs only when config_odFileList is non-null, because the button is hidden
                // otherwise; an empty list shows an alert and leaves alarmType unchanged.
                if (config_odFileList.length() > 0) {
                    btnOnDemand.setBackgroundColor(
                            (Color.parseColor("#" + 
                                    getResources().
                                    getString(R.string.app_base_color))));
                    btnLiveStream.setBackgroundColor(getResources().getColor(R.color.light_grey));
                    // Set before the file is picked, so confirming after a cancelled pick reaches
                    // the choose-file alert.
                    alarmType = "On-Demand";
                    
                    Intent selectOndemandFileIntent = new Intent(ActivityAlarmClockAdd.this, ActivitySelectFile.class);
                    // Passes the string resource id as an int, not its text.
                    selectOndemandFileIntent.putExtra("list_type", R.string.text_ondemand_title);
                    selectOndemandFileIntent.putExtra("fileList", config_odFileList);
                    selectOndemandFileIntent.putExtra("config_odCover", config_odCover);
                    startActivityForResult(selectOndemandFileIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);
                } else {
                    btnOnDemand.setBackgroundColor(getResources().getColor(R.color.light_grey));
                    Utils.showAlert(
                            ActivityAlarmClockAdd.this,
                            getResources().getString(R.string.text_no_ondemand_files), 
                            false);
                }
            }
        });
        
        btnRepeatMode.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The order matches the repeatDays indexes, Sunday first.
                final CharSequence[] items = {"Sunday", "Monday", "Tuesday", "Wednesday", 
                                "Thursday", "Friday", "Saturday" 
                           };
                // Each time the dialog opens, all seven days start checked rather than the
                // previous choice; state mirrors the checked array so rows left alone stay true.
                final Boolean[] state = {true, true, true, true, true, true, true};
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAlarmClockAdd.this);
                builder.setTitle(R.string.text_repeat);
                builder.setMultiChoiceItems(items, new boolean[]{true, true, true, true, true, true, true}, new DialogInterface.OnMultiChoiceClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Holds the toggles until OK is pressed; closing the dialog any other way
                        // discards them.
                        state[which] = isChecked;
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, unticking Saturday and Sunday gives {0,1,1,1,1,1,0}.
                        for (int i = 0; i < state.length; i++) {
                            repeatDays[i] = state[i] ?  1 : 0;
                        }
                       
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick keeps any earlier choice in selectedOdFile, or leaves it null.
        if (requestCode == REQUEST_CODE_SELECT_ONDEMAND_FILE && resultCode == Activity.RESULT_OK) {
            selectedOdFile = data.getStringExtra("selectedOdFile");
        } 
        else {
            return;
        }
    }
}
