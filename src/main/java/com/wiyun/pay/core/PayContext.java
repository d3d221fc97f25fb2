package com.wiyun.pay.core;

/**
 * What a task is handed when it runs: the payment for the first task, and the task that failed
 * for a failure task.
 */
public interface PayContext {
}
