/*
 * Wraps a platform RemoteControlClient built from a media-button PendingIntent and passes playback
 * state and transport flags straight through to it. Metadata changes go through
 * MetadataEditorCompat, whose put methods return the editor itself so calls can chain. Nothing
 * reaches the client until apply is called.
 */
package com.zenmemex.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

// Hands the player's state and metadata on to android.media.RemoteControlClient
@SuppressWarnings("deprecation")
class RemoteControlClientCompat {

	private final RemoteControlClient client;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
		client = new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * This is package-private so that RemoteControlHelper can hand the wrapped client to the
	 * AudioManager.
	 */
	RemoteControlClient getActualRemoteControlClient() {
		return client;
	}

	/**
	 * startEmpty chooses whether the edit begins blank or from the client's current metadata.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(client.editMetadata(startEmpty));
	}

	public void setPlaybackState(int state) {
		client.setPlaybackState(state);
	}

	public void setTransportControlFlags(int transportControlFlags) {
		client.setTransportControlFlags(transportControlFlags);
	}

	public static class MetadataEditorCompat {

		private final RemoteControlClient.MetadataEditor editor;

		MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
			this.editor = editor;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			editor.putBitmap(key, bitmap);
			return this;
		}

		public MetadataEditorCompat putString(int key, String value) {
			editor.putString(key, value);
			return this;
		}

		public MetadataEditorCompat putLong(int key, long value) {
			editor.putLong(key, value);
			return this;
		}

		public void apply() {
			editor.apply();
		}
	}
}
