/*
 * Checks rating the current song from the player. A first vote lights its button and thanks by
 * toast, a second vote is refused, and a vote whose request fails shows an error and leaves
 * voteWasCast false.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import com.zenmemex.player.stub.Host;
import com.zenmemex.player.stub.StationServer;

import java.time.Clock;
import java.time.ZoneOffset;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VoteTest extends AppTest {

	@Test
	public void aSongIsRatedOnce() throws Exception {
		// 100 s into "Live from the Pier: Rock & Reel"
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(215 + 198 + 60 + 240), ZoneOffset.UTC);
		ActivityPlayer player = openPlayer();
		ImageButton voteUp = (ImageButton) player.findViewById(R.id.button_voteup);

		voteUp.performClick();
		// The button image changes at once; the thank-you toast comes later, once the background
		// request is answered.
		assertEquals(R.drawable.button_voteup_on, shadowOf(voteUp.getDrawable()).getCreatedFromResId());
		assertTrue(Host.runUntil(() -> "Thanks for rating Live from the Pier: Rock & Reel.".equals(ShadowToast.getTextOfLatestToast()), 10));

		player.findViewById(R.id.button_votedown).performClick();
		assertEquals(player.getString(R.string.text_rating_already_submitted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aVoteThatCantBeSentShowsTheError() throws Exception {
		ActivityPlayer player = openPlayer();
		// Stopping the server after the player has loaded makes only the vote request fail.
		StationServer.stop();

		player.findViewById(R.id.button_votedown).performClick();
		// The error toast also comes from the background request, so the looper runs for up to 10
		// seconds.
		assertTrue(Host.runUntil(() -> player.getString(R.string.text_rating_error).equals(ShadowToast.getTextOfLatestToast()), 10));
		assertEquals(false, ActivityPlayer.voteWasCast);
	}
}
