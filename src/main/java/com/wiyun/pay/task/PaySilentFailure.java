package com.wiyun.pay.task;

import com.wiyun.pay.core.PayContext;

/**
 * Marks a task whose failure is not shown to the user.
 */
public interface PaySilentFailure extends PayContext {
}
