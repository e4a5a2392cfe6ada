/*
 * Runs the app as its host does: starts the station server stand-in, launches the splash screen
 * (the launcher), follows it into the player and the services that the player starts, and prints
 * what the screens show. Run it with: mvn -q test -Dtest=StartApp
 */
package com.zenmemex.player.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmemex.player.ActivityPlayer;
import com.zenmemex.player.ActivitySplashScreen;
import com.zenmemex.player.PlayerService;
import com.zenmemex.player.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		StationServer.start();
		Host.giveMedia(30000);
		Context app = RuntimeEnvironment.getApplication();

		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		show("splash", text(splash.findViewById(R.id.appAboutLabel)));
		Host.runUntil(() -> !app.getSharedPreferences("stationConfig", 0).getString("config_menuItems", "").isEmpty()
				|| ShadowDialog.getLatestDialog() != null, 20);
		Host.pass(Duration.ofSeconds(5));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(ActivityPlayer.class.getName())) {
			show("splash alert", ShadowDialog.getLatestDialog() == null ? "none" : text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)));
			return;
		}

		ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class, next).setup().get();
		Host.runUntil(() -> {
			Host.followServices();
			return PlayerService.isPlaying && text(player.findViewById(R.id.song_title)).length() > 0;
		}, 30);
		Host.runUntil(() -> !ShadowLog.getLogsForTag("MultiPlayer").isEmpty() && !text(player.findViewById(R.id.text_songTime)).startsWith("-"), 5);

		show("station", text(player.findViewById(R.id.actionbar_text_station_slogan)));
		show("stream type", text(player.findViewById(R.id.stream_type)));
		show("song", text(player.findViewById(R.id.song_title)) + " / " + text(player.findViewById(R.id.song_artist)));
		show("time", text(player.findViewById(R.id.text_songTime)) + " of " + text(player.findViewById(R.id.text_songDuration)));
		player.findViewById(R.id.icon_menu).performClick();
		ViewGroup content = (ViewGroup) player.findViewById(android.R.id.content);
		StringBuilder items = new StringBuilder();
		collectTexts(content.getChildAt(content.getChildCount() - 1), items);
		show("menu", items.toString());
		show("stream", PlayerService.isPlaying ? "playing" : "stopped");
		ShadowLog.getLogsForTag("MultiPlayer").stream().map(item -> item.msg).distinct().forEach(msg -> show("stream reports", msg));
	}

	private static void show(String what, CharSequence value) {
		System.out.println(what + ": " + value);
	}

	private static String text(View view) {
		return view == null ? "" : ((TextView) view).getText().toString();
	}

	private static void collectTexts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(out.length() > 0 ? ", " : "").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
