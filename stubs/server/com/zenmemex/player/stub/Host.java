/*
 * The host's part under Robolectric, as Android would do it for the app: it follows the services
 * that the app starts and stops (with ServiceCalls), gives MediaPlayer its media, and runs the
 * main looper while the app's background threads work in real time.
 */
package com.zenmemex.player.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Host {

	private static final List<ServiceController<? extends Service>> running = new ArrayList<>();
	private static int startId;

	private Host() {
	}

	/** Every media address plays for the given time. */
	public static void giveMedia(final int durationMs) {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Follows the app's startService and stopService calls since the last time, in their order. */
	public static void followServices() {
		for (ServiceCalls.Call call : ServiceCalls.take()) {
			ServiceController<? extends Service> service = running(call.intent);
			if (!call.start) {
				if (service != null) {
					running.remove(service);
					service.destroy();
				}
				continue;
			}
			if (service == null) {
				service = Robolectric.buildService(serviceClass(call.intent), call.intent).create();
				running.add(service);
			}
			service.withIntent(call.intent).startCommand(0, ++startId);
		}
	}

	private static ServiceController<? extends Service> running(Intent intent) {
		for (ServiceController<? extends Service> service : running) {
			if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				return service;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Class<Service> serviceClass(Intent intent) {
		try {
			return (Class<Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Destroys the running services, as the end of the app's process would. */
	public static void stopServices() {
		for (ServiceController<? extends Service> service : running) {
			// This calls each service's onDestroy, which a killed process on Android would not.
			service.destroy();
		}
		running.clear();
		ServiceCalls.take();
	}

	/**
	 * Runs the main looper until the condition holds, false if it doesn't within the time. The
	 * looper's clock follows the real one, as on a device, while the app's background threads work.
	 */
	public static boolean runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		long start = System.currentTimeMillis();
		long last = start;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (condition.getAsBoolean()) {
				return true;
			}
			if (now - start > seconds * 1000L) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Lets the given time pass on the main looper (timers, delayed posts). */
	public static void pass(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}
}
