/*
 * Moves the stub server's fixed clock before, into and past KNWR's blackout window. Playback must
 * stop with a dialog naming the blackout's end, and it must resume once the clock is past that
 * end. A stream opened inside the window must wait for the window to end. The tests also check
 * that each pause of the player unregisters its receivers, and that stopping the blackout check
 * service ends its result broadcasts.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenmemex.player.stub.Host;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class BlackoutTest extends AppTest {

	@Test
	public void aBlackoutStopsTheStreamWithANoticeAndTheStreamReturnsAfterIt() throws Exception {
		// KNWR's blackout runs from 2026-12-24 22:00 to 2026-12-25 02:00 (UTC)
		server.clock = Clock.fixed(Instant.parse("2026-12-24T21:52:00Z"), ZoneOffset.UTC);
		ActivityPlayer player = openPlayer();
		// Eight minutes before the window opens, the stream starts normally.
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 15));
		// the app goes to the background and comes back
		playerRun.pause().resume();

		// Earlier dialogs are cleared so getLatestDialog can only return the blackout notice.
		ShadowDialog.reset();
		// Five minutes into the window, the service must stop and the notice must appear; its
		// message is the blackout text followed by the window's end time as the app formats it.
		server.clock = Clock.fixed(Instant.parse("2026-12-24T22:05:00Z"), ZoneOffset.UTC);
		assertTrue(runServingUntil(() -> !PlayerService.isPlaying && ShadowDialog.getLatestDialog() != null, 10));
		assertEquals(player.getString(R.string.text_blackout_mode) + " Dec 25, 2026  02:00 AM", dialogMessage());

		// Five minutes after the window ends, playback must come back without any user action.
		server.clock = Clock.fixed(Instant.parse("2026-12-25T02:05:00Z"), ZoneOffset.UTC);
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 10));

		// each pause lets go of the player's receivers
		playerRun.pause().resume().pause();
		// After pause, resume, pause the receivers must be gone, so each pause undoes what the
		// resume registered, not only the first pause.
		assertFalse(registered(ActivityPlayer.class));
	}

	@Test
	public void aStreamStartedDuringABlackoutWaitsForItsEnd() throws Exception {
		server.clock = Clock.fixed(Instant.parse("2026-12-24T22:05:00Z"), ZoneOffset.UTC);
		ActivityPlayer player = openPlayer();
		assertTrue(runServingUntil(() -> ShadowDialog.getLatestDialog() != null, 10));
		// Once the notice is up, 2 more units run out to show that playback does not start anyway.
		runServingUntil(() -> false, 2);
		assertFalse(PlayerService.isPlaying);

		server.clock = Clock.fixed(Instant.parse("2026-12-25T02:05:00Z"), ZoneOffset.UTC);
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 10));

		// a stopped check polls no more
		player.stopService(new Intent(player, BlackoutCheckService.class));
		runServingUntil(() -> false, 1);
		// Recorded broadcasts are cleared after the stop settles, so any BLACKOUTCHECK_RESULT
		// found after the next 6 s was sent by a check that had been told to stop.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		Host.pass(Duration.ofSeconds(6));
		runServingUntil(() -> false, 2);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> BlackoutCheckService.BLACKOUTCHECK_RESULT.equals(intent.getAction())));
	}
}
