/*
 * Checks an alarm firing end to end. Its broadcast wakes the device and starts the splash in a new
 * task, and the player then plays the alarm's on-demand file. A later plain launch returns to the
 * live stream. The second test keeps two alarms, sends the boot broadcast and checks what gets
 * armed again.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenmemex.player.stub.Host;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

public class AlarmGoesOffTest extends AppTest {

	private static final String COAST_REPORT = "The Coast Report^^http://media.northwindradio.example/img/od_cover_knwr.png^^600^coast_report.mp3^1";

	@Test
	public void anAlarmWakesTheDeviceAndPlaysItsOnDemandFile() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the alarm as ActivityAlarmClock arms it
		PendingIntent.getBroadcast(app, 1, new Intent(app, AlarmReceiver.class).putExtra("selectedOdFile", COAST_REPORT),
				PendingIntent.FLAG_UPDATE_CURRENT).send();
		Intent splash = awaitStartedActivity(2);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(ActivitySplashScreen.class.getName(), splash.getComponent().getClassName());
		// A start made outside an activity, as from this broadcast, needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		launch(splash);
		ActivityPlayer player = startPlayer(afterSplashWait());
		assertEquals("ON DEMAND", text(player, R.id.stream_type));
		assertEquals(1, ActivityPlayer.odFilePlaying);
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 5));

		// the alarm's file is not kept for a later launch from the launcher
		launch(null);
		assertEquals("LIVE STREAM", text(startPlayer(afterSplashWait()), R.id.stream_type));
	}

	@Test
	public void afterARebootTheEnabledAlarmsAreArmedAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("alarms", Set.of(
				"Mon Dec 14 07:30:00 UTC 2026^Live^true^3,4^1,3", "Tue Dec 15 06:15:00 UTC 2026^Live^false^5")).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The condition never holds, so this waits the full second for the boot broadcast's work
		// to finish.
		Host.runUntil(() -> false, 1);

		List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		Set<Integer> ids = new java.util.HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, at.get(Calendar.MINUTE));
			// Each armed time must be at 7:30 within the next day from now.
			assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
			assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
			ids.add(shadowOf(alarm.operation).getRequestCode());
		}
		assertEquals(Set.of(3, 4), ids);
	}
}
