package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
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

	private static void swipe(ListView list, View row, float distance) {
		float x = row.getWidth() / 4f;
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + distance / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, x + distance, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x + distance, y, 0));
	}

	@Test
	public void anAlarmIsAddedArmedListedSwitchedAndSwipedAway() throws Exception {
		ActivityPlayer player = openPlayer();
		chooseMenuItem(player, "ALARM CLOCK");
		ActivityController<ActivityAlarmClock> clockRun = Robolectric.buildActivity(ActivityAlarmClock.class, awaitStartedActivity(1)).setup();
		ActivityAlarmClock clock = clockRun.get();

		clock.findViewById(R.id.icon_info).performClick();
		Intent addIntent = awaitStartedActivity(1);
		ActivityAlarmClockAdd add = Robolectric.buildActivity(ActivityAlarmClockAdd.class, addIntent).setup().get();
		TimePicker time = (TimePicker) add.findViewById(R.id.alarm_time);
		time.setCurrentHour(7);
		time.setCurrentMinute(30);
		add.findViewById(R.id.live_stream).performClick();
		add.findViewById(R.id.repeat).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		Host.pass(Duration.ZERO);
		for (int day : new int[] { 0, 2, 4, 5, 6 }) {
			shadowOf(days).clickOnItem(day);
		}
		days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pass(Duration.ZERO);
		add.findViewById(R.id.icon_info).performClick();
		assertTrue(add.isFinishing());
		shadowOf(clock).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

		assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
		assertEquals(AlarmManager.INTERVAL_DAY * 7, shadowOf(alarms()).getNextScheduledAlarm().interval);
		ListView list = (ListView) clock.findViewById(R.id.listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("7:30 AM", text(row, R.id.alarm_time));
		assertEquals("Live", text(row, R.id.alarm_type));
		assertEquals("Repeats: Mon, Wed", text(row, R.id.alarm_repeat));
		clockRun.pause();
		assertEquals(1, keptAlarms().size());

		clockRun.resume();
		ToggleButton onOff = (ToggleButton) row.findViewById(R.id.alarm_on_off);
		onOff.performClick();
		assertTrue(keptAlarms().iterator().next().contains("^false^"));
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		clockRun.pause().resume();
		assertTrue(keptAlarms().iterator().next().contains("^false^"));
		onOff.performClick();
		assertTrue(keptAlarms().iterator().next().contains("^true^"));

		Host.runUntil(() -> list.getChildCount() > 0, 2);
		swipe(list, list.getChildAt(0), list.getWidth() * 0.7f);
		Host.pass(Duration.ofSeconds(1));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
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
		assertEquals(noFiles.getString(R.string.text_no_ondemand_files), dialogMessage());
	}

	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
