/*
 * Drives the alarm clock screens as a user would. It checks the alarms scheduled in AlarmManager,
 * the entries kept in default preferences and the rows of the alarm list. Each alarm is added
 * through the add screen, which is run as its own activity. Its result is handed back to the clock
 * screen by hand. The second test checks the add screen's error messages for a missing alarm type,
 * a missing on-demand file and an empty file list.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zenmemex.player.stub.Host;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmClockTest extends AppTest {

	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	private static Set<String> keptAlarms() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getStringSet("alarms", null);
	}

	/** The kept entry of the alarm that repeats on Monday and Wednesday. */
	private static String keptRepeatingAlarm() {
		// get throws, and so fails the test, if no kept entry ends in that day list.
		return keptAlarms().stream().filter(alarm -> alarm.endsWith("^1,3")).findFirst().get();
	}

	private static void swipe(ListView list, View row, float distance) {
		// Starting a quarter of the way across the row, at its vertical middle, keeps the down
		// point inside the row.
		float x = row.getWidth() / 4f;
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The gesture makes two moves along a level line. The first passes the slop and starts the
		// swipe, and the second drags to the full distance before the up.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + distance / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, x + distance, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x + distance, y, 0));
	}

	/** Adds a live alarm on the alarm screen, unticking the days that the repeat dialog offers ticked. */
	private static void addAlarm(ActivityAlarmClock clock, int hour, int minute, int... untickedDays) throws Exception {
		clock.findViewById(R.id.icon_info).performClick();
		Intent addIntent = awaitStartedActivity(1);
		ActivityAlarmClockAdd add = Robolectric.buildActivity(ActivityAlarmClockAdd.class, addIntent).setup().get();
		TimePicker time = (TimePicker) add.findViewById(R.id.alarm_time);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		add.findViewById(R.id.live_stream).performClick();
		if (untickedDays.length > 0) {
			add.findViewById(R.id.repeat).performClick();
			AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
			Host.pass(Duration.ZERO);
			for (int day : untickedDays) {
				shadowOf(days).clickOnItem(day);
			}
			days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.pass(Duration.ZERO);
		}
		add.findViewById(R.id.icon_info).performClick();
		assertTrue(add.isFinishing());
		// The add screen's result intent is delivered to the clock screen as a finished started
		// activity's result would be.
		shadowOf(clock).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
	}

	@Test
	public void anAlarmIsAddedArmedListedSwitchedAndSwipedAway() throws Exception {
		ActivityPlayer player = openPlayer();
		chooseMenuItem(player, "ALARM CLOCK");
		ActivityController<ActivityAlarmClock> clockRun = Robolectric.buildActivity(ActivityAlarmClock.class, awaitStartedActivity(1)).setup();
		ActivityAlarmClock clock = clockRun.get();

		// Unticking indexes 0, 2, 4, 5 and 6 leaves two repeat days, which the row shows as Mon,
		// Wed. There are two scheduled alarms, and the next one repeats weekly.
		addAlarm(clock, 7, 30, 0, 2, 4, 5, 6);
		assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
		assertEquals(AlarmManager.INTERVAL_DAY * 7, shadowOf(alarms()).peekNextScheduledAlarm().interval);
		// a weekly alarm goes off again the week after
		PendingIntent weekly = shadowOf(alarms()).peekNextScheduledAlarm().operation;
		for (int week = 0; week < 2; week++) {
			weekly.send();
			assertEquals(ActivitySplashScreen.class.getName(), awaitStartedActivity(1).getComponent().getClassName());
		}
		// a one-shot alarm added next gets ids of its own
		addAlarm(clock, 6, 15);
		assertEquals(3, shadowOf(alarms()).getScheduledAlarms().size());

		ListView list = (ListView) clock.findViewById(R.id.listview);
		// The list order is not assumed. The row with empty repeat text is the one-shot alarm, so
		// the repeating alarm is the other of the two rows.
		int position = text(list.getAdapter().getView(0, null, list), R.id.alarm_repeat).isEmpty() ? 1 : 0;
		View row = list.getAdapter().getView(position, null, list);
		assertEquals("7:30 AM", text(row, R.id.alarm_time));
		assertEquals("Live", text(row, R.id.alarm_type));
		assertEquals("Repeats: Mon, Wed", text(row, R.id.alarm_repeat));
		// After a pause the kept set holds two entries, one per alarm, while three alarms are
		// scheduled.
		clockRun.pause();
		assertEquals(2, keptAlarms().size());

		clockRun.resume();
		ToggleButton onOff = (ToggleButton) row.findViewById(R.id.alarm_on_off);
		onOff.performClick();
		assertTrue(keptRepeatingAlarm().contains("^false^"));
		// both days are off; the one-shot alarm stays
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		// The off state must survive a pause and resume, as read back from the kept entry.
		clockRun.pause().resume();
		assertTrue(keptRepeatingAlarm().contains("^false^"));
		onOff.performClick();
		assertTrue(keptRepeatingAlarm().contains("^true^"));

		// getChildAt(position) treats the adapter position as the child index, which holds while
		// the list shows both rows from its top.
		Host.runUntil(() -> list.getChildCount() > 1, 2);
		// 70% of the width passes the half-width limit, so the row is dismissed without needing a
		// fling.
		swipe(list, list.getChildAt(position), list.getWidth() * 0.7f);
		// One second lets the slide-out animation end; the dismiss callback runs only after that.
		Host.pass(Duration.ofSeconds(1));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
	}

	@Test
	public void anAlarmNeedsATypeAndAnOnDemandAlarmAFile() throws Exception {
		ActivityAlarmClockAdd add = Robolectric.buildActivity(ActivityAlarmClockAdd.class,
				new Intent().putExtra("config_odFileList", "Station ID^^cover^^3^station_id.mp3^0")).setup().get();
		add.findViewById(R.id.icon_info).performClick();
		assertEquals(add.getString(R.string.text_sleep_timer_type_set_error), dialogMessage());
		add.findViewById(R.id.on_demand).performClick();
		add.findViewById(R.id.icon_info).performClick();
		assertEquals(add.getString(R.string.text_choose_ondemand_file), dialogMessage());

		ActivityAlarmClockAdd noFiles = Robolectric.buildActivity(ActivityAlarmClockAdd.class,
				new Intent().putExtra("config_odFileList", "")).setup().get();
		noFiles.findViewById(R.id.on_demand).performClick();
		// With an empty file list, the error shows as soon as on-demand is chosen, before any
		// save.
		assertEquals(noFiles.getString(R.string.text_no_ondemand_files), dialogMessage());
	}

	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
