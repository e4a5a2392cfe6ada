/*
 * Fills the alarm list, one row per '^'-delimited entry: field 0 is a time string, 1 a type label,
 * 2 the enabled flag, 3 comma-separated alarm ids and the optional 4 comma-separated indexes into
 * days. Each row's toggle rewrites the enabled flag in three places kept in step: this adapter's
 * array, the caller's list and the "alarms" preference set. It then arms or cancels AlarmManager
 * broadcasts to AlarmReceiver, using the ids as request codes just as BootReceiver does, so both
 * refer to the same pending alarms.
 */
package com.zenmemex.player;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// Class to populate Alarms ListView
class ImageAdapterAlarm extends BaseAdapter {
    private final Context mContext;
    /**
     * Snapshot copied from the list at construction; getCount and getView read only this array.
     */
    private final String[] mAlarmItem;
    /**
     * Same list object the caller passed in, not a copy, so toggles made here show up in the
     * caller's list.
     */
    private final ArrayList<String> mAlarmList;
    private int stringPos = 0;
	private final String[] days;
    
    // Constructor
    public ImageAdapterAlarm(Context c, ArrayList<String> imageList) {
        Iterator<String> it = imageList.iterator();
        mAlarmItem = new String[imageList.size()];
        mAlarmList = imageList;
        while(it.hasNext()) {
            mAlarmItem[stringPos] = it.next();
        	stringPos++;
        }
        mContext = c;
        // Indexes 0 to 6 are Sunday to Saturday; 7, 8 and 9 are the weekday, weekend and daily
        // labels used in field 4.
        days = new String[10];
        days[0] = "Sun";
        days[1] = "Mon";
        days[2] = "Tue";
        days[3] = "Wed";
        days[4] = "Thu";
        days[5] = "Fri";
        days[6] = "Sat";
        days[7] = "Wkd";
        days[8] = "Wke";
        days[9] = "Dly";
    }

    public int getCount() {
        return mAlarmItem.length;
    }

    public Object getItem(int position) {
        return mAlarmItem[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SimpleDateFormat")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String[] theTokens = mAlarmItem[position].split("\\^");
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // A new row is inflated on every call; convertView is not reused.
        View view = layoutInflater.inflate(R.layout.alarm_cell, null);
        try { 
	        final String theAlarmTime = theTokens[0];
	        TextView alarmTime = (TextView)view.findViewById(R.id.alarm_time);
	        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
	        // Format messy date string
	        String formattedTime = formatter.format(Date.parse(theAlarmTime));
	        alarmTime.setText(formattedTime);
        } catch (Exception e) {e.printStackTrace();}
        
        try { 
	        final String theAlarmType = theTokens[1]; 
        
	        // If this alarm is recurring then list all the days it occurs
	        String theRepeatDays = "";
	        if(theTokens.length > 4) {
		        theRepeatDays = "Repeats: ";
		        for(int i = 0; i < theTokens[4].split(",").length; i++) {
		        	// Field 4 "1,3" appends "Mon, " then "Wed, ", and the trailing separator is
		        	// stripped below, giving "Repeats: Mon, Wed".
		        	theRepeatDays += days[Integer.valueOf(theTokens[4].split(",")[i])];
		        	if(i != theTokens[4].split(",").length) theRepeatDays += ", ";
		        }
		        if(theRepeatDays.endsWith(", ")) theRepeatDays = theRepeatDays.substring(0, theRepeatDays.length()-2);
	        }
	        
	        TextView alarmType = (TextView)view.findViewById(R.id.alarm_type);
	        TextView alarmRepeat = (TextView)view.findViewById(R.id.alarm_repeat);
	        alarmType.setText(theAlarmType);
	        alarmRepeat.setText(theRepeatDays);
        } catch (ArrayIndexOutOfBoundsException  e) {e.printStackTrace();}
        
        try { 
	        String theAlarmEnabled = theTokens[2]; 
	        final ToggleButton tbAlarmOnOff = (ToggleButton)view.findViewById(R.id.alarm_on_off);
	        // Only "true" checks the toggle; any other value leaves the state the freshly inflated
	        // layout gives it.
	        if(theAlarmEnabled.equals("true")) tbAlarmOnOff.setChecked(true); 
	        tbAlarmOnOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Get old alarm string and new one if button state changed
					String oldAlarmString = mAlarmItem[position];
					// Swaps the first '^true^' or '^false^' for the new state, so "t^Once^false^3"
					// switched on becomes "t^Once^true^3".
					String newAlarmString = oldAlarmString.replaceFirst("\\^(true|false)\\^", "^" + tbAlarmOnOff.isChecked() + "^");
					// The alarm screen saves its own list when it is left, so the entry changes there too
					mAlarmItem[position] = newAlarmString;
					// indexOf gives -1 when the old string is absent, and the caller's list is
					// then left alone.
					if(mAlarmList.indexOf(oldAlarmString) > -1) mAlarmList.set(mAlarmList.indexOf(oldAlarmString), newAlarmString);
					
	    	    	// Update list in preferences
	    	 		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);  
	    	 		SharedPreferences.Editor editor = sharedPrefs.edit();  
	    	 		// A new set is built from a copy instead of editing the returned one; if the
	    	 		// old string is not stored, the saved set is written back unchanged.
	    	 		Set<String> mySet = sharedPrefs.getStringSet("alarms", null);
	    	 		
	    	 		ArrayList<String> theList = new ArrayList<String>();
	    	 		Set<String> alarmSet = new HashSet<String>();
	    	 		
	    	 		theList.clear();
	    			if(mySet != null) theList.addAll(mySet);
	    			if(theList.indexOf(oldAlarmString) > -1) {
	    				theList.remove(theList.indexOf(oldAlarmString));
	    				theList.add(newAlarmString);
	    			}
	    			alarmSet.addAll(theList);
	    	 	
	    	 		editor.putStringSet("alarms", alarmSet);
	    	 		editor.apply();
		    		
					AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			        Calendar nowCal = Calendar.getInstance();
			        Calendar alarmCal = Calendar.getInstance();
					// theTokens was captured when the row was built; a toggle changes only field
					// 2, so its time and ids still match the entry.
					alarmCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(theTokens[0].split(":")[0].split(" ")[3]));
					alarmCal.set(Calendar.MINUTE, Integer.valueOf(theTokens[0].split(":")[1]));
					alarmCal.set(Calendar.SECOND, 0);
					// Only the first id in field 3 is armed here, while BootReceiver arms every id;
					// turning the alarm off cancels every id.
					int alarmId = Integer.valueOf(theTokens[3].split(",")[0]);
					long alarmMillis = alarmCal.getTimeInMillis();
					// If alarm time has past then set alarm for next day
					if(alarmCal.before(nowCal)) alarmMillis += AlarmManager.INTERVAL_DAY;
					
			        // Check if alarm is turned on or off
			        if(tbAlarmOnOff.isChecked()) {
		    			Log.w("Acme Radio Player", "Alarm should be enabled here id="+alarmId);
			    	    Intent alarmIntent = new Intent(mContext.getApplicationContext(), AlarmReceiver.class);
			    	    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), alarmId, alarmIntent, 0);
			    	    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, pendingIntent);
		    	    } else {
		    	    	// Every id in field 3 is cancelled, matching each alarm BootReceiver may
		    	    	// have armed for this entry.
		    	    	for (String id : theTokens[3].split(",")) {
		    	    		Log.w("Acme Radio Player", "Alarm should be cancelled here id="+id);
		    	    		Intent alarmIntent = new Intent(mContext.getApplicationContext(), AlarmReceiver.class);
		    	    		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), Integer.valueOf(id), alarmIntent, 0);
		    	    		alarmManager.cancel(pendingIntent);
		    	    	}
		    	    }
				}
	        });
        } catch(ArrayIndexOutOfBoundsException  e) {e.printStackTrace();}
        
        return view;
    }
}
