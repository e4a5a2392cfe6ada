/*
 * Stand-in for the com.spoledge.aacdecoder stream player, which no registry here serves.
 * It does the network part for real: on its own thread it opens the stream asking for ICY
 * metadata, reads it, and reports each StreamTitle. Audio is neither decoded nor played: that is
 * the device's part.
 */
package com.spoledge.aacdecoder;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiPlayer {

	private static final String TAG = "MultiPlayer";

	private final PlayerCallback callback;
	private boolean responseCodeCheckEnabled;
	private Session current;

	/**
	 * Both buffer capacities are ignored here, whereas the library sizes its buffers by them.
	 */
	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.callback = callback;
	}

	public void setResponseCodeCheckEnabled(boolean enabled) {
		responseCodeCheckEnabled = enabled;
	}

	public void playAsync(final String url) {
		final Session session = new Session();
		synchronized (this) {
			current = session;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				session.play(url);
			}
		}, TAG).start();
	}

	public void stop() {
		Session session;
		synchronized (this) {
			session = current;
			current = null;
		}
		if (session != null) {
			session.finish();
		}
	}

	// One run of the stream, from playAsync until the stream ends or stop() is called
	private class Session {
		private final AtomicBoolean finished = new AtomicBoolean();
		private volatile HttpURLConnection connection;
		private volatile int kilobytes;

		void play(String address) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
				connection = conn;
				conn.setRequestProperty("Icy-MetaData", "1");
				int code = conn.getResponseCode();
				if (responseCodeCheckEnabled && (code < 200 || code > 299)) {
					throw new IOException("HTTP " + code + " from " + address);
				}
				int metaInt = conn.getHeaderFieldInt("icy-metaint", 0);
				DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
				callback.playerStarted();
				byte[] audio = new byte[metaInt > 0 ? metaInt : 4096];
				long audioBytes = 0;
				while (!finished.get()) {
					if (metaInt > 0) {
						in.readFully(audio);
						audioBytes += metaInt;
						byte[] meta = new byte[in.readUnsignedByte() * 16];
						in.readFully(meta);
						String title = streamTitle(new String(meta, StandardCharsets.UTF_8));
						if (title != null && !finished.get()) {
							Log.d(TAG, "StreamTitle = " + title);
							callback.playerMetadata("StreamTitle", title);
						}
					} else {
						int n = in.read(audio);
						if (n < 0) {
							break;
						}
						audioBytes += n;
					}
					kilobytes = (int) (audioBytes / 1024);
				}
			} catch (Exception e) {
				if (!finished.get()) {
					callback.playerException(e);
				}
			} finally {
				finish();
			}
		}

		// Ends the run once, closing the connection, and reports how much audio it received
		void finish() {
			if (finished.compareAndSet(false, true)) {
				HttpURLConnection conn = connection;
				if (conn != null) {
					conn.disconnect();
				}
				// Passes the kilobytes received, where the library passes its decoding performance
				// in percent.
				callback.playerStopped(kilobytes);
			}
		}
	}

	// The value of StreamTitle='...'; in a metadata block, or null when the block has none
	private static String streamTitle(String meta) {
		int start = meta.indexOf("StreamTitle='");
		if (start < 0) {
			return null;
		}
		start += "StreamTitle='".length();
		int end = meta.indexOf("';", start);
		return end < 0 ? null : meta.substring(start, end);
	}
}
