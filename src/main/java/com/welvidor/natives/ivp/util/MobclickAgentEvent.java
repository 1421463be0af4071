/*
 * Collects the event identifiers that screens pass on when logging user actions, plus one helper,
 * getParam, that builds the attribute map sent with them. The constants are plain strings grouped
 * by screen: the login page, self info, self center, tasks, host lists, photo zone and wall, the
 * main "M" screen and its sidebar, VIP and coin purchase, the live room, photos, settings and
 * rankings. Values follow a lowercase pattern of "ivp_", a screen segment, an action segment such
 * as "cli", "click", "slide" or "longcli", then the target. getParam reads the current user
 * through CommonData.getUserInfo and CommonData.appVersion and turns them into string values. It
 * keeps no state between calls.
 */
package com.welvidor.natives.ivp.util;

import android.content.Context;

import com.welvidor.natives.ivp.CommonData;

import java.util.HashMap;
import java.util.Map;

/**
 * Everything here is static and there is no instance state, so callers use the constants and
 * getParam straight from the class. The string value, not the constant name, is the event id.
 * Several groups below have names that differ from their values, so a search for an id seen in
 * reports must use the value.
 */
public class MobclickAgentEvent {

	/**
	 * In this login group each value is simply the constant name in lowercase.
	 */
	public static final String IVP_LOG_SUCCEED = "ivp_log_succeed";// 登录成功
	public static final String IVP_SIGNUP_SUCCEED = "ivp_signup_succeed";// 注册成功
	public static final String IVP_LOG_QQ = "ivp_log_qq";// 登录qq按钮点击
	public static final String IVP_LOG_WEIBO = "ivp_log_weibo";// 登录微博按钮点击
	public static final String IVP_LOG_CLICK_SIGNUP = "ivp_log_click_signup";// 注册按钮

	/**
	 * The values match the lowercased names except IVP_SELFINFO_CLI_VIP, whose value ends in
	 * "buyvip" rather than "vip".
	 */
	public static final String IVP_SELFINFO_CLI_MODIFY = "ivp_selfinfo_cli_modify";// 编辑信息
	public static final String IVP_SELFINFO_CLI_VIP = "ivp_selfinfo_cli_buyvip";// vip
	public static final String IVP_SELFINFO_CLI_CHARGE = "ivp_selfinfo_cli_charge";// 查看金币
	public static final String IVP_SELFINFO_CLI_FOLLOW = "ivp_selfinfo_cli_follow";// 主播关注数-关注主播列表
	public static final String IVP_SELFINFO_CLI_FANS = "ivp_selfinfo_cli_fans";// 主播关注数-我的粉丝列表
	public static final String IVP_SELFINFO_CLI_SETT = "ivp_selfinfo_cli_sett";// 设置

	/**
	 * Each "_ONLINE" constant is a different string from its plain counterpart, so the two entries
	 * are counted as separate events even where they lead to the same kind of page.
	 */
	public static final String IVP_SELFCENT_CLI_LIVE = "ivp_selfcent_cli_live";// 直播间
	public static final String IVP_SELFCENT_CLI_HISTORY = "ivp_selfcent_cli_history";// 历史观看
	public static final String IVP_SELFCENT_CLI_ACT = "ivp_selfcent_cli_act";// 活动消息
	public static final String IVP_SELFCENT_CLI_INFO = "ivp_selfcent_cli_info";// 个人信息缩略包
	public static final String IVP_SELFCENT_CLI_LIVE_ONLINE = "ivp_selfcent_cli_live_online";// 我的直播间
	public static final String IVP_SELFCENT_CLI_ACT_ONLINE = "ivp_selfcent_cli_act_online";// 我的活动消息
	public static final String IVP_SELFCENT_CLI_HISTORY_ONLINE = "ivp_selfcent_cli_histroy_online";// 历史观看

	/**
	 * The sign-in names use "SIGIN", but their values start with "ivp_task_click_". The value for
	 * IVP_TASK_CLI_DEFAULT adds "first". The day milestones appear in the values as digits:
	 * "3days", "8days", "15days", and "alldays" for a full month.
	 */
	public static final String IVP_TASK_CLI_DEFAULT = "ivp_task_cli_first_default";// 任务默认进入
	public static final String IVP_SIGIN_SIGIN = "ivp_task_click_signin";// 签到
	public static final String IVP_SIGIN_RESIGIN = "ivp_task_click_resignin";// 补签
	public static final String IVP_SIGIN_THREEDAY = "ivp_task_click_3days";// 签到3天
	public static final String IVP_SIGIN_EIGTHDAY = "ivp_task_click_8days";// 签到8天
	public static final String IVP_SIGIN_FIFTEENDAY = "ivp_task_click_15days";// 签到15天
	public static final String IVP_SIGIN_FULLDAY = "ivp_task_click_alldays";// 签满全部天数

	/**
	 * The star, fresh and hot groups each pair an "_online" id written with "cli" with an item id
	 * written with "click", so the two action spellings must be kept as they are when comparing
	 * ids.
	 */
	public static final String IVP_STAR_CLICK_STAR_ONLINE = "ivp_star_cli_star_online";// 我的点赞主播
	public static final String IVP_STAR_CLICK_ITEM = "ivp_star_click_item";// 点赞item

	public static final String IVP_FRESH_CLICK_FRESH_ONLINE = "ivp_fresh_cli_fresh_online";// 我的最新主播
	public static final String IVP_FRESH_CLICK_ITEM = "ivp_fresh_click_item";// 最新item

	public static final String IVP_HOT_CLICK_HOT_ONLINE = "ivp_hot_cli_hot_online";// 我的热门主播
	public static final String IVP_HOT_CLICK_ITEM = "ivp_hot_click_item";// 热门item

	/**
	 * Top and bottom buttons on the activity info page get separate ids, so a vote started from
	 * either place is counted on its own.
	 */
	public static final String IVP_ACTINFO_CLI_BTMBTN = "ivp_actinfo_cli_btmbtn";// 活动美女投票底部点击
	public static final String IVP_ACTINFO_CLI_TOPBTN = "ivp_actinfo_cli_topbtn";// 活动美女投票点击

	public static final String IVP_NEWS_CLI_LIST = "ivp_news_cli_list";// newsItem
	public static final String IVP_ACT_CLICK_ITEM = "ivp_act_click_item";// 活动消息item

	/**
	 * Follow counts on the host info page and on the zone page use different ids
	 * (IVP_HOSTINFO_FOLLOWLIST and IVP_ZONE_CLI_FOLLOWLIST), so the same tap is reported per
	 * screen.
	 */
	public static final String IVP_FOLLOWLIST_FOLLOW = "ivp_followlist_follow";// 关注列表的关注
	public static final String IVP_FOLLOWLIST_CANCEL_FOL = "ivp_followlist_cancel_fol";// 取消关注
	public static final String IVP_HOSTINFO_FOLLOW = "ivp_hostinfo_follow";// 主播详细信息关注主播
	public static final String IVP_HOSTINFO_FOLLOWLIST = "ivp_hostinfo_followlist";// 关注数量
	public static final String IVP_HOSTINFO_FANSLIST = "ivp_hostinfo_fanslist";// 粉丝数量
	public static final String IVP_HOSTINFO_CLI_PHOTOS = "ivp_hostinfo_cli_photos";// 查看所有照片
	public static final String IVP_HOSTINFO_CLI_ZONE = "ivp_hostinfo_cli_zone";// 查看照片墙

	/**
	 * Not every name in this group matches its value. IVP_ZONE_CLI__PUB_CAMERA has a double
	 * underscore but maps to "ivp_zone_cli_pub_camera", and IVP_ZONE_CLI_PUB_RROMPIC maps to
	 * "ivp_zone_cli_pub_frompic".
	 */
	public static final String IVP_ZONE_CLI_PUB = "ivp_zone_cli_pub";// 告诉我新鲜事正文按钮
	public static final String IVP_ZONE_CLI_BACKGROUND = "ivp_zone_cli_background";// 换照片墙正文按钮
	public static final String IVP_ZONE_CLI_BACKGROUND_FROMPIC = "ivp_zone_cli_background_frompic";// 从相册增加换照片墙
	public static final String IVP_ZONE_CLI_BACKGROUND_CAMERA = "ivp_zone_cli_background_camera";// 从相机换照片墙
	public static final String IVP_ZONE_CLI__PUB_CAMERA = "ivp_zone_cli_pub_camera";// 发布新鲜事从相机
	public static final String IVP_ZONE_CLI_PUB_RROMPIC = "ivp_zone_cli_pub_frompic";// 发布新鲜事从相册
	public static final String IVP_ZONE_CLI_FOLLOWLIST = "ivp_zone_cli_followlist";// 关注数
	public static final String IVP_ZONE_CLI_FANLIST = "ivp_zone_cli_fanlist";// 粉丝数
	public static final String IVP_ZONE_CLI_COMMENT = "ivp_zone_cli_comment";// 留言按钮
	public static final String IVP_ZONE_CLI_LIKE = "ivp_zone_cli_like";// 赞按钮
	public static final String IVP_ZONE_CLI_VOICE = "ivp_zone_cli_voice";// 语音按钮
	public static final String IVP_ZONE_CLI_FLOWER = "ivp_zone_cli_flower";// 送花按钮在我的空间
	public static final String IVP_ZONE_CLI_PIC = "ivp_zone_cli_pic";// 图片按钮
	public static final String IVP_ZONE_CLI_ALLCOMMENT = "ivp_zone_cli_allcomment";// 查看全部新鲜事在个人空间

	/**
	 * The wall group repeats the zone actions (comment, like, voice, flower, pic, allcomment)
	 * under the "wall" segment. The same action therefore produces a different id depending on
	 * which screen it happens on.
	 */
	public static final String IVP_WALL_CLI_COMMENT = "ivp_wall_cli_comment";// 铅笔
	public static final String IVP_WALL_CLI_LIKE = "ivp_wall_cli_like";// 爱心
	public static final String IVP_WALL_CLI_VOICE = "ivp_wall_cli_voice";// 音符
	public static final String IVP_WALL_CLI_ALLCOMMENT = "ivp_wall_cli_allcomment";// 查看全部评论
	public static final String IVP_WALL_CLI_FLOWER = "ivp_wall_cli_flower";// 送花按钮在照片墙
	public static final String IVP_WALL_CLI_PIC = "ivp_wall_cli_pic";// 图片按钮
	public static final String IVP_WALL_CLI_HOSTPHOTO = "ivp_wall_cli_hostphoto";// 主播照片


	// M界面所有入口
	public static final String IVP_M_CLICK_BANBTN = "ivp_m_click_banbtn";
	/**
	 * The main screen ids use the "m" segment. "CLICK" names map to "click" values and "CLI" names
	 * map to "cli" values, so both spellings appear within this one group.
	 */
	public static final String IVP_M_SLIDE_BAN = "ivp_m_slide_ban";// 左滑停留在banbar上
	public static final String IVP_M_CLICK_BAN = "ivp_m_click_ban"; // 常规点击banbar现有的广告位
	public static final String IVP_M_CLI_FRESH = "ivp_m_cli_fresh";
	public static final String IVP_M_CLI_FRESH_ONLINE = "ivp_m_cli_fresh_online";
	public static final String IVP_M_CLI_FRESH_ITEM = "ivp_m_cli_fresh_item";
	public static final String IVP_M_CLI_HOT_ONLINE = "ivp_m_cli_hot_online";
	public static final String IVP_M_CLI_HOT_ITEM = "ivp_m_cli_hot_item";
	public static final String IVP_M_CLI_STAR_ONLINE = "ivp_m_cli_star_online";
	public static final String IVP_M_CLI_STAR_ITEM = "ivp_m_cli_star_item";
	public static final String IVP_M_CLI_NEWS = "ivp_m_cli_news";
	public static final String IVP_M_CLI_CENTER = "ivp_m_cli_center";
	public static final String IVP_M_CLI_MYINFO = "ivp_m_cli_myinfo";
	/**
	 * The refresh event is one shared id for the new, hot and star tabs, so which tab was
	 * refreshed cannot be told from the id alone.
	 */
	public static final String IVP_M_REFRESH = "ivp_m_refresh"; // 主播tab下拉刷新：新鲜，最热，数字主播点击，（不包括用户自己的频道）
	public static final String IVP_M_CLICK_HOT = "ivp_m_click_hot";// 主播：最热，点击频道，进入直播间
	public static final String IVP_M_CLICK_STAR = "ivp_m_click_star";// 主播：数字主播，点击频道，进入直播间
	public static final String IVP_M_CLI_CHECK = "ivp_m_cli_check"; // 触发了检查更新弹窗
	public static final String IVP_M_CLI_TASK_ENTRANCE = "ivp_m_cli_task_entrance";//点击首页任务入口
	public static final String IVP_M_CLI_TOP = "ivp_m_cli_top";//右边更多列表页概率数据
	public static final String IVP_M_CLICK_BTMBAR = "ivp_m_click_btmbar";//首页banbar点击概率
	public static final String IVP_M_CLICK_LOGIN = "ivp_m_click_login";//侧边栏点击登录
	/**
	 * The "_rig_cli_" ids belong to the sidebar. They are distinct from similar ids elsewhere, for
	 * example IVP_M_RIG_CLI_CHARGE versus IVP_SELFINFO_CLI_CHARGE, so the same destination reached
	 * from different entry points is counted separately.
	 */
	public static final String IVP_M_RIG_CLI_MYZONE = "ivp_m_rig_cli_myzone";//侧边栏点击我的空间
	public static final String IVP_M_RIG_CLI_LOGIN = "ivp_m_rig_cli_login";//侧边栏登录成功..
	public static final String IVP_M_RIG_CLI_SIGNIN = "ivp_m_rig_cli_signin";//侧边栏点击签到
	public static final String IVP_M_RIG_CLI_CHARGE = "ivp_m_rig_cli_charge";//侧边栏点击金币充值
	public static final String IVP_M_RIG_CLI_VIP = "ivp_m_rig_cli_vip";//侧边栏点击VIP
	public static final String IVP_M_RIG_CLI_GIFT = "ivp_m_rig_cli_gift";//侧边栏点击我的礼物
	public static final String IVP_M_RIG_CLI_PHOTO = "ivp_m_rig_cli_photo";//侧边栏点击我的相册
	public static final String IVP_M_RIG_CLI_ABOUTME = "ivp_m_rig_cli_aboutme";//侧边栏点击我关注的
	public static final String IVP_M_RIG_CLI_WALL = "ivp_m_rig_cli_wall";//侧边栏点击我的照片墙
	public static final String IVP_M_RIG_CLI_NEWS = "ivp_m_rig_cli_news";//侧边栏点击我的新鲜事
	public static final String IVP_M_RIG_CLI_SET = "ivp_m_rig_cli_set";//侧边栏点击设置
	public static final String IVP_M_RIG_CLI_PUB = "ivp_m_rig_cli_pub";//侧边栏点击告诉我新鲜事
	public static final String IVP_M_RIG_CLI_UPGRATE = "ivp_m_rig_cli_upgrate";//侧边栏点击检查更新
	public static final String IVP_M_RIG_CLI_LOGOUT = "ivp_m_rig_cli_logout";//侧边栏点击注销

	// VIP购买
	public static final String IVP_BUYVIP_1M = "ivp_vip_click_1m"; // vip1个月
	/**
	 * The VIP names start with BUYVIP, but the values use "ivp_vip_click_" followed by the month
	 * count and "m". The order button maps to "ivp_vip_click_order".
	 */
	public static final String IVP_BUYVIP_3M = "ivp_vip_click_3m"; // vip3个月
	public static final String IVP_BUYVIP_6M = "ivp_vip_click_6m"; // vip6个月
	public static final String IVP_BUYVIP_12M = "ivp_vip_click_12m"; // vip12个月
	public static final String IVP_BUYVIP_BUY = "ivp_vip_click_order"; // vip订购

	// 直播间充值
	public static final String IVP_CLICK_CHARGE = "ivp_click_charge"; // 充值按钮
	/**
	 * The value suffix is the amount from the trailing comment. IVP_CHARGE_10 is declared out of
	 * numeric order, which has no effect because only the string values matter.
	 */
	public static final String IVP_CHARGE_20 = "ivp_charge_20"; // 20元
	public static final String IVP_CHARGE_30 = "ivp_charge_30"; // 30元
	public static final String IVP_CHARGE_50 = "ivp_charge_50"; // 50元
	public static final String IVP_CHARGE_10 = "ivp_charge_10"; // 10元
	public static final String IVP_CHARGE_100 = "ivp_charge_100"; // 100元
	public static final String IVP_CHARGE_200 = "ivp_charge_200"; // 200元

	/**
	 * These three ids have no screen segment. They are separate strings from the room and main
	 * screen ids with similar names, such as IVP_ROOM_CLICK_MORE and IVP_M_CLI_TOP.
	 */
	public static final String IVP_CLICK_MORE = "ivp_click_more"; // 更多按钮
	public static final String IVP_CLICK_TOP = "ivp_click_top"; // 排行榜按钮
	public static final String IVP_CLICK_SIGNIN = "ivp_click_signin"; // 签到按钮

	public static final String IVP_ROOM_RESIDENCE_TIME = "ivp_room_residence_time"; // 直播间停留时间
	public static final String IVP_ROOM_CLICK_SHORTCUT = "ivp_room_click_shortcut"; // 快捷礼物
	/**
	 * The slide ids and the click ids for the same panel are different strings
	 * (IVP_ROOM_SLIDE_MEMLIST versus IVP_ROOM_CLICK_MEMLIST), so opening the member list by swipe
	 * and by tap are told apart.
	 */
	public static final String IVP_ROOM_SLIDE_MEMLIST = "ivp_room_slide_memlist"; // 成员
	public static final String IVP_ROOM_SLIDE_PRIVATE = "ivp_room_slide_private"; // 私信
	public static final String IVP_ROOM_SLIDE_CHATLOG = "ivp_room_slide_chatlog"; // 聊天记录
	public static final String IVP_ROOM_SLIDE_RANKING = "ivp_room_slide_ranking"; // 排行榜
	public static final String IVP_ROOM_CLICK_LOGIN = "ivp_room_click_login"; // 登录按钮
	public static final String IVP_ROOM_CLI_PRIVATE_LOGIN = "ivp_room_cli_private_login"; // 登录(私信)按钮
	public static final String IVP_ROOM_CLICK_VZONE = "ivp_room_click_vzone"; // V免
	public static final String IVP_ROOM_CLICK_APPLY_SPEAK = "ivp_room_click_apply_speak"; // 申请发言
	public static final String IVP_ROOM_CLICK_NICK = "ivp_room_click_nick"; // 点击聊天昵称
	public static final String IVP_ROOM_CLICK_CHATBTN = "ivp_room_click_chatbtn"; // 聊天按钮
	public static final String IVP_ROOM_CLICK_SENDBTN = "ivp_room_click_sendbtn"; // 发送按钮
	public static final String IVP_ROOM_CLICK_MEMLIST = "ivp_room_click_memlist"; // 点击成员
	/**
	 * Private chat, whisper and gift each have one id under "memlist" and one under "nickopts".
	 * Each pair reports the same action started from the member list or from a chat nickname.
	 */
	public static final String IVP_ROOM_MEMLIST_CHAT = "ivp_room_memlist_chat"; // 私聊
	public static final String IVP_ROOM_MEMLIST_GIFTBOX = "ivp_room_memlist_giftbox"; // 送礼
	public static final String IVP_ROOM_MEMLIST_WHISPER = "ivp_room_memlist_whisper"; // 开私
	public static final String IVP_ROOM_CLOSE_MEMLIST = "ivp_room_close_memlist"; // 关闭成员列表
	public static final String IVP_ROOM_CLOSE_SHORTCUT = "ivp_room_close_shortcut"; // 关闭快捷礼物
	public static final String IVP_ROOM_CLICK_MORE_SONG = "ivp_room_click_more_song"; // 点歌
	public static final String IVP_ROOM_CLICK_MORE_CHARGER = "ivp_room_click_more_chager"; // 充值
	public static final String IVP_ROOM_NICKOPTS_CHAT = "ivp_room_nickopts_chat"; // 私聊
	public static final String IVP_ROOM_NICKOPTS_WHISPER = "ivp_room_nickopts_whisper"; // 开私
	public static final String IVP_ROOM_NICKOPTS_GIFT = "ivp_room_nickopts_gift"; // 送礼物
	/**
	 * The value inserts "click" ("ivp_room_gift_click_charge"). The coin charge is reported under
	 * different ids from the gift box, from the "more" menu (IVP_ROOM_CLICK_MORE_CHARGER) and from
	 * IVP_CLICK_CHARGE.
	 */
	public static final String IVP_ROOM_GIFT_CHARGE = "ivp_room_gift_click_charge"; // 充值
	public static final String IVP_ROOM_CLOSE_GIFTBOX = "ivp_room_close_giftbox"; // 关闭送礼盒
	public static final String IVP_ROOM_SEND_SHORTCUT = "ivp_room_send_shortcut"; // 发送快捷礼物
	public static final String IVP_ROOM_CHARGE_CANCEL = "ivp_room_charge_cancel"; // 取消充值
	public static final String IVP_ROOM_CHARGE_CONFIRM = "ivp_room_charge_confirm"; // 确认充值
	public static final String IVP_ROOM_CLICK_MORE = "ivp_room_click_more"; // "更多"
	/**
	 * The numeric suffix is the gift count per send. The bare IVP_ROOM_CLI_AMOUNT is a separate
	 * string from every suffixed one, and declaration order (the 1-gift id comes last) has no
	 * effect.
	 */
	public static final String IVP_ROOM_CLI_AMOUNT_99 = "ivp_room_cli_amount_99"; // 一次99个礼物
	public static final String IVP_ROOM_CLI_AMOUNT_999 = "ivp_room_cli_amount_999"; // 一次999个礼物
	public static final String IVP_ROOM_CLI_AMOUNT_5 = "ivp_room_cli_amount_5"; // 一次送出5个
	public static final String IVP_ROOM_CLI_AMOUNT_10 = "ivp_room_cli_amount_10"; // 一次10个礼物
	public static final String IVP_ROOM_CLI_AMOUNT_520 = "ivp_room_cli_amount_520"; // 一次520个礼物
	public static final String IVP_ROOM_CLI_AMOUNT_1314 = "ivp_room_cli_amount_1314"; // 一次1314个礼物
	public static final String IVP_ROOM_CLI_AMOUNT_3344 = "ivp_room_cli_amount_3344"; // 一次3344个礼物
	public static final String IVP_ROOM_CLI_AMOUNT = "ivp_room_cli_amount"; // 购买礼物的次数（连续点击）
	public static final String IVP_ROOM_CLI_AMOUNT_1 = "ivp_room_cli_amount_1"; // 送出1个
	/**
	 * These room share ids have a parallel set on the photo screen, IVP_PIC_CLICK_SHARE, QZONE,
	 * WEIBO and WEIXIN, whose values differ only in the "pic" segment.
	 */
	public static final String IVP_ROOM_CLICK_QZONE = "ivp_room_click_qzone"; // 分享到qq空间
	public static final String IVP_ROOM_CLICK_WEIBO = "ivp_room_click_weibo"; // 分享到微博
	public static final String IVP_ROOM_CLICK_WEIXIN = "ivp_room_click_weixin"; // 分享到微信
	public static final String IVP_ROOM_CLICK_SHARE = "ivp_room_click_share"; // 触发分享
	public static final String IVP_ROOM_CLICK_HOSTINFO = "ivp_room_click_hostinfo";// 点击进入主播信息
	public static final String IVP_ROOM_CLICK_GIFTBOX = "ivp_room_click_giftbox";// 单开进入送礼
	public static final String IVP_ROOM_CLICK_GIFT = "ivp_room_click_gift";// 点击礼物

	// 收藏图片墙
	public static final String IVP_HOSTPHOTOS_CLICK = "ivp_hostphotos_click";
	/**
	 * IVP_VIEWHOSTPICTURE_SEEANDCOMMENT maps to a "hostphotos" value, so by value it sits with the
	 * click and slide ids above rather than with its name.
	 */
	public static final String IVP_HOSTPHOTOS_SLIDE = "ivp_hostphotos_slide";
	public static final String IVP_VIEWHOSTPICTURE_SEEANDCOMMENT = "ivp_hostphotos_cli_comment";
	// 自定义相册
	public static final String IVP_HOSTINFO_UPLOADMYPIC = "ivp_hostinfo_cli_loadpic";// 上传图片
	/**
	 * IVP_HOSTINFO_UPLOADMYPIC maps to "loadpic". The mixed-case camera and photoList names map to
	 * the lowercase "camera" and "album".
	 */
	public static final String IVP_HOSTINFO_upload_camera = "ivp_hostinfo_cli_camera"; // 从相机上传
	public static final String IVP_HOSTINFO_upload_photoList = "ivp_hostinfo_cli_album";// 从相册上
	public static final String IVP_PIC_CLI_FLOWER = "ivp_pic_cli_flower";
	/**
	 * The flower suffixes 1, 9 and 99 are separate ids from the bare IVP_PIC_CLI_FLOWER, so a
	 * flower tap and the chosen count can be reported as different events.
	 */
	public static final String IVP_PIC_CLI_FLOWER_1 = "ivp_pic_cli_flower_1";
	public static final String IVP_PIC_CLI_FLOWER_9 = "ivp_pic_cli_flower_9";
	public static final String IVP_PIC_CLI_FLOWER_99 = "ivp_pic_cli_flower_99";
	public static final String IVP_PIC_CLI_VOICE = "ivp_pic_cli_voice";
	public static final String IVP_PIC_CLI_HOSTPHOTO = "ivp_pic_cli_hostphoto";
	public static final String IVP_PIC_CLI_PIC = "ivp_pic_cli_pic";
	public static final String IVP_PIC_CLI_LIKE = "ivp_pic_cli_like";
	public static final String IVP_PIC_CLI_MORE = "ivp_pic_cli_more";
	public static final String IVP_PIC_CLICK_SHARE = "ivp_pic_click_share";
	public static final String IVP_PIC_CLICK_QZONE = "ivp_pic_click_qzone";// 分享到qq空间
	public static final String IVP_PIC_CLI_SAVEPIC = "ivp_pic_cli_savepic";// 保存到相册
	public static final String IVP_PIC_CLI_SEND = "ivp_pic_cli_send";// 发送
	public static final String IVP_PIC_CLICK_WEIBO = "ivp_pic_click_weibo";
	public static final String IVP_PIC_CLICK_WEIXIN = "ivp_pic_click_weixin";
	/**
	 * The COMMENTHOSTPICTURE names map to "ivp_commentpic_cli_" values, with "pub" for the send
	 * button and "write" for typing.
	 */
	public static final String IVP_COMMENTHOSTPICTURE_CLICK_POSTBTN = "ivp_commentpic_cli_pub";// 主播照片墙评论发送
	public static final String IVP_COMMENTHOSTPICTURE_CLICK_EDT = "ivp_commentpic_cli_write";// 输入框输入内容

	// 上传自定义图片
	public static final String IVP_HOSTUPLOADPICTURE_WRITEDISCRIBLE_WITE = "ivp_describeppic_cli_write";
	/**
	 * The HOSTUPLOADPICTURE names map to "ivp_describeppic_cli_" values: "write" for the
	 * description field and "pub" for posting.
	 */
	public static final String IVP_HOSTUPLOADPICTURE_WRITEDISCRIBLE_POST = "ivp_describeppic_cli_pub";
	public static final String IVP_EDITPIC_CLI_BACK = "ivp_editpic_cli_back";//编辑页面点击叉.
	public static final String IVP_EDITPIC_CLI_CANCEL = "ivp_editpic_cli_cancel";//编辑页面点击取消.
	public static final String IVP_EDITPIC_CLI_CONFIRM = "ivp_editpic_cli_comfirm";//编辑页面点击'确定'.
	public static final String IVP_EDITPIC_CLI_PREVIEW = "ivp_editpic_cli_preview";//编辑页面点击预览
	/**
	 * This is the only id in the class that uses "longcli" as its action segment, marking a long
	 * press rather than a tap.
	 */
	public static final String IVP_EDITPIC_LONGCLI_RECORD = "ivp_editpic_longcli_record";//编辑页面长按录制声音.

	// 我的页签
	public static final String IVP_SZF_CLI_CONFIRM = "ivp_szf_cli_confirm";// 开通升至分
	public static final String IVP_ZFB_CLI_CONFIRM = "ivp_zfb_cli_confirm";// 支付升至宝
	// 补rich数据埋点
	public static final String IVP_CHARGE1_CLI_NEXT = "ivp_charge1_cli_next"; // 按下下一步
	public static final String IVP_CHARGE2_CLI_NEXT = "ivp_charge2_cli_next"; // 充值页面返回

	// 设备相关操作
	public static final String IVP_SET_CLI_FEEDBACK = "ivp_set_cli_feedback";//设置页面意见反馈按钮
	/**
	 * Feedback uses the "set" segment while the other settings ids use "sett". The prompt switch
	 * is reported as two separate ids for on and off, not as one id carrying a state.
	 */
	public static final String IVP_SETT_TURN_PROMPT_OFF = "ivp_sett_turn_prompt_off";//设置页面点关闭消息提示
	public static final String IVP_SETT_TURN_PROMPT_ON = "ivp_sett_turn_prompt_on";//设置页面点开启消息提示
	public static final String IVP_SETT_CLICK_ABOUT = "ivp_sett_click_about";//设置页面关于按钮点击
	public static final String IVP_SETT_CLICK_CHECKVER = "ivp_sett_click_checkver";//设置页面检查更新按钮点击

	// 关注列表 排行榜 相关
	public static final String IVP_RANKING_GIFTSTAR = "ivp_top_click_gift"; // 礼物之星
	/**
	 * The ranking names use RANKING, but every value here starts with "ivp_top_". The this-week
	 * and last-week values also contain "gift", which ties them to the gift star list.
	 */
	public static final String IVP_RANKING_RICHER = "ivp_top_click_richer"; // 富豪榜
	public static final String IVP_RANKING_STAR = "ivp_top_click_star"; // 点赞之星
	public static final String IVP_RANKING_CLICK_THISWEEK = "ivp_top_click_gift_thisweek"; // 本周
	public static final String IVP_RANKING_CLICK_LASTWEEK = "ivp_top_click_gift_lastweek"; // 上周
	public static final String IVP_RANKING_DAYLIST = "ivp_top_click_day"; // 日榜
	public static final String IVP_RANKING_WEEKLIST = "ivp_top_click_week"; // 周榜
	public static final String IVP_RANKING_MONTHLIST = "ivp_top_click_month"; // 月榜

	/**
	 * These are the slide counterparts of the click ids above. RANKING_SLIDE_MONTHKLIST maps to
	 * "ivp_top_slide_month", and RANKING_SLIDE_THISTWEEK maps to "ivp_top_slide_gift_thisweek".
	 */
	public static final String IVP_RANKING_SLIDE_DAYLIST = "ivp_top_slide_day"; // 日榜
	public static final String IVP_RANKING_SLIDE_WEEKLIST = "ivp_top_slide_week"; // 周榜
	public static final String IVP_RANKING_SLIDE_MONTHKLIST = "ivp_top_slide_month"; // 月榜
	public static final String IVP_RANKING_SLIDE_LASTWEEK = "ivp_top_slide_gift_lastweek"; // 上周
	public static final String IVP_RANKING_SLIDE_THISTWEEK = "ivp_top_slide_gift_thisweek"; // 本周

	// 用户获取RichLevel的数据
	public static Map<String, String> getParam(Context mContext) {
		// A new HashMap is built on each call, so a caller may add its own keys without affecting
		// other events. Every value is stored as a String, with numbers converted through
		// String.valueOf or literal text.
		Map<String, String> param = new HashMap<String, String>();
		// CommonData.getUserInfo is called again for each field read here and in the bucket chain
		// below, rather than being cached in a local variable.
		if (CommonData.getUserInfo(mContext).uid == -1) { // 用户未登录
			param.put("richLevel", "-1");
		} else {
			param.put("richLevel", String.valueOf(CommonData.getUserInfo(mContext).richLevel));
		}
		// HashMap accepts null values, so if CommonData.appVersion is null the key is still
		// present with a null value.
		param.put("app_version", CommonData.appVersion);
		// The balance is bucketed whether or not the user is logged in, and each upper bound is
		// inclusive. Example: money 100 gives "1", 101 gives "2", 250 gives "2", and 0 or any
		// negative value gives "0".
		if (CommonData.getUserInfo(mContext).money <= 0) {
			param.put("remain_amout", "0");
		} else if (CommonData.getUserInfo(mContext).money <= 100) {
			param.put("remain_amout", "1");
		} else if (CommonData.getUserInfo(mContext).money <= 500) {
			param.put("remain_amout", "2");
		} else if (CommonData.getUserInfo(mContext).money <= 1000) {
			param.put("remain_amout", "3");
		} else if (CommonData.getUserInfo(mContext).money <= 5000) {
			param.put("remain_amout", "4");
		} else if (CommonData.getUserInfo(mContext).money <= 10000) {
			param.put("remain_amout", "5");
		} else if (CommonData.getUserInfo(mContext).money <= 30000) {
			param.put("remain_amout", "6");
		} else if (CommonData.getUserInfo(mContext).money <= 50000) {
			param.put("remain_amout", "7");
		} else if (CommonData.getUserInfo(mContext).money <= 100000) {
			param.put("remain_amout", "8");
		} else if (CommonData.getUserInfo(mContext).money <= 300000) {
			param.put("remain_amout", "9");
		} else if (CommonData.getUserInfo(mContext).money <= 500000) {
			param.put("remain_amout", "10");
		} else if (CommonData.getUserInfo(mContext).money <= 1000000) {
			param.put("remain_amout", "11");
		} else if (CommonData.getUserInfo(mContext).money > 1000000) {
			param.put("remain_amout", "12");
		}
		// The map holds "richLevel", "app_version" and "remain_amout".
		return param;
	}

}
