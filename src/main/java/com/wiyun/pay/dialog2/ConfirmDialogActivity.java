/*
 * Sends the confirm request on a background thread and reports back on the UI thread. An empty url
 * skips the request, and a host that fails matchesIpDomain gets none at all. Only a 200 answer
 * leads to sendOk; every other outcome goes through showError. The form carries at most the input
 * field, sent as a POST body or as GET query parameters. DialogsTest shows the confirm button
 * disabled while sending and enabled again after an error.
 */
package com.wiyun.pay.dialog2;

import android.text.TextUtils;

import com.wiyun.common.utils.NetworkUtilities;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * The confirm dialog of a payment. Confirm sends the request to the url, with the entered text
 * when the dialog has an input field, and sends ok once the server accepts it.
 */
public class ConfirmDialogActivity extends InputDialogActivity {

	@Override
	protected void onRequestSending() {
		final String input = getInputText();
		// With an input field, a null text stops here, before the sending state or any thread
		// starts.
		if (hasInput && input == null) {
			return;
		}
		// Runs on the UI thread before the network thread starts; DialogsTest sees the confirm
		// button disabled right after the click.
		super.onRequestSending();
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendRequest(input);
			}
		}).start();
	}

	private void sendRequest(String input) {
		// With no url there is nothing to confirm against, so ok is sent at once.
		if (TextUtils.isEmpty(getUrl())) {
			sendOkOnUiThread();
			return;
		}
		HttpClient hc = NetworkUtilities.createBetterHttpClient(30000);
		try {
			URI uri = new URI(getUrl());
			// Checked before any request: in DialogsTest an ipdomain of "10." leaves the local
			// server with no request at all.
			if (!matchesIpDomain(uri)) {
				showError("服务器地址无效");
				return;
			}
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			if (input != null) {
				form.add(new BasicNameValuePair("input", input));
			}
			HttpUriRequest request;
			// Any method other than "POST" falls to GET; DialogsTest, which sets no method extra,
			// records "GET /pay ".
			if (getMethod().equals("POST")) {
				HttpPost post = new HttpPost(uri);
				post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
				request = post;
			} else {
				// For GET the input becomes a query parameter; with no input the url is used
				// unchanged.
				request = new HttpGet(new URIBuilder(uri).addParameters(form).build());
			}
			if (hc.execute(request).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				sendOkOnUiThread();
			} else {
				showError("支付请求未通过");
			}
		} catch (Exception e) {
			// Covers a malformed URI, the 30000 ms timeout and a refused connection.
			showError("网络连接失败");
		} finally {
			// Runs after the early ipdomain return too, so the client is always shut down.
			hc.getConnectionManager().shutdown();
		}
	}

	private void sendOkOnUiThread() {
		// This is called from the network thread, so the ok is handed to the activity's UI thread.
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sendOk();
			}
		});
	}
}
