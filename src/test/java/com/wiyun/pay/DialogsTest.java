/*
 * Tests the dialog wrappers on their own, without a payment. Each test builds a WrapperActivity
 * intent from a wrapper class and string extras, opens it, acts as a user would, and reads the
 * outcome from the broadcasts Robolectric records. The broadcasts show what a PayDialogAction
 * would receive, and the server's request list shows what ConfirmDialogActivity sent. The server
 * refuses until setPaid(true), so refusal is the default path.
 */
package com.wiyun.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.view.View;

import com.wiyun.pay.dialog2.ChoiceDialogActivity;
import com.wiyun.pay.dialog2.ConfirmDialogActivity;
import com.wiyun.pay.dialog2.RequestDialogActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DialogsTest extends PayHostTest {

	/**
	 * Every broadcast sent on the application since the test began, in the order sent.
	 */
	private static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	private static Intent lastBroadcast() {
		// Throws on an empty list, so tests that expect no broadcast check broadcasts().isEmpty()
		// instead.
		return broadcasts().get(broadcasts().size() - 1);
	}

	@Test
	public void choiceButtonsSendOkWithTheirActionAndBackSendsCancel() {
		String[] extras = { "title", "继续购买?", "primary", "购买", "secondary", "稍后", "callback", "c1" };
		// Each button gets a fresh dialog, since a click finishes the dialog it was made on.
		for (String button : new String[] { "购买", "稍后" }) {
			Activity dialog = open(dialog(ChoiceDialogActivity.class, extras));
			assertTrue(texts(dialog).contains("继续购买?"));
			click(dialog, button);
			Intent ok = lastBroadcast();
			assertEquals("cmdlg_act_ok", ok.getAction());
			assertTrue(ok.hasCategory("c.w.cmdlg"));
			assertEquals("c1", ok.getStringExtra("callback"));
			// The "action" extra tells which button sent ok: "购买" gives primary and "稍后" gives
			// secondary.
			assertEquals(button.equals("购买") ? "primary" : "secondary", ok.getStringExtra("action"));
			assertTrue(dialog.isFinishing());
		}
		Activity dialog = open(dialog(ChoiceDialogActivity.class, extras));
		// Back is sent as a full down-then-up pair, the way a real key press arrives.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("cmdlg_act_cancel", lastBroadcast().getAction());
		assertEquals("c1", lastBroadcast().getStringExtra("callback"));
	}

	@Test
	public void dialogCardShowsTextsAndBackKeyDownThenUpCancels() {
		Activity dialog = open(dialog(RequestDialogActivity.class, "title", "购买道具", "message", "确认支付1元?",
				"tips", "客服电话 100", "btn.ok", "确定", "btn.cancel", "取消", "callback", "c2"));
		List<String> texts = texts(dialog);
		// Texts come in view order: title, message, cancel, ok, then tips.
		assertEquals("[购买道具, 确认支付1元?, 取消, 确定, 客服电话 100]", texts.toString());

		// an up without its down, and a repeated down, are left to the activity
		KeyEvent repeat = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
		// A repeated down is still consumed, but it does not arm a cancel, as the following up
		// sending nothing shows.
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, repeat));
		dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(broadcasts().isEmpty());
		// Keys other than back are not consumed.
		assertFalse(dialog.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

		// A down alone sends nothing; the cancel broadcast comes on the matching up.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(broadcasts().isEmpty());
		dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("cmdlg_act_cancel", lastBroadcast().getAction());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void unpaidRequestShowsTheRefusalAndEnablesConfirmAgain() throws Exception {
		// ipdomain "127.0." matches the local server's host, so the request is really made.
		final Activity dialog = open(dialog(ConfirmDialogActivity.class, "url", server.url("/pay"),
				"btn.ok", "确定", "ipdomain", "127.0."));
		click(dialog, "确定");
		// The button is already disabled, before the background request returns.
		assertFalse(find(dialog, "确定").isEnabled());
		// The unpaid server's answer is not a 200, so the refusal text is shown.
		waitFor(() -> texts(dialog).contains("支付请求未通过"));
		assertTrue(find(dialog, "确定").isEnabled());
		// No method extra gives GET, and no input gives an empty query, recorded as "GET /pay ".
		assertEquals("[GET /pay ]", server.requests().toString());
		// A refusal sends neither ok nor cancel, so the dialog stays open for another try.
		assertTrue(broadcasts().isEmpty());
	}

	@Test
	public void hostOutsideIpDomainGetsNoRequest() throws Exception {
		final Activity dialog = open(dialog(ConfirmDialogActivity.class, "url", server.url("/pay"),
				"btn.ok", "确定", "ipdomain", "10."));
		// Even a paying server gets nothing, because the host check comes first.
		server.setPaid(true);
		click(dialog, "确定");
		waitFor(() -> texts(dialog).contains("服务器地址无效"));
		assertTrue(server.requests().isEmpty());
		assertTrue(broadcasts().isEmpty());
	}

	@Test
	public void inputDialogRefusesBlankAndSendsTheEnteredNumber() throws Exception {
		Intent intent = dialog(ConfirmDialogActivity.class, "url", server.url("/pay"), "method", "post",
				"btn.ok", "确定", "hint", "手机号码");
		// The input flag is a boolean extra, unlike the string extras that dialog() adds.
		final Activity dialog = open(intent.putExtra("input", true));
		EditText field = null;
		// The field is the last EditText in view order.
		for (View v : views(dialog)) {
			if (v instanceof EditText) {
				field = (EditText) v;
			}
		}
		assertEquals("手机号码", field.getHint().toString());
		// Whitespace alone counts as blank input.
		field.setText("  ");
		click(dialog, "确定");
		assertTrue(texts(dialog).contains("输入内容不能为空"));
		// Blank input never enters the sending state, so the button stays enabled.
		assertTrue(find(dialog, "确定").isEnabled());

		server.setPaid(true);
		field.setText("13800138000");
		click(dialog, "确定");
		// Finishing is the sign that ok was sent after the 200.
		waitFor(() -> dialog.isFinishing());
		// The method extra "post", in lower case, still sends a POST, with the input in the body.
		assertEquals("[POST /pay input=13800138000]", server.requests().toString());
		assertEquals("cmdlg_act_ok", lastBroadcast().getAction());
	}
}
