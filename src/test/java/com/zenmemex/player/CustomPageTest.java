/*
 * Opens the custom web page screen from the station's menu items and from a hand-built intent,
 * then checks the upper-cased title in the action bar and the URL given to its WebView.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CustomPageTest extends AppTest {

	/**
	 * Runs the activity through create, start and resume with the given intent, then returns it.
	 */
	private static ActivityCustomPage open(Intent intent) {
		return Robolectric.buildActivity(ActivityCustomPage.class, intent).setup().get();
	}

	/**
	 * Reads Robolectric's record of the last URL passed to the WebView; no real page is fetched.
	 */
	private static String loadedUrl(ActivityCustomPage page) {
		return shadowOf((WebView) page.findViewById(R.id.custom_page_webview)).getLastLoadedUrl();
	}

	@Test
	public void theStationsMenuItemsOpenTheirPages() throws Exception {
		ActivityPlayer player = openPlayer();
		chooseMenuItem(player, "EVENTS");
		// The menu item only starts the page activity, and the test opens that activity itself
		// from the recorded intent.
		ActivityCustomPage events = open(awaitStartedActivity(1));
		assertEquals("EVENTS", text(events, R.id.actionbar_text_station_slogan));
		assertEquals("http://radio.northwindradio.example/pages/events.html", loadedUrl(events));

		chooseMenuItem(player, "CONTESTS");
		ActivityCustomPage contests = open(awaitStartedActivity(1));
		assertEquals("CONTESTS", text(contests, R.id.actionbar_text_station_slogan));
		assertEquals("http://radio.northwindradio.example/pages/contests.html", loadedUrl(contests));
	}

	@Test
	public void aLongPageTitleIsCutTo35Characters() {
		ActivityCustomPage page = open(new Intent(RuntimeEnvironment.getApplication(), ActivityCustomPage.class)
				.putExtra("page_title", "Summer concerts on the pier, every Friday night").putExtra("destination_url", "http://radio.northwindradio.example/"));
		// Both title rules show here: the text is upper-cased and kept to its first 35 characters.
		// The title therefore ends with the space after "every", which is character 35, and
		// "Friday night" is dropped.
		assertEquals("SUMMER CONCERTS ON THE PIER, EVERY ", text(page, R.id.actionbar_text_station_slogan));
	}
}
