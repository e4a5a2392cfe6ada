/*
 * Handles two system broadcasts: when audio becomes noisy it shows a toast, and a media button
 * press is turned into a command string re-sent as a RECEIVER_ACTION broadcast with the command in
 * the "action" extra. Only key-down events are handled, so each press sends one broadcast, not
 * two.
 */
package com.zenmemex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

// Bluetooth and Headset controls
public class MusicIntentReceiver extends BroadcastReceiver {
    public static final String RECEIVER_ACTION = "com.zenmemex.player.mediapressevent";
    /**
     * Set by the switch just before each broadcast; it holds nothing between presses.
     */
    private String myAction;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
	        Toast.makeText(context,"Headphones disconnected.", Toast.LENGTH_SHORT).show();
	    } else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
		    // Media button presses
	    	try {
	    		// Missing extras or a missing key event throw here, and the catch below only
	    		// prints them.
	    		KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        	    // Key-up events end the call so a single press is not reported twice.
        	    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
		        // Unlisted key codes send nothing.
		        switch (keyEvent.getKeyCode()) {
		        	// Headset hook and play/pause both map to "togglePlayPause".
		        	case KeyEvent.KEYCODE_HEADSETHOOK:
		        	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		        		myAction = "togglePlayPause";
		        		break;
		        	case KeyEvent.KEYCODE_MEDIA_STOP:
		        		myAction = "stop";
		        		break;
	                case KeyEvent.KEYCODE_MEDIA_NEXT:
	                	myAction = "next";
		        		break;
	                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	                	myAction = "prev";
		        		break;
	                case KeyEvent.KEYCODE_MEDIA_PLAY:
	                	myAction = "play";
		        		break;
	                case KeyEvent.KEYCODE_MEDIA_PAUSE:
	                	myAction = "pause";
		        		break;
		        	default:
		        		return;
		        }
		        
		        // Broadcast the requested action
		        Intent myIntent = new Intent();
		        // Receivers must read the command from the "action" extra; the values are
		        // togglePlayPause, stop, next, prev, play and pause.
		        myIntent.putExtra("action", myAction);
		        myIntent.setAction(RECEIVER_ACTION);
    	    	context.sendBroadcast(myIntent);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
}
