package com.zenmemex.player;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmemex.player.stub.Host;
import com.zenmemex.player.stub.StationServer;

import java.security.Permission;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// A run of the app against the station server stand-in, as a new process would start it
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** 100 s into KNWR's first rotation item, "Harbor Lights" by The Lanterns (215 s). */
	static final Instant HARBOR_LIGHTS = Instant.parse("2026-01-01T00:01:40Z");

	StationServer server;
	ActivityController<ActivityPlayer> playerRun;

	@Before
	public void startRun() throws Exception {
		server = StationServer.start();
		// The fixed clock holds the station's schedule at HARBOR_LIGHTS until a test moves it.
		server.clock = Clock.fixed(HARBOR_LIGHTS, ZoneOffset.UTC);
		// These statics outlive a test in the same JVM, so each run resets them to what a fresh
		// process starts with.
		PlayerService.isPlaying = false;
		ActivityPlayer.intentionalStop = false;
		ActivityPlayer.voteWasCast = false;
		ActivityPlayer.songTitle = "";
		ActivityPlayer.songArtist = null;
		ActivityPlayer.songCover = null;
		ActivityPlayer.odFilePlaying = -1;
		ActivityPlayer.currentRemoteBroadcastStatus = false;
		Host.giveMedia(30000);
	}

	// Ends the run's services and streams, and lets what they had under way report back
	@After
	public void endRun() throws InterruptedException {
		ActivityPlayer.intentionalStop = true;
		Host.stopServices();
		if (server != null) {
			server.endStreams();
		}
		Host.runUntil(() -> false, 1);
	}

	static SharedPreferences stationConfig() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("stationConfig", 0);
	}

	/** The splash's intent for a station, as the station list makes it. */
	static Intent station(String callSign, String authToken) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivitySplashScreen.class)
				.putExtra("this_callsign", callSign).putExtra("this_authtoken", authToken);
	}

	/** Launches the splash with the intent (null: from the launcher) and lets it load its configuration. */
	static ActivitySplashScreen launch(Intent intent) throws Exception {
		// The wait ends once the splash stores a new play session id or shows a dialog, within 20
		// s.
		String lastSession = stationConfig().getString("config_playSessionId", "");
		// Clears earlier dialogs so a leftover one cannot end the wait.
		ShadowDialog.reset();
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class, intent).setup().get();
		assertTrue(Host.runUntil(() -> !stationConfig().getString("config_playSessionId", "").equals(lastSession)
				|| ShadowDialog.getLatestDialog() != null, 20));
		return splash;
	}

	/** Runs the app, with the host following the services that it stops and starts, until the condition holds. */
	static boolean runServingUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		return Host.runUntil(() -> {
			// On each poll the host starts or stops the services that the app asked for.
			Host.followServices();
			return condition.getAsBoolean();
		}, seconds);
	}

	/** The activity that was started last, once the splash's wait is over. */
	static Intent afterSplashWait() {
		// Returns null if the splash started nothing in those 5 s.
		Host.pass(Duration.ofSeconds(5));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the app from the launcher into the player, and waits until it shows the song on air. */
	ActivityPlayer openPlayer() throws Exception {
		launch(null);
		return openPlayer(afterSplashWait());
	}

	/** Opens the player that the splash started. */
	ActivityPlayer startPlayer(Intent intent) {
		playerRun = Robolectric.buildActivity(ActivityPlayer.class, intent).setup();
		return playerRun.get();
	}

	/** Opens the player that the splash started, and waits until it shows the song on air. */
	ActivityPlayer openPlayer(Intent intent) throws Exception {
		ActivityPlayer player = startPlayer(intent);
		assertTrue(Host.runUntil(() -> text(player, R.id.song_title).length() > 0, 20));
		return player;
	}

	/** Launches the splash for a station and opens the player that it starts, after its pre-roll ads. */
	ActivityPlayer openPlayer(String callSign, String authToken) throws Exception {
		launch(station(callSign, authToken));
		Intent next = afterSplashWait();
		// If nothing has started, the splash is showing pre-roll ads; another 31 s pass before the
		// next activity is taken.
		if (next == null) {
			Host.pass(Duration.ofSeconds(31));
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return startPlayer(next);
	}

	/** The next activity that the app starts, waiting for it at most the given time. */
	static Intent awaitStartedActivity(int seconds) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array lets the lambda store the intent; the result is null if none started in time.
		Host.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, seconds);
		return started[0];
	}

	// Catches the app's System.exit, which would end the test's JVM
	private static class ExitRequest extends SecurityException {
	}

	/** Runs the action, which must end in the app asking to exit. */
	static void expectExit(Runnable action) {
		// checkExit turns System.exit into an exception; checkPermission allows all else,
		// including removing this manager afterwards.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new ExitRequest();
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			action.run();
			// The AssertionError from fail is not an ExitRequest, so it reaches the test.
			fail("the app did not exit");
		} catch (ExitRequest expected) {
			// the app asked to exit
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** Picks an entry of the file list that the caller has just opened, and hands the pick back to the caller. */
	static void pickFromList(Activity caller, int position) throws InterruptedException {
		Intent listIntent = awaitStartedActivity(1);
		ActivitySelectFile list = Robolectric.buildActivity(ActivitySelectFile.class, listIntent).setup().get();
		ListView files = (ListView) list.findViewById(R.id.listview);
		files.performItemClick(files.getAdapter().getView(position, null, files), position, 0);
		// Hands the list's result to the caller as if the list had returned it.
		shadowOf(caller).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
	}

	/** Opens the player's slide menu and taps the entry with the label. */
	static void chooseMenuItem(ActivityPlayer player, String label) {
		player.findViewById(R.id.icon_menu).performClick();
		ViewGroup content = (ViewGroup) player.findViewById(android.R.id.content);
		// The slide menu's overlay is the last child added to the content view.
		View entry = find(content.getChildAt(content.getChildCount() - 1), label);
		assertTrue("no menu entry " + label, entry != null);
		entry.performClick();
	}

	/**
	 * Depth-first search; the first view whose text equals the label wins.
	 */
	private static View find(View view, String label) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Whether a receiver of the class (one of its inner classes) is registered. */
	static boolean registered(Class<?> owner) {
		// Inner and anonymous classes are named Owner$..., so this matches any of them.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(wrapper -> wrapper.getBroadcastReceiver().getClass().getName().startsWith(owner.getName() + "$"));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String dialogMessage() {
		// A dialog must have been shown before this is called.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
	}
}
