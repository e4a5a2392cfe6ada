package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zenmemex.player.stub.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class PrerollTest extends AppTest {

	private static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void bannerThenVideoThenPlayer() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivitySplashScreen splash = launch(station("KHBR", "khbr-2290"));
		assertEquals(null, afterSplashWait());

		assertEquals(View.VISIBLE, splash.findViewById(R.id.btnClose).getVisibility());
		Host.pass(Duration.ofSeconds(2));
		assertTrue(text(splash, R.id.time_remain).startsWith(splash.getString(R.string.text_preroll_remaining_time) + " 00:00:0"));
		splash.findViewById(R.id.prb_image).performClick();
		assertEquals(Uri.parse("http://www.harborjazzfest.example/"), nextActivity().getData());

		splash.findViewById(R.id.btnClose).performClick();
		SurfaceView video = (SurfaceView) splash.findViewById(R.id.video_surface);
		assertEquals(View.VISIBLE, video.getVisibility());
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) video.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		MediaPlayer videoPlayer = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("http://media.northwindradio.example/ads/prv_jazz_fest.mp4"), shadowOf(videoPlayer).getDataSource());
		// a device reports the end of prepare() to the listener that is set afterwards
		shadowOf(videoPlayer).invokePreparedListener();
		assertTrue(videoPlayer.isPlaying());
		assertEquals(null, nextActivity());

		Host.pass(Duration.ofSeconds(31));
		assertEquals(ActivityPlayer.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void audioWithItsBannerThenPlayer() throws Exception {
		ActivitySplashScreen splash = launch(station("KSUM", "ksum-5081"));
		assertEquals(null, afterSplashWait());

		assertEquals(View.GONE, splash.findViewById(R.id.video_surface).getVisibility());
		splash.findViewById(R.id.prb_image).performClick();
		assertEquals(Uri.parse("http://www.summittires.example/"), nextActivity().getData());

		Host.pass(Duration.ofSeconds(31));
		assertEquals(ActivityPlayer.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
