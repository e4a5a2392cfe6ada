/*
 * Drives the sleep-timer screen under Robolectric, opened from the player menu and directly, and
 * checks its refusal dialogs, the countdown text and what happens when the time runs out. Time
 * moves with Host.pass on the main looper, so countdowns advance with no real waiting. Started
 * activities and services are read back from the application shadow.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.zenmemex.player.stub.Host;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SleepTimerTest extends AppTest {

	@Test
	public void anOnDemandSleepTimerCountsDownPausesAndEndsTheApp() throws Exception {
		ActivityPlayer player = openPlayer();
		chooseMenuItem(player, "SLEEP TIMER");
		// The player's intent is kept so the timer's result can later be delivered back to the
		// player as its reply.
		Intent timerIntent = awaitStartedActivity(1);
		ActivitySleepTimer timer = Robolectric.buildActivity(ActivitySleepTimer.class, timerIntent).setup().get();

		NumberPicker hours = (NumberPicker) timer.findViewById(R.id.select_hours);
		// Calls the change listener with old 0 and new 1, which sets the timer to one hour.
		timer.onValueChange(hours, 0, 1);
		// on demand with the file list left unpicked
		timer.findViewById(R.id.on_demand).performClick();
		// On-demand opens a file list; answering it with RESULT_CANCELED leaves no file chosen, so
		// start must fail with the type error.
		shadowOf(timer).receiveResult(awaitStartedActivity(1), Activity.RESULT_CANCELED, null);
		timer.findViewById(R.id.button_start).performClick();
		assertEquals(timer.getString(R.string.text_sleep_timer_type_set_error), dialogMessage());

		timer.findViewById(R.id.on_demand).performClick();
		pickFromList(timer, 1);
		timer.findViewById(R.id.button_start).performClick();
		Intent play = null;
		// Drains every service start recorded so far and keeps the last one, the play request for
		// the picked file.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			play = started;
		}
		assertEquals("http://media.northwindradio.example/od/knwr/coast_report.mp3", play.getStringExtra("streamSrc"));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.countdown_timer).getVisibility());
		assertEquals("ON DEMAND", text(timer, R.id.sleep_stream_type));
		assertEquals("The Coast Report", text(timer, R.id.sleep_song_title));
		Host.pass(Duration.ofSeconds(2));
		// One hour less the two seconds passed: 3600 - 2 = 3598 s, shown as 00:59:58.
		assertEquals("00:59:58", text(timer, R.id.countdown_timer));

		// Clicking start on a running timer stops it and puts the remaining time back into the
		// pickers; 59 min 58 s shows as 0 h 59 min.
		timer.findViewById(R.id.button_start).performClick();
		assertEquals(0, hours.getValue());
		assertEquals(59, ((NumberPicker) timer.findViewById(R.id.select_minutes)).getValue());
		timer.findViewById(R.id.button_start).performClick();
		// The restarted 59-minute timer is over within these 60 minutes, so the screen must be
		// finishing with RESULT_OK.
		Host.pass(Duration.ofMinutes(60));
		assertTrue(timer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(timer).getResultCode());

		// Handing the timer's OK result back to the player, as its reply to timerIntent, is
		// expected to make the app exit.
		expectExit(() -> shadowOf(player).receiveResult(timerIntent, Activity.RESULT_OK, shadowOf(timer).getResultIntent()));
		assertTrue(player.isFinishing());
	}

	@Test
	public void startNeedsATimeAndATypeAndOnDemandNeedsFiles() throws Exception {
		// An empty on-demand file list in the extras makes the on-demand choice refuse with the
		// no-files message.
		ActivitySleepTimer timer = Robolectric.buildActivity(ActivitySleepTimer.class,
				new Intent().putExtra("config_odFileList", "")).setup().get();
		View start = timer.findViewById(R.id.button_start);

		start.performClick();
		assertEquals(timer.getString(R.string.text_sleep_timer_time_set_error), dialogMessage());
		// Time is checked before type, so with 30 minutes set the type check is the one that fails
		// next.
		timer.onValueChange((NumberPicker) timer.findViewById(R.id.select_minutes), 0, 30);
		start.performClick();
		assertEquals(timer.getString(R.string.text_sleep_timer_type_set_error), dialogMessage());
		timer.findViewById(R.id.on_demand).performClick();
		assertEquals(timer.getString(R.string.text_no_ondemand_files), dialogMessage());

		// Live stream needs no file list, so start succeeds and after one second 30:00 reads
		// 00:29:59.
		timer.findViewById(R.id.live_stream).performClick();
		start.performClick();
		assertEquals("LIVE STREAM", text(timer, R.id.sleep_stream_type));
		Host.pass(Duration.ofSeconds(1));
		assertEquals("00:29:59", text(timer, R.id.countdown_timer));
	}
}
