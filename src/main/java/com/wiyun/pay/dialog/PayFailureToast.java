/*
 * Shows a short toast when a payment fails, then releases the pay context and finishes. The handle
 * argument is tested against task types. A PaySilentFailure suppresses the toast. In every other
 * case, when the pay context has no error message, the argument's type picks one of several fixed
 * texts. The toast is posted to the current activity's UI thread and is skipped when there is no
 * activity. Release and finish run at once on the calling thread and do not wait for the toast.
 */
package com.wiyun.pay.dialog;

import android.text.TextUtils;
import android.widget.Toast;

import com.wiyun.common.WiCommon;
import com.wiyun.pay.task.PayNetworkError;
import com.wiyun.pay.task.PayNetworkFailure;
import com.wiyun.pay.task.BaseChannelTask;
import com.wiyun.pay.task.PayDialogAction;
import com.wiyun.pay.task.BasePayTask;
import com.wiyun.pay.task.PaySilentFailure;
import com.wiyun.pay.core.PayContext;
import com.wiyun.pay.launcher.PayActivityLauncher;

/**
 * Display a simple toast for payment failure.
 */
public class PayFailureToast extends BasePayTask {

    @Override
    public void handle(final PayContext context) {
        PayActivityLauncher.prepare(payContext);
        // A null argument still gets a toast with the generic text; only a PaySilentFailure stays
        // quiet.
        if (context == null || !(context instanceof PaySilentFailure)) {
            if (WiCommon.getActivity() != null) {
                WiCommon.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error message already set on the pay context always takes precedence
                        // over the type-based defaults.
                        String msg = payContext.getErrorMessage();
                        if (TextUtils.isEmpty(msg)) {
                            if (context == null) {
                                msg = "\u652f\u4ed8\u5931\u8d25";
                            } else if (context instanceof BaseChannelTask) {
                                msg = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff01\u8bf7\u786e\u4fdd\u60a8\u7684\u624b\u673a\u6709\u4fe1\u53f7";
                            } else if (context instanceof PayNetworkError) {
                                msg = "\u652f\u4ed8\u5931\u8d25\uff01\u8bf7\u786e\u4fdd\u60a8\u7684\u624b\u673a\u7f51\u7edc\u53ef\u7528";
                            } else if (context instanceof PayNetworkFailure) {
                                // Same text as the PayNetworkError branch.
                                msg = "\u652f\u4ed8\u5931\u8d25\uff01\u8bf7\u786e\u4fdd\u60a8\u7684\u624b\u673a\u7f51\u7edc\u53ef\u7528";
                            } else if (context instanceof PayDialogAction) {
                                msg = "\u7528\u6237\u53d6\u6d88\u8d2d\u4e70";
                            } else {
                                // Same text as the null-argument case.
                                msg = "\u652f\u4ed8\u5931\u8d25";
                            }
                        }
                        Toast.makeText(WiCommon.getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        payContext.release();
        finish();
    }

}
