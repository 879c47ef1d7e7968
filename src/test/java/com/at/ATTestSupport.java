/*
 * Gives each test a HitServer on a free port and an ATTag singleton cleared both before and after
 * the test. It adds helpers that point a tag at that server and wait for its worker. reset and
 * awaitWorker reach ATTag's private fields INSTANCE, OPEN_DEBUG_URL and mAsyncLoader by
 * reflection, so they depend on those names.
 */
package com.at;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the ATTag tests: a local server that records hits, a reset of ATTag's singleton around each test
 * (Robolectric keeps static state across tests) and a wait for ATTag's worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ATTestSupport {

	protected final Context context = RuntimeEnvironment.getApplication();
	protected HitServer server;

	@Before
	public void startServer() throws Exception {
		// Resetting before the test as well clears an instance left by a test that does not extend
		// this class, such as ATTagExample.
		reset();
		// Port 0 lets the system choose a free port, which port() reads back.
		server = new HitServer(0);
	}

	@After
	public void stopServer() throws Exception {
		reset();
		server.stop();
	}

	protected static ATParams page(String name) {
		ATParams params = new ATParams();
		params.put("p", name);
		return params;
	}

	/** Tags the pages and waits for the worker to send them. */
	protected static ATTag tagPages(ATTag tag, ATParams... pages) throws Exception {
		for (ATParams params : pages)
			ATTag.tagPage(params);
		awaitWorker(tag);
		return tag;
	}

	/** Records the query string of each GET it answers with 200. */
	public static class HitServer {
		public final List<String> hits = new CopyOnWriteArrayList<String>();
		private final HttpServer server;

		public HitServer(int port) throws IOException {
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/hit.xitif", exchange -> {
				hits.add(exchange.getRequestURI().getRawQuery());
				// A length of -1 sends the 200 with no body. The query is recorded raw, so tests
				// compare encoded text such as %26 and %7C.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			server.start();
		}

		public int port() {
			return server.getAddress().getPort();
		}

		public void stop() {
			server.stop(0);
		}
	}

	/** Points a tag at the server on this machine listening on port. */
	public static ATTag pointAt(ATTag tag, int port) {
		tag.setSubDomain("localhost");
		tag.setLogDomain(":" + port);
		return tag;
	}

	/** Stops the current instance, if any, so that the next init makes a new one. */
	public static void reset() throws Exception {
		ATTag tag = (ATTag) staticField("INSTANCE").get(null);
		if (tag != null) {
			// Waiting first lets queued sends reach this test's server before stop.
			awaitWorker(tag);
			tag.stop();
		}
		// The fields are cleared even when no instance existed, so the next init builds a new
		// instance and OPEN_DEBUG_URL starts false again.
		staticField("INSTANCE").set(null, null);
		staticField("OPEN_DEBUG_URL").set(null, false);
	}

	/**
	 * Waits until the worker has run every queued operation, including the ones that it queued itself. Gives up
	 * after 100 rounds, so that a worker that keeps queuing fails the test instead of hanging it.
	 */
	public static void awaitWorker(ATTag tag) throws Exception {
		Field field = ATTag.class.getDeclaredField("mAsyncLoader");
		field.setAccessible(true);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(tag);
		// A shut-down executor rejects submissions, so the check below would throw
		// RejectedExecutionException.
		if (executor.isShutdown())
			return;
		// The one worker runs this check only after every earlier operation, so an empty queue then means that all have run.
		for (int round = 0; round < 100 && !executor.submit(() -> executor.getQueue().isEmpty()).get(10, TimeUnit.SECONDS); round++) {
		}
	}

	private static Field staticField(String name) throws NoSuchFieldException {
		Field field = ATTag.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
