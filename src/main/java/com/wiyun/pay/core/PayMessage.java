/*
 * Holds one result message: target url, order fields as name/value pairs, an optional extra, and a
 * sent flag that CriticalMessageController reads and updates across retries. toForm builds the
 * posted form in a fixed order: the six order fields, then extra.
 */
package com.wiyun.pay.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One message for CriticalMessageController: an order's result, sent to the url.
 */
public class PayMessage {
	private final String url;
	/**
	 * Names and values alternate, so the length is even and toForm reads the array in steps of
	 * two.
	 */
	private final String[] fields;
	private String extra;
	/**
	 * A message constructed with sent true is skipped entirely by CriticalMessageController.
	 */
	private boolean sent;

	public PayMessage(String url, String orderId, String amount, String productId, String currency, boolean sent, String channel, String returnUrl) {
		this.url = url;
		this.fields = new String[] { "order_id", orderId, "amount", amount, "product_id", productId,
				"currency", currency, "channel", channel, "return_url", returnUrl };
		this.sent = sent;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	/**
	 * The fields as a form sends them.
	 */
	public List<NameValuePair> toForm() {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2) {
			form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		// Always added, even when no extra was set, so the form always has seven fields with extra
		// last, as PaymentTest's RESULT shows.
		form.add(new BasicNameValuePair("extra", extra));
		return form;
	}
}
