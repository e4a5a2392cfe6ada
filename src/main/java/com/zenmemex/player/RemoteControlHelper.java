package com.zenmemex.player;

import android.media.AudioManager;

// Shows the player's metadata and transport controls on the lock screen
class RemoteControlHelper {

	/**
	 * Registers the wrapped platform client; the call is deprecated.
	 */
	@SuppressWarnings("deprecation")
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
		audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
	}
}
