/*
 * The host's part under Robolectric: keeps the app's startService and stopService calls in the
 * order they were made (Robolectric keeps the two apart), for Host to follow as Android would.
 */
package com.zenmemex.player.stub;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceCalls extends ShadowContextImpl {

	/** A call: the service's intent, and whether it was started (else stopped). */
	static final class Call {
		final Intent intent;
		final boolean start;

		Call(Intent intent, boolean start) {
			this.intent = intent;
			this.start = start;
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		ComponentName name = super.startService(service);
		record(new Call(service, true));
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent service) {
		boolean stopped = super.stopService(service);
		record(new Call(service, false));
		return stopped;
	}

	private static void record(Call call) {
		synchronized (calls) {
			calls.add(call);
		}
	}

	/** The calls made since the last time, oldest first. */
	static List<Call> take() {
		synchronized (calls) {
			List<Call> taken = new ArrayList<>(calls);
			calls.clear();
			return taken;
		}
	}
}
