/*
 * Sends the app's HTTP requests to the server on one background thread and reports each outcome
 * through a callback. onReceive queues a job on a single-thread executor, so requests run one at a
 * time in submission order. loggerCode picks the endpoint, the HTTP method and the callback type
 * that callback is cast to. Every request sent goes through one lazily built AndroidHttpClient
 * from getClient, and prepare adds JSON headers chosen by an Encoding constant. Callbacks are
 * invoked on the executor thread, not the UI thread.
 */
package com.melrania.goog.watchablesfree.framework.listener;

import android.net.http.AndroidHttpClient;

import com.melrania.goog.watchablesfree.Watchables;
import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.framework.callback.DeterminateRequestCallback;
import com.melrania.goog.watchablesfree.framework.callback.InDeterminateRequestCallback;
import com.melrania.goog.watchablesfree.framework.callback.RequestCallback;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * This parent class looks into sending various requests to the server.
 * 
 * 
 */
public class RequestListener {
	/**
	 * One worker thread, so a slow request delays every request queued after it.
	 */
	private static final ExecutorService EXECUTOR = Executors
			.newSingleThreadScheduledExecutor();
	/**
	 * Built on the first getClient call and reused for every request; this class never closes it.
	 */
	private static AndroidHttpClient CLIENT = null;

	/* Generate UA name */
	private static String getUserAgent() {
		// Locale.getDefault() is read only when the client is first built, because getClient
		// caches the client. A later locale change does not reach the agent string.
		return "com.melrania.goog.watchablesfree/ (Linux; U; Android ; "
				+ Locale.getDefault() + "; )";
	}

	/* Prepare AndroidHttpClient */
	public static synchronized AndroidHttpClient getClient()
			throws NoSuchAlgorithmException, KeyManagementException {
		// The null check under the class lock yields one client even when callers race.
		if (CLIENT == null)
			CLIENT = AndroidHttpClient.newInstance(getUserAgent());
		return CLIENT;
	}

	/* Preparing the HttpRequest */
	private static HttpUriRequest prepare(int encoding, HttpUriRequest request) {
		// Any encoding value not listed falls through with no headers, the same as NONE. The same
		// request object is returned with its headers added.
		switch (encoding) {
		case Encoding.NONE:
			break;

		case Encoding.JSON:
			request.addHeader("Accept", "application/json");
			request.addHeader("Content-Type", "application/json");
			break;

		case Encoding.RECEIVE_JSON:
			request.addHeader("Accept", "application/json");
			break;

		case Encoding.SEND_JSON:
			request.addHeader("Content-Type", "application/json");
			break;
		}
		return request;
	}

	/* OnReceive, do logger job in Thread */
	public static void onReceive(final int loggerCode,
			final RequestCallback callback, final Object loggedData) {
		// All code below runs on the executor thread, so callers must move results to the UI
		// thread themselves.
		EXECUTOR.execute(new Runnable() {

			public void run() {
				// Codes: 2 GETs the video list, 1 posts the forgot-password mail, 3 posts a
				// receipt, 4 and 999 post a log, and any other code fails at once. Each cast
				// happens before its try block, so a callback of the wrong type throws
				// ClassCastException on the worker thread and no callback is made.
				switch (loggerCode) {

				case 2:
					final DeterminateRequestCallback catalogueCallback = (DeterminateRequestCallback) callback;
					try {
						// Progress steps are fixed at 10, 15 and 25. Nothing is reported while the
						// body downloads, and result follows 25 directly.
						catalogueCallback.update(10);

						String url = Watchables.Request.SERVER
								+ "api/v2/videos" + "?token="
								+ Watchables.P.APP_U_TOKEN;
						HttpUriRequest request = new HttpGet(url);

						catalogueCallback.update(15);

						HttpResponse response = getClient().execute(
								prepare(Encoding.RECEIVE_JSON, request));
						
						catalogueCallback.update(25);
						
						// Only a 200 status counts as success, but the body is still passed to
						// result on other statuses.
						boolean successful = response.getStatusLine()
								.getStatusCode() == HttpStatus.SC_OK;
						
						String result = EntityUtils.toString(response
								.getEntity());
						
						catalogueCallback.result(successful, result);
						// Runs after the callback, so a callback that throws skips this line and
						// lands in the catch, which then calls result(false) a second time.
						response.getEntity().consumeContent();
					} catch (Exception e) {
						// Network, I/O and parsing failures all end in result(false) with no
						// response object.
						L.fe(null, "Exception", e);
						catalogueCallback.result(false);
					}
					break;

				case 1: 
					final InDeterminateRequestCallback mailCallback = (InDeterminateRequestCallback) callback;
					try {
						// Posts the account data as the body, with no encoding headers and no
						// token. Only the success flag reaches the callback.
						String url = Watchables.Request.SERVER
								+ "Home/sendForgotPasswordMail";
						HttpPost request = new HttpPost(url);
						request.setEntity(new StringEntity(loggedData
								.toString(), HTTP.UTF_8));

						HttpResponse response = getClient().execute(request);

						boolean successful = response.getStatusLine()
								.getStatusCode() == HttpStatus.SC_OK;

						mailCallback.result(successful);

						response.getEntity().consumeContent();
					} catch (Exception e) {
						L.fe(null, "Exception", e);
						mailCallback.result(false);
					}
					break;
				case 3:
					final InDeterminateRequestCallback receiptCallback = (InDeterminateRequestCallback) callback;
					try {
						String url = Watchables.Request.SERVER
								+ "api/v2/receipt" + "?token="
								+ Watchables.P.APP_U_TOKEN;
						HttpPost request = new HttpPost(url);
						// A null loggedData throws NullPointerException inside the try, and the
						// caller receives result(false).
						request.setEntity(new StringEntity(loggedData
								.toString(), HTTP.UTF_8));

						HttpResponse response = getClient().execute(
								prepare(Encoding.SEND_JSON, request));

						boolean successful = response.getStatusLine()
								.getStatusCode() == HttpStatus.SC_OK;
						String result = EntityUtils.toString(response
								.getEntity());
						receiptCallback.result(successful, result);

						response.getEntity().consumeContent();
					} catch (Exception e) {
						L.fe(null, "Exception", e);
						receiptCallback.result(false);
					}
					break;
				case 4:
				case 999:
					final InDeterminateRequestCallback logCallback = (InDeterminateRequestCallback) callback;
					try {
						// Each path into this case is 4 or 999, so one of the branches below
						// always replaces the empty URL. Code 4 adds an empty userid parameter
						// before the token; 999 sends the token only.
						String url = "";
						if (loggerCode == 4) {
							url = Watchables.Request.SERVER
									+ "api/v2/videos/log" + "?userid=&token="
									+ Watchables.P.APP_U_TOKEN;
						} else if (loggerCode == 999) {

							url = Watchables.Request.SERVER
									+ "api/v2/videos/log" + "?token="
									+ Watchables.P.APP_U_TOKEN;
						}
						HttpPost request = new HttpPost(url);
						request.setEntity(new StringEntity(loggedData
								.toString(), HTTP.UTF_8));

						HttpResponse response = getClient().execute(
								prepare(Encoding.SEND_JSON, request));

						boolean successful = response.getStatusLine()
								.getStatusCode() == HttpStatus.SC_OK;
						String result = EntityUtils.toString(response
								.getEntity());
						logCallback.result(successful, result);

						response.getEntity().consumeContent();
					} catch (Exception e) {
						L.fe(null, "Exception", e);
						logCallback.result(false);
					}
					break;
				// Sends nothing and reports failure, though the callback must still be an
				// InDeterminateRequestCallback for the cast to succeed.
				default:
					((InDeterminateRequestCallback) callback).result(false);
					break;
				}
			}
		});
	}

	/**
	 * prepare switches on these values, so each must stay distinct.
	 */
	public final class Encoding {
		public static final int NONE = 0;
		public static final int JSON = 3;
		public static final int SEND_JSON = 1;
		public static final int RECEIVE_JSON = 2;
	}

}
