/*
 * Shows the paged comment list for one picture and lets the logged-in user post a new comment.
 * onCreate reads the picture and host ids from the launching intent, builds the list and asks for
 * the first page. Pulling up loads the next page from the running offset `start`; pulling down
 * resets the offset and sets flag_clearData, so the next parsed page replaces the list. Each list
 * request and each post runs in an AsyncTask that makes the HTTP call in the background and turns
 * the reply into a status string. onPostExecute handles that string on the UI thread by showing a
 * toast, opening the login screen, or parsing the reply into `data` and refreshing the adapter.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.CommentInfo;
import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.CountTextWatcherNew;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpCommentsHostPictureActivity extends Activity {

	private String tag = "IvpCommentsHostPictureActivity";
	private Button btn_commit;
	private TextView txtTextNumShow;
	private EditText edt_comment;
	/**
	 * Maximum comment length. It is the denominator of the character counter and the limit in
	 * resetFilter's LengthFilter; twice this value is also passed to CountTextWatcherNew.
	 */
	private int MAX_LENGTH = 50;
	private View rootView;
	private Toast toast;
	private ListView commentsList;
	private List<CommentInfo> data;
	private AsyncImageLoader mImageLoader;
	/**
	 * Read from the intent extras "photoId" and "hostId"; each is -1 when its extra is absent.
	 */
	private int pictureId, hostId;
	protected WaitingDialog dialog;
	private MyListAdapter adapter;
	// 下拉刷新控件
	private PullToRefreshView mPullView;
	/**
	 * Page size sent with every list request.
	 */
	private int MAXREQUESTNUM = 10;
	/**
	 * Offset of the next page. parseJsonToList adds the size of each parsed page, so after two
	 * full pages of 10 it is 20.
	 */
	private int start = 0;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, so only one list request runs at a time
	 * and a gesture made meanwhile sends nothing.
	 */
	private boolean isRequest = false;
	/**
	 * Set when a reply holds an empty commentList; requestCommentsOfPicture reads it only while a
	 * request is running.
	 */
	private boolean noDataOnServer = false;// 服务端没有更多数据
	/**
	 * Request code for the login screen opened from onPostInfoToServerClicked, matched in
	 * onActivityResult.
	 */
	private final int RECODE_LOGIN = 1032;
	
	/**
	 * Set by pull-down refresh and reset by parseJsonToList after clearing `data`, so the old rows
	 * stay visible until the new page arrives. An empty reply skips parsing and leaves the flag
	 * set.
	 */
	private boolean flag_clearData;//删除数据的操作

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = getLayoutInflater().inflate(R.layout.activity_ivp_comment,
				null);
		setContentView(rootView);
		initAsycImageLoader();
		pictureId = getIntent().getIntExtra("photoId", -1);
		hostId = getIntent().getIntExtra("hostId", -1);
		// finish() only schedules closing the screen, so the rest of onCreate still runs.
		if (pictureId == -1) {
			showToast("数据传输异常，稍后再试");
			finish();
		}

		findViews();

		data = new ArrayList<CommentInfo>();
		adapter = new MyListAdapter();
		commentsList.setAdapter(adapter);
		commentsList.setOnItemClickListener(itemListener);

		// `start` is still 0 here, so this fetches the first page.
		requestCommentsOfPicture(start);

	}

	private void requestCommentsOfPicture(int starts) {

		// While a request is running, a second call sends nothing. If the server has already
		// reported no more data, it just stops both pull indicators.
		if (isRequest) {
			if (noDataOnServer) {
				mPullView.onFooterRefreshComplete();
				mPullView.onHeaderRefreshComplete();
			}
		} else {
			new AsyncTask<Integer, Void, String>() {

				// Holds the page from doInBackground, so parsing and changes to `data`, which the
				// adapter reads, happen on the UI thread.
				JSONArray pending;

				@Override
				protected void onPreExecute() {
					isRequest = true;
				}

				@Override
				protected void onPostExecute(String result) {
					mPullView.onFooterRefreshComplete();
					mPullView.onHeaderRefreshComplete();
					isRequest = false;
					// A null result means the reply could not be read as JSON, and nothing is
					// shown.
					if (result != null) {
						if (result.startsWith("msg:")) {
							String msg = result.substring("msg:".length(),
									result.length());
							showToast(msg);
						} else if ("notify".equals(result)) {
							if (pending != null) {
								try {
									parseJsonToList(pending);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							adapter.notifyDataSetChanged();
						} else if (result.startsWith("start:")) {
							String msg = result.substring("start:".length(),
									result.length());
							showToast(msg);
							startActivity(new Intent(
									IvpCommentsHostPictureActivity.this,
									IvpUserLoginActivity.class));
						}
					}
				}

				@Override
				protected String doInBackground(Integer... params) {
					String status;
					// Only sent to the server as the offset. parseJsonToList advances the field
					// `start`, not this value.
					int begin = params[0];
					CommonData.UserInfo user = CommonData
							.getUserInfo(IvpCommentsHostPictureActivity.this);
					JSONObject content = ProtocolUtils.getPictureCommentsObject(
							user.uid, pictureId, begin, MAXREQUESTNUM);

					String returnstr = HttpTools
							.post(getApplicationContext(), ProtocolUtils
									.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_LISTCOMMENTS), content.toString(),user.sessionId);
					logger("content--" + content.toString());
					logger("返回结果--" + returnstr);
					try {
						JSONObject retObject = new JSONObject(returnstr);
						int code = retObject.getInt("code");

						// A 401 reply becomes "start:" plus the message, any other non-200 code
						// becomes "msg:" plus the message, and 200 becomes "notify". For example,
						// {"code":200,"data":{"commentList":[]}} yields "notify" with `pending`
						// null, so onPostExecute only refreshes the adapter.
						if (401 == code) {
							String msg = retObject.getString("message");
							status = "start:" + msg;
						}else if (code != 200) {
							String msg = retObject.getString("message");
							status = "msg:" + msg;
						}else {
							JSONObject object = retObject.getJSONObject("data");
							JSONArray Comments = object
									.getJSONArray("commentList");

							if (Comments.length() > 0) {
								pending = Comments;
							} else {
								noDataOnServer = true;
							}
							status = "notify";
						}

					} catch (JSONException e) {
						// Also reached when the reply is not JSON or lacks a key that the getters
						// require.
						status = null;
						e.printStackTrace();
					}

					return status;
				}
			}.execute(starts);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The static count on IvpImageSwitchActivity changes only when at least one comment is
		// loaded, so an empty list leaves it as it was.
		if (IvpImageSwitchActivity.tvNum != null
				&& !(data.size() == 0)) {
			IvpImageSwitchActivity.info.setCommentsNum(data.size());
			IvpImageSwitchActivity.tvNum.setText(data.size() + "");
		}
		MobclickAgent.onPause(this);
	}

	/**
	 * Each element needs "avatar", "nickName", "comment" and a numeric "commentUserId" string. A
	 * non-numeric id throws NumberFormatException, which the callers' JSONException handlers do
	 * not catch.
	 */
	private void parseJsonToList(JSONArray Comments) throws JSONException {
		String avatar, name, words;
		int userId;
		if(flag_clearData){
			data.clear();
			flag_clearData = false;
		}
		int len = Comments.length();
		// The offset grows by the whole page size before any element is read.
		start = start + len;
		for (int i = 0; i < len; i++) {
			JSONObject obj = Comments.getJSONObject(i);
			avatar = obj.getString("avatar");
			name = obj.getString("nickName");
			words = obj.getString("comment");
			userId = Integer.parseInt(obj.getString("commentUserId"));
			CommentInfo info = new CommentInfo(avatar, name, words,
					userId);
			data.add(info);
		}
	}

	private void findViews() {

		btn_commit = (Button) rootView.findViewWithTag("btn_commit_comment");
		txtTextNumShow = (TextView) rootView.findViewWithTag("txtTextNumber");
		txtTextNumShow.setText("0/" + MAX_LENGTH);
		commentsList = (ListView) rootView.findViewWithTag("comment_list_comments");
		commentsList.setSelector(new ColorDrawable(android.R.color.transparent));
		edt_comment = (EditText) rootView.findViewWithTag("edt_comment");
		edt_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendUserData("ivp_commentpic_cli_write");
			}
		});

		// The watcher gets the button, the field, the counter view, MAX_LENGTH and twice
		// MAX_LENGTH.
		edt_comment
				.addTextChangedListener(new CountTextWatcherNew(btn_commit,
						edt_comment, txtTextNumShow, MAX_LENGTH,
						MAX_LENGTH * 2));

		mPullView = (PullToRefreshView) rootView
				.findViewWithTag("pull_refresh_view");
		mPullView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					// 上拉加载
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						requestCommentsOfPicture(start);
					}
				});

		mPullView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Offset and flag change even if a request is already running and this
						// call then sends nothing.
						start = 0;
						flag_clearData = true;
						requestCommentsOfPicture(start);
					}
				});

	}

	/** 重置字数显示和输入长度限制 */
	private void resetFilter() {
		txtTextNumShow.setText("0/" + MAX_LENGTH);
		// Replaces every filter on the field with this single length limit.
		InputFilter[] filter = { new InputFilter.LengthFilter(MAX_LENGTH) };
		edt_comment.setFilters(filter);
	}

	/* 异步加载图片 */
	private void initAsycImageLoader() {
		mImageLoader = new AsyncImageLoader(new OnImageLoadListener() {

			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl,
					int position) {
				// Finds the row by the position tag that setImageView set. A recycled row already
				// carries a newer position, so a late bitmap for the old position finds no view
				// and is dropped.
				ImageView iv = (ImageView) rootView.findViewWithTag(position);
				if (iv != null && null != bitmap && !bitmap.isRecycled()) {
					iv.setImageBitmap(bitmap);
				}

			}
		});
	};

	/* 设置图片 */
	private void setImageView(ImageView iv, String imgUrl, int position) {
		// A cached bitmap is shown at once. Otherwise the view is blanked so a recycled row does
		// not show the previous user's avatar, and the loader fetches by position.
		Bitmap bitmap = mImageLoader.loadBitmapFromCache(imgUrl);
		iv.setTag(position);
		if (bitmap != null && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
		} else {
			iv.setImageBitmap(null);
			mImageLoader.loadBitmap(imgUrl, position);
		}
	};

	public void onBackClicked(View v) {
		finish();
	}

	public void showToast(String content) {
		// One Toast is reused, so quick messages replace each other instead of queueing.
		if (toast == null) {
			toast = Toast.makeText(IvpCommentsHostPictureActivity.this,
					content, Toast.LENGTH_SHORT);
		} else {
			toast.setText(content);
		}
		toast.show();
	}

	public void logger(String content) {
		Log.d(tag, content);
	}

	public void sendUserData(String content) {
		// Sends the event name with the parameters from MobclickAgentEvent.getParam.
		MobclickAgent.onEvent(IvpCommentsHostPictureActivity.this, content,
				MobclickAgentEvent.getParam(this));
	}

	public void onPostInfoToServerClicked(View v) {
		sendUserData("ivp_commentpic_cli_pub");
		SystemUtils.hideKeyBord(IvpCommentsHostPictureActivity.this, edt_comment);
		String content = edt_comment.getText().toString();
		CommonData.UserInfo user = CommonData.getUserInfo(this);
		// A uid of 0 or less counts as not logged in. The typed text stays in the field while the
		// login screen opens.
		if (user.uid <= 0) {
			Intent intent = new Intent(this, IvpUserLoginActivity.class);
			intent.putExtra("fromWhere", 2);
			startActivityForResult(intent, RECODE_LOGIN);
		} else {
			if (TextUtils.isEmpty(content)) {
				showToast(getResources().getString(
						SystemUtils.getStringResourceId(2131165438)));
			} else {
				postCommentToServer(content);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful login only the pending text is logged; the comment is not posted
		// again automatically.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RECODE_LOGIN:
				logger(edt_comment.getText().toString());
				break;

			default:
				break;
			}
		}
	}

	private void postCommentToServer(String content) {
		new AsyncTask<String, Void, String>() {

			// Shadows the method parameter; doInBackground fills it from params[0].
			String content = "";
			JSONArray pending;

			@Override
			protected void onPreExecute() {
				// One dialog is created and reused for every post.
				if (dialog == null) {
					dialog = new WaitingDialog(IvpCommentsHostPictureActivity.this);
					dialog.setDialogWindowStyle();
				}
				dialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Runs after a successful post, restoring the counter to "0/50" and a
				// 50-character length filter.
				if (result != null) {
					// After a successful post, the reply's commentList replaces the whole list.
					// `start` restarts at 0, so a reply of 8 comments leaves it at 8.
					if ("done".equals(result)) {
						if (pending != null) {
							start = 0;
							data.clear();
							try {
								parseJsonToList(pending);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						resetFilter();
						edt_comment.setText("");
						adapter.notifyDataSetChanged();
					} else if (result.startsWith("msg:")) {
						String msg = result.substring("msg:".length(),
								result.length());
						showToast(msg);
					} else if ("relogin".equals(result)) {
						showToast("session超时");
						startActivity(new Intent(IvpCommentsHostPictureActivity.this,
								IvpUserLoginActivity.class));
					}
				}
			}

			@Override
			protected String doInBackground(String... params) {
				String status;

				content = params[0];
				CommonData.UserInfo user = CommonData.getUserInfo(IvpCommentsHostPictureActivity.this);
				JSONObject contentObj = ProtocolUtils.getCommentPictureObject(
						user.uid, pictureId, hostId, content);
				logger("request object::" + contentObj.toString());

				String resultStr = HttpTools.post(
						IvpCommentsHostPictureActivity.this, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_COMMENTAPICTURE),
						contentObj.toString(),user.sessionId);

				logger("get data::" + resultStr);

				try {
					JSONObject returnObj = new JSONObject(resultStr);
					int code = returnObj.getInt("code");
					// A 401 reply becomes "relogin", any other non-200 code becomes "msg:" plus
					// the message, and 200 becomes "done".
					if (code != 200) {
						if (401 == code) {
							status = "relogin";
						} else {
							String msg = returnObj.getString("message");
							status = "msg:" + msg;
						}
					} else {
						JSONArray returnArray = returnObj.getJSONObject("data")
								.getJSONArray("commentList");
						// If a successful post returns an empty list, noDataOnServer is set and
						// the list is kept; the input is still cleared.
						if (returnArray != null && returnArray.length() > 0) {
							
							pending = returnArray;
						} else {
							noDataOnServer = true;
						}
						status = "done";
					}

				} catch (JSONException e) {
					e.printStackTrace();
					status = null;
				}

				return status;
			}

		}.execute(new String[] { content });

	}

	/**
	 * Reads `data` directly; getItem and getItemId return the position, not the comment.
	 */
	class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Each new row looks up its child views by tag once and stores them in a ViewHolder
			// kept in the row's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.a_item_comment, null);
				holder.avatar = (ImageView) convertView
						.findViewWithTag("img_avatar");
				holder.userName = (TextView) convertView
						.findViewWithTag("userName");
				holder.says = (TextView) convertView
						.findViewWithTag("userComment");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CommentInfo comment = data.get(position);
			
			// The position doubles as the tag the image callback uses to find this row's avatar
			// view.
			setImageView(holder.avatar, comment.getAvatarUrl(),
					position);
			holder.userName.setText(comment.getName());
			holder.says.setText(comment.getWords());

			return convertView;
		}

	}

	public final class ViewHolder {
		public ImageView avatar;
		public TextView userName;
		public TextView says;
	}

	/**
	 * Tapping a row opens that commenter's profile, passing "uid" and "nickname".
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			CommentInfo ci = data.get(arg2);
			Intent it = new Intent(IvpCommentsHostPictureActivity.this,
					IvpProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("uid", ci.getUid());
			bundle.putString("nickname", ci.getName());
			it.putExtras(bundle);
			startActivity(it);

		}
	};

}
