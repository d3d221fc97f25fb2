package com.wiyun.pay.task;

import com.wiyun.pay.core.PayContext;

/**
 * Marks a task whose failure is a request that failed over the network.
 */
public interface PayNetworkFailure extends PayContext {
}
