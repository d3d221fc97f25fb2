/*
 * Delivers PayMessages on one background thread, in list order, posting each as a URL-encoded form
 * and marking it sent only on an HTTP 200. A message already marked sent is skipped. One that
 * keeps failing is left unsent after TRIES attempts, so isSent() shows afterwards which messages
 * got through.
 */
package com.wiyun.common;

import android.content.Context;

import com.wiyun.common.utils.NetworkUtilities;
import com.wiyun.pay.core.PayMessage;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

/**
 * Sends the messages that must reach the server, such as a payment's result.
 */
public class CriticalMessageController {
	/**
	 * With 3 tries and a 2000 ms delay, a message that always fails costs three posts and two 2 s
	 * waits, about 4 s plus request time, before the next message is tried.
	 */
	private static final int TRIES = 3;
	private static final long RETRY_DELAY = 2000;

	/**
	 * Posts each PayMessage not sent yet to its url as a form, in the background, and tries a
	 * failed one again a few times.
	 */
	public static void start(Context context, final ArrayList messages) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (Object m : messages) {
					PayMessage message = (PayMessage) m;
					// The isSent check in the loop condition stops retrying after a success and
					// skips a message that was already sent.
					for (int tries = 0; !message.isSent() && tries < TRIES; tries++) {
						if (tries > 0) {
							try {
								Thread.sleep(RETRY_DELAY);
							} catch (InterruptedException e) {
							}
						}
						message.setSent(post(message));
					}
				}
			}
		}).start();
	}

	private static boolean post(PayMessage message) {
		HttpClient hc = NetworkUtilities.createBetterHttpClient(30000);
		try {
			HttpPost post = new HttpPost(message.getUrl());
			post.setEntity(new UrlEncodedFormEntity(message.toForm(), "UTF-8"));
			// Any status other than 200 counts as a failure, and so does any exception (timeout,
			// bad url), caught below.
			return hc.execute(post).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			return false;
		} finally {
			// Each post gets its own client, so its connection manager is shut down whether or not
			// the post worked.
			hc.getConnectionManager().shutdown();
		}
	}
}
