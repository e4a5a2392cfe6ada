/*
 * The host's part under Robolectric, as Android would do it for the app: it builds the services
 * that the app starts, gives MediaPlayer its media, and runs the main looper while the app's
 * background threads work in real time.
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

public final class Host {

	private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

	private Host() {
	}

	/** Every media address plays for the given time. */
	public static void giveMedia(final int durationMs) {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Creates and starts each service that the app started since the last call. */
	public static List<Service> startServices() throws ClassNotFoundException {
		List<Service> started = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			running.add(service);
			started.add(service.get());
		}
		return started;
	}

	/** Destroys the services that startServices created, as the end of the app's process would. */
	public static void stopServices() {
		for (ServiceController<? extends Service> service : running) {
			service.destroy();
		}
		running.clear();
	}

	/** Runs the main looper, in steps of real time, until the condition holds; false if it doesn't within the time. */
	public static boolean runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Lets the given time pass on the main looper (timers, delayed posts). */
	public static void pass(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}
}
