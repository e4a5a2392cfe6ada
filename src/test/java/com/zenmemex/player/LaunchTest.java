/*
 * Starts the app from the splash screen against the stub station server and checks three outcomes.
 * For a good station, the station is saved into the station config and leads to a player showing
 * its slogan, stream type and current song. A refused token and an unreachable server each end in
 * the can't-connect dialog, with no player started.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenmemex.player.stub.StationServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTest {

	@Test
	public void launchLoadsTheStationAndOpensThePlayer() throws Exception {
		// launch(null) uses the default station, and the station config is already written when it
		// returns.
		ActivitySplashScreen splash = launch(null);
		assertEquals("KNWR", stationConfig().getString("config_myCallSign", ""));
		assertEquals("http://stream.northwindradio.example/live/KNWR", stationConfig().getString("config_streamUrl", ""));

		// The splash starts the player by itself and finishes; the test then opens the player from
		// that intent.
		Intent next = afterSplashWait();
		assertEquals(ActivityPlayer.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ActivityPlayer player = openPlayer(next);
		assertEquals("Northwind Radio 101.7", text(player, R.id.actionbar_text_station_slogan));
		assertEquals("LIVE STREAM", text(player, R.id.stream_type));
		assertEquals("Harbor Lights", text(player, R.id.song_title));
		assertEquals("The Lanterns", text(player, R.id.song_artist));
	}

	@Test
	public void refusedAuthTokenShowsCantConnect() throws Exception {
		ActivitySplashScreen splash = launch(station("KNWR", "not-the-token"));

		assertEquals(splash.getString(R.string.text_cant_connect_2), dialogMessage());
		// getNextStartedActivity returns null when nothing was started, so no player opened after
		// the refusal.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void unreachableStationShowsCantConnectAndClosesTheSplash() throws Exception {
		// Stopping the stub server before launch makes the station unreachable.
		StationServer.stop();
		ActivitySplashScreen splash = launch(null);

		assertEquals(splash.getString(R.string.text_cant_connect_2), dialogMessage());
		// Pressing the dialog's button is what finishes the splash.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
		assertTrue(splash.isFinishing());
	}
}
