package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Clock;
import java.time.ZoneOffset;

import org.junit.Test;

// Apart from the other ad break runs, so that no background work left from them starts the stream
public class AdReplacementFailureTest extends AdBreakRun {

	@Test
	public void whenTheReplacementCantBeHadTheStreamComesBackAfterTheBreak() throws Exception {
		server.setConfig("KNWR", "adCampaignGetUrl", "http://ads.northwindradio.example/ads/unavailable.cfm");
		ActivityPlayer player = openPlayerInTheAdBreak();
		// Runs the full 5 s; no replacement player may appear in that time.
		runServingUntil(() -> false, 5);
		assertEquals(null, araPlayer());

		// 480 s into the rotation, past the break's end at 473 s.
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(480 - 100), ZoneOffset.UTC);
		assertTrue(runServingUntil(() -> text(player, R.id.song_title).equals("Salt and Cedar") && PlayerService.isPlaying, 15));
	}
}
