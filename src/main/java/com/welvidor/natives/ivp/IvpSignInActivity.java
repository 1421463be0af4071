/*
 * Shows a month of sign-in cells and a row of cumulative-reward items, and talks to a server
 * through three POST protocols. With a network, onStart reads the user id and runs
 * requestDataAndUpdateUI; its background step fills siginedDate with sorted day strings, and its
 * UI step builds CalenderAdapter from the server date and fills rewardBar through addAReward.
 * Tapping a day goes through SignIn to postASiginRequest, and tapping a reward goes through
 * SignInItemClickListener to postAddSignIn. Fields such as uid, sessionId, today, dateFormat,
 * siginedDate, feedBackDays and feedBackGeted carry state between these steps. The click listeners
 * exist only after the list request has filled that state.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.FilesUtil;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpSignInActivity extends Activity {
	String tag = "SignInActivity";
	Calendar calendar;
	private CalenderAdapter calendarAdapter;
	GridView gridView;
	/**
	 * days is the length of the month on screen and today is the 1-based day of the month; both
	 * are set by the CalenderAdapter constructors and compared with position + 1 throughout.
	 */
	int days, today;
	/**
	 * Holds the text after the last hyphen of each signed date, such as 07, sorted so that
	 * Arrays.binarySearch in getView works; it stays null until a non-empty list arrives.
	 */
	String[] siginedDate;
	LinearLayout rewardBar;
	/**
	 *  3天，8天，15天，累计签到
	 */
	int[] feedBackDays = new int[4];
	/**
	 * Entry i is true when reward i is finished; i follows the award list order, and in
	 * postAddSignIn it is the item's view id minus 1.
	 */
	boolean[] feedBackGeted = new boolean[4];
	/**
	 * The server's year-month-day string; postASiginRequest reuses its prefix up to the last
	 * hyphen to build the date it sends.
	 */
	String dateFormat = null;
	WaitingDialog dialog;
	private Toast toast;
	/**
	 * Frame animation on today's cell image, set by todayShow and started from
	 * onWindowFocusChanged.
	 */
	AnimationDrawable siginToday;
	AssetManager assetManager;

	private boolean canSiginNext = true;
	private boolean haveAnimation = false;
	boolean hasLogin = false;
	/**
	 * Read once in onCreate; onStart and getView treat 0 as no network.
	 */
	private int netWork;
	/**
	 * Starts as the number of signed dates in the last list response and rises by one after each
	 * successful sign; it is compared with the feedBackDays thresholds.
	 */
	private int totoalSiginDays = 0;
	/**
	 * Passed to startActivityForResult for the login screen and matched again in onActivityResult.
	 */
	public int requestCode = 2132;
	private int uid = -1;
	/**
	 * True when the tapped day is not today, so siginEasy leaves today's animation running.
	 */
	private boolean siginOtherDay = false;
	Handler handler = new Handler();
	/**
	 * Static, so it is shared by every instance; "-1" marks no session: an empty session is mapped
	 * to it, and postASiginRequest reloads the user data when it sees it.
	 */
	private static String sessionId = "-1";

	private static final int nThreadPoolSize = 5;
	/**
	 * One static pool of five threads for reward icon downloads, so at most five downloads run at
	 * once across instances.
	 */
	private static ExecutorService mExecutorService = Executors
			.newFixedThreadPool(nThreadPoolSize);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		// Views in this screen are looked up by tag with findViewWithTag rather than by id.
		View view = inflater.inflate(R.layout.a_sign_in_activity, null);
		setContentView(view);
		calendar = Calendar.getInstance();
		// The status is read only here, so a later change is seen only when onCreate runs again.
		netWork = HttpTools.getNetworkStatus(IvpSignInActivity.this);
		rewardBar = (LinearLayout) view.findViewWithTag("addRewardBar");
		gridView = (GridView) view.findViewWithTag("grd_sign_in_date");
		initRewardTips(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refreshes hasLogin and uid on each resume, so a login done on another screen is picked
		// up.
		getUid();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * hasLogin follows uid > 0; when not logged in, uid keeps its previous value, which starts at
	 * -1.
	 */
	private void getUid(){
		CommonData.UserInfo userinfo = CommonData.getUserInfo(this);
		hasLogin = (userinfo.uid > 0);
		if(hasLogin)
		uid = userinfo.uid;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The animation is started only when the window gains focus and a today cell has set
		// siginToday; the start is posted 100 ms later rather than run inline.
		if (haveAnimation && siginToday != null& hasFocus ) {
			handler.postDelayed(new Runnable() {
				public void run() {
					siginToday.start();
				}
			}, 100);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 0 means no network
		if (netWork != 0) {
			getUid();
			requestDataAndUpdateUI();			
		} else {
			// The no-argument adapter uses the device calendar, and getView paints every cell with
			// the same background because netWork is 0; no click listener is set, so taps do
			// nothing.
			calendarAdapter = new CalenderAdapter();
			gridView.setAdapter(calendarAdapter);
			showToast(getResources().getString(
					SystemUtils.getStringResourceId(R.string.sigin_fail)));
		}

	}

	/**
	 * Sends an analytics event named by content, with the parameters from MobclickAgentEvent.
	 */
	public void sendUserData(String content){
		MobclickAgent.onEvent(this,content,MobclickAgentEvent.getParam(this));
	}
	/**
	 * Runs the sign-list request off the UI thread behind a waiting dialog, then rebuilds the
	 * calendar and the reward bar, or shows the server message for other codes.
	 */
	public void requestDataAndUpdateUI() {
		AsyncTask<Void, Void, JSONObject> requestAndUpdateTask = new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (dialog == null) {
					dialog = new WaitingDialog(IvpSignInActivity.this);
					dialog.setDialogWindowStyle();
				}
				dialog.show();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				// The request carries uid as text, which is -1 when no user has logged in.
				JSONObject source = ProtocolUtils
						.getSiginListJsonObject(new StringBuilder()
								.append(uid).toString());
				sessionId = CommonData.getUserInfo(IvpSignInActivity.this).sessionId;
				if ("".equals(sessionId)) {
					sessionId = "-1";
				}
				JSONObject result = null;
				String re = HttpTools.post(IvpSignInActivity.this,
						ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_SIGIN_LIST), source.toString(),
						sessionId);
				Log.d(tag, "请求数据--" + source.toString());
				Log.d(tag, "服务器返回的数据--" + re);
				try {
					JSONObject obj = new JSONObject(re);
					int code = obj.getInt("code");
					// For code 200 the result is the "data" object, which has no "code" key, so
					// onPostExecute takes the calendar branch; other codes except 401 return the
					// whole response, whose "code" key leads to the toast branch; 401 and JSON
					// errors leave result null, and then nothing further is shown.
					if (code == 200) {
						obj = obj.getJSONObject("data");
						result = obj;
						JSONArray siginedList = obj
								.getJSONArray("signedDateList");
						// Only a non-empty list replaces siginedDate and totoalSiginDays; an empty
						// one keeps their earlier values.
						if (siginedList.length() != 0) {
							totoalSiginDays = siginedList.length();
							siginedDate = new String[siginedList.length()];
							String subdate = null;
							for (int i = 0; i < siginedList.length(); i++) {
								subdate = siginedList.getJSONObject(i)
										.getString("signedDate");
								// Keeps the text after the last hyphen; getView searches with
								// zero-padded two-digit keys, so only entries in that form are
								// matched.
								siginedDate[i] = subdate.substring(subdate
										.lastIndexOf("-") + 1, subdate.length());
								Log.d(tag, "已签日期：" + subdate);
							}
							// getView relies on this order, because binarySearch needs a sorted
							// array.
							Arrays.sort(siginedDate);
						}
					} else if (code == 401) {
						startActivity(new Intent(IvpSignInActivity.this,
								IvpUserLoginActivity.class));
					} else {
						result = obj;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}

			protected void onPostExecute(JSONObject result) {
				// The dialog was created in onPreExecute, so it is non-null here.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (result != null) {
					if (!result.has("code")) {
						try {
							dateFormat = result.getString("date");
							// Building the adapter from the server date makes today and days
							// follow the server's calendar rather than the device clock.
							calendarAdapter = new CalenderAdapter(dateFormat);
							gridView.setAdapter(calendarAdapter);
							// A fully transparent selector hides the default tap highlight on the
							// cells.
							gridView.setSelector(new ColorDrawable(0));
							gridView.setOnItemClickListener(new SignIn());
							JSONArray awardList = result
									.getJSONArray("accumuSignedAwardList");
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							LayoutInflater inflater = getLayoutInflater();
							final int w = 5;
							// pix2dip divides by the screen density, so 5 at density 2.0 gives 2
							// after int truncation.
							int interval = pix2dip(w);
							params.setMargins(interval, 0, 0, 0);
							// Clearing first keeps repeated refreshes from adding the items twice.
							rewardBar.removeAllViews();
							for (int i = 0; i < awardList.length(); i++) {
								JSONObject object = awardList.getJSONObject(i);
								String needDay = new StringBuilder(object
										.getString("accumuDay")).append("天")
										.toString();
								// The threshold is stored by list index for the check in
								// postASiginRequest.
								feedBackDays[i] = object.getInt("accumuDay");
								int type = object.getInt("unit");
								String giftid = object.getString("award");
								String giftNum;
								// Unit 0 shows the count as "x" plus the number, such as x3; any
								// other unit shows the number followed by 天.
								if (type == 0) {
									giftNum = "x"
											+ object.getString("awardCount");
								} else {
									giftNum = new StringBuilder(object
											.getString("awardCount")).append(
											"天").toString();
								}
								int geted = object.getInt("isFinished");
								//true: already finished
								//false: not finished yet.
								feedBackGeted[i] = (geted == 0) ? false : true;
								boolean signIned = (1 == geted) ? true : false;
								// rank becomes the item's view id; postASiginRequest looks items
								// up by ids 1 to 4, and SignInItemClickListener maps those ids to
								// event names.
								int rankAsId = object.getInt("rank");
								addAReward(params, inflater, giftid, giftNum,
										needDay, rankAsId, signIned);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						try {
							String tip = result.getString("message");
							showToast(tip);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		requestAndUpdateTask.execute();
	}

	/**
	 * Rebuilds the calendar for a year-month-day string without setting a click listener.
	 */
	public void updateGrideView(String date) {
		calendarAdapter = new CalenderAdapter(date);
		gridView.setAdapter(calendarAdapter);
	}

	/**
	 * One Toast is reused, so a new message replaces the text shown instead of queuing another
	 * toast.
	 */
	private void showToast(String content) {
		if (toast == null) {
			toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		} else {
			toast.setText(content);
		}
		toast.show();
	}

	/**
	 * Unlike getUid, this copies uid and the session even when the user is not logged in.
	 */
	private void initSessionIdAndUid() {
		CommonData.UserInfo userinfo = CommonData.getUserInfo(this);
		IvpSignInActivity.sessionId = userinfo.sessionId;
		uid = userinfo.uid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only for this screen's request code with an OK result and when hasLogin is
		// already true.
		if (this.requestCode == requestCode && resultCode == RESULT_OK && hasLogin) {
			initSessionIdAndUid();
			requestDataAndUpdateUI();
		}
	}

	private void initRewardTips(View view) {
		TextView rewardTipTxt = (TextView) view.findViewWithTag("rewardTip");
		SpannableStringBuilder sp = new SpannableStringBuilder(getResources()
				.getString(SystemUtils.getStringResourceId(R.string.sigin_tips)));// 给spannableString赋值
		// Fixed character ranges: characters 0 to 10 are drawn white and 11 to 15 in the other
		// colour, so the tips string needs at least 16 characters or setSpan throws.
		sp.setSpan(new ForegroundColorSpan(0xFFFEFB01), 11,
				16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);// 相应的下标形式设置属性 color 字体颜色
		sp.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 11,
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);// 相应的下标形式设置属性 color 字体颜色
		rewardTipTxt.setText(sp);
	}

	/**
	 * Handles day-cell taps: it either sends the user to log in or signs the tapped day.
	 */
	class SignIn implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Without a login it stops today's animation, drops the adapter and opens the login
			// screen for a result, with fromWhere set to 1.
			if (!hasLogin) {
				siginToday.stop();
				siginToday = null;
				calendarAdapter = null;
				haveAnimation = false;
				Intent intent = new Intent(IvpSignInActivity.this,
						IvpUserLoginActivity.class);
				intent.putExtra("fromWhere", 1);
				startActivityForResult(intent, requestCode);
			} else {
				if(view.getId() + 1 < today && canSiginNext){
					String content = "ivp_task_click_signin";
					// position is zero-based, so position + 1 is the day of the month; for
					// example, tapping position 4 when today is 9 signs day 5 and logs the re-sign
					// event.
					if((position + 1) != today) {
						siginOtherDay = true;
						content = "ivp_task_click_resignin";
					} else {
						siginOtherDay = false;
					}
					postASiginRequest(view, position + 1);
					sendUserData(content);
				}
			}
		}
	}

	/**
	 * Posts a sign request for one day, then updates the tapped cell and arms any reward whose
	 * threshold has now been reached.
	 */
	public void postASiginRequest(final View v, final int position) {
		AsyncTask<View, Void, JSONObject> requestAndUpdateTask = new AsyncTask<View, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
				if (dialog == null) {
					dialog = new WaitingDialog(IvpSignInActivity.this);
					dialog.setDialogWindowStyle();
				}
				dialog.show();
			}

			@Override
			protected JSONObject doInBackground(View... params) {
				StringBuilder sb = new StringBuilder();
				// Pads the day to two digits (5 becomes 05) and appends it after the dateFormat
				// prefix up to its last hyphen, giving the server's year and month with the tapped
				// day.
				if (position < 10) {
					sb.append("0");
				}
				sb.append(position);
				JSONObject jsonObj = ProtocolUtils.getSiginJsonObject(new StringBuilder().append(uid).toString(),
						new StringBuilder(dateFormat.substring(0, dateFormat
								.lastIndexOf("-") + 1)).append(sb.toString())
								.toString());
				Log.d(tag, "签到obj：" + jsonObj.toString());
				// If no session was loaded yet, uid and the session are read again before posting.
				if (sessionId.equals("-1")) {
					initSessionIdAndUid();
				}
				String result = HttpTools.post(IvpSignInActivity.this,
						ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_SIGIN_SOMEDAY), jsonObj.toString(),
						new StringBuilder().append(sessionId).toString());
				Log.d(tag, "签到结果：" + result);
				JSONObject obj = null;
				try {
					obj = new JSONObject(result);
				} catch (JSONException e) {
					obj = null;
					e.printStackTrace();
				}
				return obj;
			}

			protected void onPostExecute(JSONObject result) {
				dialog.dismiss();
				if (result != null) {
					try {
						String message = result.getString("message");
						showToast(message);
						int resultCode = result.getInt("code");
						// Codes 1001, 1002 and every code other than 200 only show the message.
						if (resultCode != 1001 && resultCode != 1002){
							if(resultCode == 200){
								// The count rises locally; each unfinished reward whose threshold
								// is now met starts its animation. For example, with thresholds 3,
								// 8 and 15 and a new count of 8, the items with ids 1 and 2
								// animate if they are unfinished.
								totoalSiginDays += 1;
								siginEasy(v);
								for (int i = 0; i < feedBackDays.length; i++) {
									if (feedBackGeted[i] == false
											&& totoalSiginDays >= feedBackDays[i]) {
										View layoutItem = rewardBar
												.findViewById(i + 1);//ID 1-4
										setAndStartAnimation(layoutItem);
									}
								}
							}							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		requestAndUpdateTask.execute(v);
	}

	/**
	 * Marks one cell as signed in place, without rebuilding the adapter.
	 */
	public void siginEasy(View view) {
		TextView record = (TextView) view
				.findViewWithTag("calender_sign_record");
		ImageView img = (ImageView) view.findViewWithTag("calender_sign_img");
		// The sign image is hidden only when the cell has one.
		if (img != null) {
			img.setVisibility(View.GONE);
			img.setBackgroundResource(R.drawable.a_sigin_tip_animation);
		}
		// Today's animation is stopped only when today itself was signed.
		if ((siginToday != null) && siginToday.isRunning() && !siginOtherDay) {
			siginToday.stop();
		}
		record.setText("已签");
		haveAnimation = false;
		record.setVisibility(View.VISIBLE);
		record.setTextColor(0xffffffff);
		TextView date = (TextView) view.findViewWithTag("calender_date");
		date.setTextColor(0xffffffff);
		view.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.a_sigined));
	}

	/**
	 * Closes the screen.
	 */
	public void onBackClicked(View view){
		finish();
	}

	/**
	 * Inflates one reward item, fills in its icon, the required days and the amount, adds it to
	 * rewardBar, and either greys it out or starts its gift animation.
	 */
	private void addAReward(LinearLayout.LayoutParams params, LayoutInflater inflater,
			String giftid, String giftNum, String needday, int rankAsId,
			boolean signIned) {
		View itemView = inflater.inflate(R.layout.a_gift, null);
		itemView.setOnClickListener(new SignInItemClickListener());
		ImageView imgbg = (ImageView) itemView.findViewWithTag("giftImg");
		if (assetManager == null) {
			assetManager = getAssets();
		}
		// Gift id "0" uses the bundled gold icon; other ids use "<id>.png" in CommonData.PNG_DIR,
		// which is downloaded from CommonData.pngFilePath when the file is missing.
		if ("0".equals(giftid)) {
			imgbg.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.a_icon_gold));
		} else {
			String filename = new StringBuilder().append(giftid)
					.append(".png").toString();
			String pngFileDir = new StringBuilder().append(CommonData.PNG_DIR)
					.append(filename).toString();
			String pngFileUrl = new StringBuilder().append(
					CommonData.pngFilePath).append(filename).toString();
			if (!isFileExist(pngFileDir)) {
				final DownPng downPng = new DownPng(pngFileUrl, filename);
				final ImageView icon = imgbg;
				final String iconFile = pngFileDir;
				// The download runs on the pool; the icon is set on the UI thread once it ends.
				mExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							String re = downPng.call().toString();// return 1or 0
							if (re.equals("1")) {
								final Bitmap bm = BitmapFactory.decodeFile(iconFile);
								if (bm != null) {
									// The bitmap is decoded on the pool thread, and handler,
									// created with the activity, posts only the setImageBitmap
									// call.
									handler.post(new Runnable() {
										@Override
										public void run() {
											icon.setImageBitmap(bm);
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				Bitmap bm = BitmapFactory.decodeFile(pngFileDir);
				if (bm != null) {
					imgbg.setImageBitmap(bm);
				}
			}
		}

		TextView showDay = (TextView) itemView.findViewWithTag("txtNeedDays");
		showDay.setText(needday);
		TextView mount = (TextView) itemView.findViewWithTag("txtRewardMount");
		mount.setText(giftNum);
		itemView.setLayoutParams(params);
		itemView.setId(rankAsId);
		itemView.setTag(rankAsId);
		rewardBar.addView(itemView);
		// Adds a separator after every item except the one with rank 4.
		if (rankAsId != 4) {
			newImg(params);
		}
		// Drops the trailing 天 to get the number, so "15天" gives 15.
		String singleDay = needday.substring(0, needday.length() - 1);// to int for Integer.parseInt(x);
		// A finished item is greyed out for a logged-in user; otherwise its animation starts once
		// the number of signed dates reaches the threshold, for example 8 dates against a
		// threshold of 8.
		if(signIned&&hasLogin){
			disableALayout(itemView);
		}else{
			if (siginedDate != null && siginedDate.length >= Integer.parseInt(singleDay)) {
				setAndStartAnimation(itemView);
			}
		}
	}

	/**
	 * Replaces the background with the gift animation and starts it; postAddSignIn reads it back
	 * with getBackground to stop it.
	 */
	private void setAndStartAnimation(View view) {
		view.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.a_sigin_get_gift_animation));
		AnimationDrawable getGift = (AnimationDrawable) view.getBackground();
		getGift.start();
	}

	/**
	 * Changes the margins of the params object that the reward items also use, so items added
	 * afterwards get a left margin of 5.
	 */
	private void newImg(LinearLayout.LayoutParams imglayout) {
		ImageView separator = new ImageView(this);
		imglayout.setMargins(5, 0, 0, 0);
		separator.setLayoutParams(imglayout);
		separator.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.a_sigin_gift_next));
		rewardBar.addView(separator);
	}

	/**
	 * Dims a claimed reward: images get alpha 100 out of 255, text colours use alpha 0x4C, and the
	 * view is disabled.
	 */
	private void disableALayout(View v) {
		ImageView fg = (ImageView) v.findViewWithTag("giftImg");
		fg.setAlpha(100);
		TextView txt_reward = (TextView) v.findViewWithTag("txtNeedDays");
		int color = 0x4CFFFFFF;
		txt_reward.setTextColor(color);
		TextView txtRewardMount = (TextView) v
				.findViewWithTag("txtRewardMount");
		txtRewardMount.setTextColor(color);
		ImageView textbg = (ImageView) v.findViewWithTag("daysBg");
		textbg.setAlpha(100);
		v.setEnabled(false);
	}
	/**
	 * Posts a claim for the reward with the given rank and, on code 200, stops the item's
	 * animation and marks it finished.
	 */
	public void postAddSignIn(final String rank, final View v) {
		AsyncTask<Void, Void, JSONObject> addSiginTask = new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
				if (dialog == null) {
					dialog = new WaitingDialog(IvpSignInActivity.this);
					dialog.setDialogWindowStyle();
				}
				dialog.show();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject con = ProtocolUtils.getAddSiginJsonObject(new StringBuilder().append(uid).toString(), rank);
				String result = HttpTools.post(IvpSignInActivity.this,
						ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_SIGIN_TOTAL), con.toString(),
						sessionId);
				JSONObject resultObj = null;
				try {
					resultObj = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return resultObj;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				dialog.dismiss();
				if (result != null) {
					try {
						int result_ok = result.getInt("code");
						String msg = result.getString("message");
						showToast(msg);
						AnimationDrawable getGift = (AnimationDrawable) v
								.getBackground();
						// The item changes only when the claim returned 200 and its gift animation
						// is running, that is, only when setAndStartAnimation had armed it.
						if (result_ok == 200
								&& getGift != null && getGift.isRunning()) {
							getGift.stop();
							getGift.setAlpha(100);
							disableALayout(v);
							// Marking it finished keeps later sign-ins from starting its animation
							// again.
							feedBackGeted[v.getId() - 1] = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		addSiginTask.execute();
	}

	/**
	 * Divides by the density and truncates: 5 at density 1.5 gives 3.
	 */
	public int pix2dip(int t) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (t / scale);
	}

	private static boolean isFileExist(String fileName) {
		File f = new File(fileName);
		return f.exists();
	}

	/**
	 * Downloads fileUrl into CommonData.PNG_DIR under fileName and returns "1" on success or "0"
	 * on any exception.
	 */
	private static class DownPng implements Callable<Object> {
		private final String fileUrl;
		private final String fileName;

		DownPng(String fileUrl, String fileName) {
			this.fileUrl = fileUrl;
			this.fileName = fileName;
		}

		@Override
		public Object call() throws Exception {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			File file = null;
			boolean ok = false;
			try {
				URL url = new URL(fileUrl);
				conn = (HttpURLConnection) url
						.openConnection();
				// 设置用户代理
				String userAgent = System.getProperty("http.agent");
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				file = new File(new StringBuilder()
						.append(CommonData.PNG_DIR).append(fileName).toString());
				file.createNewFile();
				fos = new FileOutputStream(file);
				byte[] b = new byte[1024]; // 缓冲1KB
				int len = 0;
				while ((len = is.read(b)) != -1) {
					fos.write(b, 0, len);
					fos.flush();
				}
				fos.close();
				fos = null;
				// ok is set only after the full copy and close, so the finally block deletes the
				// file whenever an exception cut the download short.
				ok = true;
				return "1";
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			} finally {
				FilesUtil.closeQuietly(fos);
				FilesUtil.closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
				if (!ok && file != null) {
					file.delete();
				}
			}
		}
	}

	class CalenderAdapter extends BaseAdapter {

		public CalenderAdapter() {
			// This constructor uses the device calendar as it stands.
			days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			today = calendar.get(Calendar.DAY_OF_MONTH);
		}

		public CalenderAdapter(String date) {
			String[] datearray = date.split("-");
			// Calendar months are zero-based, hence the -1: for parts year, 5 and 7, the month
			// index is 4 and today is 7.
			calendar.set(Integer.parseInt(datearray[0]),
					Integer.parseInt(datearray[1]) - 1,
					Integer.parseInt(datearray[2]));
			days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			today = Integer.parseInt(datearray[2]);
		}

		@Override
		public int getCount() {
			// Rounds up to whole weeks: 30 days give 35 cells and 28 give 28; cells past days keep
			// blank date text because of the position < days check.
			return (days % 7 == 0) ? days : (7 - (days % 7) + days);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Days after today are disabled, so tapping them fires no click.
		 */
		public boolean isEnabled(int position) {
			if (position + 1 > today) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if (position + 1 == today) {
					convertView = getLayoutInflater().inflate(
							R.layout.a_item_calender_today, null);
				} else {
					convertView = getLayoutInflater().inflate(
							R.layout.a_item_calender, null);
				}
			}
			if (position < days) {
				TextView date = (TextView) convertView
						.findViewWithTag("calender_date");
				date.setText(new StringBuilder().append((position + 1))
						.toString());
			}
			// Three cases decide the styling: no network, not logged in, and logged in with the
			// signed list checked.
			if (netWork == 0) {
				convertView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.a_sign_befor));
			} else if (!hasLogin) {
				if (position + 1 == today) {
					todayShow(convertView);
				} else if (position + 1 < today) {
					convertView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.a_sign_befor));
					TextView record = (TextView) convertView
							.findViewWithTag("calender_sign_record"); 
					record.setText(getResources().getString(
							SystemUtils.getStringResourceId(R.string.sigin_lose)));
				} else if (position + 1 > today) {
					convertView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.a_sigin_future));
				}
			} else {
				TextView record = (TextView) convertView
						.findViewWithTag("calender_sign_record");
				if (position + 1 < today) {
					// Zero-pads the day, such as 05, so it matches the form stored in siginedDate.
					StringBuilder sb = new StringBuilder();
					if (position + 1 < 10) {
						sb.append("0");
					}
					sb.append(position + 1);
					if (siginedDate != null
							&& siginedDate.length > 0
							&& Arrays.binarySearch(siginedDate, sb.toString()) >= 0) {
						TextView date = (TextView) convertView
								.findViewWithTag("calender_date");
						date.setTextColor(0xffffffff);
						record.setText(getResources().getString(
								SystemUtils.getStringResourceId(R.string.sigin_done_2)));
						record.setTextColor(0xffffffff);
						convertView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.a_sigined));
					} else {
						record.setText(getResources().getString(
								SystemUtils.getStringResourceId(R.string.sigin_lose)));
						convertView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.a_sign_befor));
					}
				} else if (position + 1 == today) {
					StringBuilder sb = new StringBuilder();
					if (position + 1 < 10) {
						sb.append("0");
					}
					sb.append(position + 1);
					if (siginedDate != null
							&& siginedDate.length != 0
							&& Arrays.binarySearch(siginedDate, sb.toString()) >= 0) {
						record.setText(getResources().getString(
								SystemUtils.getStringResourceId(R.string.sigin_done_2)));
						record.setVisibility(View.VISIBLE);
						record.setTextColor(0xffffffff);
						ImageView img = (ImageView) convertView
								.findViewWithTag("calender_sign_img");
						img.setVisibility(View.GONE);
						TextView date = (TextView) convertView
								.findViewWithTag("calender_date");
						date.setTextColor(0xffffffff);
						convertView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.a_sigined));
					} else {
						todayShow(convertView);
					}
				} else {
					convertView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.a_sigin_future));
				}
			}

			return convertView;
		}

		/**
		 * Shows today's unsigned state and records its animation in siginToday, with haveAnimation
		 * set, for onWindowFocusChanged.
		 */
		private void todayShow(View convertView) {
			ImageView img = (ImageView) convertView
					.findViewWithTag("calender_sign_img");
			img.setBackgroundResource(R.drawable.a_sigin_tip_animation);
			convertView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.a_signin_today));
			siginToday = (AnimationDrawable) img.getBackground();
			haveAnimation = true;
		}
	}

	/**
	 * Handles taps on reward items by logging an event and, for a logged-in user, posting a claim
	 * for that item's id.
	 */
	private class SignInItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			String content = "ivp_task_click_3days";
			// Ids 1 to 4 select the event name; any other id keeps the 3-day name.
			switch (id) {
			case 1:
				content = "ivp_task_click_3days";
				break;
			case 2:
				content = "ivp_task_click_8days";
				break;
			case 3:
				content = "ivp_task_click_15days";
				break;
			case 4:
				content = "ivp_task_click_alldays";
			default:
				break;
			}
			sendUserData(content);
			// Only a logged-in user sends the claim; the event is logged either way.
			if (hasLogin) {
				postAddSignIn(String.valueOf(id), v);
			}
		}

	}

}
