/*
 * Checks the recently-played list opened from the player: the newest row's title, its artist and
 * how many minutes ago it played, and the row before it.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlaylistTest extends AppTest {

	@Test
	public void recentlyPlayedListsTheSongsBeforeWithTheirTime() throws Exception {
		// now on the server is within KNWR's rotation (1320 s) before the real time, 100 s into "Harbor Lights"
		long cycles = Duration.between(HARBOR_LIGHTS, Instant.now()).getSeconds() / 1320;
		// Example: 5000 s since HARBOR_LIGHTS gives cycles = 3. The server clock then sits 3960 s
		// past it, 1040 s behind real time and at the same point of the rotation.
		Instant serverNow = HARBOR_LIGHTS.plusSeconds(cycles * 1320);
		server.clock = Clock.fixed(serverNow, ZoneOffset.UTC);
		ActivityPlayer player = openPlayer();

		player.findViewById(R.id.playlist_display).performClick();
		Intent list = awaitStartedActivity(10);
		// The list activity is built by hand from the intent the player started.
		ActivitySelectFile recent = Robolectric.buildActivity(ActivitySelectFile.class, list).setup().get();

		assertEquals("RECENTLY PLAYED", text(recent, R.id.actionbar_text_station_slogan));
		ListView rows = (ListView) recent.findViewById(R.id.listview);
		// Row views come straight from the adapter, and row 0 is the newest entry.
		View latest = rows.getAdapter().getView(0, null, rows);
		assertEquals("Grey Morning", ((TextView) latest.findViewById(R.id.title)).getText().toString());
		assertEquals("The Lanterns", ((TextView) latest.findViewById(R.id.artist)).getText().toString());
		// "Grey Morning" (187 s) started 100 s + 187 s before the server's now
		long minutes = Duration.between(serverNow.minusSeconds(287), Instant.now()).getSeconds() / 60;
		// Continuing the example, the song started 1040 + 287 = 1327 s before real now; 1327 / 60
		// truncates to 22, so the row must read 22 min ago.
		assertEquals(minutes + " min ago", ((TextView) latest.findViewById(R.id.played_time)).getText().toString());
		View earlier = rows.getAdapter().getView(1, null, rows);
		assertEquals("Back at the Studio", ((TextView) earlier.findViewById(R.id.title)).getText().toString());
	}
}
