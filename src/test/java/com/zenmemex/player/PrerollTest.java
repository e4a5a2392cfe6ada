/*
 * Runs the pre-roll ads that the splash screen plays before the player, for two stations: KHBR's
 * video with its companion banner, and KSUM's audio with a banner. MediaPlayer instances are
 * collected as Robolectric creates them and found again by data source. Time moves only through
 * Host.pass, so each step checks the screen before and after a set amount of time. The player
 * activity must start only when the ad ends, fails or cannot get audio focus.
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
import android.net.Uri;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zenmemex.player.stub.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class PrerollTest extends AppTest {

	/**
	 * Data sources as ShadowMediaPlayer records them, used both to register media info and to find
	 * the matching player.
	 */
	private static final DataSource VIDEO = DataSource.toDataSource("http://media.northwindradio.example/ads/prv_jazz_fest.mp4");
	private static final DataSource AUDIO = DataSource.toDataSource("http://media.northwindradio.example/ads/pra_summit_tires.mp3");

	/**
	 * Filled by the create listener; JUnit makes a new instance for each test, so the list starts
	 * empty every time.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	private static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Returns the first collected player whose data source equals the given one, or null when none
	 * was created for it.
	 */
	private MediaPlayer player(DataSource source) {
		for (MediaPlayer player : players) {
			if (source.equals(shadowOf(player).getDataSource())) {
				return player;
			}
		}
		return null;
	}

	@Test
	public void bannerThenVideoThenPlayer() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// the video's campaign lists a companion banner after the video, and the video takes 2 s to prepare
		ShadowMediaPlayer.addMediaInfo(VIDEO, new ShadowMediaPlayer.MediaInfo(30000, 2000));
		ActivitySplashScreen splash = launch(station("KHBR", "khbr-2290"));
		// No audio pre-roll is requested for the video station.
		assertFalse(ShadowLog.getLogsForTag("Northwind Radio G6").stream().anyMatch(item -> item.msg.equals("getPrerollAudio() called")));
		// afterSplashWait returns null here: the player is not started while the ad runs.
		assertEquals(null, afterSplashWait());

		assertEquals(View.VISIBLE, splash.findViewById(R.id.btnClose).getVisibility());
		// Two seconds in, the remaining-time label shows a value under ten seconds.
		Host.pass(Duration.ofSeconds(2));
		assertTrue(text(splash, R.id.time_remain).startsWith(splash.getString(R.string.text_preroll_remaining_time) + " 00:00:0"));
		// The banner opens its link as a new activity with the URL as its data.
		splash.findViewById(R.id.prb_image).performClick();
		assertEquals(Uri.parse("http://www.harborjazzfest.example/"), nextActivity().getData());

		// Closing the banner brings up the video surface.
		splash.findViewById(R.id.btnClose).performClick();
		SurfaceView video = (SurfaceView) splash.findViewById(R.id.video_surface);
		assertEquals(View.VISIBLE, video.getVisibility());
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) video.getHolder();
		long before = SystemClock.uptimeMillis();
		// The fake holder does not fire its callbacks on its own, so surfaceCreated is called by
		// hand, and that starts the video.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// the UI thread does not wait for the video to prepare
		assertEquals(before, SystemClock.uptimeMillis());
		// Because of the 2000 ms preparing delay registered above, the video plays only once
		// Host.pass moves time on by 2 s.
		MediaPlayer videoPlayer = player(VIDEO);
		assertFalse(videoPlayer.isPlaying());
		Host.pass(Duration.ofSeconds(2));
		assertTrue(videoPlayer.isPlaying());
		assertEquals(null, nextActivity());

		// 31 s outlasts the 30000 ms the video is registered to run; after that the player opens
		// and the splash finishes.
		Host.pass(Duration.ofSeconds(31));
		assertEquals(ActivityPlayer.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void audioWithItsBannerThenPlayer() throws Exception {
		ActivitySplashScreen splash = launch(station("KSUM", "ksum-5081"));
		assertEquals(null, afterSplashWait());

		// With an audio ad the video surface stays GONE.
		assertEquals(View.GONE, splash.findViewById(R.id.video_surface).getVisibility());
		splash.findViewById(R.id.prb_image).performClick();
		assertEquals(Uri.parse("http://www.summittires.example/"), nextActivity().getData());

		Host.pass(Duration.ofSeconds(31));
		assertEquals(ActivityPlayer.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void audioThatFailsOrGetsNoAudioFocusOpensThePlayer() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivitySplashScreen splash = launch(station("KSUM", "ksum-5081"));
		assertEquals(null, afterSplashWait());
		MediaPlayer audio = player(AUDIO);
		assertTrue(audio.isPlaying());
		// An error from the audio ad opens the player at once, without waiting for the ad to run
		// out.
		shadowOf(audio).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		assertEquals(ActivityPlayer.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// a call holds the audio focus
		ActivitySplashScreen duringACall = launch(station("KSUM", "ksum-5081"));
		// Set on the second splash before its focus request, so the audio ad is refused focus and
		// the player opens straight after the splash wait.
		shadowOf((AudioManager) duringACall.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertEquals(ActivityPlayer.class.getName(), afterSplashWait().getComponent().getClassName());
		assertTrue(duringACall.isFinishing());
	}
}
