/*
 * Opens the player's menu, reads its entry labels in order and checks that each entry has a
 * left-hand icon. Then it checks that both the EXIT entry and the back button end the app.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MenuTest extends AppTest {

	@Test
	public void theMenuShowsTheStationsItemsAndExitEndsTheApp() throws Exception {
		ActivityPlayer player = openPlayer();
		player.findViewById(R.id.icon_menu).performClick();
		ViewGroup content = (ViewGroup) player.findViewById(android.R.id.content);
		// The menu is the last view added to the content frame, and its entries sit two levels
		// below it.
		ViewGroup entries = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0)).getChildAt(0);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < entries.getChildCount(); i++) {
			TextView entry = (TextView) entries.getChildAt(i);
			labels.add(entry.getText().toString());
			// Index 0 of getCompoundDrawables is the left drawable.
			assertTrue(entry.getCompoundDrawables()[0] != null);
		}
		assertEquals(List.of("LIVE STREAM", "ON DEMAND", "SLEEP TIMER", "ALARM CLOCK", "SWAP STATIONS", "EVENTS", "CONTESTS", "EXIT"), labels);

		View exit = entries.getChildAt(entries.getChildCount() - 1);
		// expectExit wraps each action; after the first exit the activity is finishing, and back
		// is then tried on that same activity.
		expectExit(exit::performClick);
		assertTrue(player.isFinishing());
		expectExit(player::onBackPressed);
	}
}
