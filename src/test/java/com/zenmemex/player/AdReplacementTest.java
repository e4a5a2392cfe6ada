package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.time.Clock;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AdReplacementTest extends AppTest {

	private final List<MediaPlayer> players = new ArrayList<>();

	@After
	public void restoreConfig() {
		server.setConfig("KNWR", "adReplacementStatus", "true");
	}

	private static final DataSource ARA_AUDIO = DataSource.toDataSource("http://media.northwindradio.example/ads/ara_knwr_1.mp3");

	private MediaPlayer araPlayer() {
		for (MediaPlayer player : players) {
			if (ARA_AUDIO.equals(shadowOf(player).getDataSource())) {
				return player;
			}
		}
		return null;
	}

	// KNWR's ad break runs from 413 s to 473 s of its rotation, "Salt and Cedar" follows
	private ActivityPlayer openPlayerInTheAdBreak() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(420 - 100), ZoneOffset.UTC);
		launch(null);
		playerRun = Robolectric.buildActivity(ActivityPlayer.class, afterSplashWait()).setup();
		return playerRun.get();
	}

	@Test
	public void anAdBreakPlaysTheReplacementAudioThenTheStreamComesBack() throws Exception {
		ActivityPlayer player = openPlayerInTheAdBreak();
		assertTrue(runServingUntil(() -> araPlayer() != null && araPlayer().isPlaying(), 15));
		assertFalse(PlayerService.isPlaying);

		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(480 - 100), ZoneOffset.UTC);
		assertTrue(runServingUntil(() -> text(player, R.id.song_title).equals("Salt and Cedar") && PlayerService.isPlaying, 15));
		assertFalse(araPlayer().isPlaying());
	}

	@Test
	public void withoutReplacementTheStreamPlaysThroughTheBreak() throws Exception {
		server.setConfig("KNWR", "adReplacementStatus", "false");
		openPlayerInTheAdBreak();
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 15));
		runServingUntil(() -> false, 3);
		assertEquals(null, araPlayer());
		assertTrue(PlayerService.isPlaying);
	}
}
