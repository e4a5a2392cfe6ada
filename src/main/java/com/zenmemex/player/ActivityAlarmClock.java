/*
 * Shows the saved alarm clocks and keeps the system AlarmManager in step with them. Each alarm is
 * one caret-separated string: a date, the type, the literal true, comma-separated ids and the
 * repeat-day indices. These strings live in the static theList. onCreate reloads it sorted from
 * the "alarms" string set in the default SharedPreferences, and commitAlarms writes it back on
 * pause and when the add screen opens. The add screen's result becomes one weekly broadcast per
 * selected weekday, or a single one-shot broadcast, through createAlarm. Swiping a row away
 * cancels its broadcasts by id through removeAlarm and rebuilds the adapter.
 */
package com.zenmemex.player;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * An activity that displays the list of alarm clocks.
 */
@SuppressWarnings("deprecation")
public class ActivityAlarmClock extends Activity {

    /**
     * Request code that onActivityResult matches to recognise the add screen's result.
     */
    private static final int REQUEST_CODE_ALARM_CLOCK_ADD = 0;
    private AlarmManager alarmManager;
    private ListView alarmList;
    private ImageAdapterAlarm imageAdapterAlarm;
    private Intent returnIntent;
    /**
     * Static, so the list outlives a single activity instance; onCreate clears and refills it from
     * preferences so each screen starts from the stored set.
     */
    private static final ArrayList<String> theList = new ArrayList<String>();
    private String config_odFileList;
    /**
     * alarmCal keeps the time of the last alarm scheduled by createAlarm, and onActivityResult
     * reads it to build the stored string.
     */
    private Calendar alarmCal, nowCal;
    private Set<String> alarmSet;
    private SharedPreferences sharedPrefs;
    private Editor sharedPrefsEditor;
    private String alarmType;
    private int alarmHour, alarmMinute;
    private int[] repeatDays;
    private String selectedOdFile;
    private int[] days;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_alarmclock);

        returnIntent = getIntent();
        // Passed on to the add screen; when it is null there, the live/on-demand choice is hidden
        // and the alarm is Live.
        config_odFileList = returnIntent.getStringExtra("config_odFileList");

        sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(ActivityAlarmClock.this);

        // Null when nothing has been saved yet, which leaves the list empty.
        Set<String> mySet = sharedPrefs.getStringSet("alarms", null);
        theList.clear();
        if (mySet != null) {
            theList.addAll(mySet);
            // Sorted as plain strings, the same order that onActivityResult restores after each
            // add.
            Collections.sort(theList);
        }

        // getActionBar() returns null when the theme has no action bar; the catch then skips the
        // custom bar styling.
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

        // The info icon of the shared action bar layout serves here as the add button.
        ImageView iconStationInfo = (ImageView) findViewById(R.id.icon_info);
        if (iconStationInfo != null) {
            iconStationInfo.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_add));
            iconStationInfo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent addAlarmClockIntent = new Intent(
                            ActivityAlarmClock.this,
                            ActivityAlarmClockAdd.class);
                    addAlarmClockIntent.putExtra("config_odFileList",
                            config_odFileList);
                    startActivityForResult(addAlarmClockIntent,
                            REQUEST_CODE_ALARM_CLOCK_ADD);

                    // Saves the list as it stands when the add screen opens; the alarm that screen
                    // returns is saved later by onPause.
                    commitAlarms();
                }
            });
        }

        ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
        if (iconMenu != null) {
            iconMenu.setVisibility(View.GONE);
        }

        TextView abStationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
        if (abStationSlogan != null) {
            abStationSlogan.setText(getResources().getString(
                    R.string.label_alarm_clock).toUpperCase(Locale.ENGLISH));
        }

        // Maps indexes 0 to 6 of the add screen's repeatDays flags, Sunday first, to Calendar day
        // constants.
        days = new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };

        // Must run before the swipe listener is built, because createAdapter is what assigns
        // alarmList.
        createAdapter();

        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                alarmList, new SwipeDismissListViewTouchListener.OnDismissCallback() {
                    public void onDismiss(ListView listView,int[] reverseSortedPositions) {
                        // Positions arrive highest first, so each removal leaves the positions
                        // still to be removed unchanged.
                        for (int position : reverseSortedPositions) {
                            removeAlarm(position);
                        }
                        // Rebuilds the view from theList; the change reaches preferences on the
                        // next commitAlarms.
                        createAdapter();
                    }
                });

        alarmList.setOnTouchListener(touchListener);
        alarmList.setOnScrollListener(touchListener.makeScrollListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_ALARM_CLOCK_ADD
                && resultCode == Activity.RESULT_OK) {

            // selectedOdFile is a field, so createAlarm puts it into every broadcast it builds for
            // this alarm.
            selectedOdFile = data.getStringExtra("selectedOdFile");
            alarmType = data.getStringExtra("alarm_type");
            alarmHour = data.getIntExtra("alarm_hour", 0);
            alarmMinute = data.getIntExtra("alarm_minute", 0);
            repeatDays = data.getIntArrayExtra("repeat_days");
            // New ids continue after the highest id in the list: with ids 1 to 3 kept, a Mon+Wed
            // alarm gets ids 4 and 5. Ids also act as PendingIntent request codes, so each alarm
            // keeps its own broadcast.
            int alarmId = 1;
            for (String alarm : theList) {
                // Field 3 of a caret-split entry holds its ids; an entry with fewer fields throws
                // here, and a non-numeric id throws NumberFormatException.
                for (String id : alarm.split("\\^")[3].split(",")) {
                    alarmId = Math.max(alarmId, Integer.valueOf(id) + 1);
                }
            }

            ArrayList<String> alarmIds = new ArrayList<String>();

            // check whether any repeat day is selected
            boolean hasRepeatDay = false;
            for (int repeatDay : repeatDays) {
                if (repeatDay == 1) {
                    hasRepeatDay = true;
                    break;
                }
            }

            // Each flagged day gets its own weekly alarm and id, in Sunday-to-Saturday order; with
            // no flag set, a single one-shot alarm is made with repeat day 0.
            if (hasRepeatDay) {
                for (int i = 0; i < days.length; i++) {
                    if (repeatDays[i] == 1) {
                        createAlarm(alarmHour, alarmMinute, days[i], alarmId);

                        alarmIds.add(String.valueOf(alarmId));

                        alarmId++;
                    }
                }
            } else {
                alarmIds.add(String.valueOf(alarmId));
                createAlarm(alarmHour, alarmMinute, 0, alarmId);
            }

            // convert ids to comma separated string
            String alarmIdString = "";
            for (String s : alarmIds) {
                alarmIdString += s + ",";
            }

            // Drops the trailing comma, so ids 4 and 5 become "4,5".
            if (alarmIdString.endsWith("^") || alarmIdString.endsWith(",")) {
                alarmIdString = alarmIdString.substring(0,
                        alarmIdString.length() - 1);
            }

            // alarmCal is the Calendar from the last createAlarm call, so for Mon+Wed the stored
            // date is Wednesday's next occurrence.
            String alarmString = alarmCal.getTime() + "^" + alarmType + "^"
                    + "true" + "^" + alarmIdString + "^";

            for (int i = 0; i < days.length; i++) {
                if (repeatDays[i] == 1) {
                    // Stores the index, where 0 is Sunday, not the Calendar constant.
                    alarmString += i;
                    if (i < days.length - 1) {
                        alarmString += ",";
                    }
                }
            }

            // Mon+Wed leaves "...^4,5^1,3," which becomes "...^4,5^1,3"; with no repeat day the
            // trailing caret is dropped, leaving four fields.
            if (alarmString.endsWith("^") || alarmString.endsWith(",")) {
                alarmString = alarmString.substring(0,
                        alarmString.length() - 1);
            }

            theList.add(alarmString);

            Collections.sort(theList);

            createAdapter();
        } else {
            // Cancelled or other results leave theList unchanged.
            return;
        }
    }

    private void createAdapter() {
        // Builds a new adapter over theList on each call, so the view shows the list's current
        // contents.
        imageAdapterAlarm = new ImageAdapterAlarm(this, theList);
        alarmList = (ListView) findViewById(R.id.listview);
        alarmList.setAdapter(imageAdapterAlarm);
    }

    private void commitAlarms() {
        sharedPrefsEditor = sharedPrefs.edit();
        // Copying into a set drops duplicate strings and their order; onCreate sorts again when it
        // loads.
        alarmSet = new HashSet<String>();
        alarmSet.addAll(theList);
        sharedPrefsEditor.putStringSet("alarms", alarmSet);
        sharedPrefsEditor.apply();
    }

    private void removeAlarm(int position) {
        // get the alarm string from the list item
        String alarmItem = (String) imageAdapterAlarm.getItem(position);
        // These ids are the request codes that createAlarm gave each broadcast.
        String[] alarmIdTokens = alarmItem.split("\\^")[3].split(",");
        for (int i = 0; i < alarmIdTokens.length; i++) {

            int alarmId = Integer.valueOf(alarmIdTokens[i]);

            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The cancel matches a pending broadcast by request code and an equal intent; intent
            // extras are not part of that match, so the selectedOdFile extra need not be supplied
            // here.
            Intent intent = new Intent(getApplicationContext(),
                    AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), alarmId, intent, 0);
            alarmManager.cancel(pendingIntent);

            theList.remove(imageAdapterAlarm.getItem(position));

            Log.d("Acme Player", "Removed alarm: " + alarmItem);
        }
    }

    private void createAlarm(int hour, int minute, int repeatDay,
                             int id) {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        nowCal = Calendar.getInstance();
        alarmCal = Calendar.getInstance();

        if (repeatDay > 0) {
            // Moves the date to that weekday within the current Calendar week, which may fall
            // before or after today.
            alarmCal.set(Calendar.DAY_OF_WEEK, repeatDay);
        }
        alarmCal.set(Calendar.HOUR_OF_DAY, hour);
        alarmCal.set(Calendar.MINUTE, minute);
        alarmCal.set(Calendar.SECOND, 0);

        long alarmMillis = alarmCal.getTimeInMillis();

        // For example, on Wednesday at 10:00 a Monday 07:00 alarm first lands on this week's
        // Monday, which is past, so seven days are added to reach next Monday; a one-shot 07:00
        // alarm set at 10:00 moves to tomorrow.
        if (alarmCal.before(nowCal)) {
            if (repeatDay > 0) {
                // Calendar.DAY_OF_WEEK with valid value
                alarmMillis += AlarmManager.INTERVAL_DAY * 7;
            } else {
                // no Calendar.DAY_OF_WEEK value
                alarmMillis += AlarmManager.INTERVAL_DAY;
            }
        }
        
        // Updates alarmCal to the shifted time, so the log and the stored string both show it.
        alarmCal.setTimeInMillis(alarmMillis);

        Log.w("Acme Player", "Creating alarm: " + alarmCal.getTime()
                + " id: " + id);

        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);

        // The file name is added only when one was chosen.
        if (selectedOdFile != null) {
            intent.putExtra("selectedOdFile", selectedOdFile);
        }

        // Not one-shot: a weekly alarm sends the same intent each week
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(), id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Day alarms repeat every seven days from their first time; RTC_WAKEUP wakes the device
        // when the alarm fires.
        if (repeatDay > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmMillis,
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, pendingIntent);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists on every pause, which covers swipe removals and newly added alarms.
        commitAlarms();
    }
}
