/*
 * Checks KNWR's advertising area under the modes the stub server can set. In STN mode, station
 * image banners appear in the player and in the list screen and open their link. In SEQ mode, a
 * timed sequence hands over from the image banner to the script banner and then to the ad network
 * view. In ADN mode, only the ad network view shows, and with showAds off nothing shows. The tests
 * switch these config keys on the shared server, and the After method sets them back.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.zenmemex.player.stub.Host;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class BannerTest extends AppTest {

	/**
	 * Runs after every test, pass or fail, putting KNWR back into STN mode with ads on, since
	 * tests below switch both keys.
	 */
	@After
	public void restoreConfig() {
		server.setConfig("KNWR", "playerAdvertisingMode", "STN");
		server.setConfig("KNWR", "showAds", "true");
	}

	/**
	 * True only once an image is loaded into a visible banner: a visible view with no bitmap, or a
	 * bitmap in a hidden view, does not count.
	 */
	private static boolean showsImageBanner(android.app.Activity screen) {
		ImageView banner = (ImageView) screen.findViewById(R.id.custom_banner);
		return banner.getVisibility() == View.VISIBLE && banner.getDrawable() instanceof BitmapDrawable;
	}

	/**
	 * Throws if the screen has no view with this id, because findViewById then returns null.
	 */
	private static boolean shows(android.app.Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void stationBannersShowInThePlayerAndTheListAndOpenTheirLink() throws Exception {
		ActivityPlayer player = openPlayer();
		// Banners arrive asynchronously, so the check is polled with a limit of 10 instead of
		// being asserted once.
		assertTrue(runServingUntil(() -> showsImageBanner(player), 10));
		player.findViewById(R.id.custom_banner).performClick();
		assertEquals(Uri.parse("http://www.harborbakery.example/"), awaitStartedActivity(1).getData());

		player.findViewById(R.id.playlist_display).performClick();
		Intent listIntent = awaitStartedActivity(10);
		// Nothing launches the list activity in the test, so the intent the player started is
		// driven through create, start and resume by hand.
		ActivityController<ActivitySelectFile> listRun = Robolectric.buildActivity(ActivitySelectFile.class, listIntent).setup();
		ActivitySelectFile list = listRun.get();
		assertTrue(runServingUntil(() -> showsImageBanner(list), 10));

		// back from the list: its banner receiver goes with it
		list.onBackPressed();
		// The controller runs the rest of the lifecycle after the back press so the list's
		// teardown is reached before its receivers are checked.
		listRun.pause().stop().destroy();
		assertFalse(registered(ActivitySelectFile.class));

		// a stopped banner service asks for no more banners
		player.stopService(new Intent(player, BannerService.class));
		// Lets the stop take effect first, then the log is cleared so only request lines written
		// after the stop can match.
		runServingUntil(() -> false, 1);
		ShadowLog.clear();
		// 31 s outlasts the 30 s steps seen in the sequence test, so a service still running would
		// have logged a request URL in this window.
		Host.pass(Duration.ofSeconds(31));
		runServingUntil(() -> false, 2);
		assertFalse(ShadowLog.getLogsForTag("Acme Media Player").stream().anyMatch(item -> item.msg.startsWith("requestUrl = ")));
	}

	@Test
	public void aSequenceMovesThroughItsBlocksToTheAdNetwork() throws Exception {
		server.setConfig("KNWR", "playerAdvertisingMode", "SEQ");
		ActivityPlayer player = openPlayer();
		assertTrue(runServingUntil(() -> showsImageBanner(player), 10));

		// Each 30 s step moves the sequence on one block, and the block before it must be hidden
		// at the same moment.
		Host.pass(Duration.ofSeconds(30));
		assertTrue(runServingUntil(() -> shows(player, R.id.custom_script_banner) && !shows(player, R.id.custom_banner), 10));

		Host.pass(Duration.ofSeconds(30));
		assertTrue(runServingUntil(() -> shows(player, R.id.adView) && !shows(player, R.id.custom_script_banner), 10));
	}

	@Test
	public void theAdNetworkModeShowsItsViewAndNoAdsShowNothing() throws Exception {
		server.setConfig("KNWR", "playerAdvertisingMode", "ADN");
		ActivityPlayer adNetwork = openPlayer();
		// In ADN mode the ad view is visible as soon as the player opens, with no wait, and the
		// image banner is GONE rather than just empty.
		assertTrue(shows(adNetwork, R.id.adView));
		assertEquals(View.GONE, adNetwork.findViewById(R.id.custom_banner).getVisibility());

		server.setConfig("KNWR", "playerAdvertisingMode", "STN");
		server.setConfig("KNWR", "showAds", "false");
		ActivityPlayer noAds = openPlayer();
		// Nothing should appear at any point, so the test only lets 3 units run out before
		// checking that all three ad views are GONE.
		runServingUntil(() -> false, 3);
		assertEquals(View.GONE, noAds.findViewById(R.id.custom_banner).getVisibility());
		assertEquals(View.GONE, noAds.findViewById(R.id.custom_script_banner).getVisibility());
		assertEquals(View.GONE, noAds.findViewById(R.id.adView).getVisibility());
	}
}
