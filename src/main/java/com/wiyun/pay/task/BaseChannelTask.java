package com.wiyun.pay.task;

/**
 * Base of the tasks that pay through a channel whose result comes back as the payment's callback.
 */
public abstract class BaseChannelTask extends BasePayTask {
	/**
	 * Set when a payment's callback did not arrive in time.
	 */
	public static volatile boolean timedOut;
}
