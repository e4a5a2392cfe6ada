/*
 * Opens the station info screen from the player and checks its logo, its texts and the action
 * behind each address button. A station without those addresses answers every button with a
 * not-available dialog. The image loader's dispatcher threads are counted before the screen opens
 * and after it is destroyed, to show that the screen ends its loader.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.zenmemex.player.stub.Host;

import java.time.Clock;
import java.time.ZoneOffset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StationInfoTest extends AppTest {

	/**
	 * Kept so the test can later pause, stop and destroy the same activity.
	 */
	private ActivityController<ActivityStationInfo> infoRun;

	private ActivityStationInfo openStationInfo(ActivityPlayer player) throws Exception {
		player.findViewById(R.id.icon_info).performClick();
		infoRun = Robolectric.buildActivity(ActivityStationInfo.class, awaitStartedActivity(1)).setup();
		return infoRun.get();
	}

	private static long imageLoaders() {
		// Counts the live threads named as Picasso's dispatcher; each running Picasso instance has
		// one.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("Picasso-Dispatcher")).count();
	}

	@Test
	public void stationInfoShowsTheStationAndOpensItsAddresses() throws Exception {
		// "North Road" has a .jpeg cover
		server.clock = Clock.fixed(HARBOR_LIGHTS.plusSeconds(215), ZoneOffset.UTC);
		ActivityPlayer player = openPlayer();
		assertEquals("North Road", text(player, R.id.song_title));
		long loaders = imageLoaders();
		ActivityStationInfo info = openStationInfo(player);
		ImageView logo = (ImageView) info.findViewById(R.id.image_stationLogo);
		// The logo is expected at this fraction of the screen width, rounded to whole pixels; both
		// the layout width and the loaded bitmap are checked against it.
		int width = (int) Math.round(info.getResources().getDisplayMetrics().widthPixels * 0.73125);
		// The logo loads in the background, so the looper runs for up to 10 seconds until the
		// layout width is set.
		assertTrue(Host.runUntil(() -> logo.getLayoutParams().width == width, 10));
		assertEquals(width, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		assertEquals("Northwind Radio 101.7", text(info, R.id.text_stationSlogan));
		assertEquals("Music and news for the northern coast since 1978.", text(info, R.id.text_stationInfo));

		info.findViewById(R.id.station_website).performClick();
		assertEquals(Uri.parse("http://www.northwindradio.example"), awaitStartedActivity(1).getData());
		info.findViewById(R.id.image_youtube).performClick();
		assertEquals(Uri.parse("http://www.youtube.com/user/northwindradio"), awaitStartedActivity(1).getData());
		info.findViewById(R.id.station_email).performClick();
		// Email goes through a chooser; the mail intent inside carries one address and a fixed
		// subject.
		Intent email = awaitStartedActivity(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "studio@northwindradio.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Message from the Northwind Radio App", email.getStringExtra(Intent.EXTRA_SUBJECT));
		info.findViewById(R.id.station_call).performClick();
		Intent call = awaitStartedActivity(1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:5550101017"), call.getData());

		// From here an intent that no activity resolves fails to start, so the video button must
		// show the not-found dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		info.findViewById(R.id.image_youtube).performClick();
		assertEquals(info.getString(R.string.text_activity_not_found), dialogMessage());

		// the screen's image loader ends with it
		infoRun.pause().stop().destroy();
		// Destroying the screen must end its loader, so within 5 seconds the thread count returns
		// to what it was before the screen opened.
		assertTrue(Host.runUntil(() -> imageLoaders() == loaders, 5));
	}

	@Test
	public void missingAddressesAreNotAvailable() throws Exception {
		ActivityStationInfo info = openStationInfo(openPlayer("KSUM", "ksum-5081"));
		// Each of the six address buttons, clicked in turn, gives the same dialog.
		for (int button : new int[] { R.id.image_facebook, R.id.image_twitter, R.id.image_youtube, R.id.station_website, R.id.station_email, R.id.station_call }) {
			info.findViewById(button).performClick();
			assertEquals(info.getString(R.string.text_not_available), dialogMessage());
		}
	}
}
