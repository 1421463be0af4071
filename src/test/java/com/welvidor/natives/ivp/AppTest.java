package com.welvidor.natives.ivp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.ProtocolUtils;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import air.ivp.AppEntry;
import ivpserver.IvpServer;

/**
 * Runs the program as the AIR host does: the backend replacement on loopback, AppEntry, and each
 * screen that the program starts. Every test begins with a fresh process state: no saved account,
 * no extension context, no chat room, no main page in memory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public abstract class AppTest {
	protected Application app;

	@Before
	public void freshProcess() throws Exception {
		IvpServer.start();
		IvpServer.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).checkActivities(true);
		phoneApps();
		NativeANEActivity.freContext = null;
		RoomCommonData.isInChatroom = false;
		Field user = CommonData.class.getDeclaredField("userInfo");
		user.setAccessible(true);
		user.set(null, null);
		CommonData.getPicList(app)[0].starList.clear();
		CommonData.getPicList(app)[1].starList.clear();
		CommonData.getNewBannerList(app).clear();
	}

	/** The phone's own apps that the program hands work to: camera, album, cropper and browser. */
	private void phoneApps() throws Exception {
		String[][] filters = { { MediaStore.ACTION_IMAGE_CAPTURE, null }, { Intent.ACTION_PICK, null },
				{ Intent.ACTION_PICK, "image/*" }, { "com.android.camera.action.CROP", "image/*" }, { Intent.ACTION_VIEW, "http" } };
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		for (String[] f : filters) {
			ComponentName component = new ComponentName("phone", f[0]);
			IntentFilter filter = new IntentFilter(f[0]);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ("http".equals(f[1])) {
				filter.addDataScheme(f[1]);
			} else if (f[1] != null) {
				filter.addDataType(f[1]);
			}
			pm.addActivityIfNotPresent(component);
			pm.addIntentFilterForActivity(component, filter);
		}
	}

	/** Saves an account as a former log-in did, so that the start logs it in again. */
	protected void saveAccount(String email, String pwd) throws Exception {
		CommonData.setUserInfo(app, null, email, pwd, "");
		freshUser();
	}

	/** Forgets the in-memory user, as a new process does; the saved one is read again. */
	protected static void freshUser() throws Exception {
		Field user = CommonData.class.getDeclaredField("userInfo");
		user.setAccessible(true);
		user.set(null, null);
	}

	/** The same account logs in on another phone, as the program does: returns the new session. */
	protected String logInElsewhere(String email) throws Exception {
		return new JSONObject(HttpTools.post(app, ProtocolUtils.getProtocolUrl(1002),
				ProtocolUtils.getLoginJsonObject("123456", email).toString(), "")).getString("sessionId");
	}

	/** The start: the AIR application opens and calls startNativeWindow. */
	protected AppEntry start() {
		return Robolectric.buildActivity(AppEntry.class).setup().get();
	}

	/** The start with a saved account, up to the main screen once the log-in and then the main page have answered. */
	protected IvpMain3Activity startLoggedIn(String email) throws Exception {
		saveAccount(email, "123456");
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		idleUntil("main page", () -> CommonData.getUserInfo(app).uid > 0 && CommonData.getPicList(app)[0].starList.size() > 0);
		return main;
	}

	/** Runs the main looper, with the program's worker threads, until the condition holds. */
	protected static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the program starts the given screen, and opens it as Android would: under its own header alone. */
	protected <T extends Activity> T open(Class<T> cls) {
		T a = Robolectric.buildActivity(cls, started(cls)).setup().get();
		assertTrue(cls.getSimpleName() + " shows the system title bar", a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		return a;
	}

	/** Waits until the program starts this screen; returns its Intent without building it. */
	protected Intent started(Class<?> cls) {
		Intent[] found = new Intent[1];
		idleUntil("start of " + cls.getSimpleName(), () -> {
			Intent it;
			while ((it = shadowOf(app).getNextStartedActivity()) != null) {
				if (it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName())) {
					found[0] = it;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Records the status events that reach AppEntry, and lets AppEntry handle them. */
	protected static List<String> record(AppEntry entry) {
		List<String> events = new ArrayList<String>();
		NativeANEActivity.freContext.bindHost(entry, (code, level) -> {
			events.add(code + " " + level);
			entry.onStatusEvent(code, level);
		});
		return events;
	}

	/** Waits for a toast and returns its text. */
	protected static String toast() {
		idleUntil("a toast", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks the view with this tag. */
	protected static void click(Activity a, String tag) {
		View v = a.getWindow().getDecorView().findViewWithTag(tag);
		if (v == null) {
			fail("no view tagged " + tag);
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a person sees on the screen. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append(" | ");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
