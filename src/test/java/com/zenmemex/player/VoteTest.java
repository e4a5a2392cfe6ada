package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import com.zenmemex.player.stub.Host;
import com.zenmemex.player.stub.StationServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VoteTest extends AppTest {

	@Test
	public void aSongIsRatedOnce() throws Exception {
		ActivityPlayer player = openPlayer();
		ImageButton voteUp = (ImageButton) player.findViewById(R.id.button_voteup);

		voteUp.performClick();
		assertEquals(R.drawable.button_voteup_on, shadowOf(voteUp.getDrawable()).getCreatedFromResId());
		assertTrue(Host.runUntil(() -> "Thanks for rating Harbor Lights.".equals(ShadowToast.getTextOfLatestToast()), 10));

		player.findViewById(R.id.button_votedown).performClick();
		assertEquals(player.getString(R.string.text_rating_already_submitted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aVoteThatCantBeSentShowsTheError() throws Exception {
		ActivityPlayer player = openPlayer();
		StationServer.stop();

		player.findViewById(R.id.button_votedown).performClick();
		assertTrue(Host.runUntil(() -> player.getString(R.string.text_rating_error).equals(ShadowToast.getTextOfLatestToast()), 10));
		assertEquals(false, ActivityPlayer.voteWasCast);
	}
}
