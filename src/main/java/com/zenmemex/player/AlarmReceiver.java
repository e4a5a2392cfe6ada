/*
 * Reacts to an alarm broadcast by taking a wake lock and starting the splash screen in a new task,
 * passing on the selectedOdFile extra when the alarm carried one.
 */
package com.zenmemex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	
	private String selectedOdFile = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Acme Media Player", "AlarmReceiver fired!");
		
		WakeLocker.acquire(context);
		
		Intent theIntent = new Intent(context, ActivitySplashScreen.class);
		selectedOdFile = intent.getStringExtra("selectedOdFile");
		if(selectedOdFile != null) {
			theIntent.putExtra("selectedOdFile", selectedOdFile);
		}
		// A receiver's context is not an activity, so starting an activity from it requires
		// FLAG_ACTIVITY_NEW_TASK.
		theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(theIntent);
	}

}
