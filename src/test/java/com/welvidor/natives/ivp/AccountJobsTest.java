/*
 * Robolectric tests that walk through the login, registration, profile, sign-in calendar, task,
 * message and settings screens as a user would. Views are found by their string tags, typed into
 * and tapped; idleUntil waits for the screen's asynchronous work to finish. Each test checks two
 * things: what the screen shows (view texts, the latest toast, dialog text) and the record kept by
 * IvpServer, read through its static accessors. tap, clickItem and clickText reset ShadowToast
 * before acting, so a toast read afterwards comes from that action. Static state that outlives a
 * test, such as RoomCommonData fields and system properties, is reset by hand or in the @After
 * method.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvidor.natives.ivp.chatroom.DownGiftPngService;
import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.ProtocolUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import ivpserver.IvpServer;

/** Account and settings, from the start, against the backend replacement. */
@Config(shadows = { AccountJobsTest.MediaScanner.class, MainJobsTest.ManagedDialogs.class })
public class AccountJobsTest extends AppTest {
	/** Right menu items when logged in: 36864 + i (IvpMain3Activity). */
	private static final int LOGGED_IN = 36864;

	/**
	 * The media scanner (another app): Android 11+ hands a file named for the camera to it before
	 * the camera starts; here the file keeps its file URI.
	 */
	@Implements(MediaStore.class)
	public static class MediaScanner extends ShadowMediaStore {
		/**
		 * Returning a file URI means the camera's EXTRA_OUTPUT has a path. The avatar and album
		 * tests turn that path into a File and write the shot to it.
		 */
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			return Uri.fromFile(file);
		}
	}

	@After
	public void clearDate() {
		// signInCalendarSignsDaysAndClaimsTheAward sets this property; clearing it here stops the
		// fixed day from reaching later tests in the same JVM.
		System.clearProperty("ivp.server.today");
	}

	@Test
	public void logInWithMailAndPassword() throws Exception {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		click(main, "unloginInfo");
		IvpUserLoginActivity login = open(IvpUserLoginActivity.class);
		type(login, "editMail", "fan@ivp.example");
		type(login, "editPassword", "123456");
		tap(login, "commitLogin");
		// Login completes asynchronously, and the login screen finishes itself once it succeeds.
		idleUntil("log-in", login::isFinishing);
		assertEquals(20001, CommonData.getUserInfo(app).uid);
		// The main screen is not resumed automatically when the login screen finishes, so the
		// header is only refreshed once resume brings the main screen back.
		resume(main);
		assertTrue(texts(view(main, "loginLayout")).contains("阿福"));
	}

	@Test
	public void logInInsideAChatRoomChangesTheRoomsUser() throws Exception {
		// These fields are static and survive from earlier tests in the same JVM, so the wait
		// below could otherwise pass on an old room.
		RoomCommonData.ROOM_ID = "";		// no room from an earlier test
		RoomCommonData.USER_ID = 0;
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		idleUntil("host tiles", () -> texts(main.getWindow().getDecorView()).contains("小雨"));
		clickText(main, "小雨");
		// Waits for two things: the login popup must exist and the room ID must be the tapped
		// host's room.
		idleUntil("the room", () -> RoomCommonData.LoginPop != null && RoomCommonData.ROOM_ID.equals("10001-1"));
		assertFalse(RoomCommonData.isLogin);
		RoomCommonData.LoginPop.getContentView().findViewWithTag("userRegisterLogin").performClick();
		IvpUserLoginActivity login = open(IvpUserLoginActivity.class);
		type(login, "editMail", "user3@ivp.example");
		type(login, "editPassword", "123456");
		tap(login, "commitLogin");
		// The room's user switches to the new account without the room being left, which the
		// unchanged ROOM_ID checked below confirms.
		idleUntil("Chatroom_Change", () -> RoomCommonData.USER_ID == 20003);
		assertTrue(login.isFinishing());
		assertTrue(RoomCommonData.isLogin);
		assertEquals("10001-1", RoomCommonData.ROOM_ID);
		// The room keeps using the session that the app stored for the new login.
		assertEquals(CommonData.getUserInfo(app).sessionId, RoomCommonData.SESSIONID);
	}

	@Test
	public void logInWithQqAndWeibo() throws Exception {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		click(main, "unloginInfo");
		IvpUserLoginActivity login = open(IvpUserLoginActivity.class);
		((View) view(login, "otherLogin").findViewWithTag(0)).performClick();
		idleUntil("QQ log-in", login::isFinishing);
		int qq = CommonData.getUserInfo(app).uid;
		assertEquals("QQ用户", CommonData.getUserInfo(app).nickName);
		freshUser();		// as the next start reads it
		assertEquals("8F3A61C0D2B94E57A1C6F0B3D9E2A475", CommonData.getUserInfo(app).openid);

		// The server reads this property for the Weibo nickname; it is cleared in the finally
		// block even if the login wait fails.
		System.setProperty("ivp.weibo.name", "微博小王");
		try {
			click(main, "unloginInfo");
			login = open(IvpUserLoginActivity.class);
			((View) view(login, "otherLogin").findViewWithTag(1)).performClick();
			idleUntil("Weibo log-in", login::isFinishing);
		} finally {
			System.clearProperty("ivp.weibo.name");
		}
		assertEquals("微博小王", CommonData.getUserInfo(app).nickName);
		// A Weibo account that has not been seen before gets a new uid, above the QQ one.
		assertTrue(CommonData.getUserInfo(app).uid > qq);

		// the same QQ account again: the same user
		click(main, "unloginInfo");
		login = open(IvpUserLoginActivity.class);
		((View) view(login, "otherLogin").findViewWithTag(0)).performClick();
		idleUntil("QQ log-in", login::isFinishing);
		// Logging in again with the same QQ account matches the existing record instead of
		// creating a new user.
		assertEquals(qq, CommonData.getUserInfo(app).uid);
	}

	@Test
	public void registerChecksTheFieldsThenMakesTheAccount() throws Exception {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		click(main, "unloginInfo");
		IvpUserLoginActivity login = open(IvpUserLoginActivity.class);
		click(login, "btnRegister");
		// The login screen finishes itself when it opens registration.
		assertTrue(login.isFinishing());
		IvpUserRegisterActivity reg = open(IvpUserRegisterActivity.class);
		type(reg, "editMail", "new@ivp");
		type(reg, "editNickname", "新");
		type(reg, "editPassword", "123");
		// All three values break a rule. Each error tip is read straight after the tap, with no
		// wait, so these checks run on the device before any request is sent.
		tap(reg, "commitRegister");
		assertEquals("邮箱格式不正确", text(reg, "mailErrorTip"));
		assertEquals("昵称至少2个字", text(reg, "nickErrorTip"));
		assertEquals("密码至少6位", text(reg, "pwdErrorTip"));
		type(reg, "editMail", "new@ivp.example");
		type(reg, "editNickname", "新朋友");
		type(reg, "editPassword", "abcdef");
		tap(reg, "commitRegister");
		idleUntil("registration", reg::isFinishing);
		// The server assigns the first new account uid 30001, and the record stores the nickname
		// and password as they were typed.
		assertEquals(30001, CommonData.getUserInfo(app).uid);
		assertEquals("新朋友", IvpServer.user(30001).getString("nickname"));
		assertEquals("abcdef", IvpServer.user(30001).getString("password"));
	}

	@Test
	public void logOutFromTheMenu() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		// Item 5 of the logged-in menu logs out. A uid of -1 with an empty session is the
		// logged-out state.
		menu(main, LOGGED_IN + 5);
		assertEquals(-1, CommonData.getUserInfo(app).uid);
		assertEquals("", CommonData.getUserInfo(app).sessionId);
		assertEquals(View.VISIBLE, view(main, "unloginLayout").getVisibility());
		assertEquals(View.GONE, view(main, "loginLayout").getVisibility());
		// the log-in screen offers the saved e-mail, not the password
		click(main, "unloginInfo");
		IvpUserLoginActivity login = open(IvpUserLoginActivity.class);
		assertEquals("fan@ivp.example", text(login, "editMail"));
		assertEquals("", text(login, "editPassword"));
	}

	@Test
	public void signInCalendarSignsDaysAndClaimsTheAward() throws Exception {
		// Fixing the server's day keeps the calendar at 35 cells and keeps today at grid position
		// 4.
		System.setProperty("ivp.server.today", "2026-03-05");
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		// Android runs the gift service the start asked for: the gift pictures come down
		Robolectric.buildService(DownGiftPngService.class).create().startCommand(0, 1);
		idleUntil("gift pictures", () -> new File(CommonData.PNG_DIR + "1201.png").exists());
		menu(main, LOGGED_IN + 2);
		IvpSignInActivity sign = open(IvpSignInActivity.class);
		AdapterView<?> grid = view(sign, "grd_sign_in_date");
		// Waiting for both the 35-item adapter and more than 5 laid-out children makes sure the
		// getChildAt calls below find rows.
		idleUntil("calendar", () -> grid.getCount() == 35 && grid.getChildCount() > 5);
		ViewGroup rewards = view(sign, "addRewardBar");
		assertTrue(texts(rewards).contains("3天 | x100"));
		// Reward view 2 shows a gift icon, which depends on the pictures downloaded above.
		assertNotNull(((ImageView) rewards.findViewById(2).findViewWithTag("giftImg")).getDrawable());
		// today, then two earlier days (make-up, 50 gold each)
		clickItem(grid, 4);
		assertEquals("签到成功", toast());
		assertEquals("已签", text(grid.getChildAt(4), "calender_sign_record"));
		clickItem(grid, 0);
		assertEquals("补签成功，花费50金币", toast());
		clickItem(grid, 4);
		assertEquals("这一天已经签到过了", toast());
		View first = rewards.findViewById(1);
		// performClick bypasses tap, so the toast is reset by hand.
		ShadowToast.reset();
		first.performClick();
		// Only two days are signed at this point, so the 3-day reward is refused; after the second
		// make-up day it is granted.
		assertEquals("累计签到3天才能领取", toast());
		clickItem(grid, 1);
		assertEquals("补签成功，花费50金币", toast());
		ShadowToast.reset();
		first.performClick();
		assertEquals("领取成功", toast());
		assertFalse(first.isEnabled());
		// Worked through: a 100000 starting balance, minus 2 make-ups at 50 each, plus the 100
		// award, gives 100000.
		assertEquals(100000 - 2 * 50 + 100, IvpServer.balance(20001));		// two make-ups, the gold award
	}

	@Test
	public void signInRewardsShowWhileTheirIconsAreStillComing() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		// Deleting these icons forces the sign-in screen to download them.
		new File(CommonData.PNG_DIR + "1201.png").delete();		// the two gift awards' icons are not here yet
		new File(CommonData.PNG_DIR + "1205.png").delete();
		// a picture server that takes the icon requests and answers none until the rewards show (10 s at most)
		ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		CommonData.pngFilePath = "http://127.0.0.1:" + slow.getLocalPort() + "/";
		CountDownLatch shown = new CountDownLatch(1);
		AtomicBoolean gaveUp = new AtomicBoolean();
		new Thread(() -> {
			try {
				// gaveUp becomes true only if 10 seconds pass before the rewards show. Closing the
				// socket afterwards ends the hanging requests.
				gaveUp.set(!shown.await(10, TimeUnit.SECONDS));
				slow.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		menu(main, LOGGED_IN + 2);
		IvpSignInActivity sign = open(IvpSignInActivity.class);
		ViewGroup rewards = view(sign, "addRewardBar");
		idleUntil("rewards", () -> texts(rewards).contains("3天 | x100"));
		shown.countDown();
		// This proves the reward texts appeared while the icon downloads were still unanswered.
		assertFalse(gaveUp.get());
	}

	@Test
	public void editNickname() throws Exception {
		IvpMyProfileActivity my = myProfile("fan@ivp.example");
		Activity edit = modifyProfile(my);
		click(edit, "nick_group");
		IvpEditNickActivity nick = open(IvpEditNickActivity.class);
		assertEquals("阿福", text(nick, "edittext_nick"));
		type(nick, "edittext_nick", "福星");
		click(nick, "btn_save");
		idleUntil("saved", nick::isFinishing);
		// back hands the nickname screen's result to the edit screen. Then the edit screen is
		// finished and its result goes to the profile screen.
		back(nick, edit);
		assertEquals("福星", text(edit, "tv_nick"));
		back(finish(edit), my);
		assertEquals("福星", text(my, "tv_nickname"));
		assertEquals("福星", IvpServer.user(20001).getString("nickname"));
	}

	@Test
	public void changePasswordInSettings() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "blockSettings");
		IvpMoreSettingActivity settings = open(IvpMoreSettingActivity.class);
		click(settings, "modify_password_group");
		IvpModifyPasswordActivity pwd = open(IvpModifyPasswordActivity.class);
		type(pwd, "edittext_oldpsw", "123456");
		type(pwd, "edittext_newpsw", "654321");
		type(pwd, "edittext_acknewpsw", "654321");
		tap(pwd, "btn_ok");
		assertEquals("修改成功", toast());
		assertTrue(pwd.isFinishing());
		assertEquals("654321", IvpServer.user(20001).getString("password"));
		assertEquals("654321", CommonData.getUserInfo(app).pwd);
	}

	@Test
	public void editProfileAvatarGenderAndProvince() throws Exception {
		IvpMyProfileActivity my = myProfile("fan@ivp.example");
		Activity edit = modifyProfile(my);
		assertEquals("男", text(edit, "tv_sex"));
		// avatar: the camera writes its file, the cropper hands back the bitmap
		click(edit, "headprotrait_group");
		// Row 0 of the photo source dialog is the camera.
		pick(ShadowDialog.getLatestDialog(), 0);
		Intent camera = answered(edit, MediaStore.ACTION_IMAGE_CAPTURE);
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap photo = picture(shot);
		// The camera answers with null data because the picture is already in the output file.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = answered(edit, "com.android.camera.action.CROP");
		// The cropper is asked to crop the same file the camera wrote to, and it returns the
		// bitmap in the data extra.
		assertEquals(Uri.fromFile(shot), crop.getData());
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals("上传成功", toast());
		String avatar = IvpServer.user(20001).getString("avatarUrl");
		assertTrue(avatar.contains("/files/"));
		// The stored avatar URL must be downloadable from the server.
		assertTrue(fetch(avatar).length > 0);
		// gender
		click(edit, "sex_group");
		// Row 1 is the second gender choice. The server stores it as 2 and the screen shows it
		// once the request completes.
		pick(ShadowDialog.getLatestDialog(), 1);
		idleUntil("gender", () -> "女".equals(text(edit, "tv_sex")));
		assertEquals(2, IvpServer.user(20001).getInt("gender"));
		// province
		click(edit, "location_group");
		IvpSelectLocationActivity where = open(IvpSelectLocationActivity.class);
		AdapterView<?> list = view(where, "list_location");
		idleUntil("provinces", () -> list.getChildCount() > 2);
		clickItem(list, 1);
		idleUntil("province saved", where::isFinishing);
		back(where, edit);
		assertEquals("北京", text(edit, "tv_location"));
		// Position 1 of the province list is saved as the server's province code 32.
		assertEquals(32, IvpServer.user(20001).getInt("location"));
	}

	@Test
	public void myProfileOfAHostAndAlbumUpload() throws Exception {
		IvpMyProfileActivity my = myProfile("host01@ivp.example");
		String shown = texts(my.getWindow().getDecorView());
		// The failure message carries all the text on screen.
		assertTrue(shown, shown.contains("小雨") && shown.contains("星光家族") && shown.contains("欢迎来到小雨的房间"));
		assertEquals(View.VISIBLE, view(my, "hostLvlLayout").getVisibility());
		assertEquals("4", text(my, "tv_fans"));
		click(my, "host_org_group");
		// The host's family screen receives the family's ID in massId.
		assertEquals(1, open(IvpSocietiesInformationActivity.class).getIntent().getIntExtra("massId", 0));
		clickText(my, "上传照片");
		pick(ShadowDialog.getLatestDialog(), 0);
		Intent camera = answered(my, MediaStore.ACTION_IMAGE_CAPTURE);
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(my).receiveResult(camera, Activity.RESULT_OK, null);
		IvpDescribleUploadPictureActivity up = open(IvpDescribleUploadPictureActivity.class);
		type(up, "edtComments", "后台的合影");
		click(up, "btn_upload_commit");
		idleUntil("upload", up::isFinishing);
		back(up, my);
		// The new photo is first in the list, with its description and a downloadable small image.
		assertEquals("后台的合影", my.mPhotoList.get(0).getPictureDescrible());
		assertTrue(fetch(my.mPhotoList.get(0).getSmallUrl()).length > 0);
		AdapterView<?> grid = view(my, "grid_picture");
		assertEquals(4, grid.getCount());
		assertEquals(View.GONE, view(my, "tv_no_picture").getVisibility());
	}

	/** The phone rebuilds the profile screen while the camera is open: the shot still goes to the upload. */
	@Test
	public void aCameraShotReachesTheUploadAfterTheScreenIsRebuilt() throws Exception {
		IvpMyProfileActivity my = myProfile("host01@ivp.example");
		clickText(my, "上传照片");
		pick(ShadowDialog.getLatestDialog(), 0);
		Intent camera = answered(my, MediaStore.ACTION_IMAGE_CAPTURE);
		Bundle state = new Bundle();
		// This rebuilds the screen the way the system does: state is saved, a new instance is
		// created from the bundle, and the camera result goes to the new instance. It only works
		// if the output URI survives in the saved state.
		ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(my, state);
		IvpMyProfileActivity rebuilt = Robolectric.buildActivity(IvpMyProfileActivity.class, my.getIntent()).create(state).start().get();
		// The result carries no data, so the upload screen can only get the file from the URI
		// restored from state.
		shadowOf(rebuilt).callOnActivityResult(IvpMyProfileActivity.TAKEPICTUREBYCAMARA, Activity.RESULT_OK, null);
		Intent up = started(IvpDescribleUploadPictureActivity.class);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), up.getParcelableExtra("uri"));
		assertEquals(IvpServer.root() + "/upload", up.getStringExtra("uploadUrl"));
	}

	/** A picture from a gallery app that gives no file path: its content URI still goes to the upload. */
	@Test
	public void anAlbumPictureWithoutAFilePathReachesTheUpload() throws Exception {
		IvpMyProfileActivity my = myProfile("host01@ivp.example");
		clickText(my, "上传照片");
		pick(ShadowDialog.getLatestDialog(), 1);
		// A content URI with no file path; it must reach the upload screen unchanged.
		Uri picture = Uri.parse("content://media/external/images/media/3745");
		shadowOf(my).receiveResult(answered(my, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(picture, started(IvpDescribleUploadPictureActivity.class).getParcelableExtra("uri"));
	}

	@Test
	public void anotherUsersProfileAndFollow() throws Exception {
		IvpMyProfileActivity my = myProfile("host01@ivp.example");
		click(my, "fans_group");
		IvpFollowActivity fans = open(IvpFollowActivity.class);
		AdapterView<?> list = view(fans, "list_attention");
		idleUntil("fans", () -> texts(list).contains("阿福"));
		clickText(fans, "阿福");
		IvpProfileActivity profile = open(IvpProfileActivity.class);
		idleUntil("profile", () -> "阿福".equals(text(profile, "tv_nickname")));
		assertEquals("3", text(profile, "tv_follow"));
		assertEquals("关注", text(profile, "tv_followed"));
		tap(profile, "focus_group");
		assertEquals("关注成功", toast());
		assertEquals("已关注", text(profile, "tv_followed"));
		assertTrue(IvpServer.user(10001).getJSONArray("following").toString().contains("20001"));
		// whom he follows
		click(profile, "follow_group");
		// The follow list is started through the application, so the application's shadow records
		// it.
		Intent following = shadowOf(app).getNextStartedActivity();
		assertEquals(IvpFollowActivity.class.getName(), following.getComponent().getClassName());
		assertEquals(20001, following.getIntExtra("uid", 0));
		// The uid is the viewed user's, and type 1 asks for the users that person follows.
		assertEquals(1, following.getIntExtra("type", -1));
	}

	@Test
	public void settingsReminderUpdateAboutAndFeedback() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "blockSettings");
		IvpMoreSettingActivity settings = open(IvpMoreSettingActivity.class);
		assertEquals("阿福", text(settings, "tvUserName"));
		assertEquals("3.0.0", text(settings, "tv_version"));
		click(settings, "awake_group");
		// Tapping the reminder row turns the notification setting to 0.
		assertEquals(0, CommonData.getNotificationBook(app));
		click(settings, "update_group");
		idleUntil("update answer", () -> dialogs().contains("检查更新 | 当前已是最新版本"));
		click(settings, "about_group");
		open(IvpAboutActivity.class);
		click(settings, "feedback_group");
		IvpFeedbackActivity feedback = open(IvpFeedbackActivity.class);
		type(feedback, "tvInput", "希望多一些主播");
		tap(feedback, "btn_ok");
		assertEquals("发送成功", toast());
		assertTrue(feedback.isFinishing());
		// The server records feedback as the uid, a colon, then the text.
		assertEquals("20001: 希望多一些主播", IvpServer.feedback().get(0));
	}

	@Test
	public void tasksListAndReward() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "presentLayout");
		IvpTaskActivity tasks = open(IvpTaskActivity.class);
		AdapterView<?> list = view(tasks, "lvTaskList");
		// The adapter must hold all 5 tasks, and enough rows must be laid out for getChildAt(1).
		idleUntil("tasks", () -> list.getCount() == 5 && list.getChildCount() > 2);
		assertEquals("关注一位主播", text(list.getChildAt(1), "taskName"));
		assertEquals("已完成", text(list.getChildAt(1), "taskStatus"));
		ShadowToast.reset();
		list.getChildAt(1).findViewWithTag(1).performClick();		// the claim button carries its row
		assertEquals("恭喜！你已领取100个金豆", toast());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewWithTag("gotReward").getVisibility());
		// The 100 claimed gold beans are added to the 100000 starting balance.
		assertEquals(100100, IvpServer.balance(20001));
		ShadowToast.reset();
		list.getChildAt(0).findViewWithTag(0).performClick();
		assertEquals("任务还没有完成", toast());
	}

	@Test
	public void messageCentreOpensThePhoto() throws Exception {
		// fans love, comment and send roses to the host's newest photo
		String fan = logInElsewhere("fan@ivp.example"), rich = logInElsewhere("rich@ivp.example");
		// These calls use sessions from other logins, so activity from other users is waiting
		// before the host's app starts.
		api(1067, ProtocolUtils.getPhotoLoveJsonObject(20004, 1, 1), rich);
		api(1068, ProtocolUtils.getPhotoRoseJsonObject(20001, 1, 9), fan);
		IvpMain3Activity main = startLoggedIn("host01@ivp.example");
		menu(main, LOGGED_IN + 1);
		IvpMsgCenterActivity centre = open(IvpMsgCenterActivity.class);
		AdapterView<?> list = view(centre, "list_msg");
		// Exactly two messages, one for each call above.
		idleUntil("messages", () -> list.getChildCount() == 2);
		String shown = texts(list);
		assertTrue(shown, shown.contains("阿福 | 送了你9个红玫瑰") && shown.contains("土豪金 | 喜欢了你的照片"));
		// Item 1 is the message about the photo, and its photo ID travels to the detail screen.
		clickItem(list, 1);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(IvpPhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("photoId", 0));
	}

	// ---- rules and error paths ----

	@Test
	public void logInErrors() throws Exception {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		click(main, "unloginInfo");
		IvpUserLoginActivity login = open(IvpUserLoginActivity.class);
		type(login, "editMail", "");
		tap(login, "commitLogin");
		// The empty-mail check is read without waiting, so it happens on the device.
		assertEquals("登录邮箱不能为空", toast());
		type(login, "editMail", "nobody@ivp.example");
		type(login, "editPassword", "123456");
		tap(login, "commitLogin");
		assertEquals("该账号不存在", toast());
		type(login, "editMail", "fan@ivp.example");
		type(login, "editPassword", "wrong1");
		tap(login, "commitLogin");
		// The wrong-password refusal comes back asynchronously, so the test waits for that toast.
		idleUntil("refusal", () -> "密码不正确".equals(toast()));
		assertFalse(login.isFinishing());
		assertEquals(-1, CommonData.getUserInfo(app).uid);
	}

	@Test
	public void registerRefusesATakenMailOrNickname() throws Exception {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		click(main, "unloginInfo");
		click(open(IvpUserLoginActivity.class), "btnRegister");
		IvpUserRegisterActivity reg = open(IvpUserRegisterActivity.class);
		// An upper-case copy of an existing mail is refused, so the mail comparison ignores letter
		// case.
		type(reg, "editMail", "FAN@ivp.example");
		type(reg, "editNickname", "新朋友");
		type(reg, "editPassword", "abcdef");
		tap(reg, "commitRegister");
		assertEquals("该电子邮箱已被注册", toast());
		type(reg, "editMail", "new@ivp.example");
		type(reg, "editNickname", "阿福");
		tap(reg, "commitRegister");
		idleUntil("refusal", () -> "该昵称已被人使用".equals(toast()));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void changePasswordRules() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "blockSettings");
		click(open(IvpMoreSettingActivity.class), "modify_password_group");
		IvpModifyPasswordActivity pwd = open(IvpModifyPasswordActivity.class);
		type(pwd, "edittext_oldpsw", "12345");
		tap(pwd, "btn_ok");
		// A 5-character old password is caught by the screen before any request is sent.
		assertEquals("密码至少6位", text(pwd, "text_oldPswTip"));
		type(pwd, "edittext_oldpsw", "1234567");
		type(pwd, "edittext_newpsw", "654321");
		type(pwd, "edittext_acknewpsw", "654322");
		tap(pwd, "btn_ok");
		assertEquals("两次输入的新密码不一致", text(pwd, "text_acknewPswTip"));
		type(pwd, "edittext_acknewpsw", "654321");
		tap(pwd, "btn_ok");
		// Both new fields match, so the request is sent, and the server rejects the old password;
		// the stored password stays unchanged.
		assertEquals("原密码错误", toast());
		assertEquals("123456", IvpServer.user(20001).getString("password"));
	}

	@Test
	public void anExpiredSessionSendsToTheLogInScreen() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		// The second login makes this phone's session stale, and the next profile request reports
		// that.
		logInElsewhere("fan@ivp.example");		// the same account logs in on another phone
		click(main, "userInfo");
		IvpMyProfileActivity my = open(IvpMyProfileActivity.class);
		assertEquals("登录已过期，请重新登录", toast());
		IvpUserLoginActivity login = open(IvpUserLoginActivity.class);
		assertEquals(-1, CommonData.getUserInfo(app).uid);
		assertEquals("fan@ivp.example", text(login, "editMail"));
		// The login screen opens above the profile, which is not finished.
		assertFalse(my.isFinishing());
	}

	// ---- joins ----

	private IvpMyProfileActivity myProfile(String email) throws Exception {
		IvpMain3Activity main = startLoggedIn(email);
		click(main, "userInfo");
		IvpMyProfileActivity my = open(IvpMyProfileActivity.class);
		// The profile loads asynchronously; a non-empty nickname marks the load as done.
		idleUntil("my profile", () -> text(my, "tv_nickname").length() > 0);
		return my;
	}

	private Activity modifyProfile(IvpMyProfileActivity my) {
		click(my, "profile_group");
		return open(IvpModifyProfileActivity.class);
	}

	private static <T extends View> T view(Activity a, String tag) {
		// findViewWithTag searches the whole decor view tree, dialogs excluded; a missing tag
		// fails the test with the tag's name.
		T v = a.getWindow().getDecorView().findViewWithTag(tag);
		assertNotNull("no view tagged " + tag, v);
		return v;
	}

	private static String text(Activity a, String tag) {
		return ((TextView) view(a, tag)).getText().toString();
	}

	private static String text(View v, String tag) {
		return ((TextView) v.findViewWithTag(tag)).getText().toString();
	}

	private static void type(Activity a, String tag, String text) {
		EditText e = view(a, tag);
		e.requestFocus();
		shadowOf(a).setCurrentFocus(e);		// Robolectric's Activity keeps a focus of its own
		// Focus comes first so that the screen's focus-based field checks see this field as
		// current.
		e.setText(text);
	}

	/** Taps the view with this tag; a toast after it is a new one. */
	private static void tap(Activity a, String tag) {
		ShadowToast.reset();
		click(a, tag);
	}

	private static void menu(Activity main, int item) {
		((View) main.getWindow().getDecorView().findViewWithTag(item)).performClick();
		idleUntil("menu", () -> true);
	}

	/** Taps the text on screen: the nearest view around it that takes taps. */
	private static void clickText(Activity a, String text) {
		// Depth-first, the first visible TextView whose text matches exactly is taken.
		View v = find(a.getWindow().getDecorView(), x -> x instanceof TextView && x.isShown()
				&& text.equals(((TextView) x).getText().toString()));
		assertNotNull("no text " + text, v);
		// Climbs to the nearest ancestor with a click listener, or stops at a list row.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		// List rows go through performItemClick, so the list's item listener sees the right
		// position.
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			clickItem(list, list.getPositionForView(v));
		} else {
			v.performClick();
		}
		idleUntil("tap", () -> true);
	}

	// Pre-order depth-first search; it returns the first match, or null if nothing in the tree
	// matches.
	private static View find(View v, Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static void clickItem(AdapterView<?> list, int position) {
		ShadowToast.reset();
		// getChildAt counts from the first visible row. For example, with row 3 at the top,
		// position 5 is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		idleUntil("item", () -> true);
	}

	/** The texts of the dialogs on screen. */
	private static String dialogs() {
		StringBuilder sb = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs that were shown but have since been dismissed add no text.
			sb.append(d.isShowing() ? texts(d.getWindow().getDecorView()) : "");
		}
		return sb.toString();
	}

	/** Picks a row of a list dialog (a_common_dailog_list). */
	private static void pick(Dialog dialog, int position) {
		AdapterView<?> list = dialog.getWindow().getDecorView().findViewWithTag("list");
		// Waits until the dialog's list has laid out the chosen row.
		idleUntil("dialog rows", () -> list.getChildCount() > position);
		clickItem(list, position);
	}

	/** The request the screen made of another app (camera, gallery, cropper). */
	private static Intent answered(Activity a, String action) {
		// A one-element array lets the lambda hand the found intent back out.
		Intent[] found = new Intent[1];
		idleUntil(action, () -> {
			ShadowActivity.IntentForResult r;
			// Drains the started-for-result queue, throwing away requests with other actions,
			// until the wanted action turns up.
			while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
				if (action.equals(r.intent.getAction())) {
					found[0] = r.intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The camera's part: a picture written to the file it was given. */
	private static Bitmap picture(File file) throws Exception {
		// A solid 200 by 160 bitmap saved as JPEG at quality 90; the parent directories are
		// created first so the write can succeed.
		Bitmap b = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return b;
	}

	/** A screen that finished hands its result to the one that started it, which comes back. */
	private static void back(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		// The target gets the finished screen's starting intent, result code and result intent,
		// then is resumed.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		resume(to);
	}

	private static Activity finish(Activity a) {
		// Returns the same activity so a call can be nested, as in back(finish(edit), my).
		a.finish();
		return a;
	}

	/** The screen comes to the front again. */
	private static void resume(Activity a) {
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		idleUntil("resume", () -> true);
	}

	private String api(int acid, JSONObject body, String session) {
		// Sends a raw protocol request with another login's session, acting as a second phone.
		return HttpTools.post(app, ProtocolUtils.getProtocolUrl(acid), body.toString(), session);
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response body; a failed download throws and fails the test.
			return in.readAllBytes();
		}
	}
}
