/*
 * Runs one payment end to end under Robolectric and prints what each step shows. The session
 * chains a confirm dialog posting to /pay, a result sender posting to /result and a closing task,
 * with a toast as its failure task. start() only queues the dialog's intent, which open() turns
 * into a live WrapperActivity. Confirming sends the request on a background thread, so the example
 * pumps the main looper until the sending text is gone. Pressing the cancel button then fails the
 * confirm task, and the session switches to its failure list.
 */
package com.wiyun.pay.example;

import static com.wiyun.pay.PayHostTest.click;
import static com.wiyun.pay.PayHostTest.nextStartedActivity;
import static com.wiyun.pay.PayHostTest.open;
import static com.wiyun.pay.PayHostTest.texts;
import static com.wiyun.pay.PayHostTest.waitFor;

import android.app.Activity;

import com.wiyun.common.WiCommon;
import com.wiyun.pay.core.PayOrder;
import com.wiyun.pay.core.PaySession;
import com.wiyun.pay.dialog.ClosePayHandler;
import com.wiyun.pay.dialog.ConfirmDialog;
import com.wiyun.pay.dialog.CriticalMessageSender;
import com.wiyun.pay.dialog.PayFailureToast;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import paystub.PayServerStub;

/**
 * The example app, run by the README's start command under Robolectric, its host here. It pays
 * for an order against the stand-in pay server, which refuses the pay request as unpaid, and
 * then cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	@Test
	public void payThenCancel() throws Exception {
		PayServerStub server = new PayServerStub(new File("."));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Must come before start(): PayDialogAction registers its result receiver on the context
		// saved here.
		WiCommon.init(activity);

		// Task urls such as "/pay" and "/result" resolve against server.url("/").
		PaySession payment = new PaySession(server.url("/"),
				new PayOrder("order-42", "600", "gems-60", "CNY", "demo", "http://example.com/return"));
		// The extra ends up as the "extra" field of the /result form.
		payment.setExtra("player=7");
		payment.addTask(new ConfirmDialog().setParam("title", "购买宝石").setParam("message", "60颗宝石，6元")
				.setParam("button_ok", "确定").setParam("button_cancel", "取消").setParam("tips", "客服电话 400-000-0000")
				.setParam("url", "/pay").setParam("method", "post"));
		// Tasks run in the order added, so the sender posts only after the confirm task finishes,
		// which never happens once the request is refused.
		payment.addTask(new CriticalMessageSender().setParam("send_url", "/result"));
		payment.addTask(new ClosePayHandler());
		// Runs only when a main task fails, and is then handed the failed ConfirmDialog as its
		// context.
		payment.addFailureTask(new PayFailureToast());
		payment.start();

		final Activity dialog = open(nextStartedActivity());
		System.out.println("1. the payment opens its dialog: " + texts(dialog));
		click(dialog, "确定");
		System.out.println("2. confirm pressed: " + texts(dialog));
		// The request runs on its own thread; waitFor pumps the main looper until the "正在发送请求..."
		// text has left the dialog.
		waitFor(() -> !texts(dialog).contains("正在发送请求..."));
		System.out.println("3. the server answered: " + texts(dialog));
		System.out.println("4. the server received: " + server.requests());
		// Cancel fails the confirm task, so the sender and the close task never run.
		click(dialog, "取消");
		// Lets the queued main-thread work run, including the toast, before it is read.
		ShadowLooper.idleMainLooper();
		System.out.println("5. cancel pressed: the dialog is " + (dialog.isFinishing() ? "closed" : "open")
				+ ", the payment failed and its failure task shows the toast: " + ShadowToast.getTextOfLatestToast());
		server.stop();
	}
}
