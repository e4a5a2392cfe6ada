/*
 * Registers the given component with the AudioManager as the receiver of media button events,
 * through the deprecated platform call.
 */
package com.zenmemex.player;

import android.content.ComponentName;
import android.media.AudioManager;

// Routes the media buttons to MusicIntentReceiver
class MediaButtonHelper {

	@SuppressWarnings("deprecation")
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
