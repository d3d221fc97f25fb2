/*
 * Closes the shared pay context and then finishes the task; the context passed to handle is not
 * used.
 */
package com.wiyun.pay.dialog;

import com.wiyun.pay.task.BasePayTask;
import com.wiyun.pay.core.PayContext;

/**
 * Closes the pay context and finishes the task.
 */
public class ClosePayHandler extends BasePayTask {
    @Override
    public void handle(PayContext context) {
        payContext.close();
        finish();
    }
}
