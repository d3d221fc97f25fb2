/*
 * Builds one payment message from the current order and hands it to the critical message
 * controller. When the pay context needs a delay, a background thread first polls for the callback
 * every five seconds, up to twelve times, and sets the static timeout flag on BaseChannelTask if
 * no callback arrived. The message is sent either way. handle finishes right away in both
 * branches, so the task chain moves on before a delayed message goes out.
 */
package com.wiyun.pay.dialog;

import com.wiyun.common.CriticalMessageController;
import com.wiyun.common.WiCommon;
import com.wiyun.pay.task.BaseChannelTask;
import com.wiyun.pay.task.BasePayTask;
import com.wiyun.pay.core.PayContext;
import com.wiyun.pay.core.PayMessage;

import java.util.ArrayList;

/**
 * Notify the critical message manager to send message.
 */
public class CriticalMessageSender extends BasePayTask {

	private void sendCriticalMessage() {
		String sendUrl = getParam("send_url");
		// Only the first resolved URL is used as the message target.
		String url = payContext.resolveUrls(sendUrl)[0];
		ArrayList messages = new ArrayList();
		PayMessage message = new PayMessage(url,
				getOrder().getOrderId(), getOrder().getAmount(),
				getOrder().getProductId(), getOrder().getCurrency(), false,
				getOrder().getChannel(), getOrder().getReturnUrl());
		message.setExtra(payContext.getExtra());
		messages.add(message);
		CriticalMessageController.start(WiCommon.getContext(), messages);
	}

	@Override
	public void handle(PayContext context) {
		if (payContext.needsDelay()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					int retry = 0;
					while (!payContext.isCallbackReceived()) {
						// Twelve sleeps of 5000 ms cap the wait at about 60 seconds.
						if (retry >= 12) {
							break;
						}
						try {
							Thread.sleep(5000);
							// An interrupted sleep skips this increment, so interrupts do not
							// count toward the limit of twelve.
							retry++;
						} catch (InterruptedException e) {
						}
					}
					if (!payContext.isCallbackReceived()) {
						BaseChannelTask.timedOut = true;
					}
					sendCriticalMessage();
				}

			}).start();
		} else {
			sendCriticalMessage();
		}
		// In the delayed case this runs while the thread is still waiting, so the next task does
		// not wait for the callback.
		finish();
	}

}
