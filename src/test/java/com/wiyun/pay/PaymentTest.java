/*
 * Runs whole payments against the server. Each session gets the given tasks, then a
 * CriticalMessageSender posting to /result, with a PayFailureToast as its failure task. RESULT is
 * the exact request that sender posts for the shared order and extra, so finding it among the
 * server's requests shows that the payment reached its end. The install tests take
 * PackageInstallDialog through download, checksum, installer start and install check; a package
 * counts as installed once installGame adds it through the shadow package manager.
 */
package com.wiyun.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.wiyun.pay.core.PayContext;
import com.wiyun.pay.core.PayOrder;
import com.wiyun.pay.core.PaySession;
import com.wiyun.pay.dialog.ClosePayHandler;
import com.wiyun.pay.dialog.ConfirmDialog;
import com.wiyun.pay.dialog.CriticalMessageSender;
import com.wiyun.pay.dialog.PayFailureToast;
import com.wiyun.pay.install.PackageInstallDialog;
import com.wiyun.pay.task.BaseChannelTask;
import com.wiyun.pay.task.BasePayTask;
import com.wiyun.pay.task.PaySilentFailure;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends PayHostTest {
	/**
	 * Fields come in PayMessage's order with extra last; "level=3" is sent as level%3D3, and the
	 * return url's ":" and "/" are percent-encoded.
	 */
	private static final String RESULT = "POST /result order_id=o-1&amount=100&product_id=gem&currency=CNY"
			+ "&channel=sms&return_url=http%3A%2F%2Fapp%2Freturn&extra=level%3D3";

	private PaySession payment(BasePayTask... tasks) {
		PaySession payment = new PaySession(server.url("/"), new PayOrder("o-1", "100", "gem", "CNY", "sms", "http://app/return"));
		payment.setExtra("level=3");
		for (BasePayTask task : tasks) {
			payment.addTask(task);
		}
		// Added after the given tasks, so the result is posted only if every earlier task
		// finishes.
		payment.addTask(new CriticalMessageSender().setParam("send_url", "/result"));
		payment.addFailureTask(new PayFailureToast());
		return payment;
	}

	/**
	 * The ipdomain prefix matches the local server, so the confirm request really reaches it.
	 */
	private static BasePayTask confirm() {
		return new ConfirmDialog().setParam("title", "购买道具").setParam("message", "确认支付1元?")
				.setParam("button_ok", "确定").setParam("button_cancel", "取消").setParam("tips", "客服电话 100")
				.setParam("url", "/pay").setParam("method", "post").setParam("ipdomain", "127.0.");
	}

	private static BasePayTask install(String md5) {
		return new PackageInstallDialog().setParam("package", "com.example.game").setParam("url", "/game.apk")
				.setParam("md5", md5).setParam("button_ok", "下载").setParam("button_cancel", "取消");
	}

	private void installGame() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game";
		info.versionCode = 3;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void confirmStepShowsTheTaskTextsAndGoesOnOnceTheServerAccepts() throws Exception {
		payment(confirm()).start();
		Activity dialog = open(nextStartedActivity());
		// The task's button_ok and button_cancel parameters show as the same buttons that
		// DialogsTest sets with btn.ok and btn.cancel.
		assertEquals("[购买道具, 确认支付1元?, 取消, 确定, 客服电话 100]", texts(dialog).toString());
		server.setPaid(true);
		click(dialog, "确定");
		// Two requests: the confirm POST, then the result once the dialog's ok finishes the
		// confirm task.
		waitFor(() -> server.requests().size() == 2);
		// The confirm POST has an empty body because this dialog has no input field.
		assertEquals("[POST /pay , " + RESULT + "]", server.requests().toString());
	}

	@Test
	public void directPaymentSkipsTheConfirmStep() throws Exception {
		PaySession payment = payment(confirm());
		payment.setDirect(true);
		payment.start();
		// No dialog opens, yet the result is still posted, so the confirm task finished without
		// showing anything.
		assertNull(nextStartedActivity());
		waitFor(() -> server.requests().contains(RESULT));
	}

	static class SilentStep extends BasePayTask implements PaySilentFailure {
		@Override
		public void handle(PayContext context) {
			// Fails at once, so the confirm task after it never opens its dialog.
			fail();
		}
	}

	@Test
	public void failureToastTellsWhyUnlessTheFailureIsSilent() throws Exception {
		payment(confirm()).start();
		click(open(nextStartedActivity()), "取消");
		ShadowLooper.idleMainLooper();
		// With no error message set, the toast shows the default cancel text.
		assertEquals("用户取消购买", ShadowToast.getTextOfLatestToast());

		PaySession refused = payment(confirm());
		// A set error message replaces the default text in the toast.
		refused.setErrorMessage("余额不足");
		refused.start();
		click(open(nextStartedActivity()), "取消");
		ShadowLooper.idleMainLooper();
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());

		payment(new SilentStep(), confirm()).start();
		ShadowLooper.idleMainLooper();
		// Still two toasts: the silent step's failure adds none.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(nextStartedActivity());
	}

	@Test
	public void installStepIsSkippedForAnInstalledPackage() throws Exception {
		installGame();
		// The package is already installed, so no dialog opens and the payment goes straight on to
		// the result.
		payment(install("")).start();
		assertNull(nextStartedActivity());
		waitFor(() -> server.requests().contains(RESULT));
	}

	@Test
	public void installStepDownloadsChecksAndInstallsThenGoesOn() throws Exception {
		// The digest of the served file, so the downloaded apk passes the check.
		String md5 = DigestUtils.md5Hex(new FileInputStream("src/test/resources/game.apk"));
		payment(install(md5)).start();
		final Activity dialog = open(nextStartedActivity());
		click(dialog, "下载");
		final Intent[] installer = new Intent[1];
		// The lambda keeps the popped intent in the array, since nextStartedActivity consumes it.
		waitFor(() -> (installer[0] = nextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertTrue(new File(installer[0].getData().getPath()).isFile());

		// After the installer starts, the dialog offers an enabled confirm button.
		waitFor(() -> texts(dialog).contains("确定") && find(dialog, "确定").isEnabled());
		click(dialog, "确定");
		ShadowLooper.idleMainLooper();
		// The package is not installed yet, so confirming only shows a message and the payment
		// does not go on.
		assertTrue(texts(dialog).contains("还未安装完毕。"));
		// Installing now lets the next check pass.
		installGame();
		click(dialog, "安装");
		waitFor(() -> server.requests().contains(RESULT));
		// The apk download was the first request the server saw.
		assertEquals("GET /game.apk ", server.requests().get(0));
	}

	@Test
	public void apkSentWithoutContentLengthIsInstalled() throws Exception {
		// Chunked responses carry no Content-Length, and the download must still complete.
		server.setChunked(true);
		payment(install("")).start();
		final Activity dialog = open(nextStartedActivity());
		click(dialog, "下载");
		// Waits for either outcome, so a download error fails the assertion below rather than
		// timing out.
		waitFor(() -> texts(dialog).contains("安装包下载错误") || texts(dialog).contains("正在安装。安装完毕点击确定继续"));
		assertTrue(texts(dialog).contains("正在安装。安装完毕点击确定继续"));
	}

	@Test
	public void badApkIsDeletedAndTheErrorShown() throws Exception {
		payment(install("00000000000000000000000000000000")).start();
		final Activity dialog = open(nextStartedActivity());
		click(dialog, "下载");
		waitFor(() -> texts(dialog).contains("安装包校验失败"));
		// The download is cached under the md5 of its url plus ".apk"; a failed check deletes the
		// file.
		File apk = new File(app.getCacheDir(), DigestUtils.md5Hex(server.url("/game.apk")) + ".apk");
		assertFalse(apk.exists());
		assertNull(nextStartedActivity());
		// The download button is enabled again so the user can retry.
		assertTrue(find(dialog, "下载").isEnabled());
	}

	@Test
	public void resultMessageIsSentAtOnceOrAfterTheCallback() throws Exception {
		// With no tasks of its own, the sender is the first task and posts at once.
		payment().start();
		waitFor(() -> server.requests().contains(RESULT));

		PaySession delayed = payment();
		delayed.setNeedsDelay(true);
		delayed.start();
		// After half a second without the callback, only the first payment's post has arrived.
		Thread.sleep(500);
		assertEquals(1, server.requests().size());
		// Setting the callback flag lets the delayed sender post.
		delayed.setCallbackReceived(true);
		waitFor(() -> server.requests().size() == 2);
		assertEquals(RESULT, server.requests().get(1));
		// timedOut is static and shared by all payments; the callback came in time, so it stays
		// false.
		assertFalse(BaseChannelTask.timedOut);
	}

	@Test
	public void closeEndsThePaymentSoNoLaterTaskRuns() throws Exception {
		// ClosePayHandler ends the session before the confirm task can run, so no dialog intent is
		// started.
		payment(new ClosePayHandler(), confirm()).start();
		assertNull(nextStartedActivity());
	}
}
