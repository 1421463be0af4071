/*
 * Exercises the host zone, the followed-hosts wall, photo detail, the album viewer and sharing
 * against the loopback server, plus error paths for a short balance, a guest and an expired
 * session. Image loading runs on AsyncImageLoader's static thread pool, and the viewer keeps its
 * photo list in a static field. So each test first waits for that pool to drain, clears the
 * viewer's list and empties the static picture cache, and it waits for the pool again after the
 * test. The camera, crop and gallery apps are played by the test: answerImage writes a JPEG where
 * the app was told to write and answers OK, and returnTo hands a finished child's result back to
 * the screen that started it.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.StatusesAPI;
import com.welvidor.natives.ivp.entity.PhotoInfo;
import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.ui.RecordAudioButton;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.ProtocolUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import ivpserver.IvpServer;

/** Host zone, posting photos, the wall, loves and roses, photo detail, saving, the album viewer, sharing. */
@Config(shadows = AccountJobsTest.MediaScanner.class)
public class ZoneJobsTest extends AppTest {

	/** A new process has no album left over from an earlier viewer and no pictures in memory. */
	@Before
	public void noAlbumYet() throws Exception {
		// Waits first, so a loader thread still running from an earlier test cannot put a picture
		// back into the cache after it is cleared below.
		picturesLoaded();
		Field list = IvpImageSwitchActivity.class.getDeclaredField("mPhotoList");
		list.setAccessible(true);
		// mPhotoList is static, so setting it with a null target resets it for the next viewer.
		list.set(null, null);
		noPicturesInMemory();
	}

	/** Pictures still on their way (the loader's threads outlive a screen) arrive before the next test. */
	@After
	public void picturesLoaded() throws Exception {
		// executor is a static field, read with a null target; the wait ends only when no task is
		// running and none is queued.
		Field f = AsyncImageLoader.class.getDeclaredField("executor");
		f.setAccessible(true);
		ThreadPoolExecutor loader = (ThreadPoolExecutor) f.get(null);
		idleUntil("pictures", () -> loader.getActiveCount() == 0 && loader.getQueue().isEmpty());
	}

	private static void noPicturesInMemory() throws Exception {
		// Clearing the static cache forces the next screens to fetch their pictures again.
		Field cache = AsyncImageLoader.class.getDeclaredField("imageCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Taps the main screen's tile of this host. */
	private static void tapTile(Activity main, String nick) {
		// Tiles show up only after the main page data arrives, so this waits for the name to be
		// visible before searching for it.
		idleUntil("tile " + nick, () -> find(main.getWindow().getDecorView(), nick) != null);
		View v = find(main.getWindow().getDecorView(), nick);
		// Climbs from the name's TextView to the first ancestor whose tag is the main screen's
		// ViewHolder, and that ancestor is clicked.
		while (!(v.getTag() instanceof IvpMain3Activity.ViewHolder)) {
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible TextView showing exactly this text. */
	private static TextView find(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree, so the search does not descend into
		// it; contentEquals compares the text's characters without converting spans.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = find(g.getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static String screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	@Test
	public void hostZoneFromTheMainScreen() throws Exception {
		// With the host off the air, tapping the tile toasts that she is not live and opens her
		// zone.
		IvpServer.setLive(10001, false);
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		tapTile(main, "小雨");
		assertEquals("小雨 现在没有直播", toast());
		IvpHostZoneActivity zone = open(IvpHostZoneActivity.class);
		idleUntil("zone", () -> screen(zone).contains("今天的新裙子"));
		String s = screen(zone);
		assertTrue(s, s.contains("小雨 | 下拉可以刷新 | 粉 丝\n4 | 关 注\n0 | 取消关注") && s.contains("今天的新裙子 | 阿福 : 好漂亮 | 土豪金:支持小雨 | 查看全部2条评论"));
		ListView list = (ListView) zone.getWindow().getDecorView().findViewWithTag("list_attention");
		pull(zone, false);
		assertEquals(1 + 3, list.getCount());		// 列表头和小雨的 3 张照片，没有下一页
		click(zone, "btn_focus");
		// Unfollowing lowers the fan count from 4 to 3 and turns the button label back to follow;
		// the fan's following list on the server must then lack the host's uid.
		idleUntil("unfollow", () -> screen(zone).contains("粉 丝\n3 | 关 注\n0 | 关注"));
		assertFalse(IvpServer.user(20001).getJSONArray("following").toString().contains("10001"));
		click(zone, "tv_fans");
		Intent fans = shadowOf(app).getNextStartedActivity();
		assertEquals(IvpFollowActivity.class.getName(), fans.getComponent().getClassName());
		assertEquals(10001, fans.getIntExtra("uid", 0));
		// The fans counter opens the follow list with the host's uid and type 0.
		assertEquals(0, fans.getIntExtra("type", -1));
		zone.getWindow().getDecorView().findViewWithTag(0x60000).performClick();	// 发布者头像
		assertEquals(10001, open(IvpProfileActivity.class).getIntent().getIntExtra("uid", 0));
	}

	@Test
	public void zoneBackground() throws Exception {
		IvpMain3Activity main = startLoggedIn("host01@ivp.example");
		main.getWindow().getDecorView().findViewWithTag(36864).performClick();	// 我的空间
		IvpHostZoneActivity zone = open(IvpHostZoneActivity.class);
		idleUntil("zone", () -> screen(zone).contains("今天的新裙子"));
		// Changing the background takes a camera shot (request 1001) at 1200x900, then a crop
		// (request 1002) answered at 600x334, after which the server holds a zoneBg.
		click(zone, "iv_zone_bg");
		choose(0);
		answerImage(zone, 1001, 1200, 900);
		answerImage(zone, 1002, 600, 334);
		idleUntil("background", () -> IvpServer.user(10001).optString("zoneBg").length() > 0);
		// 换了背景的空间重新打开（新进程，图片缓存是空的）：头像和背景各在各的位置
		noPicturesInMemory();
		zone.finish();
		main.getWindow().getDecorView().findViewWithTag(36864).performClick();
		IvpHostZoneActivity again = open(IvpHostZoneActivity.class);
		ViewGroup bar = (ViewGroup) again.getWindow().getDecorView().findViewWithTag("tv_fans").getParent();
		// The avatar is the first child of the bar holding the fans counter, and the background is
		// the first child of that bar's parent; the test relies on this nesting.
		ImageView avatar = (ImageView) bar.getChildAt(0), bg = (ImageView) ((ViewGroup) bar.getParent()).getChildAt(0);
		idleUntil("header pictures", () -> bitmap(avatar) != null && bitmap(bg) != null);
		// A 64 px avatar beside a 600 px background shows the two pictures did not swap places.
		assertEquals(64, bitmap(avatar).getWidth());
		assertEquals(600, bitmap(bg).getWidth());		// 裁成 600x334 的图原样上传
	}

	/** A gallery app that gives no file path: the pick is dropped and the main screen goes on. */
	@Test
	public void aPickedPictureWithoutAFilePathStartsNoCrop() throws Exception {
		IvpMain3Activity main = startLoggedIn("host01@ivp.example");
		click(main, "sendDynamic");
		choose(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3745")));
		// Drains every activity started after the pick; none may carry an action, so no crop
		// intent was launched.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
			assertNull(next.intent.getAction());		// no crop
		}
	}

	@Test
	public void postAPhotoWithAVoiceNote() throws Exception {
		IvpMain3Activity main = startLoggedIn("host01@ivp.example");
		click(main, "sendDynamic");
		choose(1);
		File picked = image(new File(app.getExternalCacheDir(), "picked.jpg"), 800, 800);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picked file goes straight to the crop (request 1002), answered at 690x630; the voice
		// screen opens after it.
		answerImage(main, 1002, 690, 630);
		IvpHostZoneAudioActivity audio = open(IvpHostZoneAudioActivity.class);
		// 按住录音一秒多：录音机写下的文件由测试扮演
		LinearLayout bar = (LinearLayout) audio.getWindow().getDecorView().findViewWithTag("btn_btm");
		RecordAudioButton rec = (RecordAudioButton) bar.getChildAt(0);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		String voice = shadowOf(rec.getRecorder()).getOutputPath();
		// The press is held 1.1 s of real time, which the zone later shows as the 1” duration.
		Thread.sleep(1100);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The test writes the recording itself, to the output path the recorder was given.
		Files.write(Paths.get(voice), "#!AMR\n voice".getBytes());
		click(audio, "btn_pre");
		IvpHostZoneUploadActivity upload = open(IvpHostZoneUploadActivity.class);
		((EditText) upload.getWindow().getDecorView().findViewWithTag("edtComments")).setText("新照片");
		click(upload, "btn_upload");
		idleUntil("upload", upload::isFinishing);
		// Results go back innermost first: the upload screen's to the voice screen, then the voice
		// screen's to the main screen.
		returnTo(audio, upload);
		returnTo(main, audio);
		IvpHostZoneActivity zone = open(IvpHostZoneActivity.class);
		idleUntil("new photo", () -> screen(zone).contains("新照片 | ") && screen(zone).contains("1”"));
		// 点语音：下载到 imifun 后播放，再点停止
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		Field f = IvpHostZoneActivity.class.getDeclaredField("mMediaPlayer");
		f.setAccessible(true);
		MediaPlayer player = (MediaPlayer) f.get(zone);
		View voiceRow = zone.getWindow().getDecorView().findViewWithTag(0xb0000);
		voiceRow.performClick();
		idleUntil("playing", player::isPlaying);
		// The voice is downloaded into imifun on external storage under an .amr name, and its
		// bytes must be what was written at the recorder's path.
		File[] cached = new File(Environment.getExternalStorageDirectory(), "imifun").listFiles((d, n) -> n.endsWith(".amr"));
		assertEquals("#!AMR\n voice", new String(Files.readAllBytes(cached[0].toPath())));
		voiceRow.performClick();
		assertFalse(player.isPlaying());
	}

	/** The own zone pulled to its end, then reloaded after a post from it: each photo once. */
	@Test
	public void aPostAfterTheLastPageReloadsTheZoneWithoutRepeats() throws Exception {
		IvpMain3Activity main = startLoggedIn("host01@ivp.example");
		main.getWindow().getDecorView().findViewWithTag(36864).performClick();	// 我的空间
		IvpHostZoneActivity zone = open(IvpHostZoneActivity.class);
		idleUntil("zone", () -> screen(zone).contains("今天的新裙子"));
		ListView list = (ListView) zone.getWindow().getDecorView().findViewWithTag("list_attention");
		// The zone is pulled to its last page first, so the reload below starts from a list that
		// already holds every photo.
		pull(zone, false);
		list.setSelection(0);
		// A second account comments on the first photo through the HTTP API directly, outside this
		// screen.
		HttpTools.post(app, ProtocolUtils.getProtocolUrl(1059),
				ProtocolUtils.getCommentPictureObject(20004, 1, 10001, "再来一张").toString(), logInElsewhere("rich@ivp.example"));
		shadowOf(zone).callOnActivityResult(1004, Activity.RESULT_OK, null);	// the post screen is done
		idleUntil("reload", () -> screen(zone).contains("查看全部3条评论"));
		// The header plus 3 photos, same as before, so the reload replaced the loaded pages
		// instead of appending to them.
		assertEquals(1 + 3, list.getCount());
	}

	@Test
	public void wallOfFollowedHosts() throws Exception {
		IvpDynamicActivity wall = wall("fan@ivp.example");
		ListView list = (ListView) wall.getWindow().getDecorView().findViewWithTag("list_attention");
		assertEquals(5, list.getCount());		// 关注的小雨、糖糖、若溪的照片，一页 5 张
		pull(wall, false);
		assertEquals(5, list.getCount());		// 下一页是空的，没有重复
		pull(wall, true);
		assertEquals(5, list.getCount());
	}

	@Test
	public void loveAndRosesOnTheWall() throws Exception {
		IvpDynamicActivity wall = wall("fan@ivp.example");
		View root = wall.getWindow().getDecorView();
		root.findViewWithTag(0x20000).performClick();		// 阿福已喜欢第一张：取消
		// The fan already loves the first photo, so the click withdraws the love and the server's
		// count drops to 1.
		idleUntil("unlove sent", () -> IvpServer.loves(1) == 1);
		root.findViewWithTag(0x40000).performClick();		// 送花
		((View) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btn_num_2")).performClick();
		assertEquals("成功送出9朵玫瑰", toast());
		// A rose costs 80 here: 9 roses take 720, leaving 100000 - 720 = 99280.
		assertEquals(100000 - 9 * 80, IvpServer.balance(20001));
		pull(wall, true);
		// After the reload the first photo's row reads 1 love and 9 roses.
		assertTrue(screen(wall), screen(wall).contains("今天 | 1 | 9 | 评论"));
	}

	@Test
	public void photoDetailCommentsAndRoses() throws Exception {
		IvpDynamicActivity wall = wall("fan@ivp.example");
		// 墙打开后土豪金又评论了一条：只有详情页自己的回复（1071）带着它，墙交来的 info 没有
		HttpTools.post(app, ProtocolUtils.getProtocolUrl(1059),
				ProtocolUtils.getCommentPictureObject(20004, 1, 10001, "再来一张").toString(), logInElsewhere("rich@ivp.example"));
		wall.getWindow().getDecorView().findViewWithTag(0x10000).performClick();
		IvpPhotoDetailActivity detail = open(IvpPhotoDetailActivity.class);
		idleUntil("detail", () -> screen(detail).contains("土豪金 : 再来一张"));
		click(detail, "btn_input_send");
		assertEquals("评论内容不能为空", toast());
		// Clears the empty-comment toast so the next check reads the new one.
		ShadowToast.reset();
		((EditText) detail.getWindow().getDecorView().findViewWithTag("edittxt_input")).setText("真好看");
		click(detail, "btn_input_send");
		assertEquals("评论成功", toast());
		assertTrue(screen(detail).contains("阿福 : 真好看"));
		click(detail, "img_rose");
		((View) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btn_num_1")).performClick();
		// Sending one rose makes the rose rank row visible.
		idleUntil("rose rank", () -> detail.getWindow().getDecorView().findViewWithTag("ly_rose_rank").getVisibility() == View.VISIBLE);
		click(detail, "imgbtn_rose_rank_more");
		IvpFlowersRecordActivity record = open(IvpFlowersRecordActivity.class);
		idleUntil("roses record", () -> screen(record).contains("阿福"));
		click(detail, "btn_back");
		returnTo(wall, detail);
		// Two comments at the start, one posted elsewhere and one sent here give the wall's count
		// of 4 once the detail's result is delivered.
		assertTrue(screen(wall), screen(wall).contains("查看全部4条评论"));
	}

	@Test
	public void saveAPhotoToThePhone() throws Exception {
		// Saving needs mounted external storage; the file is expected at imiPic/photo-1.png under
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IvpDynamicActivity wall = wall("fan@ivp.example");
		wall.getWindow().getDecorView().findViewWithTag(0x10000).performClick();
		IvpPhotoDetailActivity detail = open(IvpPhotoDetailActivity.class);
		ImageView photo = (ImageView) detail.getWindow().getDecorView().findViewWithTag(0x10000);
		idleUntil("photo", () -> bitmap(photo) != null);
		photo.performClick();
		((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存到手机").getParent()).performClick();
		assertEquals("图片已保存到手机", toast());
		File saved = new File(Environment.getExternalStorageDirectory(), "imiPic/photo-1.png");
		assertTrue(saved.length() > 0);
	}

	@Test
	public void albumViewerAndItsComments() throws Exception {
		IvpImageSwitchActivity album = album("host01@ivp.example", "小雨");
		TextView title = (TextView) album.getWindow().getDecorView().findViewWithTag("titletext");
		assertEquals("1/4", title.getText().toString());
		// 快速横扫到下一张，再点一下：标题、缩略图和右侧评论入口出现
		album.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 400, 0));
		album.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300, 400, 0));
		album.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100, 400, 0));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));	// 缩略图条滑过去的时间
		shadowOf(Looper.getMainLooper()).idle();
		// After the clock moves on, a short tap without movement shows the title bar, thumbnails
		// and the comment entry.
		album.onTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, 300, 300, 0));
		album.onTouchEvent(MotionEvent.obtain(0, 1050, MotionEvent.ACTION_UP, 300, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(album), screen(album).contains("2/4 | 分享 | 今天的新裙子"));
		// tvNum is static, so the comment counter is read without the activity; it goes from 2 to
		// 3 when the comments screen pauses after the post.
		assertEquals("2", IvpImageSwitchActivity.tvNum.getText().toString());
		((View) IvpImageSwitchActivity.tvNum.getParent()).performClick();
		IvpCommentsHostPictureActivity comments = open(IvpCommentsHostPictureActivity.class);
		idleUntil("comments", () -> screen(comments).contains("支持小雨"));
		((EditText) comments.getWindow().getDecorView().findViewWithTag("edt_comment")).setText("后台也好看");
		click(comments, "btn_commit_comment");
		idleUntil("comment posted", () -> screen(comments).contains("小雨 | 后台也好看"));
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(comments);	// 返回相册
		assertEquals("3", IvpImageSwitchActivity.tvNum.getText().toString());
	}

	/** Another account's album of as many photos came first: the album shows this account's own. */
	@Test
	public void anAlbumAsLongAsTheLastShowsItsOwnPhotos() throws Exception {
		album("host02@ivp.example", "糖糖");
		freshProcess();		// the native screens start again in the same process, the viewer's list kept
		IvpImageSwitchActivity album = album("host03@ivp.example", "若溪");
		PhotoInfo first = album.getIntent().<PhotoInfo>getParcelableArrayListExtra("photolist").get(0);
		// The viewer must take its first photo from the new intent's list, not from the static
		// list left by the previous account's album.
		assertEquals(first.getBigUrl(), IvpImageSwitchActivity.info.getBigUrl());
	}

	@Test
	public void shareAPhotoToWeiboAndQZone() throws Exception {
		// The static POSTS lists collect what was shared; clearing them keeps earlier tests' posts
		// out.
		StatusesAPI.POSTS.clear();
		Tencent.POSTS.clear();
		IvpImageSwitchActivity album = album("host01@ivp.example", "小雨");
		String photo = IvpServer.root() + "/files/";
		// Each pass opens the share menu, picks one target and commits; the toast is reset first
		// so each pass reads its own.
		for (String to : new String[] { "floatColumnSina", "floatColumnQZone" }) {
			ShadowToast.reset();
			click(album, "btnFloatLayout");
			click(album, to);
			IvpThirdpartShare share = open(IvpThirdpartShare.class);
			click(share, "commitShare");
			assertEquals("分享成功", toast());
			assertTrue(share.isFinishing());
		}
		// The Weibo text must end in a space and a URL under root/files/ made of digits and .jpg;
		// \Q..\E quotes the root so its dots and slashes match literally.
		assertTrue(StatusesAPI.POSTS.toString(), StatusesAPI.POSTS.get(0).matches("我在爱视频看了小雨的照片.* \\Q" + photo + "\\E\\d+\\.jpg"));
		assertEquals("我在爱视频看了小雨的照片，一起来看看吧！", Tencent.POSTS.get(0).getString("comment"));
		assertTrue(Tencent.POSTS.get(0).getString("images").startsWith(photo));
	}

	// ---- rules and error paths ----

	@Test
	public void rosesShortOfMoneyOpenChargeWhileLovesAreKept() throws Exception {
		IvpServer.setLive(10001, false);
		// This account has no balance, so the rose below fails while the love sent before it still
		// counts.
		IvpMain3Activity main = startLoggedIn("poor@ivp.example");
		tapTile(main, "小雨");
		IvpHostZoneActivity zone = open(IvpHostZoneActivity.class);
		idleUntil("zone", () -> screen(zone).contains("今天 | 2 | 0 | 评论"));
		View root = zone.getWindow().getDecorView();
		ShadowToast.reset();
		root.findViewWithTag(0x20000).performClick();		// 喜欢
		idleUntil("love sent", () -> IvpServer.loves(1) == 3);
		root.findViewWithTag(0x40000).performClick();		// 送 1 朵，余额 0
		((View) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btn_num_1")).performClick();
		assertEquals("余额不足，送玫瑰失败", toast());
		open(IvpChoosePayWayActivity.class);
		assertEquals(0, IvpServer.balance(20002));
		pull(zone, true);
		// After the reload the row goes from 2 loves to 3 and still shows 0 roses.
		assertTrue(screen(zone), screen(zone).contains("今天 | 3 | 0 | 评论"));
	}

	@Test
	public void aGuestInAZoneIsAskedToLogIn() throws Exception {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		tapTile(main, "若溪");
		IvpHostZoneActivity zone = open(IvpHostZoneActivity.class);
		idleUntil("zone", () -> screen(zone).contains("排练厅"));
		click(zone, "tv_focus");
		assertEquals("还没有关注任何人", toast());
		click(zone, "btn_focus");
		// Following as a guest starts the login screen for a result, with fromWhere 3.
		ShadowActivity.IntentForResult login = shadowOf(zone).getNextStartedActivityForResult();
		assertEquals(IvpUserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(3, login.intent.getIntExtra("fromWhere", 0));
		zone.getWindow().getDecorView().findViewWithTag(0x20000).performClick();	// 喜欢也要先登录
		assertEquals(IvpUserLoginActivity.class.getName(), shadowOf(zone).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aWallWithASessionTakenElsewhereAsksToLogInAgain() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		// Logging the same account in again elsewhere takes over the session, so opening the wall
		// toasts that the login expired and opens the login screen.
		logInElsewhere("fan@ivp.example");
		ShadowToast.reset();
		click(main, "blockDynamic");
		open(IvpDynamicActivity.class);
		assertEquals("登录已过期，请重新登录", toast());
		open(IvpUserLoginActivity.class);
	}

	@Test
	public void leavingTheCropOrTheVoiceNoteReopensTheCamera() throws Exception {
		IvpMain3Activity main = startLoggedIn("host01@ivp.example");
		main.getWindow().getDecorView().findViewWithTag(36864).performClick();	// 我的空间
		IvpHostZoneActivity zone = open(IvpHostZoneActivity.class);
		click(zone, "hostUploadImage");
		choose(0);
		answerImage(zone, 1001, 1200, 900);
		ShadowActivity.IntentForResult crop = shadowOf(zone).getNextStartedActivityForResult();
		// Cancelling the crop makes the zone ask the camera (request 1001) again.
		shadowOf(zone).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		answerImage(zone, 1001, 1200, 900);		// 裁剪取消：重新拍
		answerImage(zone, 1002, 690, 630);
		IvpHostZoneAudioActivity audio = open(IvpHostZoneAudioActivity.class);
		click(audio, "btn_back");				// 不要这张：回到相机
		returnTo(zone, audio);
		// Backing out of the voice screen starts the image capture again.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(zone).getNextStartedActivityForResult().intent.getAction());
	}

	/** 小雨 uploads a photo to her album from her profile, then opens the first one. */
	private IvpImageSwitchActivity album(String email, String nickname) throws Exception {
		IvpMain3Activity main = startLoggedIn(email);
		click(main, "userInfo");
		IvpMyProfileActivity my = open(IvpMyProfileActivity.class);
		idleUntil("my profile", () -> screen(my).contains(nickname));
		((View) find(my.getWindow().getDecorView(), "上传照片")).performClick();
		choose(0);
		// The profile's upload takes its camera shot under request 1003, at 800x600.
		answerImage(my, 1003, 800, 600);
		IvpDescribleUploadPictureActivity up = open(IvpDescribleUploadPictureActivity.class);
		((EditText) up.getWindow().getDecorView().findViewWithTag("edtComments")).setText("后台的合影");
		click(up, "btn_upload_commit");
		idleUntil("upload", up::isFinishing);
		returnTo(my, up);
		AdapterView<?> grid = (AdapterView<?>) my.getWindow().getDecorView().findViewWithTag("grid_picture");
		// Waits until the grid has one child per photo in the profile's list, so child 0 exists
		// before it is clicked.
		idleUntil("grid", () -> grid.getChildCount() == my.mPhotoList.size());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		IvpImageSwitchActivity album = open(IvpImageSwitchActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return album;
	}

	private IvpDynamicActivity wall(String email) throws Exception {
		IvpMain3Activity main = startLoggedIn(email);
		click(main, "blockDynamic");
		IvpDynamicActivity wall = open(IvpDynamicActivity.class);
		idleUntil("wall", () -> screen(wall).contains("今天的新裙子"));
		ShadowToast.reset();
		return wall;
	}

	/** A finger pulls the list down at its top (reload), or the list reaches its end (next page). */
	private static void pull(Activity a, boolean down) {
		PullToRefreshView v = (PullToRefreshView) a.getWindow().getDecorView().findViewWithTag("pull_refresh_view");
		// A pull-down sends DOWN, three MOVEs and UP at y = 100, 400, 700, 1000 and 1000 (min(i,
		// 3) keeps the last at 1000); the end of the list is reached by calling footerRefreshing
		// directly.
		if (down) {
			for (int i = 0; i < 5; i++) {
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100 + 300 * Math.min(i, 3), 0));
			}
		} else {
			v.footerRefreshing();
		}
		View busy = v.findViewWithTag(down ? "pull_to_refresh_progress" : "pull_to_load_progress");
		// The matching progress view must be visible at once, and its hiding marks the load as
		// done.
		assertEquals(View.VISIBLE, busy.getVisibility());
		idleUntil("refresh", () -> busy.getVisibility() != View.VISIBLE);
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		ShadowActivity.IntentForResult req;
		// Skips started activities until the one of the child's class, then delivers the child's
		// result code and data to the parent.
		do {
			req = shadowOf(parent).getNextStartedActivityForResult();
		} while (!req.intent.getComponent().getClassName().equals(child.getClass().getName()));
		shadowOf(parent).receiveResult(req.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chooser dialog of StartCamera: 0 camera, 1 album (the phone has both apps, see AppTest). */
	private void choose(int item) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ListView list = (ListView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("list");
		// Position and id are both the item index.
		list.performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the camera or crop app: writes a picture of this size where it was asked to, and answers OK. */
	private static void answerImage(Activity a, int request, int w, int h) throws Exception {
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(request, next.requestCode);
		// The camera and crop intents carry EXTRA_OUTPUT; the picture is written at that URI's
		// path before RESULT_OK is sent.
		Uri out = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		image(new File(out.getPath()), w, h);
		shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap bitmap(ImageView v) {
		// Null while the view holds no drawable or a non-bitmap placeholder, which lets idleUntil
		// poll for a loaded picture.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	private static File image(File f, int w, int h) throws Exception {
		// A solid-colour RGB image of the asked size; TYPE_INT_RGB has no alpha channel, which the
		// JPEG writer cannot store.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new java.awt.Color(0x64B5F6));
		g.fillRect(0, 0, w, h);
		ImageIO.write(img, "jpg", f);
		return f;
	}
}
