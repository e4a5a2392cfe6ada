/*
 * Checks the station list dialog, which is shown at launch when the station's config asks for it
 * and from the player's swap menu. Picking a station restarts the splash screen with that
 * station's callsign and token. The tests change server config values, and restoreConfig puts them
 * back after each test.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.zenmemex.player.stub.Host;

public class StationChoiceTest extends AppTest {

	@After
	public void restoreConfig() {
		// Puts back the three values that the tests here change, so a later test starts from them
		// whether or not this one passed.
		server.setConfig("KNWR", "dspStationSelectMenu", "false");
		server.setConfig("KHBR", "stationSlogan", "Harbor Jazz 88.3");
		server.setConfig("KSUM", "stationSlogan", "Summit Country 95.1");
	}

	@Test
	public void stationListAtLaunchRelaunchesWithThePickedStation() throws Exception {
		server.setConfig("KNWR", "dspStationSelectMenu", "true");
		// a station of the group without a slogan is listed too
		server.setConfig("KHBR", "stationSlogan", "");
		launch(null);
		// While the list is up the splash wait ends with null: no player is started.
		assertEquals(null, afterSplashWait());

		Dialog list = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, list.findViewById(R.id.button_select_station).getVisibility());
		// At launch the list has a select button and no cancel; from the player menu it is the
		// other way round.
		assertEquals(View.GONE, list.findViewById(R.id.button_cancel).getVisibility());
		pick(list, "Summit Country 95.1");

		Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivitySplashScreen.class.getName(), relaunch.getComponent().getClassName());
		assertEquals("KSUM", relaunch.getStringExtra("this_callsign"));
		assertEquals("ksum-5081", relaunch.getStringExtra("this_authtoken"));

		launch(relaunch);
		// The relaunch loads the picked station's config, so its slogan is now in the stored
		// station settings.
		assertEquals("Summit Country 95.1", stationConfig().getString("config_stationSlogan", ""));
		afterSplashWait();
		// 31 seconds pass on the looper before the player activity is expected to start.
		Host.pass(Duration.ofSeconds(31));
		assertEquals(ActivityPlayer.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void swapStationsFromThePlayerMenu() throws Exception {
		server.setConfig("KSUM", "stationSlogan", "");
		ActivityPlayer player = openPlayer();
		// Clearing here makes getLatestDialog return the list opened by the menu, not a dialog
		// left from opening the player.
		ShadowDialog.reset();
		chooseMenuItem(player, "SWAP STATIONS");
		Dialog list = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, list.findViewById(R.id.button_select_station).getVisibility());
		list.findViewById(R.id.button_cancel).performClick();
		assertFalse(list.isShowing());

		chooseMenuItem(player, "SWAP STATIONS");
		pick(ShadowDialog.getLatestDialog(), "Harbor Jazz 88.3");
		Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivitySplashScreen.class.getName(), relaunch.getComponent().getClassName());
		assertEquals("KHBR", relaunch.getStringExtra("this_callsign"));
		// Starting the relaunch also finishes the player.
		assertTrue(player.isFinishing());
	}

	private static void pick(Dialog list, String slogan) {
		// Rows are matched by the text in their callsign field, which holds the slogan; the first
		// match is clicked, and no match fails the test.
		ListView stations = (ListView) list.findViewById(R.id.listview_stations);
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			View row = stations.getAdapter().getView(i, null, stations);
			if (((TextView) row.findViewById(R.id.station_list_callsign)).getText().toString().equals(slogan)) {
				stations.performItemClick(row, i, 0);
				return;
			}
		}
		throw new AssertionError("no station " + slogan);
	}
}
