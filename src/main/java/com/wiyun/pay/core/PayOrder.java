/*
 * Immutable holder of one order's six string fields. It is given to the session at construction,
 * and tasks read it through BasePayTask.getOrder. Amount stays the text it was given, such as
 * "100", and nothing here parses or checks any field.
 */
package com.wiyun.pay.core;

/**
 * The order that a payment pays for.
 */
public class PayOrder {
	private final String orderId;
	private final String amount;
	private final String productId;
	private final String currency;
	private final String channel;
	private final String returnUrl;

	public PayOrder(String orderId, String amount, String productId, String currency, String channel, String returnUrl) {
		this.orderId = orderId;
		this.amount = amount;
		this.productId = productId;
		this.currency = currency;
		this.channel = channel;
		this.returnUrl = returnUrl;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getAmount() {
		return amount;
	}

	public String getProductId() {
		return productId;
	}

	public String getCurrency() {
		return currency;
	}

	public String getChannel() {
		return channel;
	}

	public String getReturnUrl() {
		return returnUrl;
	}
}
