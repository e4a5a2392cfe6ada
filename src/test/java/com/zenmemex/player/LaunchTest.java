package com.zenmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.zenmemex.player.stub.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void unreachableStationShowsCantConnectAndClosesTheSplash() throws Exception {
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();

		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.text_cant_connect_2), ((TextView) alert.findViewById(R.id.dialog_message)).getText().toString());
		alert.findViewById(R.id.dialog_button).performClick();
		assertTrue(splash.isFinishing());
	}
}
