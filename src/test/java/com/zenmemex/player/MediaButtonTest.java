/*
 * Sends media button key events and the becoming-noisy broadcast through the application, as the
 * system would. It then checks their effect on the live stream, on on-demand file selection and on
 * the headphones toast.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.zenmemex.player.stub.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MediaButtonTest extends AppTest {

	/**
	 * Broadcasts only the key-down event for the code, then lets one unit run so the receiver and
	 * the service can act.
	 */
	private static void press(int keyCode) throws InterruptedException {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		runServingUntil(() -> false, 1);
	}

	@Test
	public void mediaButtonsPlayStopAndSkipAndUnpluggingIsNoticed() throws Exception {
		ActivityPlayer player = openPlayer();
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 20));

		// PLAY_PAUSE toggles: the first press stops the playing stream and the second starts it
		// again. STOP then PLAY give the same pair as separate keys.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(runServingUntil(() -> !PlayerService.isPlaying, 5));
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 5));
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		assertTrue(runServingUntil(() -> !PlayerService.isPlaying, 5));
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 5));

		chooseMenuItem(player, "ON DEMAND");
		((ViewGroup) ((ViewGroup) player.findViewById(R.id.od_song_cover)).getChildAt(0)).getChildAt(0).performClick();
		// Tapping the first view of the on-demand strip, two levels below od_song_cover, selects
		// file 0.
		assertEquals(0, ActivityPlayer.odFilePlaying);
		// NEXT moves from 0 to 1; the two PREVIOUS presses go from 1 to 0 and then wrap from 0
		// around to the last file, index 2.
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(1, ActivityPlayer.odFilePlaying);
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(2, ActivityPlayer.odFilePlaying);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// Host.runUntil with a condition that is never true only lets one unit run out, enough for
		// the receiver to show its toast.
		Host.runUntil(() -> false, 1);
		assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
	}
}
