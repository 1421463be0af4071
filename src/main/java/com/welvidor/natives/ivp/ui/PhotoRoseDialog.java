/*
 * Shows a dialog of three fixed rose quantities for one photo and sends the chosen count to the
 * server. Each button records an analytics event and calls requestPhotoRoseFromServer, which posts
 * the request on a worker thread and hands the reply to the handler on the dialog's thread. On
 * success the handler merges the gift into the photo's sorted rose records, raises its total,
 * refreshes the optional count view and notifies the optional listener. A low-balance code opens
 * the payment screen. mRoseNum carries the chosen count from the click through the thread to the
 * handler.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.IvpChoosePayWayActivity;
import com.welvidor.natives.ivp.entity.PhotoCommentInfo;
import com.welvidor.natives.ivp.entity.RoseRecordInfo;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRoseDialog extends AlertDialog{
	
	private static final String TAG = "PhotoRoseDialog";
	private int mMyUid;
	private Context mContext;
	/**
	 * Only shown in the txt_price view; the request sends the count alone, not a price.
	 */
	private int ROSE_PRICE = 80;
	private int[] ROSE_NUM = {1, 9, 99};
	private int mRoseNum = 0;
	
	private PhotoCommentInfo mPhotoCommentInfo;
	private TextView mRoseNumView;
	private UpdateRoseListListener mListener;
	
	private Toast toast;
	
	public PhotoRoseDialog(Context context, PhotoCommentInfo info, TextView roseNumView) {
		super(context);
		mContext = context;
		mPhotoCommentInfo = info;
		mRoseNumView = roseNumView;
	}
	
	public PhotoRoseDialog(Context context, PhotoCommentInfo info, TextView roseNumView, UpdateRoseListListener listener) {
		super(context);
		mContext = context;
		mPhotoCommentInfo = info;
		mRoseNumView = roseNumView;
		mListener = listener;
	}
	
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setCanceledOnTouchOutside(true);
		
		// The uid is read once here and reused by the request thread and by the record merge.
		mMyUid = CommonData.getUserInfo(mContext).uid;
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.a_photo_dialog_send_rose, null);
		
		// Views are looked up by tag, so the layout must tag these views with these exact strings
		// or the casts below get null.
		TextView txtPrice = (TextView) view.findViewWithTag("txt_price");
		txtPrice.setText("" + ROSE_PRICE);
	
		Button btnNum1 = (Button) view.findViewWithTag("btn_num_1");
		btnNum1.setText("" + ROSE_NUM[0]);
		btnNum1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_pic_cli_flower_1", MobclickAgentEvent.getParam(mContext));	
					
				requestPhotoRoseFromServer(ROSE_NUM[0]);
			}
		});
		
		Button btnNum2 = (Button) view.findViewWithTag("btn_num_2");
		btnNum2.setText("" + ROSE_NUM[1]);
		btnNum2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_pic_cli_flower_9", MobclickAgentEvent.getParam(mContext));	
				
				requestPhotoRoseFromServer(ROSE_NUM[1]);
			}
		});		
		
		Button btnNum3 = (Button) view.findViewWithTag("btn_num_3");
		btnNum3.setText("" + ROSE_NUM[2]);
		btnNum3.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_pic_cli_flower_99", MobclickAgentEvent.getParam(mContext));	
								
				requestPhotoRoseFromServer(ROSE_NUM[2]);
			}
		});			
		
		setContentView(view);
	}
	
	/**
	 * Put in msg.arg1 so the handler can tell this request's replies apart; msg.what then carries
	 * 1 for a body received and 0 for none.
	 */
	private final int REQUEST_PHOTO_ROSE = 0;
	private void requestPhotoRoseFromServer(int rosenum) {
		// A status of 0 is treated as no network, and nothing is sent.
		if (HttpTools.getNetworkStatus(mContext) == 0) {
			showToast(mContext.getString(SystemUtils.getStringResourceId(R.string.a_nemo_network_error_txt)));
		} else {
			final WaitingDialog dlg = new WaitingDialog(mContext);
			dlg.show();
			dlg.setDialogWindowStyle();
			
			// Stored before the thread starts because both the thread and the handler read the
			// count from this field.
			mRoseNum = rosenum;
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.arg1 = REQUEST_PHOTO_ROSE;
					JSONObject json = ProtocolUtils.getPhotoRoseJsonObject(mMyUid, mPhotoCommentInfo.getPhotoId(), mRoseNum);
					String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PHOTO_ROSE), json.toString(), 
							CommonData.getUserInfo(mContext).sessionId);
					// A null or empty body becomes what 0, shown as the network error toast.
					if (result != null && !result.equals("")) {
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					} else {
						msg.what = 0;
						handler.sendMessage(msg);
					}
					dlg.dismiss();
				}
			}).start();
		}
	}
	
	/**
	 * Created without a looper argument, so it runs on the thread that builds the dialog, which
	 * lets it touch views and toasts.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.arg1) {
			case REQUEST_PHOTO_ROSE:
				switch(msg.what) {
				case 0:
					showToast(mContext.getString(SystemUtils.getStringResourceId(R.string.a_nemo_network_error_txt)));
				break;
					
				case 1:
					String result = (String) msg.obj;
					Log.d(TAG, "dynamic list: result = " + result);
					
					try {
						JSONObject json = new JSONObject(result);
						String retCode = json.getString("code");
						if (retCode.equals("200")) {
							// The success string is formatted with mRoseNum as its argument.
							showToast(mContext.getString(SystemUtils.getStringResourceId(R.string.a_imivideo_rose_ok), mRoseNum));
							addRecordToRoseList();
							// The count view, if given, shows the photo's new total, e.g. 12
							// existing plus 9 sent gives 12 + 9 = 21.
							mPhotoCommentInfo.setRosenum(mPhotoCommentInfo.getRosenum() + mRoseNum);
							if (mRoseNumView != null) {
								mRoseNumView.setText("" + mPhotoCommentInfo.getRosenum());
							}
							if(mListener != null) {
								mListener.updateRoseList();
							}
						} else if (retCode.equals("10062")) {
							// not enough balance: open the payment screen
							Toast.makeText(mContext, SystemUtils.getStringResourceId(R.string.a_imivideo_flower_notenough), Toast.LENGTH_SHORT).show();
							Intent it = new Intent(mContext, IvpChoosePayWayActivity.class);
							mContext.startActivity(it);
						} else {
							showToast(json.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				// Reached for both what values, so the dialog closes after any reply to this
				// request.
				PhotoRoseDialog.this.dismiss();
				break;
			}
		}
	};
		
	/**
	 * One Toast is kept and its text replaced, so quick repeated messages overwrite each other
	 * instead of queueing.
	 */
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
	/**
	 * Creates the record list if the photo has none, folds this user's earlier record into one
	 * total and inserts it before the first record with a smaller count. Example: [A:50, me:5,
	 * B:10] with 9 sent gives a total of 14; after removal [A:50, B:10], 10 < 14 puts it at index
	 * 1, giving [A:50, me:14, B:10].
	 */
	private void addRecordToRoseList() {
		List<RoseRecordInfo> roseRecordList = mPhotoCommentInfo.getRoseRecordInfoList();
		if (roseRecordList == null) {
			roseRecordList = new ArrayList<RoseRecordInfo>();
			mPhotoCommentInfo.setRoseRecordInfoList(roseRecordList);
		}
		
		boolean hasAdd = false;
		
		// merge the current user's earlier record into the new total
		int totalRoseNum = mRoseNum;
		for ( int i = 0; i < roseRecordList.size(); i++) {
			if (roseRecordList.get(i).getUid() ==  mMyUid) {
				totalRoseNum += roseRecordList.get(i).getRosenum();
				roseRecordList.remove(i);
			}
		}
		
		// keep the list sorted by rose count, descending
		for ( int i = 0; i < roseRecordList.size(); i++) {
			if (roseRecordList.get(i).getRosenum() < totalRoseNum) {
				roseRecordList.add(i, new RoseRecordInfo(CommonData.getUserInfo(mContext).avatarUrl, CommonData.getUserInfo(mContext).nickName,
						totalRoseNum, mMyUid));
				return;
			}
		}
		
		// Reached only when no record had a smaller count, including an empty list, so the new
		// record goes last.
		if (hasAdd == false) {
			roseRecordList.add(new RoseRecordInfo(CommonData.getUserInfo(mContext).avatarUrl, CommonData.getUserInfo(mContext).nickName,
					totalRoseNum, mMyUid));
		}
	}
	
	public interface UpdateRoseListListener {
		public void updateRoseList();
	}
}
