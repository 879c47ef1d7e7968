/*
 * Checks ATTag's hit format and sending rules against the local HitServer. It covers field order,
 * the launch and referrer fields, the splitting of long hits, the background flag, init by
 * resource id, calls before init or after stop, and debug logging. Each test waits for the worker
 * before asserting.
 */
package com.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ATTagTest extends ATTestSupport {

	@Test
	public void neverModeSendsTheWholeHitAndDropsItWhenTheServerIsDown() throws Exception {
		ATTag tag = tagPages(pointAt(ATTag.init(context, "logs", "123", "7"), server.port()), page("home page"));

		assertEquals(1, server.hits.size());
		String hit = server.hits.get(0);
		// The expected order is site, version, the page's own params, cn, then the level 2 given
		// to init, then the device fields. The '+' is the encoded space of the page name.
		assertTrue(hit, hit.startsWith("s=123&vtag=1.3.000&p=home+page&cn=mobile&s2=7&idclient=" + tag.getUniqueId()
				+ "&os=android+"));
		// The tail is matched by pattern because its values vary. na is two numbers joined by a
		// dot, hl is three two-digit groups joined by x, and fld is eight digits.
		assertTrue(hit, hit.matches(".*&model=[^&]+&lng=[^&]+&na=\\d+\\.\\d+&hl=\\d\\dx\\d\\dx\\d\\d&lch=1&fld=\\d{8}&dslu=0"));

		server.stop();
		// In never mode a failed send is dropped: it reaches no server and is not stored.
		tagPages(tag, page("lost"));
		assertEquals(1, server.hits.size());
		assertEquals(0, tag.getNbHitsOffline());
	}

	@Test
	public void onlyTheFirstTwoHitsCarryLaunchAndReferrerAndEachInstanceSendsDsluTwice() throws Exception {
		new ATReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=store&utm_medium=ad"));
		ATTag tag = pointAt(ATTag.init(context, "logs", "123"), server.port());
		tagPages(tag, page("a"), page("b"), page("c"));
		reset();
		tagPages(pointAt(ATTag.init(context, "logs", "123"), server.port()), page("d"));

		assertEquals(4, server.hits.size());
		// Hits 0 and 1 carry lch=1 and the referrer. Hit 2 has lch=0 and no dslu. Hit 3, the first
		// of the new instance, carries dslu again.
		for (int i = 0; i < 2; i++)
			assertTrue(server.hits.get(i), server.hits.get(i).contains("&lch=1&ref=utm_source=store%26utm_medium=ad&fld="));
		assertTrue(server.hits.get(1), server.hits.get(1).endsWith("&dslu=0"));
		assertTrue(server.hits.get(2), server.hits.get(2).contains("&lch=0&fld="));
		assertFalse(server.hits.get(2), server.hits.get(2).contains("&dslu="));
		assertTrue(server.hits.get(3), server.hits.get(3).contains("&lch=0&fld="));
		assertTrue(server.hits.get(3), server.hits.get(3).endsWith("&dslu=0"));
	}

	@Test
	public void longHitIsSentInPartsSharingOneMhIdEachWithinTheLimit() throws Exception {
		// 400 items, each '|' later encoded as %7C, make pdtl alone far longer than the
		// 1600-character limit checked below, which forces a split.
		StringBuilder pdtl = new StringBuilder("item0");
		for (int i = 1; i < 400; i++)
			pdtl.append("|item").append(i);
		ATParams params = page("cart");
		params.put("pdtl", pdtl.toString());
		params.put("ati", "short");
		// 150 short params spread the length over many names, and the check below requires each
		// pair to arrive whole.
		for (int i = 0; i < 150; i++)
			params.put("x" + i, "abcdefg");
		tagPages(pointAt(ATTag.init(context, "logs", "123"), server.port()), params);

		// Each part must begin mh=A-B-C-, where B is the number of parts and C is one id shared by
		// all parts; A is not checked.
		Pattern mh = Pattern.compile("^s=123&mh=(\\d+)-(\\d+)-(\\d+)-&");
		Pattern pdtlPart = Pattern.compile("&pdtl=([^&]*)");
		Set<String> ids = new HashSet<String>();
		Set<String> items = new HashSet<String>();
		StringBuilder sent = new StringBuilder();
		for (String hit : server.hits) {
			// The limit applies to the full URL, so the scheme, host, port and path are counted
			// too.
			assertTrue(hit, ("http://localhost:" + server.port() + "/hit.xitif?" + hit).length() <= 1600);
			Matcher matcher = mh.matcher(hit);
			assertTrue(hit, matcher.find());
			assertEquals(String.valueOf(server.hits.size()), matcher.group(2));
			ids.add(matcher.group(3));
			for (Matcher part = pdtlPart.matcher(hit); part.find();)
				items.addAll(Arrays.asList(part.group(1).split("%7C")));
			sent.append(hit).append('&');
		}
		assertTrue(server.hits.size() > 2);
		assertEquals(1, ids.size());
		for (int i = 0; i < 400; i++)
			assertTrue("item" + i, items.contains("item" + i));
		for (int i = 0; i < 150; i++)
			assertTrue("x" + i, sent.toString().contains("&x" + i + "=abcdefg&"));
		assertTrue(sent.toString().contains("&ati=short&"));
	}

	@Test
	public void taskHitCarriesBgTask() throws Exception {
		ATParams task = page("sync");
		// Only this hit should end with &bg=task; the ordinary hit after it must carry no bg.
		task.setIsPerformingBackground(ATParams.BackgroundType.TASK);
		tagPages(pointAt(ATTag.init(context, "logs", "123"), server.port()), task, page("home"));

		assertTrue(server.hits.get(0), server.hits.get(0).endsWith("&bg=task"));
		assertFalse(server.hits.get(1), server.hits.get(1).contains("bg="));
	}

	@Test
	public void resourceIdInitReadsItsStringsAndTheFirstInitWins() throws Exception {
		// The second resource's string must become s and the third's s2. A later init, whatever
		// its arguments, returns this same instance unchanged.
		ATTag tag = ATTag.init(context, android.R.string.ok, android.R.string.cancel, android.R.string.copy);

		assertSame(tag, ATTag.init(context, android.R.string.ok, android.R.string.paste,
				ATTag.OfflineMode.OfflineModeAlways));
		assertSame(tag, ATTag.init(context, "logs", "999"));
		tagPages(pointAt(tag, server.port()), page("home"));
		String hit = server.hits.get(0);
		assertTrue(hit, hit.startsWith("s=" + context.getString(android.R.string.cancel) + "&"));
		assertTrue(hit, hit.contains("&s2=" + context.getString(android.R.string.copy) + "&"));
	}

	@Test
	public void callsBeforeInitAndAfterStopThrowNothing() throws Exception {
		// Before init, tagPage and sendNow must each log the message under LOG_TAG rather than
		// throw.
		ATTag.tagPage(page("early"));
		ATTag.sendNow();
		assertEquals(2, ShadowLog.getLogsForTag(ATTag.LOG_TAG).stream()
				.filter(log -> log.msg.contains("ATTag must be initialized before use.")).count());

		ATTag tag = pointAt(ATTag.init(context, "logs", "123"), server.port());
		tag.stop();
		// After stop, tagging must send nothing; awaitWorker returns at once for a shut-down
		// executor.
		tagPages(tag, page("late"));
		assertTrue(server.hits.isEmpty());
	}

	@Test
	public void debugModeLogsEachSentHitWithItsStatus() throws Exception {
		ATTag tag = pointAt(ATTag.init(context, "logs", "123"), server.port());
		tagPages(tag, page("quiet"));
		// Without debug mode nothing is logged under LOG_TAG. With it, a sent hit logs one line
		// holding the status code and the full URL.
		assertTrue(ShadowLog.getLogsForTag(ATTag.LOG_TAG).isEmpty());

		tag.setModeDebug(true);
		tagPages(tag, page("loud"));
		assertEquals(1, ShadowLog.getLogsForTag(ATTag.LOG_TAG).size());
		String line = ShadowLog.getLogsForTag(ATTag.LOG_TAG).get(0).msg;
		assertTrue(line, line.startsWith("AT Debug Info :AT.RequestSent 200 url(http://localhost:" + server.port()
				+ "/hit.xitif?s=123&vtag=1.3.000&p=loud&"));
	}
}
