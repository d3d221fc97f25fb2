/*
 * Base of every payment step: it holds its session and a string parameter map filled by chained
 * setParam calls. Subclasses implement handle and report the outcome with finish or fail. These
 * hand the task back to the session, which finds its position and chooses what runs next.
 */
package com.wiyun.pay.task;

import com.wiyun.pay.core.PayContext;
import com.wiyun.pay.core.PayOrder;
import com.wiyun.pay.core.PaySession;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of a payment. The app gives it its parameters; once handled, it finishes, and the
 * payment goes on, or fails, and the payment runs its failure tasks.
 */
public abstract class BasePayTask implements PayContext {
	/**
	 * Set by addTask or addFailureTask; getOrder, finish and fail need it, so a task cannot use
	 * them before it is added.
	 */
	protected PaySession payContext;
	private final Map<String, String> params = new HashMap<String, String>();

	/**
	 * @param context the payment, or for a failure task the task that failed
	 */
	public abstract void handle(PayContext context);

	public void setPayContext(PaySession payContext) {
		this.payContext = payContext;
	}

	public BasePayTask setParam(String name, String value) {
		// A repeated name replaces the earlier value.
		params.put(name, value);
		// Returning this lets a new task be built and configured in one expression.
		return this;
	}

	/**
	 * The parameter's value, or an empty string when it is not set.
	 */
	public String getParam(String name) {
		String value = params.get(name);
		// Callers get "" instead of null, so an unset parameter behaves like an empty one.
		return value == null ? "" : value;
	}

	protected PayOrder getOrder() {
		return payContext.getOrder();
	}

	protected void finish() {
		// The session may start the next task inside this call, on the same thread.
		payContext.finished(this);
	}

	protected void fail() {
		payContext.failed(this);
	}
}
