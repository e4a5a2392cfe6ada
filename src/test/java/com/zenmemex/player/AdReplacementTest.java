/*
 * Checks that KNWR's ad break swaps the stream for the replacement ad audio. It then checks that
 * the stream comes back, showing the next song, once the clock passes the break.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Clock;
import java.time.ZoneOffset;

import org.junit.Test;

public class AdReplacementTest extends AdBreakRun {

	@Test
	public void anAdBreakPlaysTheReplacementAudioThenTheStreamComesBack() throws Exception {
		ActivityPlayer player = openPlayerInTheAdBreak();
		assertTrue(runServingUntil(() -> araPlayer() != null && araPlayer().isPlaying(), 15));
		assertFalse(PlayerService.isPlaying);

		// HARBOR_LIGHTS is 100 s into the rotation, so this sets the clock to 480 s, past the
		// break's end at 473 s.
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(480 - 100), ZoneOffset.UTC);
		assertTrue(runServingUntil(() -> text(player, R.id.song_title).equals("Salt and Cedar") && PlayerService.isPlaying, 15));
		assertFalse(araPlayer().isPlaying());
	}
}
