/*
 * Exercises PlayerService on the live stream: the transport button, restarts after a stop nobody
 * asked for, restarts when the server's broadcast marker changes, audio focus changes and cleanup
 * on destroy, and a start without any stream. Progress is read mostly from the log through
 * ShadowLog. reported matches whole messages and restarts counts restart lines, so several steps
 * clear the log first, which makes a later match mean a new event.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.widget.ImageButton;

import com.zenmemex.player.stub.Host;

import java.time.Clock;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class LiveStreamTest extends AppTest {

	/**
	 * Exact match on the whole message, so a line with extra text does not count.
	 */
	private static boolean reported(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	/**
	 * Counts every restart line logged so far, so the log must not be cleared between the checks
	 * that compare this count.
	 */
	private static long restarts() {
		return ShadowLog.getLogsForTag("Example Player").stream().filter(item -> item.msg.startsWith("Mountpoint change detected")).count();
	}

	@Test
	public void transportPlaysAndStopsAndUnintendedStopsRestart() throws Exception {
		ActivityPlayer player = openPlayer();
		// Waits for both playback and the stream's title metadata, which arrives as its own log
		// line.
		assertTrue(runServingUntil(() -> PlayerService.isPlaying && reported("MultiPlayer", "StreamTitle = The Lanterns - Harbor Lights"), 20));
		ImageButton transport = (ImageButton) player.findViewById(R.id.button_transport);
		// While playing, the transport shows the pause image; after the stop below it shows play.
		assertEquals(R.drawable.button_pause, shadowOf(transport.getDrawable()).getCreatedFromResId());

		transport.performClick();
		assertTrue(runServingUntil(() -> !PlayerService.isPlaying, 5));
		assertEquals(R.drawable.button_play, shadowOf(transport.getDrawable()).getCreatedFromResId());
		// Cleared before the second click so the playerStarted line matched next comes from this
		// start.
		ShadowLog.clear();
		transport.performClick();
		assertTrue(runServingUntil(() -> reported("Example Player", "PlayerService playerStarted()"), 10));

		ShadowLog.clear();
		// Ending the streams on the server makes a stop the user did not ask for; the service must
		// log a stop and then start again by itself.
		server.endStreams();
		assertTrue(runServingUntil(() -> reported("Example Player", "PlayerService playerStopped()")
				&& reported("Example Player", "PlayerService playerStarted()"), 10));
		assertTrue(PlayerService.isPlaying);
	}

	@Test
	public void remoteBroadcastMarkerRestartsTheStreamOncePerChange() throws Exception {
		openPlayer();
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 20));

		// Puts the server clock 215 + 198 + 60 + 240 = 713 s after HARBOR_LIGHTS, where the marker
		// changes, and exactly one restart must follow.
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(215 + 198 + 60 + 240), ZoneOffset.UTC);
		assertTrue(runServingUntil(() -> restarts() == 1, 10));
		// 4 more units with no further change must not add a second restart.
		runServingUntil(() -> false, 4);
		assertEquals(1, restarts());
		assertTrue(PlayerService.isPlaying);

		// 300 s later, at 1013 s, the marker changes again and brings the count to 2.
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(215 + 198 + 60 + 240 + 300), ZoneOffset.UTC);
		assertTrue(runServingUntil(() -> restarts() == 2, 10));
		assertFalse(ActivityPlayer.currentRemoteBroadcastStatus);
	}

	@Test
	public void theServiceGetsThroughAFocusLossAndARestartAndLetsGoWhenDestroyed() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer the service creates, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Intent live = new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
				.putExtra("streamSrc", "http://stream.northwindradio.example/live/KNWR").putExtra("streamType", "live");
		// Drives the service directly, without the player activity, using the same extras the
		// player sends for the live stream.
		ServiceController<PlayerService> run = Robolectric.buildService(PlayerService.class, live).create().startCommand(0, 1);
		assertTrue(Host.runUntil(() -> PlayerService.isPlaying, 10));
		AudioManager audio = (AudioManager) run.get().getSystemService(Context.AUDIO_SERVICE);
		// This is the listener from the service's last focus request, used below to act out a
		// phone call.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

		// a call takes the focus, the live stream is started again, the call gives the focus back
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Cleared so the playerStarted line awaited below can only come from the second start
		// command, which is sent while focus is lost.
		ShadowLog.clear();
		run.startCommand(0, 2);
		assertTrue(Host.runUntil(() -> reported("Example Player", "PlayerService playerStarted()"), 10));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// the on-demand player, never given a file, stays idle
		assertFalse(players.get(0).isPlaying());

		run.destroy();
		// Destroy must abandon focus with the same listener it used to request it.
		assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
		// Reads the private wifi lock by reflection; destroy must have released it.
		assertFalse(((WifiManager.WifiLock) ReflectionHelpers.getField(run.get(), "mWifiLock")).isHeld());
	}

	@Test
	public void streamFailureFallsBackToOnDemandOrShowsTheMessage() throws Exception {
		ActivityPlayer player = openPlayer();
		// A start command with an empty intent carries no stream source; for KNWR the player then
		// switches to on-demand at file 0.
		Robolectric.buildService(PlayerService.class, new Intent()).create().startCommand(0, 1);
		runServingUntil(() -> false, 1);
		assertEquals("ON DEMAND", text(player, R.id.stream_type));
		assertEquals(0, ActivityPlayer.odFilePlaying);

		// For KHBR the same empty start ends in the can't-connect dialog instead, with the stop
		// marked as intentional.
		ActivityPlayer noFill = openPlayer("KHBR", "khbr-2290");
		Robolectric.buildService(PlayerService.class, new Intent()).create().startCommand(0, 1);
		runServingUntil(() -> false, 1);
		assertEquals(noFill.getString(R.string.text_cant_connect_2), dialogMessage());
		assertTrue(ActivityPlayer.intentionalStop);
	}
}
