/*
 * Handles integer state codes sent from the AIR side through FREFunction: the first argument picks
 * the action, and a few codes also read a second string argument. Each code updates shared static
 * fields in RoomCommonData or CommonData, or appends HTML-built notices to the public or private
 * message list through JavaScriptHelper. Other codes show or dismiss dialogs and panels, or start
 * another activity. The share panel is inflated once, on the first HOST_SHARE, and later calls
 * only toggle its visibility; its click handlers read the nickname stored by the latest
 * HOST_SHARE. Any exception is printed, and the function always returns null.
 */
package com.welvidor.natives.ivp.chatroom;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.IvpProfileActivity;
import com.welvidor.natives.ivp.IvpThirdpartShare;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.umeng.analytics.MobclickAgent;

public class RoomStateChangeFunction implements FREFunction {
	/**
	 * Context of the latest call; doShare dispatches events through it, and share clicks can only
	 * happen after call has set it.
	 */
	public FREContext mContext = null;
	private RelativeLayout floatColumnSina;
	private RelativeLayout floatColumnWeixin;
	private RelativeLayout floatColumnQZone;
	/**
	 * Host nickname from the most recent HOST_SHARE; share handlers read it at click time, not
	 * when the panel is built.
	 */
	private String nickname = "";

	/**
	 * Inflated lazily by showShareLayout and reused afterwards; null until the first HOST_SHARE.
	 */
	private View shareLayout = null;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		mContext = context;
		String flashinfo = "";
		int roomState;
		try {
			// A missing or non-integer first argument throws and lands in the catch below, so no
			// case runs.
			roomState = args[0].getAsInt();
			Log.d("ROOMSTATE", "roomState = " + roomState);

			switch (roomState) {
			case RoomCommonData.APP_VERSION:// getversion
				CommonData.appVersion = args[1].getAsString();
				break;
			case RoomCommonData.FMS_INIT_OK:
				RoomCommonData.isFMSConnected = true;
				// Both lists are cleared on every successful connect, so after a reconnect they
				// hold only the notices added here.
				JavaScriptHelper.callLocalJavascriptClear(RoomCommonData.PriMsgList);
				JavaScriptHelper.callLocalJavascriptClear(RoomCommonData.PubMsgList);
				// ------------------------------ 公有区 ------------------------------
				// [系统公告] 网页版地址
				flashinfo = "";
				flashinfo += JavaScriptHelper.doPromotionHtml("系统公告");
				flashinfo += " 网页版地址: www.liveroom.example";
				JavaScriptHelper.callLocalJavascript(RoomCommonData.PubMsgList, flashinfo, false);

				// ------------------------------ 私有区 ------------------------------
				// [主播的私信]
				flashinfo = "";
				flashinfo += JavaScriptHelper.doHostChatHtml(RoomCommonData.HOST_NICK, RoomCommonData.HOST_ID);
				flashinfo += " ";
				flashinfo += "悄悄的对你说: ";
				// An empty private notice is replaced by a default tea message with a cup icon,
				// and the default is stored back; a later connect then takes the else branch and
				// appends the message without the icon.
				if (RoomCommonData.privNotice.equals("")) {
					RoomCommonData.privNotice = "喝杯茶吧！";
					flashinfo += RoomCommonData.privNotice;
					flashinfo += JavaScriptHelper.doGiftHtml("cup.png");
				} else {
					flashinfo += RoomCommonData.privNotice;
				}
				JavaScriptHelper.callLocalJavascript(RoomCommonData.PriMsgList, flashinfo, false);

				// Logged-out users also get a prompt with a login link in the private list.
				if (!RoomCommonData.isLogin) {
					// [主播] 亲～登录后就可以和我聊天哦～
					flashinfo = "";
					flashinfo += JavaScriptHelper.doHostChatHtml(RoomCommonData.HOST_NICK, RoomCommonData.HOST_ID);
					flashinfo += ":";
					flashinfo += "亲～登录后就可以和我聊天哦～";
					flashinfo += JavaScriptHelper.doUserLoginHtml("立即登录");
					JavaScriptHelper.callLocalJavascript(RoomCommonData.PriMsgList, flashinfo, false);
				}
				break;

			case RoomCommonData.ROOM_EXIT_REMOVE_VIEW:
				if (RoomCommonData.relLayout != null) {
					RoomCommonData.relLayout.removeAllViews();
				}
				// init is called whether or not there was a layout to clear.
				RoomCommonData.init();
				break;
			case 50: // 异地登录
				// The shared builder is reused by several codes; each one sets its own message
				// before creating a fresh dialog.
				RoomCommonData.VIDEOEXITDlgBuilder.setMessage("该账户在异地登录!").create().show();
				break;
			case RoomCommonData.HOST_OFFLINE:// 当前主播不在线
				RoomCommonData.VIDEOEXITDlgBuilder.setMessage("当前主播不在线!").create().show();
				break;
			case RoomCommonData.NETWORK_CONN_ERROR: // 网络连接失败
				RoomCommonData.VIDEOEXITDlgBuilder.setMessage("网络连接失败!").create().show();
				break;

			case RoomCommonData.UP_MIC:// 排麦成功
				flashinfo = "";
				flashinfo += JavaScriptHelper.doPromotionHtml("系统提示");
				flashinfo += " ";
				flashinfo += "你已排麦";
				JavaScriptHelper.callLocalJavascript(RoomCommonData.PubMsgList, flashinfo, false);

				RoomCommonData.isMIC = true;
				break;

			case RoomCommonData.DOWN_MIC: // 被下麦
				// Order matters: the mic dialog is closed first, then the flag and button return
				// to the queue-for-mic state, and only then is the notice posted.
				if (RoomCommonData.MICDlg != null && RoomCommonData.MICDlg.isShowing()) {
					RoomCommonData.MICDlg.dismiss();
				}

				RoomCommonData.isMIC = false;

				if (RoomCommonData.micBtn != null) {
					RoomCommonData.micBtn.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.a_room_mic_off, 0, 0);
					RoomCommonData.micBtn.setText("排麦");
				}

				flashinfo = "";
				flashinfo += JavaScriptHelper.doPromotionHtml("系统提示");
				flashinfo += " ";
				flashinfo += "你已被主播下麦";
				JavaScriptHelper.callLocalJavascript(RoomCommonData.PubMsgList, flashinfo, false);
				break;

			case 112: // 关闭登录和菜单弹窗
				RoomCommonData.LoginPop.dismiss();
				RoomCommonData.CtxMenuPop.dismiss();
				break;

			case RoomCommonData.HOST_PROFILE: // 查看主播资料
				// Analytics uses the activity held in RoomCommonData.mCtx, while the intent is
				// started from this call's context.
				MobclickAgent.onEvent(RoomCommonData.mCtx.getActivity(), "ivp_room_click_hostinfo", MobclickAgentEvent.getParam(RoomCommonData.mCtx.getActivity()));
				Intent intent = new Intent(context.getActivity(), IvpProfileActivity.class);
				intent.putExtra("nickname", RoomCommonData.roomCurrentNickname);
				intent.putExtra("uid", RoomCommonData.roomCurrentHostId);
				context.getActivity().startActivity(intent);
				break;
			case RoomCommonData.ORDER_MIC: // 显示排麦对话框
				RoomCommonData.MICDlg.show();
				break;

			case RoomCommonData.ENABLE_MIC: // 是否有麦序
				String isMic = args[1].getAsString();
				// Only the exact string "1" enables hasMIC; any other value disables it.
				if (isMic.equals("1")) {
					RoomCommonData.hasMIC = true;
				} else {
					RoomCommonData.hasMIC = false;
				}
				break;

			case RoomCommonData.ACTIONBAR_EXIT: // 显示退出对话框
				// Shows the exit dialog only if it is not already showing, so repeated taps do not
				// open it twice.
				if (!(RoomCommonData.EXITDlg != null && RoomCommonData.EXITDlg.isShowing())) {
					RoomCommonData.EXITDlg.show();
				}
				break;

			case RoomCommonData.KEY_BACK: // 返回键：依次关闭打开的窗口，最后弹出退出对话框
				// Back closes one thing per press: the exit dialog if it is showing, otherwise the
				// first visible panel in the order user list, gifts, colour bar, songs, more. The
				// exit dialog appears only when none of these is visible. With gifts and songs
				// both open, the first press hides gifts, the second hides songs and the third
				// shows the exit dialog.
				if (RoomCommonData.EXITDlg != null && RoomCommonData.EXITDlg.isShowing()) {
					RoomCommonData.EXITDlg.dismiss();
				} else {
					Log.d("ROOMSTATE", "roomState33 = 1");
					if (RoomCommonData.userlistView != null && RoomCommonData.userlistView.getVisibility() == View.VISIBLE) {
						RoomCommonData.userlistView.setVisibility(View.INVISIBLE);
					} else if (RoomCommonData.giftView != null && RoomCommonData.giftView.getVisibility() == View.VISIBLE) {
						RoomCommonData.giftView.setVisibility(View.INVISIBLE);
						// The gift button background is reset together with hiding the gift panel.
						RoomCommonData.GiftBtn.setBackgroundResource(R.drawable.a_chatgift);
					} else if (RoomCommonData.colorbarView != null && RoomCommonData.colorbarView.getVisibility() == View.VISIBLE) {
						RoomCommonData.colorbarView.setVisibility(View.INVISIBLE);
					} else if (RoomCommonData.songsView != null && RoomCommonData.songsView.getVisibility() == View.VISIBLE) {
						RoomCommonData.songsView.setVisibility(View.INVISIBLE);
					} else if (RoomCommonData.moreView != null && RoomCommonData.moreView.getVisibility() == View.VISIBLE) {
						RoomCommonData.moreView.setVisibility(View.INVISIBLE);
					} else {
						RoomCommonData.EXITDlg.show();
					}
				}
				break;

			case RoomCommonData.CHANGE_CHATROOM: // 切换房间
				// The user id and session come from CommonData's stored user info, while the
				// target room's details come from roomChange fields set earlier in RoomCommonData.
				CommonData.UserInfo userInfo = CommonData.getUserInfo(context.getActivity());
				Log.d("ROOMSTATE", "CHANGE_ROOM uid = " + userInfo.uid);
				CommonData.enterChatroom(context.getActivity(), userInfo.uid, RoomCommonData.roomChangeRoomId,
						RoomCommonData.roomChangeNickname, RoomCommonData.roomChangePubId, userInfo.sessionId,
						RoomCommonData.roomChangeLevel);
				break;

			case 113: // 统计点击主播空间
				MobclickAgent.onEvent(context.getActivity(), "ivp_room_click_vzone", MobclickAgentEvent.getParam(context.getActivity()));
				break;

			case RoomCommonData.LIVEROOM_FINISH: // 主播结束直播
				flashinfo = "";
				flashinfo += JavaScriptHelper.doPromotionHtml("系统提示");
				flashinfo += " ";
				flashinfo += "很遗憾 ";
				flashinfo += JavaScriptHelper.doHostChatHtml(RoomCommonData.HOST_NICK, RoomCommonData.HOST_ID);
				flashinfo += " 刚刚结束直播休息去了, 点击右上方档案按钮去看看Ta的靓照吧";
				JavaScriptHelper.callLocalJavascript(RoomCommonData.PubMsgList, flashinfo, false);
				break;

			case RoomCommonData.SHOW_TOAST:
				Toast.makeText(context.getActivity(), args[1].getAsString(), Toast.LENGTH_LONG).show();
				break;

			case RoomCommonData.HOST_SHARE_GONE:// 隐藏分享窗口
				goneShareLayout();
				break;

			case RoomCommonData.HOST_SHARE:// 弹出分享窗口
				// Kept in a field because the share click handlers read it later.
				nickname = args[1].getAsString();
				Log.d("IvpNativesLog", "nickname = " + nickname);
				showShareLayout(context.getActivity());
				break;

			case RoomCommonData.CHANGE_GIFTUID:// 设置当前送礼对象id
				String toUserId = args[1].getAsString();
				// Non-numeric text makes parseInt throw; the catch below then leaves
				// currentGiftUser unchanged.
				RoomCommonData.currentGiftUser = Integer.parseInt(toUserId);
				break;

			default:
				// Any code not handled above is reported as a lost connection.
				RoomCommonData.VIDEOEXITDlgBuilder.setMessage("当前网络断开连接！").create().show();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Logs a share click, builds the share panel on first use and makes it visible.
	 */
	private void showShareLayout(final Activity activity) {
		MobclickAgent.onEvent(activity, "ivp_room_click_share", MobclickAgentEvent.getParam(activity));
		if (shareLayout == null) {
			shareLayout = LayoutInflater.from(activity).inflate(R.layout.a_chatroom_share, null);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
			);
			// Margins scale with screen density: at density 2.0 the panel sits 76 px from the top
			// and 132 px from the right, anchored top-right.
			lp.topMargin = (int)(38.0f * CommonData.mCurDensity);
			lp.rightMargin = (int)(66.0f * CommonData.mCurDensity);
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			// The panel is laid over the activity's existing content; listeners are attached only
			// here, right after inflation, because they need the inflated views.
			activity.addContentView(shareLayout, lp);
			setOnClickListener(activity);
		}
		shareLayout.setVisibility(View.VISIBLE);
	}

	private void goneShareLayout() {
		if (shareLayout != null) {
			// GONE keeps the panel out of layout; nothing happens if it was never shown.
			shareLayout.setVisibility(View.GONE);
		}
	}

	private void doShare() {
		// Sends the Chatroom_shareto event to the AIR side with an empty level before each share
		// action.
		mContext.dispatchStatusEventAsync("Chatroom_shareto", "");
	}

	/**
	 * Finds the three share entries by view tag and wires each one to log an analytics event,
	 * notify the AIR side, and then act.
	 */
	private void setOnClickListener(final Activity activity) {
		floatColumnWeixin = (RelativeLayout) shareLayout.findViewWithTag("floatColumnWeixin");
		floatColumnWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "ivp_room_click_weixin", MobclickAgentEvent.getParam(activity));
				doShare();
				// The WeChat entry only shows a toast after notifying; no share screen opens.
				Toast.makeText(activity, "暂不支持微信分享!", Toast.LENGTH_SHORT).show();
			}
		});
		floatColumnSina = (RelativeLayout) shareLayout.findViewWithTag("floatColumnSina");
		floatColumnSina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "ivp_room_click_weibo", MobclickAgentEvent.getParam(activity));
				doShare();
				Intent it = new Intent(activity, IvpThirdpartShare.class);
				// The Weibo and QZone handlers differ only in shareTo, which is 0 here and 1 in
				// the QZone handler.
				it.putExtra("from", 1);
				it.putExtra("shareTo", 0);
				it.putExtra("nickname", nickname);
				it.putExtra("imgurl", "");
				activity.startActivity(it);
			}
		});
		floatColumnQZone = (RelativeLayout) shareLayout.findViewWithTag("floatColumnQZone");
		floatColumnQZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "ivp_room_click_qzone", MobclickAgentEvent.getParam(activity));
				doShare();
				Log.d("IvpNativesLog", "floatColumnQZone.setOnClickListener");
				Intent it = new Intent(activity, IvpThirdpartShare.class);
				it.putExtra("from", 1);
				it.putExtra("shareTo", 1);
				it.putExtra("nickname", nickname);
				it.putExtra("imgurl", "");
				activity.startActivity(it);
			}
		});

	}

}
