/*
 * Tests ATTag's offline storage end to end against the local HitServer. In always-offline mode,
 * every hit lands in the database and nothing is sent. In required mode, hits stored while the
 * server is down go out in order once sendNow runs.
 */
package com.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ATDbHelperTest extends ATTestSupport {

	/**
	 * A fresh helper reads the rows and is closed again, so the test leaves no helper open.
	 */
	private List<ATTagOperation> stored() {
		ATDbHelper helper = new ATDbHelper(context);
		try {
			return helper.getWaitTask();
		} finally {
			helper.close();
		}
	}

	@Test
	public void alwaysModeStoresEveryHitOfflineAndSendsNothing() throws Exception {
		ATTag tag = pointAt(ATTag.init(context, "logs", "123", null, ATTag.OfflineMode.OfflineModeAlways), server.port());
		long before = System.currentTimeMillis();
		ATTag.tagPage(page("first"));
		long after = System.currentTimeMillis();
		tagPages(tag, page("second"), page("third"));

		assertTrue(server.hits.isEmpty());
		assertEquals(3, tag.getNbHitsOffline());
		assertTrue(stored().get(0).getUrl(), stored().get(0).getUrl().contains("&p=first&cn=offline&"));
		long first = tag.getDateFromHit(0).getTime();
		// The stored time of the first hit must fall between the clock readings taken around its
		// tagPage call.
		assertTrue(before <= first && first <= after);
		assertNull(tag.getDateFromHit(3));

		tag.deleteHitsOffline(2);
		assertEquals(1, tag.getNbHitsOffline());
		// Deleting 2 of 3 removes the two oldest, so the third page is the only row left.
		assertTrue(stored().get(0).getUrl().contains("&p=third&"));
	}

	@Test
	public void requiredModeStoresWhileTheServerIsDownAndSendNowResendsInOrder() throws Exception {
		int port = server.port();
		server.stop();
		ATTag tag = tagPages(pointAt(ATTag.init(context, "logs", "123", null, ATTag.OfflineMode.OfflineModeRequired), port),
				page("first"), page("second"));
		assertEquals(2, tag.getNbHitsOffline());

		// A new server on the same port brings the endpoint back. The stored hits keep cn=offline
		// from when they were tagged, while the later live hit gets cn=mobile.
		server = new HitServer(port);
		ATTag.sendNow();
		awaitWorker(tag);
		assertEquals(2, server.hits.size());
		assertTrue(server.hits.get(0), server.hits.get(0).contains("&p=first&cn=offline&"));
		assertTrue(server.hits.get(1), server.hits.get(1).contains("&p=second&cn=offline&"));
		assertEquals(0, tag.getNbHitsOffline());

		tagPages(tag, page("third"));
		assertEquals(3, server.hits.size());
		assertTrue(server.hits.get(2), server.hits.get(2).contains("&p=third&cn=mobile&"));
	}
}
