/*
 * Walks the charge and VIP flows from a logged-in main screen. toAmount takes the fan from the
 * right menu, through a chosen pay way, to the amount screen. Each test then drives the pay screen
 * and checks the toasts, result codes, and the backend's order and balance. The Alipay answer is
 * the static MobileSecurePayer.RESULT, unpaid unless a test sets it and reset after every test. A
 * result passing up the chain is delivered by handUp.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alipay.android.MobileSecurePayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ivpserver.IvpServer;

/** Charge by Alipay, charge by game card, buy VIP. */
public class PayJobsTest extends AppTest {
	/**
	 * Set by toAmount or the VIP test; expiredSessionEndsTheChargeFlow uses it after toAmount to
	 * reach the charge button again.
	 */
	private IvpMain3Activity main;

	@After
	public void unpaid() {
		// Resets the shared static answer so a paid result set by one test cannot reach the next.
		MobileSecurePayer.RESULT = MobileSecurePayer.UNPAID;
	}

	@Test
	public void alipayChargeEndsUnpaid() throws Exception {
		IvpChooseAmountActivity amount = toAmount(0);
		assertTrue(texts(root(amount)).contains("5,000"));	// 50 元 × 100
		click(amount, "okbutton");
		IvpPayZhifubaoActivity pay = open(IvpPayZhifubaoActivity.class);
		// The pay screen shows the same 50 yuan, with two decimals.
		assertTrue(texts(root(pay)).contains("50.00"));
		click(pay, "btn_ok");
		assertEquals("支付失败", toast());
		// An order was still made on the backend, the pay screen stays open, and the balance of
		// 100000 is untouched.
		assertNotNull(IvpServer.lastOrderId());
		assertFalse(pay.isFinishing());
		assertEquals(100000, IvpServer.balance(20001));
	}

	@Test
	public void gameCardChargeIsSubmitted() throws Exception {
		IvpChooseAmountActivity amount = toAmount(1);
		click(amount, "okbutton");
		IvpPayShenzhoufuActivity card = open(IvpPayShenzhoufuActivity.class);
		click(card, "btn_ok");
		// With the card number empty, the first check refuses with a prompt and nothing is sent.
		assertEquals("请输入充值卡卡号", toast());
		((EditText) find(card, "cardInput")).setText("12345678901234567");
		((EditText) find(card, "passwordInput")).setText("987654321");
		click(card, "btn_ok");
		idleUntil("1029", card::isFinishing);
		assertEquals("充值卡已提交，请等待处理", ShadowToast.getTextOfLatestToast());
		// A submitted card finishes the screen with RESULT_OK, yet the balance stays 100000, since
		// the card is only submitted.
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		assertNotNull(IvpServer.lastOrderId());
		assertEquals(100000, IvpServer.balance(20001));
	}

	@Test
	public void buyVipSpendsTheBalanceOrSendsToCharge() throws Exception {
		main = startLoggedIn("fan@ivp.example");
		ShadowToast.reset();
		// The menu row is found by its integer tag.
		root(main).findViewWithTag(36864 + 3).performClick();	// 升级VIP
		IvpBuyVipActivity vip = open(IvpBuyVipActivity.class);
		// The options from the backend have filled the option group once it holds seven children.
		idleUntil("1042", () -> ((ViewGroup) find(vip, "vip_buy_tag")).getChildCount() == 7);
		View threeMonths = root(vip).findViewWithTag("2");
		threeMonths.performClick();
		click(vip, "btn_ok");
		assertEquals("VIP购买成功", toast());
		// The option tagged "2" costs 8000: the balance goes from 100000 to 92000.
		assertEquals(100000 - 8000, IvpServer.balance(20001));

		// With a balance of 100 the same purchase is refused, the pay way screen opens, and
		// nothing is taken.
		IvpServer.setBalance(20001, 100);
		ShadowToast.reset();
		click(vip, "btn_ok");
		assertEquals("余额不足，请先充值", toast());
		open(IvpChoosePayWayActivity.class);
		assertEquals(100, IvpServer.balance(20001));
	}

	/** Only a paid answer closes the whole charge chain with RESULT_OK. */
	@Test
	public void paidAlipayClosesTheChargeChain() throws Exception {
		IvpChooseAmountActivity amount = toAmount(0);
		click(amount, "okbutton");
		IvpPayZhifubaoActivity pay = open(IvpPayZhifubaoActivity.class);
		// A status 9000 answer counts as paid.
		MobileSecurePayer.RESULT = "resultStatus={9000};memo={};result={success=\"true\"}";
		click(pay, "btn_ok");
		idleUntil("paid", pay::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		// The pay screen's RESULT_OK, handed to the amount screen, makes it finish with RESULT_OK
		// too.
		handUp(amount, IvpPayZhifubaoActivity.class, Activity.RESULT_OK);
		assertTrue(amount.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(amount).getResultCode());
	}

	/** The custom amount: empty or 0 asks for an amount, under 10 yuan is refused, 15 goes on. */
	@Test
	public void customAmountRules() throws Exception {
		IvpChooseAmountActivity amount = toAmount(0);
		// Integer tag 0 is the custom amount entry; clicking it selects it before its input is
		// used.
		View custom = root(amount).findViewWithTag(0);
		custom.performClick();
		EditText input = (EditText) custom.findViewWithTag("textInput");
		String[][] cases = { { "", "请输入充值金额" }, { "0", "请输入充值金额" }, { "5", "充值金额不能少于10元" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			input.setText(c[0]);
			click(amount, "okbutton");
			assertEquals(c[1], toast());
			// A refused amount starts no screen, so the started-activity queue stays empty.
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		input.setText("15");
		// 15 yuan shows as 1,500, the same 100-to-1 scale as 50 to 5,000.
		assertTrue(texts(root(amount)).contains("1,500"));
		click(amount, "okbutton");
		IvpPayZhifubaoActivity pay = open(IvpPayZhifubaoActivity.class);
		// The pay screen receives the amount in yuan, 15, under "money".
		assertEquals(15, pay.getIntent().getIntExtra("money", 0));
	}

	/** A session replaced by a log-in elsewhere: the order is refused, 101 goes up the chain, the login opens. */
	@Test
	public void expiredSessionEndsTheChargeFlow() throws Exception {
		IvpChooseAmountActivity amount = toAmount(0);
		click(amount, "okbutton");
		IvpPayZhifubaoActivity pay = open(IvpPayZhifubaoActivity.class);
		// Logs the same account in again elsewhere, which puts the pay screen's session out of
		// date.
		logInElsewhere("fan@ivp.example");
		click(pay, "btn_ok");
		idleUntil("1030", pay::isFinishing);
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		open(IvpUserLoginActivity.class);
		// The refused request made no order.
		assertNull(IvpServer.lastOrderId());
		// The pay screen ended with 101; handed up, the amount screen ends with the same code.
		handUp(amount, IvpPayZhifubaoActivity.class, 101);
		assertTrue(amount.isFinishing());
		assertEquals(101, shadowOf(amount).getResultCode());

		ShadowToast.reset();
		// The pay way screen, opened again from the same main screen, closes itself on the same
		// refused session.
		click(main, "btnCharge");
		IvpChoosePayWayActivity way = open(IvpChoosePayWayActivity.class);
		idleUntil("1033", way::isFinishing);
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	// ---- steps ----

	/** Start → main screen → right menu 充值 → pay way (balance shown) → the chosen way → amount screen. */
	private IvpChooseAmountActivity toAmount(int payway) throws Exception {
		main = startLoggedIn("fan@ivp.example");
		click(main, "btnCharge");
		IvpChoosePayWayActivity way = open(IvpChoosePayWayActivity.class);
		// The balance 100,000, shown with its separator, marks the backend reply as arrived.
		idleUntil("1033", () -> texts(root(way)).contains("100,000"));
		assertTrue(texts(root(way)).contains("充值额外赠送10%金币，最多赠送5000金币"));
		// Pay ways carry integer tags: 0 leads to Alipay and 1 to the game card, as the tests
		// using them show.
		root(way).findViewWithTag(payway).performClick();
		click(way, "btn_ok");
		IvpChooseAmountActivity amount = open(IvpChooseAmountActivity.class);
		// Toasts are cleared so toast() afterwards sees only those of the caller's own steps.
		ShadowToast.reset();
		return amount;
	}

	/** Android hands a finished screen's result to the screen that started it. */
	private static void handUp(Activity caller, Class<?> started, int resultCode) {
		// The intent only names the started screen's class; no data goes with the result.
		shadowOf(caller).receiveResult(new Intent(caller, started), resultCode, null);
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static View find(Activity a, String tag) {
		return root(a).findViewWithTag(tag);
	}
}
