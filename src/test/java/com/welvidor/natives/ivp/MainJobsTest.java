/*
 * Drives the main screens through Robolectric as a user would. Each test reaches a screen through
 * start or a log-in, waits with idleUntil for the backend's reply to show in the views, then taps
 * views found by text, tag or class. It then checks which screen, toast, dialog or room start
 * follows. Room starts are read from the static RoomCommonData.ROOM_ID, which main and inRoom
 * clear so each check sees only a new entry. Each click helper idles the main looper afterwards,
 * so work the click posted has run before the next assertion.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.ui.BannerGallery;
import com.welvidor.natives.ivp.ui.MyLiveView;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.ProtocolUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

import air.ivp.AppEntry;
import ivpserver.IvpServer;

/** The main screen's taps, menus and back key, IvpMyActivity, the waterfall main screen. */
@Config(shadows = MainJobsTest.ManagedDialogs.class)
public class MainJobsTest extends AppTest {

	/**
	 * Android builds a managed dialog with onCreateDialog(id, args); Robolectric's showDialog(id, args)
	 * calls onCreateDialog(id) and so gets no dialog from a screen that implements the two-argument form.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The Activity this shadow stands behind; the reflective calls go to it, so the screen's
		 * own overrides run.
		 */
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The shadow's per-id cache of created dialogs, read by reflection. Keeping a dialog
			// in it means a second showDialog with the same id reuses the first dialog instead of
			// building another.
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// Called by reflection because onCreateDialog is protected. A screen that builds
				// no dialog for this id gives null, and the call then answers false without
				// caching anything.
				dialog = ReflectionHelpers.callInstanceMethod(real, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				if (dialog == null) {
					return false;
				}
				dialogs.put(id, dialog);
			}
			// onPrepareDialog runs on every show, first or repeated, with the same args, so a
			// screen can refresh a cached dialog before it appears again.
			ReflectionHelpers.callInstanceMethod(real, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			dialog.show();
			return true;
		}
	}

	/** The start, logged out, up to the main screen with its host tiles. */
	private IvpMain3Activity main() {
		// Cleared before the start so inRoom can tell a room entered in this test from a value
		// left by an earlier one.
		RoomCommonData.ROOM_ID = "";
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		// The tiles come from a backend reply; the first live host's name appearing anywhere in
		// the view tree marks them bound.
		idleUntil("host tiles", () -> texts(main.getWindow().getDecorView()).contains("小雨"));
		return main;
	}

	/** The AIR side got GOTO_CHATROOM and started the room, and the program brought AppEntry forward. */
	private void inRoom(String roomId) {
		// AppEntry must have been brought forward before the room id is waited for.
		started(AppEntry.class);
		idleUntil("room start in AppEntry", () -> roomId.equals(RoomCommonData.ROOM_ID));
		// Cleared so a second inRoom in the same test, even for the same room, waits for a new
		// entry instead of matching this one.
		RoomCommonData.ROOM_ID = "";
	}


	@Test
	public void liveHostEntersTheRoomAndOfflineHostOpensTheZone() {
		IvpMain3Activity main = main();
		// A live host's tile enters room 10001-1; an offline host's tile shows the off-air toast
		// and opens the zone with hostId 10003.
		clickText(main, "小雨");
		inRoom("10001-1");

		clickText(main, "若溪");
		assertEquals("若溪 现在没有直播", ShadowToast.getTextOfLatestToast());
		assertEquals(10003, open(IvpHostZoneActivity.class).getIntent().getIntExtra("hostId", 0));
	}

	@Test
	public void bannersEnterTheRoomOpenTheZoneOrShowTheEventPage() {
		IvpMain3Activity main = main();
		Gallery banner = find(main.getWindow().getDecorView(), BannerGallery.class);
		// A banner with no height was never laid out, so its item clicks would prove nothing.
		assertTrue(banner.getHeight() > 0);
		// Item clicks with no view: position 0 is the live host's banner, 2 the offline host's and
		// 1 the event page, as the checks after each click show.
		banner.performItemClick(null, 0, 0);
		inRoom("10001-1");
		assertEquals("小雨", RoomCommonData.HOST_NICK);

		banner.performItemClick(null, 2, 2);
		assertEquals("若溪 现在没有直播", ShadowToast.getTextOfLatestToast());
		assertEquals(10003, open(IvpHostZoneActivity.class).getIntent().getIntExtra("hostId", 0));

		banner.performItemClick(null, 1, 1);
		IvpBannerActivity page = open(IvpBannerActivity.class);
		assertTrue(texts(page.getWindow().getDecorView()).contains("周末狂欢夜"));
		WebView web = find(page.getWindow().getDecorView(), WebView.class);
		// The event page's WebView must have loaded this path under the backend root.
		assertEquals(IvpServer.root() + "/event/1.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void loggedOutMenu() {
		IvpMain3Activity main = main();
		// A real down and up touch pair, not performClick, opens the side menu.
		tap(main, "btnLogin");
		View panel = main.getWindow().getDecorView().findViewWithTag("mainLayout");
		// The menu opens by sliding the main panel left, so a negative left margin on its layout
		// params marks it open.
		idleUntil("menu open", () -> ((RelativeLayout.LayoutParams) panel.getLayoutParams()).leftMargin < 0);

		clickText(main, "签到");
		open(IvpSignInActivity.class);
		clickText(main, "升级VIP");
		open(IvpUserLoginActivity.class);
		clickText(main, "关于艾米范");
		// The about screen must show version 3.0.0.
		assertTrue(texts(open(IvpAboutActivity.class).getWindow().getDecorView()).contains("3.0.0"));
		clickText(main, "检测更新");
		AlertDialog dlg = dialog();
		assertEquals("检查更新", shadowOf(dlg).getTitle().toString());
		// With the default version the check shows its dialog, and the positive button closes it.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Set for this block only and cleared in finally, so later tests see the default version
		// again. While it is set, the dialog title must carry 3.1.0.
		System.setProperty("ivp.server.version", "3.1.0");
		try {
			clickText(main, "检测更新");
			dlg = dialog();
			assertTrue(shadowOf(dlg).getTitle().toString().contains("3.1.0"));
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// A one-slot array lets the lambda hand the found intent out, since a lambda can only
			// capture effectively final locals.
			Intent[] get = new Intent[1];
			// Each poll takes the next started activity off the queue. Intents that are not
			// ACTION_VIEW are dropped, and the wait goes on until the download intent shows up.
			idleUntil("the download", () -> (get[0] = shadowOf(app).getNextStartedActivity()) != null
					&& Intent.ACTION_VIEW.equals(get[0].getAction()));
			assertTrue(get[0].getDataString().startsWith(IvpServer.root()));
		} finally {
			System.clearProperty("ivp.server.version");
		}
		// The logged-out info area leads to the log-in screen.
		click(main, "unloginInfo");
		open(IvpUserLoginActivity.class);
	}

	@Test
	public void loggedInMenu() throws Exception {
		// The host gets a photo message before logging in, which is what makes the message tip
		// appear.
		fanLovesPhoto(3);
		IvpMain3Activity main = startLoggedIn("host01@ivp.example");
		View root = main.getWindow().getDecorView();
		// The tip and the task entry both depend on replies after the log-in, so both must be
		// visible before the first click.
		idleUntil("message tip and task present", () -> root.findViewWithTag("ivBtnMsgTips").getVisibility() == View.VISIBLE
				&& root.findViewWithTag("presentLayout").getVisibility() == View.VISIBLE);
		click(main, "userInfo");
		open(IvpMyProfileActivity.class);
		click(main, "btnCharge");
		open(IvpChoosePayWayActivity.class);
		click(main, "blockPlay");
		open(IvpMyActivity.class);
		click(main, "blockDynamic");
		open(IvpDynamicActivity.class);
		click(main, "blockSettings");
		open(IvpMoreSettingActivity.class);
		click(main, "sendDynamic");
		// sendDynamic shows a dialog on this screen rather than opening a new one. The dialog is
		// dismissed so later clicks reach the main screen.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		clickText(main, "我的空间");
		open(IvpHostZoneActivity.class);
		clickText(main, "消息");
		open(IvpMsgCenterActivity.class);
		// Opening the message center hides the tip back on the main screen.
		assertEquals(View.GONE, root.findViewWithTag("ivBtnMsgTips").getVisibility());
		clickText(main, "签到");
		open(IvpSignInActivity.class);
		clickText(main, "升级VIP");
		open(IvpBuyVipActivity.class);
		clickText(main, "今日收礼");
		open(IvpDayFansActivity.class);
		click(main, "presentLayout");
		open(IvpTaskActivity.class);
		clickText(main, "退出登录");
		// After logging out, the stored user has no positive uid and the logged-out layout is
		// shown again.
		assertTrue(CommonData.getUserInfo(app).uid <= 0);
		assertEquals(View.VISIBLE, root.findViewWithTag("unloginLayout").getVisibility());
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		// The AIR-side screen, reached through the extension context; the second back press must
		// finish it.
		AppEntry entry = (AppEntry) NativeANEActivity.freContext.getActivity();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出", toast());
		// Idling runs whatever the first press posted; AppEntry must still be alive after it.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(entry.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		idleUntil("AppEntry finishing", entry::isFinishing);
		// Leaving the app also resets the stored user's uid to -1.
		assertEquals(-1, CommonData.getUserInfo(app).uid);
	}

	@Test
	public void myHistoryAndFollowedLiveHosts() throws Exception {
		// Records a visit by user 20001 to room 10003-1 on the backend before the log-in. ROOM_ID
		// is then cleared so inRoom only matches rooms entered by the clicks below.
		IvpServer.enterRoom(20001, "10003-1");
		RoomCommonData.ROOM_ID = "";
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "blockPlay");
		IvpMyActivity my = open(IvpMyActivity.class);
		View root = my.getWindow().getDecorView();
		// History rows come from a reply; the live host's room row appearing marks them bound.
		idleUntil("history", () -> texts(root).contains("小雨的歌房"));
		clickText(my, "小雨");
		inRoom("10001-1");
		clickText(my, "若溪");
		// An offline host from history opens the profile with uid 10003, not the zone that the
		// main screen opens.
		assertEquals("若溪 现在没有直播", ShadowToast.getTextOfLatestToast());
		assertEquals(10003, open(IvpProfileActivity.class).getIntent().getExtras().getInt("uid"));

		// The live tab lists the followed hosts that are on air.
		click(my, "my_tab_live");
		idleUntil("followed live hosts", () -> texts(root).contains("糖糖聊天室"));
		clickText(my, "糖糖");
		inRoom("10002-1");
	}

	@Test
	public void waterfallMainScreen() throws Exception {
		// Nothing in the code starts IvpMain2Activity (the start opens IvpMain3Activity): it is
		// opened here as Android would open it, once the start has run.
		fanLovesPhoto(3);
		startLoggedIn("host01@ivp.example");
		// setup() takes the screen through create, start and resume and makes it visible, so its
		// views are laid out and its requests are sent.
		IvpMain2Activity main = Robolectric.buildActivity(IvpMain2Activity.class,
				new Intent(app, IvpMain2Activity.class)).setup().get();
		View root = main.getWindow().getDecorView();
		idleUntil("host tiles, message tip and task present", () -> texts(root).contains("小雨")
				&& root.findViewWithTag("ivBtnMsgTips").getVisibility() == View.VISIBLE
				&& root.findViewWithTag("presentLayout").getVisibility() == View.VISIBLE);
		clickText(main, "糖糖");
		inRoom("10002-1");
		// Banner position 0 enters the live host's room, as it does on IvpMain3Activity.
		find(root, BannerGallery.class).performItemClick(null, 0, 0);
		inRoom("10001-1");
		assertEquals("小雨", RoomCommonData.HOST_NICK);
		clickText(main, "若溪");
		// On this screen an offline host's tile opens the profile with uid 10003, not the zone.
		assertEquals(10003, open(IvpProfileActivity.class).getIntent().getExtras().getInt("uid"));

		// btnFloatLayout shows floatLayout; it has to be opened again before each item, since
		// choosing an item closes it.
		click(main, "btnFloatLayout");
		assertEquals(View.VISIBLE, root.findViewWithTag("floatLayout").getVisibility());
		click(main, "floatColumnSign");
		open(IvpSignInActivity.class);
		click(main, "btnFloatLayout");
		click(main, "floatColumnBest");
		open(IvpRankingListActivity.class);
		click(main, "btnFloatLayout");
		click(main, "floatColumnIncharge");
		open(IvpChoosePayWayActivity.class);
		click(main, "btnFloatLayout");
		click(main, "floatColumnMsg");
		open(IvpMsgCenterActivity.class);
		assertEquals(View.GONE, root.findViewWithTag("ivBtnMsgTips").getVisibility());
		// After an item is chosen, the float layout is hidden again.
		assertEquals(View.GONE, root.findViewWithTag("floatLayout").getVisibility());
		// Here btnLogin opens IvpMyActivity, not a side menu as it does on IvpMain3Activity.
		click(main, "btnLogin");
		open(IvpMyActivity.class);
		click(main, "presentLayout");
		open(IvpTaskActivity.class);
	}

	// ---- rules and error paths ----

	@Test
	public void followedHostsOffAirAndExpiredSession() throws Exception {
		// Both followed hosts that are normally live are taken off air, so none of the fan's
		// followed hosts is on air.
		IvpServer.setLive(10001, false);
		IvpServer.setLive(10002, false);
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "blockPlay");
		IvpMyActivity my = open(IvpMyActivity.class);
		View root = my.getWindow().getDecorView();
		idleUntil("history", () -> texts(root).contains("小雨 | 未在直播"));
		click(my, "my_tab_live");
		idleUntil("none on air", () -> root.findViewWithTag("tv_no_live").getVisibility() == View.VISIBLE);
		// INVISIBLE, not VISIBLE: the fan does follow hosts, and only none of them is on air, so
		// the no-followed-host text stays hidden.
		assertEquals(View.INVISIBLE, root.findViewWithTag("tv_no_attention_host").getVisibility());

		// The stored session becomes a value the backend does not know, so the refresh's request
		// is refused.
		CommonData.setUserInfoSessionId(app, "expired");
		// onHeaderRefresh is what a pull-down calls; no header view is passed.
		find(root, MyLiveView.class).onHeaderRefresh(null);		// pulled down
		assertEquals("登录已过期，请重新登录", toast());
		open(IvpUserLoginActivity.class);
	}

	/** Another user's action on a photo of host 10001, sent as the program sends it: a message for the host. */
	private void fanLovesPhoto(int photoId) throws Exception {
		// Protocol 1067 carries user 20001's love of the given photo. It is sent with what
		// logInElsewhere gives for the fan account, so the fan sends it rather than the screen's
		// own user.
		HttpTools.post(app, ProtocolUtils.getProtocolUrl(1067),
				ProtocolUtils.getPhotoLoveJsonObject(20001, photoId, 1).toString(), logInElsewhere("fan@ivp.example"));
	}

	private static AlertDialog dialog() {
		// Waits until an alert dialog exists and is showing; an earlier dialog that was dismissed
		// does not count.
		idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	/** A finger's tap (down, up) on the view with this tag. */
	private static void tap(Activity a, String tag) {
		View v = a.getWindow().getDecorView().findViewWithTag(tag);
		// Both events share down time t. The up comes 50 ms later at x 1, y 1 in the view's own
		// coordinates, with no meta state.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the nearest clickable view holding this text, as a finger on it does. */
	private static void clickText(Activity a, String text) {
		// Only visible views are searched, so text in a hidden menu never matches.
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) {
			fail("no text " + text);
		}
		// Climbs from the text to the first ancestor with a click listener. It stops earlier at a
		// direct child of an AdapterView, since rows are clicked through their list.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			// A row without its own listener is clicked through the list, at its position, with
			// the position also as id.
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, pos);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		// Depth-first in child order, and the first match wins: of two visible views with the same
		// text, the earlier one is returned.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		// Unlike the text search, this ignores visibility; it returns the first view of the class
		// in depth-first order, or null.
		if (cls.isInstance(v)) {
			return (T) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = find(((ViewGroup) v).getChildAt(i), cls);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
