package com.wiyun.pay.task;

import com.wiyun.pay.core.PayContext;

/**
 * Marks a task whose failure is that the network could not be used.
 */
public interface PayNetworkError extends PayContext {
}
