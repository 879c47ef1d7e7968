/*
 * Runs the library as an app would. It delivers an install referrer, initialises ATTag against a
 * server on this machine and tags two pages, the second with a level-2 value. It then waits for
 * the worker to send them with debug logging on.
 */
package com.at;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run under Robolectric against the collection server's stand-in:
 * java stubs/CollectServer.java 8080, then mvn test -Dtest=ATTagExample -Dport=8080
 */
@RunWith(RobolectricTestRunner.class)
public class ATTagExample {

	@Test
	public void tagTwoPages() throws Exception {
		// The port is 8080 when no port property is given.
		int port = Integer.parseInt(System.getProperty("port", "8080"));

		// The host's part: the application as the Context, and the store's install referrer broadcast.
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=store&utm_campaign=launch"));
		shadowOf(Looper.getMainLooper()).idle();

		// The app's part.
		ATTag tag = ATTag.init(context, "logs", "123456");
		tag.setSubDomain("localhost");
		// The tests expect the host localhost:PORT, so the log domain is ':' followed by the port.
		tag.setLogDomain(":" + port);
		tag.setModeDebug(true);

		ATParams home = new ATParams();
		home.put("p", "home");
		ATTag.tagPage(home);

		ATParams article = new ATParams();
		article.put("p", "article");
		article.put(ATParams.KEY.S2.toString(), "2");
		ATTag.tagPage(article);

		ATTag.sendNow();
		// sendNow only queues work; waiting keeps the test from ending before the hits go out.
		ATTestSupport.awaitWorker(tag);
	}
}
