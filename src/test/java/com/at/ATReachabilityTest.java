/*
 * Drives ATReachability through Robolectric's ConnectivityManager shadow to check how the network
 * state shapes each hit. It also checks that the random client id survives a new ATTag instance.
 */
package com.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ATReachabilityTest extends ATTestSupport {

	private void setActiveNetwork(NetworkInfo info) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(info);
	}

	@Test
	public void withoutNetworkTheHitIsStoredOfflineAndOnWifiItIsSentAsWifi() throws Exception {
		ATTag tag = pointAt(ATTag.init(context, "logs", "123", null, ATTag.OfflineMode.OfflineModeRequired), server.port());
		// No active network gives NotReachable, so in required mode the hit is stored rather than
		// sent.
		setActiveNetwork(null);
		tagPages(tag, page("away"));
		assertTrue(server.hits.isEmpty());
		assertEquals(1, tag.getNbHitsOffline());

		// Once Wi-Fi is connected, the next run sends the stored hit first, still marked offline,
		// and then the new hit, marked wifi.
		setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		tagPages(tag, page("home"));
		assertEquals(2, server.hits.size());
		assertTrue(server.hits.get(0), server.hits.get(0).contains("&p=away&cn=offline&"));
		assertTrue(server.hits.get(1), server.hits.get(1).contains("&p=home&cn=wifi&"));
	}

	@Test
	public void uniqueIdStaysAcrossInstancesAndRidesOnEveryHit() throws Exception {
		String id = tagPages(pointAt(ATTag.init(context, "logs", "123"), server.port()), page("first")).getUniqueId();
		// reset drops the ATTag instance but not the shared preferences, so the second instance
		// must read back the same id.
		reset();
		ATTag again = tagPages(pointAt(ATTag.init(context, "logs", "123"), server.port()), page("second"));

		assertEquals(id, again.getUniqueId());
		assertEquals(2, server.hits.size());
		for (String hit : server.hits)
			assertTrue(hit, hit.contains("&idclient=" + id + "&"));
	}
}
