/*
 * Delivers the install-referrer broadcast through Robolectric and checks what ATReceiver stores
 * for it, with and without a referrer extra.
 */
package com.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATReceiverTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// sendBroadcast only queues the delivery; idling the main looper runs the receiver before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installReferrerBroadcastIsStoredWithEachAmpersandEscaped() {
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=store&utm_medium=ad"));

		// Each '&' is stored as %26, and that is how the referrer appears after ref= in the hits
		// that ATTagTest checks.
		assertEquals("utm_source=store%26utm_medium=ad", ATReceiver.getReferrer(context));
	}

	@Test
	public void broadcastWithoutReferrerStoresNothing() {
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER"));

		assertNull(ATReceiver.getReferrer(context));
	}
}
