package com.zenmemex.player;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.time.Clock;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// A run that opens the player in KNWR's ad break, watching the media players that the app creates
public abstract class AdBreakRun extends AppTest {

	/**
	 * Every media player the app creates, in creation order.
	 */
	final List<MediaPlayer> players = new ArrayList<>();

	private static final DataSource ARA_AUDIO = DataSource.toDataSource("http://media.northwindradio.example/ads/ara_knwr_1.mp3");

	/**
	 * The player loaded with the replacement ad audio, or null if none was created.
	 */
	MediaPlayer araPlayer() {
		for (MediaPlayer player : players) {
			if (ARA_AUDIO.equals(shadowOf(player).getDataSource())) {
				return player;
			}
		}
		return null;
	}

	// KNWR's ad break runs from 413 s to 473 s of its rotation, "Salt and Cedar" follows
	ActivityPlayer openPlayerInTheAdBreak() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// HARBOR_LIGHTS is 100 s into the rotation, so the clock stands at 420 s, inside the
		// break.
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(420 - 100), ZoneOffset.UTC);
		launch(null);
		return startPlayer(afterSplashWait());
	}
}
