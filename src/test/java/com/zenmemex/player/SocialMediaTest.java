/*
 * Opens the social feed screen, either from the station info page or by a direct intent, waits for
 * its list to load off the main thread, and checks the rows and the address each row opens.
 * loadFeed is the common step: it clears recorded dialogs, builds the activity, runs the main
 * looper until an adapter appears and checks that the progress dialog shown first is dismissed.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmemex.player.stub.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SocialMediaTest extends AppTest {

	private ListView loadFeed(Intent intent) throws Exception {
		// Clearing first makes the progress dialog the first recorded one, read at index 0 below.
		ShadowDialog.reset();
		ActivitySocialMedia feed = Robolectric.buildActivity(ActivitySocialMedia.class, intent).setup().get();
		ListView items = (ListView) feed.findViewById(R.id.listview);
		// The feed loads in the background, so the looper runs in real time for up to 15 seconds
		// until the adapter is set.
		assertTrue(Host.runUntil(() -> items.getAdapter() != null, 15));
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		return items;
	}

	private static String field(ListView items, int position, int id) {
		// Inflates the row through the adapter with no recycled view and returns the text of the
		// field with the given id.
		return ((TextView) items.getAdapter().getView(position, null, items).findViewById(id)).getText().toString();
	}

	private static Uri openItem(ListView items, int position) throws Exception {
		// Clicks the row as the list would and returns the address carried by the one activity
		// that the click starts.
		items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
		return awaitStartedActivity(1).getData();
	}

	@Test
	public void theStationsFacebookAndTwitterFeedsListTheirItemsAndOpenThem() throws Exception {
		ActivityPlayer player = openPlayer();
		player.findViewById(R.id.icon_info).performClick();
		ActivityStationInfo info = Robolectric.buildActivity(ActivityStationInfo.class, awaitStartedActivity(1)).setup().get();

		info.findViewById(R.id.image_facebook).performClick();
		ListView facebook = loadFeed(awaitStartedActivity(1));
		assertEquals(2, facebook.getAdapter().getCount());
		// Only the start of the first item is checked: the page image address followed by a caret.
		assertTrue(((String) facebook.getAdapter().getItem(0)).startsWith("http://media.northwindradio.example/img/fb_knwr.png^"));
		assertEquals("Pier Festival this weekend", field(facebook, 0, R.id.title));
		assertEquals("Join us on the pier from noon on Saturday. Free entry.", field(facebook, 0, R.id.description));
		// Only the shape of the date is fixed: two-digit day, three-letter month, the year 2026,
		// then hour and minute with AM or PM.
		assertTrue(field(facebook, 0, R.id.date_time).matches("\\d\\d \\w{3} 2026  at  \\d\\d:\\d\\d [AP]M"));
		assertEquals(Uri.parse("http://www.facebook.com/NorthwindRadio/posts/11"), openItem(facebook, 0));

		info.findViewById(R.id.image_twitter).performClick();
		ListView twitter = loadFeed(awaitStartedActivity(1));
		assertEquals(2, twitter.getAdapter().getCount());
		assertEquals("Northwind Radio", field(twitter, 0, R.id.title));
		assertEquals("On air now: Harbor Lights by The Lanterns", field(twitter, 0, R.id.description));
		assertEquals(Uri.parse("http://twitter.com/#!/2001/status/501"), openItem(twitter, 0));
	}

	@Test
	public void aFacebookPagesAddressIsReadByItsId() throws Exception {
		Intent harborJazz = new Intent(RuntimeEnvironment.getApplication(), ActivitySocialMedia.class)
				.putExtra("socialMediaType", "facebook").putExtra("socialMediaUrl", "http://www.facebook.com/pages/HarborJazz/1001002");
		ListView facebook = loadFeed(harborJazz);
		assertEquals(1, facebook.getAdapter().getCount());
		assertEquals("Friday late set", field(facebook, 0, R.id.title));
		assertEquals(View.VISIBLE, facebook.getVisibility());

		// left while the feed loads: its dialog goes with it
		ShadowDialog.reset();
		Robolectric.buildActivity(ActivitySocialMedia.class, harborJazz).create().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The condition never holds, so this just runs the looper for two more seconds while the
		// abandoned load ends; the result is ignored.
		Host.runUntil(() -> false, 2);
	}
}
