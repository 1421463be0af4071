/*
 * Tests the background jobs. The gift download services send the gift list to the AIR side, and
 * the reminder service arms a repeating alarm and posts a notification. A broadcast at boot starts
 * that reminder. Each service runs through run(), which waits for the program to start it, then
 * builds and starts it with that intent. Gift state lives in CommonData statics, cleared before
 * and after each test by freshGifts. The alarm's effect is reached by sending the broadcast to
 * AlarmReceiver directly.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.welvidor.natives.ivp.chatroom.DownGiftPngService;
import com.welvidor.natives.ivp.chatroom.DownGiftSwfService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import air.ivp.AppEntry;
import ivpserver.IvpServer;

/** The gift list service, the live-show reminder, the start at boot. */
public class ServiceJobsTest extends AppTest {
	/**
	 * The id under which the reminder notification is looked up in the notification shadow.
	 */
	private static final int NOTIFY_ID = 0x12345678;

	@Before
	@After
	public void freshGifts() {
		// Statics outlive a test in the same JVM; clearing them on both sides keeps a test from
		// seeing another test's gift list or started flag.
		CommonData.isStartGiftService = false;
		CommonData.finishedNum = 0;
		CommonData.giftDisplayList = null;
		CommonData.giftNoDisplayList = null;
	}

	@Test
	public void giftListPicturesAndSwfsReachTheAirSide() throws Exception {
		IvpServer.addGift(1213, "烟花", 200);	// the backend's list is newer than the bundled one
		// The SWFs are written under external storage, so it must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> events = record(start());
		open(IvpMain3Activity.class);
		run(DownGiftPngService.class);
		String init = giftInit(events);
		run(DownGiftSwfService.class);
		File dir = new File(Environment.getExternalStorageDirectory(), "imifun");
		// Done once 13 files named by digits with .swf exist in the folder.
		idleUntil("the SWFs", () -> {
			String[] done = dir.list((d, name) -> name.matches("\\d+\\.swf"));
			return done != null && done.length == 13;
		});
		File png = new File(app.getFilesDir(), "1213.png"), swf = new File(dir, "1213.swf");
		// After the newer list, the stored gift version is 4.
		assertEquals("4", CommonData.getGiftVersion(app));
		assertNotNull(BitmapFactory.decodeFile(png.getPath()));
		assertTrue(init, init.contains("1213") && init.contains("烟花"));

		// the next start: same version, so the backend sends no list and nothing is fetched again
		png.setLastModified(1000);
		// Both files get time 1000, so any rewrite on the next run would change it.
		swf.setLastModified(1000);
		events.clear();
		freshGifts();
		// Started directly, since start() is not run again, with flags 0 and start id 1.
		Robolectric.buildService(DownGiftPngService.class).create().startCommand(0, 1);
		// With no new list, the SWF service stops itself.
		assertTrue(shadowOf(run(DownGiftSwfService.class)).isStoppedBySelf());
		assertEquals(1000, png.lastModified());
		assertEquals(1000, swf.lastModified());
		// The AIR side still gets a list with gift 1213, though no list came from the backend.
		assertTrue(giftInit(events).contains("1213"));
	}

	@Test
	public void liveReminderOpensTheApp() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		startLoggedIn("fan@ivp.example");
		run(IvpMsgTipService.class);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		// The alarm repeats every 600000 ms, ten minutes.
		assertEquals(600000, alarm.interval);
		alarm.operation.send();
		Notification n = notification();
		String text = shadowOf(n).getContentText().toString();
		// The text names the followed hosts on air and leaves out the one who is off air.
		assertTrue(text, text.contains("主持人小雨开始直播了") && text.contains("糖糖") && !text.contains("若溪"));
		n.contentIntent.send();
		// Sending the content intent brings AppEntry up.
		open(AppEntry.class);
	}

	@Test
	public void bootStartsTheReminder() {
		// The boot broadcast must lead to the reminder service being started, and that service to
		// an armed alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		run(IvpMsgTipService.class);
		assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
	}

	// ---- the rules they rest on ----

	@Test
	public void reminderSwitchOffAndExpiredSession() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "blockSettings");
		IvpMoreSettingActivity settings = open(IvpMoreSettingActivity.class);
		click(settings, "awake_group");
		// Toggling the reminder group stores 0 as the notification setting.
		assertEquals(0, CommonData.getNotificationBook(app));
		alarm();
		// A log line starting with "json = " shows the alarm's request got its reply; only after
		// it does the empty notification count prove that nothing was posted.
		idleUntil("the reply", () -> ShadowLog.getLogsForTag("ChrisIvpNatives").stream().anyMatch(l -> l.msg.startsWith("json = ")));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		IvpServer.reset();	// the backend forgot the session
		alarm();
		// Once the backend no longer knows the session, the stored session id is emptied.
		idleUntil("session cleared", () -> CommonData.getUserInfo(app).sessionId.isEmpty());
	}

	@Test
	public void guestsGetTheSaturdayNightReminderOnMobileData() {
		// The default time zone is process-wide, so it is saved here and restored in finally.
		TimeZone zone = TimeZone.getDefault();
		try {
			saturdayNight();
			network(ConnectivityManager.TYPE_MOBILE);
			// No log-in in this test, so the reminder is for a guest.
			alarm();
			String text = shadowOf(notification()).getContentText().toString();
			assertTrue(text, text.contains("周末狂欢夜开始啦"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	// ---- helpers ----

	/** The alarm that IvpMsgTipService arms goes off. */
	private void alarm() {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
	}

	/** Sets the phone's zone so that the local time now is Saturday 20:35. */
	private static void saturdayNight() {
		// UTC with a US locale, so the week runs Sunday to Saturday when DAY_OF_WEEK is set.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		long now = c.getTimeInMillis();
		// Moves to Saturday 20:35 of the current UTC week; the seconds and milliseconds stay as
		// they are now.
		c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		c.set(Calendar.HOUR_OF_DAY, 20);
		c.set(Calendar.MINUTE, 35);
		long week = 7 * 24 * 3600 * 1000L;
		// Brings the gap within half a week either way. Example: now is Monday 00:00 UTC and the
		// target is 5d 20h35m ahead. Adding 3.5 days gives 9d 8h35m, taking it mod 7 days gives 2d
		// 8h35m, and subtracting 3.5 days gives -1d 3h25m. Local time is therefore the previous
		// Saturday 20:35.
		long offset = Math.floorMod(c.getTimeInMillis() - now + week / 2, week) - week / 2;
		// The offset is at most 3.5 days, 302,400,000 ms, which fits an int.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "IVP"));
	}

	/** Waits for the gift list to reach the AIR side. */
	private static String giftInit(List<String> events) {
		// Returns the first Gift_Swf_Init event, the one the list arrives with.
		idleUntil("Gift_Swf_Init", () -> events.stream().anyMatch(e -> e.startsWith("Gift_Swf_Init")));
		return events.stream().filter(e -> e.startsWith("Gift_Swf_Init")).findFirst().get();
	}

	/** Waits until the program starts the service, and runs it with that intent as Android would. */
	private <T extends Service> T run(Class<T> cls) {
		Intent[] found = new Intent[1];
		idleUntil("start of " + cls.getSimpleName(), () -> {
			Intent it;
			// Each poll drains started services; intents for other classes are consumed and lost.
			while ((it = shadowOf(app).getNextStartedService()) != null) {
				if (it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName())) {
					found[0] = it;
					return true;
				}
			}
			return false;
		});
		// The service is built with the found intent, then created and started with flags 0 and
		// start id 1.
		return Robolectric.buildService(cls, found[0]).create().startCommand(0, 1).get();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network becomes a connected, available one of the given type, with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the reminder is posted under NOTIFY_ID.
		idleUntil("the reminder", () -> shadowOf(nm).getNotification(NOTIFY_ID) != null);
		return shadowOf(nm).getNotification(NOTIFY_ID);
	}
}
