/*
 * Tests call RequestListener.onReceive with a request code, the one Collector and some data, then
 * read the outcome from a bounded queue the collector fills, waiting up to 10 seconds per result.
 * The local FeedServer records the path and body of each request it received in KEPT. That list is
 * cleared first so its exact contents can be compared.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrania.goog.watchablesfree.framework.callback.DeterminateRequestCallback;
import com.melrania.goog.watchablesfree.framework.callback.InDeterminateRequestCallback;
import com.melrania.goog.watchablesfree.framework.listener.RequestListener;

import feedserver.FeedServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each request code reaches the server and reports to its callback. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	/** Each result as "success" or "success body". */
	private final BlockingQueue<String> results = new ArrayBlockingQueue<String>(4);

	/** Takes both callback kinds, so one collector serves every request code. */
	private class Collector implements InDeterminateRequestCallback, DeterminateRequestCallback {
		@Override
		public void update(int progress) {
			// Progress arrives as its own queued entry, ahead of the final result.
			results.add("update " + progress);
		}

		@Override
		public void result(boolean success) {
			results.add(String.valueOf(success));
		}

		@Override
		public void result(boolean success, Object response) {
			results.add(success + " " + response);
		}
	}

	private final Collector callback = new Collector();

	private String send(int code, Object data) throws Exception {
		RequestListener.onReceive(code, callback, data);
		// Reads only the first result of the request; the assertion fails when nothing arrived in
		// 10 seconds.
		String result = results.poll(10, TimeUnit.SECONDS);
		assertTrue("no result", result != null);
		return result;
	}

	@Test
	public void forgotPasswordReceiptAndLogReachTheServer() throws Exception {
		Run.fresh();
		FeedServer.KEPT.clear();
		assertEquals("true", send(1, "{\"email\":\"parent@example.com\"}"));
		assertEquals("true {\"kept\":{\"receipt\":\"r1\"}}", send(3, "{\"receipt\":\"r1\"}"));
		assertEquals("true {\"kept\":[{\"video_id\":\"owl-night\"}]}", send(4, "[{\"video_id\":\"owl-night\"}]"));
		// The order kept on the server shows codes 1, 3 and 4 reached the forgot-password, receipt
		// and video-log paths in turn.
		assertEquals(java.util.Arrays.asList("Home/sendForgotPasswordMail {\"email\":\"parent@example.com\"}",
				"api/v2/receipt {\"receipt\":\"r1\"}", "api/v2/videos/log [{\"video_id\":\"owl-night\"}]"), FeedServer.KEPT);
	}

	@Test
	public void failuresReportFalse() throws Exception {
		Run.fresh();
		assertEquals("false", send(7, null));
		assertEquals("false", send(3, null));
		// Port 1 on localhost makes the connection fail, so code 1 reports false.
		Watchables.Request.SERVER = "http://localhost:1/";
		assertEquals("false", send(1, null));
	}

	@Test
	public void theCatalogueReportsProgressAndANon200WithItsBody() throws Exception {
		Run.fresh();
		// Appending missing/ sends code 2's catalogue request to a path the server does not serve.
		// Three progress updates come before the false result with the body.
		Watchables.Request.SERVER = Watchables.Request.SERVER + "missing/";
		RequestListener.onReceive(2, callback, null);
		for (String expected : new String[] {"update 10", "update 15", "update 25", "false not found"}) {
			assertEquals(expected, results.poll(10, TimeUnit.SECONDS));
		}
	}
}
