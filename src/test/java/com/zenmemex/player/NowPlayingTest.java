/*
 * Checks the now-playing panel against the stub server's song schedule. It covers the title,
 * artist, cover, duration and running time of the song on air. It then checks the switch to the
 * next song, with the old timer thread gone, and the notification text shown once the player is
 * paused.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zenmemex.player.stub.Host;

import java.time.Clock;
import java.time.ZoneOffset;

import org.junit.Test;

public class NowPlayingTest extends AppTest {

	/**
	 * Counts live threads whose current stack contains ActivityPlayer's SongTimerTask, which is
	 * the number of song timers still running.
	 */
	private static long songTimers() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(ActivityPlayer.class.getName() + "$SongTimerTask"))).count();
	}

	@Test
	public void showsTheSongOnAirWithItsTimeAndFollowsTheNextOne() throws Exception {
		// 3 s before "Harbor Lights" ends
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(112), ZoneOffset.UTC);
		ActivityPlayer player = openPlayer();
		assertEquals("Harbor Lights", text(player, R.id.song_title));
		assertEquals("The Lanterns", text(player, R.id.song_artist));
		assertTrue(((ImageView) player.findViewById(R.id.song_cover)).getDrawable() instanceof BitmapDrawable);
		// 03:35 is 215 s. With HARBOR_LIGHTS 100 s into the song, the clock at 112 s later stands
		// 212 s in (03:32), so any time from 03:30 to 03:39 passes.
		assertTrue(Host.runUntil(() -> text(player, R.id.text_songDuration).equals("03:35"), 5));
		assertTrue(Host.runUntil(() -> text(player, R.id.text_songTime).startsWith("03:3"), 5));
		// with the stream playing, the song's timer runs on past its end while the song stays on air
		assertTrue(runServingUntil(() -> PlayerService.isPlaying && text(player, R.id.text_songTime).equals("03:37"), 15));

		// At 120 s past HARBOR_LIGHTS the song would be 220 s into its 215 s, so the server has
		// moved on to the next song.
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(120), ZoneOffset.UTC);
		assertTrue(Host.runUntil(() -> text(player, R.id.song_title).equals("North Road"), 15));
		assertEquals("Mara Quill", text(player, R.id.song_artist));
		// the timer of the song before has stopped
		assertTrue(Host.runUntil(() -> songTimers() == 1, 3));

		// The notification is read after the pause, and its text is the new song as title, a dash,
		// then artist.
		playerRun.pause();
		NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("North Road - Mara Quill", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
