/*
 * Covers on-demand playback: the file strip and the list screen choosing files, and the menu
 * switching back to live. It also checks that a running PlayerService takes a new file on the same
 * MediaPlayer, and what each repeat mode plays when a file ends. Files are known by index, as in
 * ActivityPlayer.odFilePlaying, and plays counts how often ActivityPlayer logged playThisFile for
 * an index.
 */
package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmemex.player.stub.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class OnDemandTest extends AppTest {

	/**
	 * The strip is the first child of od_song_cover, and its children are one view per file in
	 * index order.
	 */
	private static ViewGroup strip(ActivityPlayer player) {
		return (ViewGroup) ((ViewGroup) player.findViewById(R.id.od_song_cover)).getChildAt(0);
	}

	/**
	 * Counts every playThisFile line for the exact index; the log is not cleared in the test that
	 * uses it, so counts add up across its steps.
	 */
	private static long plays(int file) {
		return ShadowLog.getLogsForTag(ActivityPlayer.TAG).stream().filter(item -> item.msg.equals("playThisFile(" + file + ")")).count();
	}

	@Test
	public void theFileStripAndListPlayFilesAndTheMenuGoesBackToLive() throws Exception {
		ActivityPlayer player = openPlayer();
		chooseMenuItem(player, "ON DEMAND");
		assertEquals("ON DEMAND", text(player, R.id.stream_type));
		// Three files, the second of them titled The Coast Report.
		assertEquals(3, strip(player).getChildCount());
		assertEquals("The Coast Report", ((TextView) strip(player).getChildAt(1).findViewById(R.id.od_title)).getText().toString());

		strip(player).getChildAt(0).performClick();
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 5));
		SeekBar progress = (SeekBar) player.findViewById(R.id.song_progress);
		// The seek bar must move off 0 once playback runs, and its max for this file is 1800.
		assertTrue(runServingUntil(() -> progress.getProgress() >= 1, 5));
		assertEquals(1800, progress.getMax());

		player.findViewById(R.id.playlist_display).performClick();
		// pickFromList picks row 1 in the list screen that playlist_display opened.
		pickFromList(player, 1);
		assertEquals(1, ActivityPlayer.odFilePlaying);

		chooseMenuItem(player, "LIVE STREAM");
		assertEquals("LIVE STREAM", text(player, R.id.stream_type));
		// Back on the live stream, the song cover is shown again.
		assertEquals(View.VISIBLE, player.findViewById(R.id.song_cover).getVisibility());
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 5));
	}

	/**
	 * Builds a start intent for an on-demand file under the station's media path, with the file
	 * name appended as given.
	 */
	private static Intent onDemand(String file) {
		return new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
				.putExtra("streamSrc", "http://media.northwindradio.example/od/knwr/" + file).putExtra("streamType", "ondemand");
	}

	@Test
	public void aRunningServicePlaysTheNextFileItIsGiven() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ServiceController<PlayerService> run = Robolectric.buildService(PlayerService.class, onDemand("coast_report.mp3")).create().startCommand(0, 1);
		// The first MediaPlayer created is the one under test, and the second command must reuse
		// it.
		MediaPlayer file = players.get(0);
		assertTrue(Host.runUntil(file::isPlaying, 5));

		// A second start command with another file must switch the same MediaPlayer to the new
		// data source and keep it playing.
		run.withIntent(onDemand("station_id.mp3")).startCommand(0, 2);
		assertTrue(Host.runUntil(() -> file.isPlaying()
				&& DataSource.toDataSource("http://media.northwindradio.example/od/knwr/station_id.mp3").equals(shadowOf(file).getDataSource()), 5));
		run.destroy();
	}

	@Test
	public void atTheEndOfAFileTheRepeatModeChoosesWhatPlays() throws Exception {
		ActivityPlayer player = openPlayer();
		chooseMenuItem(player, "ON DEMAND");
		ImageButton repeat = (ImageButton) player.findViewById(R.id.button_repeat);
		// Starts file 1; each repeat click then moves the mode on: off to one, one to all, all to
		// off.
		strip(player).getChildAt(1).performClick();

		repeat.performClick();
		assertEquals(R.drawable.button_repeat_1_on, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// Next from file 1 gives file 2. With repeat one, plays(2) reaches 2 when the 3 s file
		// starts again, and file 0 is never reached.
		player.findViewById(R.id.button_next).performClick();
		assertEquals(2, ActivityPlayer.odFilePlaying);
		// "Station ID" lasts 3 s: repeat one plays it again
		assertTrue(runServingUntil(() -> plays(2) == 2, 8));
		assertEquals(0, plays(0));

		repeat.performClick();
		assertEquals(R.drawable.button_repeat_all_on, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// With repeat all, file 2 ending wraps around to file 0, so file 0 is played once.
		assertTrue(runServingUntil(() -> plays(0) == 1, 8));

		repeat.performClick();
		assertEquals(R.drawable.button_repeat_off, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// This is the third play of file 2; with repeat off it plays, ends and stops, leaving
		// plays(2) at 3.
		strip(player).getChildAt(2).performClick();
		assertTrue(runServingUntil(() -> PlayerService.isPlaying, 5));
		assertTrue(runServingUntil(() -> !PlayerService.isPlaying, 8));
		assertEquals(3, plays(2));

		ImageButton shuffle = (ImageButton) player.findViewById(R.id.button_shuffle);
		shuffle.performClick();
		assertEquals(R.drawable.button_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
	}
}
