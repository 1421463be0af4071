/*
 * Tests the social screens: following and fans lists, today's gift givers, the ranking boards, the
 * roses record and the society page. Each is reached from the main screen and checked through its
 * row texts, the profile or room a row opens, and the backend's counts. Rows are read by building
 * a fresh row from the list's adapter. clickRow hands such a row to performItemClick. Room entries
 * are checked through the events recorded by record(start()).
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import air.ivp.AppEntry;
import air.ivp.R;
import ivpserver.IvpServer;

/** Fans and following, today's gifts, rankings, roses record, society. */
public class SocialJobsTest extends AppTest {

	/** The fan's way to the following list: main menu → my profile → following (three hosts). */
	private ListView followingList() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "userInfo");
		IvpMyProfileActivity me = open(IvpMyProfileActivity.class);
		// The profile's follow count reads 3 once its reply is in.
		idleUntil("follow count", () -> "3".equals(text(me, "tv_follow")));
		click(me, "follow_group");
		IvpFollowActivity follow = open(IvpFollowActivity.class);
		ListView list = find(follow, "list_attention");
		// The list is bound once its adapter holds the three followed hosts.
		idleUntil("following rows", () -> list.getAdapter().getCount() == 3);
		return list;
	}

	@Test
	public void followingListUnfollowsAHost() throws Exception {
		ListView list = followingList();
		// getView with no convert view builds a new row from the adapter's current data.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("若溪 | 取消关注 | ", texts(row));
		((View) row.findViewWithTag("tv_attention").getParent()).performClick();
		// The toggle is the parent of tv_attention; after the click, the first row offers follow
		// instead of unfollow.
		idleUntil("unfollowed", () -> "若溪 | 关注 | ".equals(texts(list.getAdapter().getView(0, null, list))));
		// The backend agrees: the fan follows 2 hosts, and host 10003 has no followers left.
		assertEquals(2, IvpServer.user(20001).getInt("followingNum"));
		assertEquals(0, IvpServer.user(10003).getInt("followedNum"));
	}

	@Test
	public void todaysGiftsListTheHostsGivers() throws Exception {
		IvpMain3Activity main = startLoggedIn("host01@ivp.example");
		// The fifth child of the menu list; the wait ends once it is visible for the host account.
		View item = ((ViewGroup) find(main, "listMenu")).getChildAt(4);
		idleUntil("host menu", () -> item.getVisibility() == View.VISIBLE);
		// The entry inside that row carries integer tag 36864 + 4.
		item.findViewWithTag(36864 + 4).performClick();
		IvpDayFansActivity fans = open(IvpDayFansActivity.class);
		ListView list = find(fans, "fansListView");
		idleUntil("givers", () -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		// The top giver's row comes first.
		assertTrue(texts(list.getAdapter().getView(0, null, list)).startsWith("土豪金"));
		clickRow(list, 0);
		// Giver row 0 opens the profile of uid 20004.
		assertEquals(20004, open(IvpProfileActivity.class).getIntent().getIntExtra("uid", 0));
	}

	@Test
	public void rankingsEnterALiveRoomOrOpenAProfile() throws Exception {
		// No log-in, so the room message below carries userId -1.
		List<String> events = record(start());
		IvpMain3Activity main = open(IvpMain3Activity.class);
		// On this screen btnFloatLayout opens the ranking list straight away.
		click(main, "btnFloatLayout");
		IvpRankingListActivity rank = open(IvpRankingListActivity.class);
		// Pages get their adapters after the reply; board is null until one is bound.
		idleUntil("star board", () -> board(rank) != null);
		assertEquals(2, board(rank).getAdapter().getCount());
		clickRow(board(rank), 0);
		idleUntil("room entered", () -> events.size() > 0);
		assertTrue(events.get(0), events.get(0).startsWith("GOTO_CHATROOM {\"userId\":-1,\"roomId\":\"10001-1\""));
		click(rank, "btn_weeklyList");
		// The weekly button moves the pager to page 1.
		assertEquals(1, ((ViewPager) find(rank, "my_vPager")).getCurrentItem());
		assertTrue(board(rank).getAdapter().getCount() >= 2);

		click(rank, "btn_rich");
		// The rich board is ready at three rows; its top row opens the profile of uid 20004.
		idleUntil("rich board", () -> board(rank) != null && board(rank).getAdapter().getCount() == 3);
		clickRow(board(rank), 0);
		IvpProfileActivity profile = open(IvpProfileActivity.class);
		assertEquals(20004, profile.getIntent().getIntExtra("uid", 0));

		click(rank, "btn_gift");
		idleUntil("gift board", () -> board(rank) != null && board(rank).getAdapter().getCount() >= 3);
		// The top row of the gift board, its texts joined.
		assertEquals("小雨 | × | 99 | ", texts(board(rank).getAdapter().getView(0, null, board(rank))));
	}

	@Test
	public void rosesRecordListsTheGivers() throws Exception {
		IvpMain3Activity main = startLoggedIn("fan@ivp.example");
		click(main, "blockDynamic");
		IvpDynamicActivity wall = open(IvpDynamicActivity.class);
		// The wall item with integer tag 0x10000 appears once the wall has loaded.
		idleUntil("wall", () -> find(wall, 0x10000) != null);
		find(wall, 0x10000).performClick();
		IvpPhotoDetailActivity detail = open(IvpPhotoDetailActivity.class);
		click(detail, "img_rose");
		// The rose dialog's btn_num_3 sends roses; after that the rank section becomes visible on
		// the detail screen.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btn_num_3").performClick();
		idleUntil("rose rank", () -> find(detail, "ly_rose_rank").getVisibility() == View.VISIBLE);
		click(detail, "imgbtn_rose_rank_more");
		IvpFlowersRecordActivity record = open(IvpFlowersRecordActivity.class);
		ListView list = find(record, "flowersListView");
		idleUntil("givers", () -> list.getAdapter().getCount() > 0);
		// The first giver row holds name and count, and clicking it opens uid 20001.
		assertEquals("阿福 | 99 | ", texts(list.getAdapter().getView(0, null, list)));
		clickRow(list, 0);
		assertEquals(20001, open(IvpProfileActivity.class).getIntent().getIntExtra("uid", 0));
	}

	@Test
	public void societyEntersALiveHostsRoom() throws Exception {
		// With a saved account, the start logs the host in by itself, waited for below as uid > 0.
		saveAccount("host01@ivp.example", "123456");
		List<String> events = record(start());
		IvpMain3Activity main = open(IvpMain3Activity.class);
		idleUntil("log-in", () -> CommonData.getUserInfo(app).uid > 0);
		click(main, "userInfo");
		IvpMyProfileActivity me = open(IvpMyProfileActivity.class);
		// The society row shows the society's name once the profile reply is in.
		idleUntil("society row", () -> "星光家族".equals(text(me, "tv_societies")));
		click(me, "host_org_group");
		IvpSocietiesInformationActivity society = open(IvpSocietiesInformationActivity.class);
		GridView grid = find(society, "gridview");
		idleUntil("society reply", () -> texts(society.getWindow().getDecorView()).contains("星光家族汇聚人气主播"));
		// The society grid holds five hosts.
		assertEquals(5, grid.getAdapter().getCount());
		// Position 2 is the offline host 10003: the toast, then the profile.
		clickRow(grid, 2);
		assertEquals("若溪 现在没有直播", toast());
		assertEquals(10003, open(IvpProfileActivity.class).getIntent().getIntExtra("uid", 0));
		// Position 1 is a live host: GOTO_CHATROOM goes out with user 10001 and room 10002-1.
		clickRow(grid, 1);
		idleUntil("room entered", () -> events.size() > 0);
		assertTrue(events.get(0), events.get(0).startsWith("GOTO_CHATROOM {\"userId\":10001,\"roomId\":\"10002-1\""));

		// from inside a room the chat room itself switches to the other host
		events.clear();
		// Choosing another live host from inside a room sends Chatroom_Change first, then
		// GOTO_CHATROOM for room 10004-1 with the host's nickname, pubId and level.
		clickRow(grid, 3);
		idleUntil("room changed", () -> events.size() > 1);
		assertEquals("Chatroom_Change ", events.get(0));
		assertTrue(events.get(1), events.get(1).matches("GOTO_CHATROOM \\{\"userId\":10001,\"roomId\":\"10004-1\",\"nickname\":\"阿木\",\"pubId\":\"504\".*\"level\":7}"));
	}

	@Test
	public void aGuestIsSentToLogInFromAFansList() throws Exception {
		start();
		IvpMain3Activity main = open(IvpMain3Activity.class);
		idleUntil("host tiles", () -> texts(main.getWindow().getDecorView()).contains("若溪"));
		// This tap clicks the tile root found through its ViewHolder tag, not the name's own view.
		tap(main, "若溪");
		IvpHostZoneActivity zone = open(IvpHostZoneActivity.class);
		// The zone's fans text, stripped to its digits, reads 1.
		idleUntil("zone", () -> "1".equals(text(zone, "tv_fans").replaceAll("\\D", "")));
		click(zone, "tv_fans");
		IvpFollowActivity fans = open(IvpFollowActivity.class);
		ListView list = find(fans, "list_attention");
		idleUntil("fans rows", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("阿福 | 关注 | ", texts(row));
		((View) row.findViewWithTag("tv_attention").getParent()).performClick();
		// A guest who toggles follow is sent to the log-in screen.
		open(IvpUserLoginActivity.class);
	}

	@Test
	public void aReplacedSessionSendsTheFollowToggleToLogIn() throws Exception {
		ListView list = followingList();
		// the same account logs in on another phone
		logInElsewhere("fan@ivp.example");
		((View) list.getAdapter().getView(0, null, list).findViewWithTag("tv_attention").getParent()).performClick();
		// The refused toggle shows the session error toast and opens the log-in screen.
		assertEquals(app.getString(R.string.toast_common_session_error), toast());
		open(IvpUserLoginActivity.class);
		// The row is unchanged, and the backend still counts 3 followed hosts.
		assertEquals("若溪 | 取消关注 | ", texts(list.getAdapter().getView(0, null, list)));
		assertEquals(3, IvpServer.user(20001).getInt("followingNum"));
	}

	/** Taps the main screen's tile that shows this name. */
	private static void tap(Activity main, String name) {
		View v = textView(main.getWindow().getDecorView(), name);
		// Climbs from the name to the view tagged with a ViewHolder, the tile's root, and clicks
		// that.
		while (!(v.getTag() instanceof IvpMain3Activity.ViewHolder)) {
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View textView(View v, String text) {
		// contentEquals compares the CharSequence directly. Unlike MainJobsTest's search, hidden
		// views can match here.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View t = textView(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static void clickRow(AbsListView list, int position) {
		// A fresh row from the adapter, not the one on screen, goes to performItemClick with the
		// position as id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The ranking page that has its rows bound. */
	private static ListView board(Activity a) {
		// The pager's children are the pages made so far; the first one whose list has an adapter
		// is returned.
		ViewGroup pager = find(a, "my_vPager");
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each page must hold a ListView tagged "listView".
			ListView l = (ListView) pager.getChildAt(i).findViewWithTag("listView");
			if (l.getAdapter() != null) {
				return l;
			}
		}
		return null;
	}

	private static <T extends View> T find(Activity a, Object tag) {
		// Unchecked cast: a wrong type fails at the caller's assignment, not here.
		return (T) a.getWindow().getDecorView().findViewWithTag(tag);
	}

	private static String text(Activity a, String tag) {
		// The tag must be on a TextView; its text is returned as a String.
		return ((TextView) find(a, tag)).getText().toString();
	}
}
