/*
 * Drives a payment as a chain: start runs the first task, and each task's call to finished or
 * failed picks what runs next. running points at either the main list or the failure list, and
 * handedOn is what every handle call receives. ended stops all further chaining. The remaining
 * fields are state that tasks read and set during the run; for example, direct and needsDelay
 * change what a task does.
 */
package com.wiyun.pay.core;

import com.wiyun.pay.task.BasePayTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One payment: its order and state, and the runner of its tasks. The tasks run one after another,
 * each once the one before finishes. When one fails, the failure tasks run instead, each handed
 * the task that failed. Once the payment is closed or released, nothing more of it runs.
 */
public class PaySession implements PayContext {
	private final String serverUrl;
	private final PayOrder order;
	private final List<BasePayTask> tasks = new ArrayList<BasePayTask>();
	private final List<BasePayTask> failureTasks = new ArrayList<BasePayTask>();
	/**
	 * Starts as tasks; failed switches it to failureTasks once, and nothing switches it back.
	 */
	private List<BasePayTask> running = tasks;
	/**
	 * The session itself for main tasks; after a failure, the task that failed.
	 */
	private PayContext handedOn = this;
	/**
	 * Set when run walks past the end of a list, or by close or release; finished and failed then
	 * do nothing.
	 */
	private boolean ended;
	private boolean direct;
	private boolean needsDelay;
	/**
	 * volatile so that a write from one thread is seen by another thread reading it without the
	 * session lock.
	 */
	private volatile boolean callbackReceived;
	private int subscriberIndex;
	private String errorMessage;
	private String extra;

	/**
	 * @param serverUrl the pay server's url, which relative task urls resolve against
	 */
	public PaySession(String serverUrl, PayOrder order) {
		this.serverUrl = serverUrl;
		this.order = order;
	}

	public void addTask(BasePayTask task) {
		// The session becomes the task's context here, so tasks must be added before start; a task
		// added to two sessions keeps only the last one.
		task.setPayContext(this);
		tasks.add(task);
	}

	public void addFailureTask(BasePayTask task) {
		task.setPayContext(this);
		failureTasks.add(task);
	}

	public synchronized void start() {
		// The first task runs while the lock is held; a task that calls finish inside handle
		// re-enters through finished, which Java's reentrant monitors allow.
		run(0);
	}

	/**
	 * Called by a task when it is done: the next one runs.
	 */
	public synchronized void finished(BasePayTask task) {
		if (!ended) {
			// Runs the entry after the finishing task: with [confirm, sender], confirm finishing
			// gives indexOf 0, so run(1) starts the sender.
			run(running.indexOf(task) + 1);
		}
	}

	/**
	 * Called by a task that failed: the failure tasks run, each handed that task.
	 */
	public synchronized void failed(BasePayTask task) {
		// Only a failure in the main list switches lists, so the failure list runs from its start
		// just once; a failure task that fails is ignored.
		if (!ended && running == tasks) {
			running = failureTasks;
			handedOn = task;
			run(0);
		}
	}

	private void run(int index) {
		if (index < running.size()) {
			// handle may call finish or fail at once, so the chain can recurse on this thread
			// through finished back into run.
			running.get(index).handle(handedOn);
		} else {
			// Running past the end of either list ends the payment.
			ended = true;
		}
	}

	/**
	 * Ends the payment as done.
	 */
	public synchronized void close() {
		// After this, a task calling finish or fail changes nothing, which is how a close task
		// stops the tasks after it.
		ended = true;
	}

	/**
	 * Ends the payment and lets go of its tasks.
	 */
	public synchronized void release() {
		ended = true;
		// ended is already set, so clearing the lists only drops the references to the tasks.
		tasks.clear();
		failureTasks.clear();
	}

	/**
	 * The urls that a task parameter lists, comma separated. A relative one resolves against the
	 * server url; an empty value gives one empty url.
	 */
	public String[] resolveUrls(String value) {
		// The -1 limit keeps trailing empty entries: "a,," gives three entries, the last two
		// empty.
		String[] urls = value.split(",", -1);
		for (int i = 0; i < urls.length; i++) {
			String url = urls[i].trim();
			urls[i] = url.length() == 0 ? url : URI.create(serverUrl).resolve(url).toString();
		}
		return urls;
	}

	public PayOrder getOrder() {
		return order;
	}

	public boolean isDirect() {
		return direct;
	}

	/**
	 * A direct payment skips the confirm step.
	 */
	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public boolean needsDelay() {
		return needsDelay;
	}

	/**
	 * Such a payment sends its result once its callback arrives.
	 */
	public void setNeedsDelay(boolean needsDelay) {
		this.needsDelay = needsDelay;
	}

	public boolean isCallbackReceived() {
		return callbackReceived;
	}

	public void setCallbackReceived(boolean callbackReceived) {
		this.callbackReceived = callbackReceived;
	}

	public int getSubscriberIndex() {
		return subscriberIndex;
	}

	public void setSubscriberIndex(int subscriberIndex) {
		this.subscriberIndex = subscriberIndex;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
