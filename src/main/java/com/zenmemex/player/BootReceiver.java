/*
 * After the device finishes booting, re-arms every enabled alarm saved in the default preferences
 * under "alarms", because alarms set through AlarmManager are cleared by a reboot. Each saved
 * string is split on '^': field 0 holds the time, field 2 the enabled flag and field 3 a
 * comma-separated list of ids, and one wake-up broadcast to AlarmReceiver is scheduled per id.
 */
package com.zenmemex.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Static and reused across broadcasts, so it is cleared before each load; a missing preference
     * leaves it empty and nothing is scheduled.
     */
    private static final ArrayList<String> theList = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
	        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Calendar nowCal = Calendar.getInstance();
	        Calendar alarmCal = Calendar.getInstance();
	        Set<String> mySet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("alarms", null);

	        theList.clear();
			if(mySet != null) theList.addAll(mySet);

			for(String alarmItem : theList) {
	        	String alarmItemTokens[] = alarmItem.split("\\^");
	        	// Check if alarm is enabled
	    		if(alarmItemTokens[2].equals("true")) {
	    			Log.w("Acme Radio Player", "Alarm added: " + alarmItem);
					for(int i = 0; i < alarmItemTokens[3].split(",").length; i++) {
						// The hour is the fourth space-separated word before the first colon and
						// the minute is the text after that colon, so '... 07:30:00' gives 7 and
						// 30 on today's date.
						alarmCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(alarmItemTokens[0].split(":")[0].split(" ")[3]));
						alarmCal.set(Calendar.MINUTE, Integer.valueOf(alarmItemTokens[0].split(":")[1]));
						alarmCal.set(Calendar.SECOND, 0);
						int alarmId = Integer.valueOf(alarmItemTokens[3].split(",")[i]);
						long alarmMillis = alarmCal.getTimeInMillis();
						// If alarm time has past then set alarm for next day
						if(alarmCal.before(nowCal)) alarmMillis += AlarmManager.INTERVAL_DAY;
						Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
						// The id is the request code, so re-arming an id replaces its earlier
						// alarm; field 4's repeat days are not read, so every id gets the same
						// trigger time.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alarmId, alarmIntent, 0);
						alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, pendingIntent);
			        }
	    		} else {
	    			Log.w("Acme Radio Player", "Alarm Skipped: " + alarmItem);
	    		}
	        }
		}
	}
}
