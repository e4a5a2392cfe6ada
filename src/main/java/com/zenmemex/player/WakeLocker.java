package com.zenmemex.player;

import android.content.Context;
import android.os.PowerManager;

// Wakes the device when an alarm goes off, so that the splash screen can start
abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// A lock still held from an earlier alarm is released first, so only one is held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The screen comes on as the lock is acquired.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "player:alarm");
		wakeLock.acquire();
	}
}
