/*
 * Drives the app's start sequence under Robolectric against the loopback server: a plain start, a
 * missing network, optional and forced update prompts, maintenance, saved-account and openid
 * logins, the version printer, and the main page's tiles, banner timer and pull gestures. Each
 * test switches server behaviour through system properties, and the @After method clears them so
 * the next start sees the default server. The private helpers below wait for a showing dialog,
 * send a drag as touch events, search the view tree depth-first by predicate, and read private int
 * fields by reflection.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.natives.ivp.ui.BannerGallery;
import com.welvidor.natives.ivp.ui.PageControlView;
import com.welvidor.natives.ivp.util.SystemUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Predicate;

import air.ivp.AppEntry;
import air.ivp.GetVersionCode;
import ivpserver.IvpServer;

/** The start, the update prompt, auto-login, the version printer, the main page. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartJobsTest extends AppTest {

	/**
	 * Runs after every test, so a version, forced flag or maintenance text set by one test does
	 * not change the next test's start.
	 */
	@After
	public void serverSettings() {
		System.clearProperty("ivp.server.version");
		System.clearProperty("ivp.server.forced");
		System.clearProperty("ivp.server.maintenance");
	}

	@Test
	public void startOpensTheMainScreen() {
		start();
		// getNextStartedService pops the first service the start launched from the application's
		// queue, and it must be the message-tip service.
		assertEquals(IvpMsgTipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		IvpMain3Activity main = open(IvpMain3Activity.class);
		assertEquals(0x10000, CommonData.mStringIdOffset);
		idleUntil("host tiles", () -> texts(main.getWindow().getDecorView()).contains("小雨"));
	}

	@Test
	public void noNetworkToastsAndLeaves() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow connectivity manager reports no connection; the
		// start must then toast and finish itself.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppEntry entry = start();
		assertEquals("网络连接失败，请检查网络", toast());
		idleUntil("KEYCODE_BACK", entry::isFinishing);
	}

	@Test
	public void newVersionDownloadsThenLogsIn() {
		System.setProperty("ivp.server.version", "3.1.0");
		start();
		AlertDialog dlg = dialog();
		assertEquals("发现新版本 3.1.0", shadowOf(dlg).getTitle().toString());
		// The positive button both opens the download and lets the start go on to the main screen.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the dialog closes and the start goes on to the main screen
		open(IvpMain3Activity.class);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download link is built from the server root and the advertised version, e.g. 3.1.0
		// gives root + "/download/ivp-3.1.0.apk".
		assertEquals(IvpServer.root() + "/download/ivp-3.1.0.apk", view.getDataString());
	}

	@Test
	public void forcedUpdateAndMaintenanceLeave() {
		System.setProperty("ivp.server.version", "3.1.0");
		System.setProperty("ivp.server.forced", "1");
		AppEntry entry = start();
		AlertDialog dlg = dialog();
		assertEquals("退出", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil("KEYCODE_BACK", entry::isFinishing);

		System.setProperty("ivp.server.maintenance", "服务器维护中");
		// Clears the static context left by the first start before the same test starts the entry
		// again.
		NativeANEActivity.freContext = null;
		entry = start();
		dlg = dialog();
		assertEquals("服务器维护中", shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("KEYCODE_BACK", entry::isFinishing);
		// Leaving for maintenance must start no further activity.
		assertTrue(shadowOf(app).getNextStartedActivity() == null);
	}

	@Test
	public void savedAccountLogsIn() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		assertEquals(20001, CommonData.getUserInfo(app).uid);
		idleUntil("my name in the menu", () -> texts(main.getWindow().getDecorView()).contains("阿福"));

		// a saved QQ/Weibo account logs in by its openid
		CommonData.setUserInfo(app, null, "", "", "qq-openid-1");
		freshUser();
		NativeANEActivity.freContext = null;
		start();
		open(IvpMain3Activity.class);
		// The uid is -1 without a login (see the refused-login test), so a positive uid means the
		// openid login went through, and the server must then hold that user.
		idleUntil("log-in by openid", () -> CommonData.getUserInfo(app).uid > 0);
		assertTrue(IvpServer.user(CommonData.getUserInfo(app).uid) != null);
	}

	@Test
	public void refusedLoginClearsTheSavedUser() throws Exception {
		saveAccount("fan@ivp.example", "wrong");
		start();
		open(IvpMain3Activity.class);
		// After the server refuses the password, the saved email and password are emptied and the
		// uid falls back to -1.
		freshUser();
		assertEquals("", CommonData.getUserInfo(app).email);
		assertEquals("", CommonData.getUserInfo(app).pwd);
		assertEquals(-1, CommonData.getUserInfo(app).uid);
	}

	@Test
	public void versionPrinterPrintsTheVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printer's output can be compared; the finally
		// restores it even if main throws.
		System.setOut(new PrintStream(buf));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(SystemUtils.getPackageVersion(app), buf.toString().trim());
	}

	@Test
	public void mainPageShowsBannersAndTiles() throws Exception {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		View root = main.getWindow().getDecorView();
		idleUntil("host tiles", () -> texts(root).contains("若溪"));

		// big tiles of the two first hosts, small ones after; live badge and level icon
		View yu = tile(root, "小雨"), xi = tile(root, "若溪");
		// The first two hosts get big tiles, so the first host's tile is wider than the third's.
		assertTrue(yu.getWidth() > xi.getWidth());
		assertEquals(View.VISIBLE, yu.findViewWithTag("imageLives").getVisibility());
		assertEquals(View.GONE, xi.findViewWithTag("imageLives").getVisibility());
		int level = IvpServer.user(10001).getInt("level");
		// The level icon is looked up by name from the server's level, zero-padded to two digits:
		// level 3 gives a_hostlevel_03, whose id must be the resource the background was created
		// from.
		assertEquals(air.ivp.R.drawable.class.getField(String.format("a_hostlevel_%02d", level)).getInt(null),
				shadowOf(yu.findViewWithTag("imageLevels").getBackground()).getCreatedFromResId());

		// three banners, one dot each; one banner on every 3 s
		BannerGallery gallery = (BannerGallery) find(root, v -> v instanceof BannerGallery);
		PageControlView dots = (PageControlView) find(root, v -> v instanceof PageControlView);
		assertEquals(3, field(dots, "totalPage"));
		assertEquals(0, gallery.getSelectedItemPosition());
		gallery.setAnimationDuration(0);		// the slide itself runs on the frozen test clock
		// Idling the main looper for 3000 ms of test time fires the banner timer once, moving the
		// gallery and the dots from 0 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(1, field(dots, "currentPage"));

		// pull down reloads the page: a host that went live shows the badge
		IvpServer.setLive(10003, true);
		View pull = root.findViewWithTag("pull_refresh_view");
		// Dragging from y=300 down to y=900 is the pull-down reload; the reverse drag further down
		// loads the next page.
		drag(pull, 300, 900);
		idleUntil("reload", () -> tile(root, "若溪").findViewWithTag("imageLives").getVisibility() == View.VISIBLE);

		// pull up adds the next page
		drag(pull, 900, 300);
		ListView list = (ListView) root.findViewWithTag("lvWaterFlow");
		// The extra page brings the list to five rows; selecting row 4 scrolls it into view so its
		// host's name is among the texts.
		idleUntil("next page", () -> list.getAdapter().getCount() == 5);
		list.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(root).contains("乐乐"));
	}

	private static AlertDialog dialog() {
		// The update and maintenance dialogs appear only after the server answers, so this waits
		// until the latest dialog exists and is showing.
		idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A finger drags over the view from one height to another. */
	private static void drag(View v, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
		// The first move goes 20 px in the drag's direction (the sign of toY - fromY) before the
		// jump to toY; e.g. 300 to 900 moves to 320 and then 900, with events 10 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, fromY + Integer.signum(toY - fromY) * 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host tile that shows this name. */
	private static View tile(View root, String name) {
		View tv = find(root, v -> v instanceof TextView && name.equals(((TextView) v).getText().toString()));
		// The name's TextView sits two levels below the tile's root view, so its grandparent is
		// the tile.
		return (View) tv.getParent().getParent();
	}

	/**
	 * Pre-order depth-first search: the view itself is tested first, then each child in index
	 * order; the first match wins, and null means nothing in the subtree matches.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static int field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones, and setAccessible lets a private field be read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}
}
