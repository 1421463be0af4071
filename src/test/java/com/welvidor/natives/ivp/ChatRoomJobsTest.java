/*
 * Drives the chat room end to end on top of the fresh process that AppTest prepares. enter() logs
 * in, or stays a guest, and taps the host's tile. tapHost() waits for the room connection, then
 * rebinds the extension context's host so that each status event meant for the AIR side is written
 * to events before AppEntry handles it. Tests either feed server messages through room.receive and
 * states through room.stage, or tap tagged views. They then check the HTML lines loaded into the
 * public and private chat WebViews, toasts, dialogs, the Data_Send events recorded and the fake
 * server's balances.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvidor.natives.ivp.chatroom.ChatEmotion;
import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.chatroom.RoomLayoutInitFunction;
import com.welvidor.natives.ivp.chatroom.ViewFlow.ViewFlow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import air.ivp.AppEntry;
import ivpserver.IvpServer;

/**
 * The chat room, entered from the main screen (GOTO_CHATROOM → AppEntry → RoomStartActivity,
 * RoomLayoutInit, RoomState 0); messages arrive through ReceiveMsg (the chat server echoes Data_Send).
 */
@Config(shadows = ChatRoomJobsTest.Pages.class)
public class ChatRoomJobsTest extends AppTest {
	private static final String ASSETS = "META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/";

	/**
	 * WebView under Robolectric runs no JavaScript and measures itself 0 high: this keeps every URL
	 * a chat page was given, and gives the page the room its layout offers, as a device does.
	 */
	@Implements(WebView.class)
	public static class Pages extends ShadowWebView {
		/**
		 * Every URL given to loadUrl on this WebView, in call order; seeds() reads it so a test
		 * can check the first load (chat.html) and the second (javascript:clear()), which the
		 * last-loaded URL alone would hide.
		 */
		final List<String> loaded = new ArrayList<String>();
		@RealObject
		private WebView real;

		/**
		 * Takes the sizes carried by both measure specs as the measured size, whatever their mode,
		 * so the page is as big as its parent offers; setMeasuredDimension is protected on View,
		 * hence the reflective call.
		 */
		@Implementation
		protected void onMeasure(int widthSpec, int heightSpec) {
			ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
					ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
					ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
		}

		/**
		 * Runs View's own setFrame on the real WebView, so the frame takes the bounds the layout
		 * hands down.
		 */
		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
					ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
		}

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The superclass call comes first so that ShadowWebView still records the last loaded
			// URL, which pub() and pri() read.
			super.loadUrl(url);
			loaded.add(url);
		}
	}

	/**
	 * The AppEntry that hosts the current room, taken from the extension context in tapHost; a
	 * second visit replaces it with the new one.
	 */
	private AppEntry room;
	/** Status events the extension sent to the AIR side ("code level"). */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Runs after AppTest's freshProcess and clears the room's static state, so no earlier test's
	 * room id, ban, pages or gift list carries over; PNG_DIR is cleared along with the gift lists.
	 */
	@Before
	public void noRoomYet() {
		// a new process: no room, no gift list read yet
		RoomCommonData.init();
		CommonData.giftDisplayList = null;
		CommonData.PNG_DIR = "";
		ChatEmotion.giftList.clear();
	}

	/** The start, logged in with email (or a guest when null), then a tap on the live host 小雨. */
	private void enter(String email) throws Exception {
		IvpMain3Activity main;
		// A guest has no saved account, so the start reaches the main screen without a log-in and
		// the main screen is opened directly.
		if (email == null) {
			start();
			main = open(IvpMain3Activity.class);
		} else {
			main = startLoggedIn(email);
		}
		tapHost(main);
	}

	private void tapHost(IvpMain3Activity main) {
		View[] tile = new View[1];
		// Polls until a view whose text is exactly the host's nickname appears; the one-element
		// array carries the view found out of the lambda.
		idleUntil("host tiles", () -> (tile[0] = withText(main.getWindow().getDecorView(), "小雨")) != null);
		View v = tile[0];
		// The text view itself may not be clickable, so this climbs to the nearest ancestor that
		// has a click listener; the tile must have one, or the climb would run past the root.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		// Entering counts as done once the room reports its connection, not when the Activity
		// starts.
		idleUntil("the room", () -> RoomCommonData.isFMSConnected);
		// the room's Activity comes to the front: the main screen stops its banner
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		// The room's Activity is whatever the extension context holds after the tap, so each visit
		// reads it again.
		room = (AppEntry) NativeANEActivity.freContext.getActivity();
		// Rebinding on each entry keeps the recording going after a second visit; each event is
		// stored as "code level" and then handed on, so the room still reacts to it.
		NativeANEActivity.freContext.bindHost(room, (code, level) -> {
			events.add(code + " " + level);
			room.onStatusEvent(code, level);
		});
	}

	/**
	 * Depth-first search that checks a view before its children and returns the first exact text
	 * match.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = withText(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The newest view with this tag (an earlier visit's hidden panels stay in the window). */
	private <T extends View> T find(String tag) {
		// Gathers every view with the tag in depth-first order and takes the last, which is
		// treated as the newest; the assertion fails the test when none exists.
		List<View> all = new ArrayList<View>();
		collect(room.getWindow().getDecorView(), tag, all);
		assertFalse("no view tagged " + tag, all.isEmpty());
		return (T) all.get(all.size() - 1);
	}

	/**
	 * Checks the view itself before its children, so a parent comes before anything nested inside
	 * it.
	 */
	private static void collect(View v, String tag, List<View> all) {
		if (tag.equals(v.getTag())) {
			all.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), tag, all);
		}
	}

	private void tap(String tag) {
		// Each tap is followed by half a second of looper time, so click handlers and short
		// delayed posts finish before the test looks at the screen.
		find(tag).performClick();
		idle();
	}

	private static void idle() {
		// idleFor moves the main looper's clock 500 ms ahead and runs whatever falls due in that
		// time, not just tasks due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Appends rather than sets, so text already in the newest input box stays in front of the new
	 * words; the send button then submits it.
	 */
	private void say(String text) {
		((TextView) find("inputedit")).append(text);
		tap("input_chat_send_button");
	}

	private static void pick(View list, int position) {
		((AdapterView<?>) list).performItemClick(null, position, position);
		idle();
	}

	private static List<String> seeds(WebView page) {
		// The URL history that the Pages shadow keeps for this WebView.
		return ((Pages) Shadow.extract(page)).loaded;
	}

	private static String pub() {
		// The newest URL loaded into the public page, which carries the line added last; each
		// check therefore follows the message it looks for before later lines replace it.
		return shadowOf(RoomCommonData.PubMsgList).getLastLoadedUrl();
	}

	private static String pri() {
		return shadowOf(RoomCommonData.PriMsgList).getLastLoadedUrl();
	}

	/** What the chat page calls through its "android" bridge. */
	private static RoomLayoutInitFunction bridge() {
		// The object registered under "android" on the public page; tests call its onWebViewClick
		// as the page's script would when a link is tapped.
		return (RoomLayoutInitFunction) shadowOf(RoomCommonData.PubMsgList).getJavascriptInterface("android");
	}

	/** A chat server message as ReceiveMsg takes it. */
	private static String chat(int code, int type, int act, int fi, String fn, int ti, String tn, String msg, String info)
			throws Exception {
		// Builds a message as a JSON object; msg is URL-encoded in UTF-8, and roomId is always
		// "10001-1" unless the caller replaces it, as the other-room gift test does with
		// "*10002-1".
		return new JSONObject().put("code", code).put("type", type).put("act", act).put("fi", fi).put("fn", fn)
				.put("ti", ti).put("tn", tn).put("msg", URLEncoder.encode(msg, "UTF-8")).put("info", info)
				.put("roomId", "10001-1").toString();
	}

	private static AlertDialog dialog() {
		// The latest dialog shown; callers rely on it being an AlertDialog, as the exit,
		// host-offline, mic and balance dialogs are.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void confirm() {
		// Presses OK, then lets half a second pass, so whatever the button starts has time to run.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}


	/**
	 * Matches only events whose code is Data_Send, that is messages going out to the server; with
	 * an empty part it is true for any Data_Send at all.
	 */
	private boolean sent(String part) {
		for (String e : events) {
			if (e.startsWith("Data_Send") && e.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void roomStartKeepsARunningBanAcrossVisits() throws Exception {
		enter("fan@ivp.example");
		// The room data comes from the main screen's entry and the log-in: room 10001-1, host
		// 10001 小雨, me 20001 阿福 with 100000 coins, logged in.
		assertEquals("10001-1 10001 小雨 20001 阿福 100000 true", RoomCommonData.ROOM_ID + " " + RoomCommonData.HOST_ID + " "
				+ RoomCommonData.HOST_NICK + " " + RoomCommonData.USER_ID + " " + RoomCommonData.USERNICKNAME + " "
				+ RoomCommonData.AMOUNT + " " + RoomCommonData.isLogin);
		// toast() only waits for some toast to exist, so the old one is cleared first to make sure
		// the one read is new.
		ShadowToast.reset();
		// Code 3, act 0 from the host aimed at me is a five-minute ban.
		room.receive(chat(3, 0, 0, 10001, "小雨", 20001, "阿福", "", ""));
		assertEquals("您被小雨禁言5分钟。", toast());
		assertTrue(pub().contains("阿福</a> 被 <a class=\"host\" uid=\"10001\">小雨</a>禁言5分钟!"));
		// leave by the back key: exit dialog, confirm → Chatroom_Keyback → the main screen again
		room.onBackPressed();
		assertEquals("是否确定退出聊天室?", shadowOf(dialog()).getMessage().toString());
		confirm();
		assertTrue(events.contains("Chatroom_Keyback "));
		IvpMain3Activity main = open(IvpMain3Activity.class);
		assertFalse(RoomCommonData.isInChatroom);
		// A second visit through the same tile; the ban set in the first visit must still hold
		// after the room reloads.
		tapHost(main);
		assertTrue(RoomCommonData.isShutUp);
		tap("btmmsg");
		ShadowToast.reset();
		say("大家好");
		assertEquals("您被禁言5分钟!", toast());
		assertFalse(sent("\"type\":2"));
	}

	@Test
	public void layoutInitLaysTheRoomOverTheStage() throws Exception {
		enter(null);
		View overlay = RoomCommonData.relLayout;
		// The overlay's top padding is scaled back to 1.5x units; at a density of 1.0 a padding of
		// 160 px gives 160 × 1.5 = 240.
		assertEquals(240, overlay.getPaddingTop() * 1.5f / app.getResources().getDisplayMetrics().density, 1);
		for (String tag : new String[] { "btmmsg", "btmcolorbar", "btmgift", "btmuserlist", "btmmore", "pubmsglist", "primsglist", "curfanslist" }) {
			assertNotNull(tag, overlay.findViewWithTag(tag));
		}
		for (WebView page : new WebView[] { RoomCommonData.PubMsgList, RoomCommonData.PriMsgList }) {
			// Each page first loads chat.html from the assets and then calls clear(), in that
			// order.
			assertEquals("file:///android_asset/" + ASSETS + "chat.html", seeds(page).get(0));
			assertEquals("javascript:clear()", seeds(page).get(1));
			assertTrue(page.getSettings().getJavaScriptEnabled());
		}
		// The page the WebViews load must actually exist among the test assets, not just be named.
		assertNotNull(app.getAssets().open(ASSETS + "chat.html"));
		assertNotNull(bridge());
		// RoomState 0: welcome lines; a guest is asked to log in
		assertTrue(pub().contains("<a class=\"promotion\">系统公告</a> 网页版地址"));
		assertTrue(pri().contains("<a class=\"host\" uid=\"10001\">小雨</a>:亲～登录后就可以和我聊天哦～<a class=\"login\">立即登录</a>"));
	}

	@Test
	public void receiveMsgRendersEachKindAndActs() throws Exception {
		enter("fan@ivp.example");
		// Type 1, act 1 is someone entering the room.
		room.receive(chat(0, 1, 1, 20003, "大壮", 0, "", "", ""));
		assertTrue(pub().contains("欢迎 <a class=\"person\" uid=\"20003\">大壮</a> 进入房间!"));
		// A line addressed to me shows in both pages; the backquoted word after the text becomes
		// an emoticon image.
		room.receive(chat(0, 2, 1, 20003, "大壮", 20001, "阿福", "阿福你好`赞", ""));
		String line = "<a class=\"person\" uid=\"20003\">大壮</a> 对 <a class=\"person\" uid=\"20001\">阿福</a> 说: 阿福你好<img class=\"emotion\"";
		assertTrue(pub().contains(line) && pub().contains("emo_016_embarassed.png"));
		assertTrue(pri().contains(line));
		room.receive(chat(0, 2, 0, 10001, "小雨", 0, "", "谢谢大家", ""));
		assertTrue(pub().contains("hostmsgtype.png") && pub().contains("<a class=\"hostmsg\">谢谢大家</a>"));
		// Act 2 turns the %U3 text and the |id|name part into a gift image, while the HTML tags in
		// the text are escaped.
		room.receive(chat(0, 2, 2, 20003, "大壮", 10001, "小雨", "送你%U3<b>花</b>|1205|香吻", ""));
		assertTrue(pub().contains("说: 送你<img class=\"gift\"") && pub().contains("1205.png\" alt=\"\" />&lt;b&gt;花&lt;/b&gt;"));
		// A type 4 gift to the host: "1205.swf|10|香吻|0" is shown as 10 of 香吻 with the 1205.png
		// image.
		room.receive(chat(0, 4, 0, 20004, "土豪金", 10001, "小雨", "1205.swf|10|香吻|0", ""));
		assertTrue(pub().contains("送给 <a class=\"host\" uid=\"10001\">小雨</a> 香吻 <img class=\"gift\" src=\"" + CommonData.PNG_DIR + "1205.png\""));
		assertTrue(pub().contains("<a class=\"number\">10</a> 个"));
		// Type 0 with a target and a number in msg is a level-up: 大壮 reaches level 12.
		room.receive(chat(0, 0, 0, 0, "", 20003, "大壮", "12", "0"));
		assertTrue(pub().contains("恭喜 <a class=\"person\" uid=\"20003\">大壮</a> 荣升为<a class=\"number\">12</a>级"));
		// A notice of four parts: text and link for the public page, then text and link for the
		// private one.
		room.receive(chat(0, 8, 0, 0, "", 0, "", "今晚八点有活动|#|http://a|#|欢迎私聊|#|http://b", ""));
		assertTrue(pub().contains("房间公告</a> 今晚八点有活动") && pri().contains("房间公告</a> 欢迎私聊"));
		room.receive(chat(5, 0, 1, 10001, "小雨", 20003, "大壮", "", ""));
		assertTrue(pub().contains("大壮</a>现在是管理员身份!"));
		room.receive(chat(0, 6, 1, 0, "", 0, "", "", ""));
		assertEquals("本房间开始直播!", toast());
		// my lucky gift: the jackpot goes to the AIR side
		room.receive(chat(0, 4, 2, 20001, "阿福", 10001, "小雨", "800|1210|1|10001|小雨的歌房", ""));
		assertTrue(pub().contains("你送出 <img class=\"gift\"") && pub().contains("中了<a class=\"number\">800</a>"));
		idle();
		assertTrue(events.contains("Chatroom_JDDisplay 800"));
		// kicked: back to the main screen
		room.receive(chat(2, 0, 0, 10001, "小雨", 20001, "阿福", "", ""));
		assertEquals("您被小雨踢出房间一小时。", toast());
		open(IvpMain3Activity.class);
		assertTrue(events.contains("Chatroom_Keyback "));
		assertFalse(RoomCommonData.isInChatroom);
		assertNull(RoomCommonData.PubMsgList);
	}

	@Test
	public void roomStatesFromTheStage() throws Exception {
		enter("fan@ivp.example");
		// Stage 2 opens the host's profile, passing the host's uid and nickname.
		room.stage(2, null);
		Intent profile = started(IvpProfileActivity.class);
		assertEquals(10001, profile.getIntExtra("uid", 0));
		assertEquals("小雨", profile.getStringExtra("nickname"));
		// Stage 3 shows the share column; tapping QZone starts the share screen with shareTo 1 and
		// sends Chatroom_shareto.
		room.stage(3, "小雨");
		tap("floatColumnQZone");
		Intent share = started(IvpThirdpartShare.class);
		assertEquals(1, share.getIntExtra("shareTo", -1));
		assertEquals("小雨", share.getStringExtra("nickname"));
		assertTrue(events.contains("Chatroom_shareto "));
		room.stage(4, null);
		assertFalse(find("floatColumnQZone").isShown());
		// the host invites me on mic; I accept
		room.stage(16, null);
		confirm();
		assertTrue(events.contains("Mic_State 1"));
		room.stage(17, null);
		assertTrue(pub().contains("你已排麦") && RoomCommonData.isMIC);
		room.stage(18, null);
		assertTrue(pub().contains("你已被主播下麦") && !RoomCommonData.isMIC);
		room.stage(64, "主播马上回来");
		assertEquals("主播马上回来", toast());
		// Stage 96 with a uid picks that user, so the gift panel opens for 20003.
		room.stage(96, "20003");
		tap("btmgift");
		assertEquals(20003, RoomCommonData.currentUser.getId());
		// the host went offline: the dialog's OK leaves the room
		room.stage(48, null);
		assertEquals("当前主播不在线!", shadowOf(dialog()).getMessage().toString());
		confirm();
		open(IvpMain3Activity.class);
		assertFalse(RoomCommonData.isInChatroom);
	}

	@Test
	public void sendToAllToOneAndColourBars() throws Exception {
		enter("fan@ivp.example");
		// Messages sent to everyone go out as type 2, act 0, and my own line on the page carries
		// the client suffix.
		tap("btmmsg");
		say("大家好");
		assertTrue(sent("\"type\":2,\"act\":0"));
		assertTrue(pub().contains("<a class=\"person\" uid=\"20001\">阿福</a> 说: 大家好(来自android客户端：http://app.example)"));
		// a name in the chat → its menu → say to Ta, with an emoticon from the panel
		bridge().onWebViewClick("imifun_seed:大壮|20003");
		idle();
		assertTrue(RoomCommonData.CtxMenuPop.isShowing());
		pick(RoomCommonData.CtxMenuPop.getContentView().findViewWithTag("talkmenulist"), 0);
		tap("inputsmilebtn");
		assertEquals(View.VISIBLE, find("input_emo_show_flip_view").getVisibility());
		// Row 16 of the first emoticon page inserts the emo_016 image that appears in the line
		// sent.
		pick(((ViewGroup) find("input_emo_viewflow")).getChildAt(0).findViewWithTag("fView_emo_window"), 16);
		say("晚上好");
		assertTrue(sent("\"act\":1") && sent("\"ti\":20003"));
		String line = "阿福</a> 对 <a class=\"person\" uid=\"20003\">大壮</a> 说: <img class=\"emotion\" src=\"file:///android_asset/"
				+ ASSETS + "img/emo/emo_016_embarassed.png\" alt=\"\" />晚上好";
		assertTrue(pub().contains(line) && pri().contains(line));
		// a colour bar
		tap("btmcolorbar");
		// Row 2 of the colour list is bar c003; it is sent as the whole msg and shown as c003.gif.
		pick(find("colorlist"), 2);
		assertTrue(sent("\"msg\":\"c003\""));
		assertTrue(pub().contains("阿福</a> 说: <img class=\"colorBar\" src=\"file:///android_asset/" + ASSETS + "img/colorBar/c003.gif\""));
	}

	@Test
	public void chatTextRules() throws Exception {
		enter("fan@ivp.example");
		tap("btmmsg");
		// Only spaces count as empty, and too many letters and digits are refused; neither reaches
		// the server, so no Data_Send exists at all.
		say("   ");
		assertEquals("聊天消息不能为空!", toast());
		ShadowToast.reset();
		say("加我qq abcdefgh");
		assertEquals("你的发言包括过多字母和数字!", toast());
		assertFalse(sent(""));
	}

	@Test
	public void sendAGiftFromThePanel() throws Exception {
		enter("fan@ivp.example");
		tap("btmgift");
		// The panel starts from the logged-in balance of 100000 and a count of 1.
		assertEquals("100000", ((TextView) find("tv_money")).getText().toString());
		assertEquals("1", ((TextView) find("tv_giftNum")).getText().toString());
		tap("tv_giftNum");
		PopupWindow counts = shadowOf(app).getLatestPopupWindow();
		// Row 2 of the count menu sets 10; gift 1 at 10 each costs 10 × 10 = 100, leaving 99900 on
		// the screen and at the server.
		pick(counts.getContentView().findViewWithTag("popmenu_list"), 2);
		assertEquals("10", ((TextView) find("tv_giftNum")).getText().toString());
		pick(find("fView_gift_window"), 1);		// 棒棒糖, 10 each
		idleUntil("the new balance", () -> "99900".equals(((TextView) find("tv_money")).getText().toString()));
		assertEquals(99900, IvpServer.balance(20001));
	}

	@Test
	public void giftsAndSongsShortOfBalanceOfferCharging() throws Exception {
		// This account has a balance of 0, so both a gift and a song end in the balance dialog.
		enter("poor@ivp.example");
		tap("btmgift");
		pick(find("fView_gift_window"), 0);
		idleUntil("the balance dialog", () -> RoomCommonData.BalanceDlg.isShowing());
		RoomCommonData.BalanceDlg.dismiss();
		tap("btmmore");
		tap("btnsongs");
		idleUntil("songs", () -> ((ListView) find("songslistv")).getAdapter().getCount() == 8);
		ListView songs = find("songslistv");
		// A fresh row from the adapter; the button with the Integer tag 1 is the first song's
		// request button, as row 2 uses 3.
		songs.getAdapter().getView(0, null, songs).findViewWithTag(1).performClick();
		idleUntil("the balance dialog", () -> RoomCommonData.BalanceDlg.isShowing());
		confirm();
		started(IvpChoosePayWayActivity.class);
		assertEquals(0, IvpServer.balance(20002));
		// back from charging, the gift panel asks for the balance (1033)
		IvpServer.setBalance(20002, 500);
		tap("btmgift");
		idleUntil("the balance", () -> "500".equals(((TextView) find("tv_money")).getText().toString()));
	}

	@Test
	public void memberListPagesAndRowActions() throws Exception {
		// Two members a page, so the first load shows two rows and scrolling must fetch the rest.
		IvpServer.setting("memberPageSize", 2);
		enter("fan@ivp.example");
		tap("btmuserlist");
		ListView list = find("userlistv");
		idleUntil("first page", () -> list.getAdapter().getCount() == 2);
		// scrolled to the end: the next page
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil("second page", () -> texts(list).contains("大壮"));
		assertTrue(texts(list), texts(list).startsWith("小雨 | 阿福 | 大壮 | 游客: 36 人"));
		// Rows built fresh from the adapter: 0 is the host, 1 is me and 2 is 大壮, the order shown
		// in the texts.
		View host = list.getAdapter().getView(0, null, list);
		View me = list.getAdapter().getView(1, null, list);
		View other = list.getAdapter().getView(2, null, list);
		// 大壮's whisper button → a whisper
		other.findViewWithTag("user_list_pour_out").performClick();
		idle();
		say("悄悄话");
		assertTrue(sent("\"type\":3") && sent("\"ti\":20003"));
		assertTrue(pri().contains("阿福</a> 对 <a class=\"person\" uid=\"20003\">大壮</a> 悄悄说: 悄悄话"));
		// the host's row → the profile
		host.findViewWithTag("clickarea").performClick();
		assertEquals(10001, started(IvpProfileActivity.class).getIntExtra("uid", 0));
		// my own row's gift: 10064
		me.findViewWithTag("user_list_gift").performClick();
		idle();
		ShadowToast.reset();
		pick(find("fView_gift_window"), 0);
		assertEquals("礼物不能送给自己哦!", toast());
	}

	@Test
	public void weekFansPage() throws Exception {
		enter("fan@ivp.example");
		((ViewFlow) find("msglistvf")).setSelection(2);
		ListView fans = find("curfanslist");
		idleUntil("week fans", () -> fans.getAdapter().getCount() == 2);
		String rows = texts(fans.getAdapter().getView(0, null, fans)) + texts(fans.getAdapter().getView(1, null, fans));
		// Each row reads name, label and amount: 土豪金 with 1000 first, then 阿福 with 99.
		assertEquals("土豪金 | 贡献： | 1000 | 阿福 | 贡献： | 99 | ", rows);
		assertEquals(View.GONE, ((View) fans.getParent()).findViewWithTag("curempty").getVisibility());
	}

	@Test
	public void requestASong() throws Exception {
		enter("fan@ivp.example");
		// The balance is raised before the more panel opens, so the panel must read it from the
		// server.
		IvpServer.setBalance(20001, 88888);
		tap("btmmore");
		idleUntil("balance", () -> "88888".equals(((TextView) find("txt_balance")).getText().toString()));
		tap("btnsongs");
		ListView songs = find("songslistv");
		idleUntil("songs", () -> songs.getAdapter().getCount() == 8);
		assertEquals("500", ((TextView) find("songs_cost_value")).getText().toString());
		assertEquals(View.GONE, ((View) songs.getParent()).findViewWithTag("curempty").getVisibility());
		View row = songs.getAdapter().getView(2, null, songs);
		assertEquals("小幸运", ((TextView) row.findViewWithTag("txt_songname")).getText().toString());
		// The button tagged 3 requests row 2, 小幸运; the cost of 500 is taken at once: 88888 − 500 =
		// 88388.
		row.findViewWithTag(3).performClick();
		assertEquals("已点歌，等待主播接受中...", toast());
		assertEquals(88388, IvpServer.balance(20001));
		// the host takes it
		room.receive(chat(22, 0, 1, 10001, "小雨", 20001, "阿福", "0|3|小幸运", ""));
		assertTrue(pri().contains("小雨</a> 接受了我的点歌。"));
		assertTrue(pub().contains("阿福</a> 向 <a class=\"host\" uid=\"10001\">小雨</a> 点了首歌曲  小幸运。"));
		assertEquals(88388, RoomCommonData.AMOUNT);
	}

	@Test
	public void logInFromTheRoom() throws Exception {
		enter(null);
		// a guest cannot chat, cheer or give: each asks to log in
		for (String tag : new String[] { "btmmsg", "btmcolorbar", "btmgift" }) {
			tap(tag);
			if (!tag.equals("btmmsg")) {
				pick(find(tag.equals("btmgift") ? "fView_gift_window" : "colorlist"), 0);
			}
			assertTrue(tag, RoomCommonData.LoginPop.isShowing());
			RoomCommonData.LoginPop.dismiss();
		}
		bridge().onWebViewClick("imifun_login:");
		idle();
		assertTrue(RoomCommonData.LoginPop.isShowing());
		RoomCommonData.LoginPop.getContentView().findViewWithTag("userRegisterLogin").performClick();
		IvpUserLoginActivity login = open(IvpUserLoginActivity.class);
		for (String[] field : new String[][] { { "editMail", "fan@ivp.example" }, { "editPassword", "123456" } }) {
			TextView e = login.getWindow().getDecorView().findViewWithTag(field[0]);
			e.requestFocus();
			// The focused field must be set on the shadow too, or the form reads empty.
			shadowOf(login).setCurrentFocus(e);		// Robolectric's Activity keeps a focus of its own
			e.setText(field[1]);
		}
		click(login, "commitLogin");
		// Logging in rejoins the room as 阿福; the last event must be Chatroom_Change naming the new
		// user and the same room.
		idleUntil("the room as 阿福", () -> RoomCommonData.USER_ID == 20001 && RoomCommonData.isFMSConnected);
		assertTrue(events.get(events.size() - 1).startsWith("Chatroom_Change {\"userId\":20001,\"roomId\":\"10001-1\""));
		assertTrue(RoomCommonData.isLogin);
		assertFalse(pri().contains("立即登录"));
		tap("btmmsg");
		say("我来了");
		assertTrue(pub().contains("阿福</a> 说: 我来了"));
	}

	@Test
	public void actionsOnOthersAndSystemKick() throws Exception {
		enter("fan@ivp.example");
		// a whisper between two others is not shown; an unban of someone else says so
		room.receive(chat(0, 3, 0, 20003, "大壮", 20004, "土豪金", "悄悄话", ""));
		assertFalse(pub().contains("悄悄话"));
		room.receive(chat(3, 0, 1, 10001, "小雨", 20003, "大壮", "", ""));
		assertTrue(pub().contains("大壮</a> 被 <a class=\"host\" uid=\"10001\">小雨</a>恢复发言!"));
		// another is kicked: I stay
		room.receive(chat(2, 0, 0, 10001, "小雨", 20003, "大壮", "", ""));
		assertTrue(pub().contains("踢出房间一小时!"));
		assertTrue(RoomCommonData.isInChatroom);
		// a notice of two parts is the public one; a gift note from another room has no name links
		room.receive(chat(0, 8, 0, 0, "", 0, "", "只有公聊|#|http://a", ""));
		assertTrue(pub().contains("房间公告</a> 只有公聊"));
		// A room id starting with * marks a gift from another room, shown as plain names with no
		// links.
		room.receive(new JSONObject(chat(0, 4, 0, 20004, "土豪金", 10002, "糖糖", "1206.swf|1|钻戒|0", "")).put("roomId", "*10002-1").toString());
		assertTrue(pub().contains("土豪金 送给 糖糖 钻戒"));
		// coins for the room's top users, me among them
		room.receive(chat(0, 4, 3, 10001, "小雨", 0, "", "20003,20001", "50"));
		assertEquals(100050, RoomCommonData.AMOUNT);
		// a system kick logs me out
		room.receive(chat(32, 0, 0, 0, "系统", 20001, "阿福", "", ""));
		assertEquals("由于发布恶意言论，你已被系统强制登出。", toast());
		open(IvpMain3Activity.class);
		assertEquals(-1, CommonData.getUserInfo(app).uid);
		assertEquals("", CommonData.getUserInfo(app).sessionId);
	}
}
