/*
 * Checks the song action dialog opened from the player. Buying opens a view intent for a search
 * built from artist and title, and sharing starts a chooser that wraps a text message. A station
 * without song data hides the buy button and shares only its callsign.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SongActionTest extends AppTest {

	private static Intent nextActivity() {
		// Returns and removes the oldest activity start not yet read, so each call sees the next
		// one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void buyOrShareTheSong() throws Exception {
		ActivityPlayer player = openPlayer();
		player.findViewById(R.id.button_song_action).performClick();
		Dialog actions = ShadowDialog.getLatestDialog();

		actions.findViewById(R.id.button_buy_song).performClick();
		Intent buy = nextActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		// The query joins artist and title with a plus sign; the space inside the artist is left
		// unencoded.
		assertEquals(Uri.parse("https://market.android.com/search?q=The Lanterns+Harbor Lights&c=music"), buy.getData());

		actions.findViewById(R.id.button_share_song).performClick();
		// Sharing starts a chooser; the send intent itself is carried inside it as EXTRA_INTENT.
		Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to KNWR:  The Lanterns - Harbor Lights http://share.example/KNWR", share.getStringExtra(Intent.EXTRA_TEXT));

		actions.findViewById(R.id.button_cancel).performClick();
		assertFalse(actions.isShowing());
	}

	@Test
	public void aStationWithoutSongDataSharesItselfAndSellsNothing() throws Exception {
		// With this station the buy button is hidden and the share button's label becomes the
		// share-station text.
		ActivityPlayer player = openPlayer("KSUM", "ksum-5081");
		player.findViewById(R.id.button_song_action).performClick();
		Dialog actions = ShadowDialog.getLatestDialog();

		assertEquals(View.GONE, actions.findViewById(R.id.button_buy_song).getVisibility());
		Button share = (Button) actions.findViewById(R.id.button_share_song);
		assertEquals(player.getString(R.string.text_share_station), share.getText().toString());
		share.performClick();
		Intent shared = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Listening to KSUM http://share.example/KSUM", shared.getStringExtra(Intent.EXTRA_TEXT));
	}
}
