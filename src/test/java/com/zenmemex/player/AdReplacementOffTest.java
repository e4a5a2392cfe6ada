package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Apart from AdReplacementTest, so that no background work left from its run asks for the replacement audio
public class AdReplacementOffTest extends AdBreakRun {

	@Test
	public void withoutReplacementTheStreamPlaysThroughTheBreak() throws Exception {
		server.setConfig("KNWR", "adReplacementStatus", "false");
		openPlayerInTheAdBreak();
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 15));
		// Three more seconds show that no replacement starts and the stream keeps playing.
		runServingUntil(() -> false, 3);
		assertEquals(null, araPlayer());
		assertTrue(PlayerService.isPlaying);
	}
}
