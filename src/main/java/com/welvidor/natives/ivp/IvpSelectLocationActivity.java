/*
 * Shows a list of provinces and, when one is tapped, sends a location update for the logged-in
 * user to the server and returns the chosen code to the caller on success. The list is filled once
 * from LocationUtils into ListAdapter. A tap stores the province code in mRequestLocationId, and a
 * background thread then posts the request. The thread passes the raw response to handler, which
 * runs on the main thread. Handler then finishes with RESULT_OK, shows an error toast or opens the
 * login screen.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.LocationUtils;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpSelectLocationActivity extends Activity {

	private static final String TAG = "IvpSelectLocationActivity";
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private ListAdapter mListAdapter;
	/**
	 * Province code of the last tapped row; set on the main thread before the request starts, then
	 * read by the worker thread and by handler when building the result Intent.
	 */
	private int mRequestLocationId;
	private View rootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = LayoutInflater.from(IvpSelectLocationActivity.this).inflate(R.layout.activity_ivp_select_location, null);
		setContentView(rootView);
		
		// Views are found by tag rather than id, so the tags in the layout must match these
		// strings exactly.
		Button btnBack = (Button) rootView.findViewWithTag("btn_back");
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});	
		
		ListView list = (ListView) rootView.findViewWithTag("list_location");
		mListAdapter = new ListAdapter(IvpSelectLocationActivity.this);
		list.setAdapter(mListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The click position is used as an index into mListData, which matches the order
				// in which addObject filled the adapter.
				mRequestLocationId = mListAdapter.mListData.get(arg2).getProvinceCode();
				requestModifyForLocation();
			}
		});
		
		addObject();
	}
	
	 @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    	CommonData.UserInfo info = CommonData.getUserInfo(IvpSelectLocationActivity.this);
    	// A uid of zero or below means no user is logged in, so the screen closes whenever it
    	// resumes in that state.
    	if (info.uid <= 0) {
    		finish();
    	}
    }
	    
    private void requestModifyForLocation() {
		// Network status 0 is treated as no connection: no request is sent and only the error
		// toast is shown.
		if (HttpTools.getNetworkStatus(IvpSelectLocationActivity.this) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_server_error)));
		} else {
			final WaitingDialog dlg = new WaitingDialog(IvpSelectLocationActivity.this);
			dlg.show();
			dlg.setDialogWindowStyle();
			
			new Thread(new Runnable() {

				@Override
				public void run() {
					// update type 3: location
					JSONObject actJson = ProtocolUtils.getModifyProfileJsonObject(
							CommonData.getUserInfo(IvpSelectLocationActivity.this).uid, 
							mRequestLocationId,
							3);
					Log.d(TAG, "actJson = " + actJson);
					String result = HttpTools.post(IvpSelectLocationActivity.this, 
							ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_EDIT_USER_INFO), 
							actJson.toString(), CommonData.getUserInfo(IvpSelectLocationActivity.this).sessionId);
					// A null or empty response becomes message 0 (generic error); anything else is
					// forwarded unchanged as message 1, so parsing happens on the main thread.
					if (result == null || result.isEmpty()) {
						handler.sendEmptyMessage(0);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}
					dlg.dismiss();
				}
				
			}).start();
			
		}
	}	
    
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and finish the
	 * activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_server_error)));
				break;
			case 1:
				String result = (String)msg.obj;
				Log.d(TAG, "result = " + result);
				// Bare responses "1", "2" or "3" are not parsed as JSON; all three map to the same
				// server error toast.
				if (result.equals("1") || result.equals("2") || result.equals("3")) {
					showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_server_error)));
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String retCode = json.getString("code");
						// Only code "200" closes the screen, passing the chosen code back in the
						// "LocationId" extra with RESULT_OK; every other code leaves the list open
						// so the user can pick again.
						if (retCode.equals("200")) {
							Intent it = new Intent();
							it.putExtra("LocationId", mRequestLocationId);
							setResult(RESULT_OK, it);
							finish();
						} else if (retCode.equals("501") || retCode.equals("701")) {
							showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_error_value)));
						} else if (retCode.equals("401") || retCode.equals("10032")) {
							showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_log_in_again)));
							Intent it = new Intent(IvpSelectLocationActivity.this, IvpUserLoginActivity.class);
							startActivity(it);
						} else {
							showToast(json.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
		
	};

	
	 private void showToast(String text) {
	    	if (toast == null) {
	    		toast = Toast.makeText(IvpSelectLocationActivity.this, text, Toast.LENGTH_SHORT);
	    	} else {
	    		toast.setText(text);
	    	}
	    	toast.show();
	    }
	
	private void addObject() {
		// SparseArray keeps its keys in ascending order, so rows appear sorted by province code;
		// for example, keys 11, 12 and 31 give rows in that order.
		SparseArray<String> provinceArray = LocationUtils.getProvinceArray();
		for (int i = 0; i < provinceArray.size(); i ++) {
			mListAdapter.addData(new LocationData(provinceArray.keyAt(i), provinceArray.valueAt(i)));
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
    /**
     * Pair of province code and display name, one per list row; both are fixed at construction.
     */
    public class LocationData {
		private int provinceCode;
		private String provinceName;
		
		public LocationData(int pCode, String pName) {
			this.provinceCode = pCode;
			this.provinceName = pName;
		}
		
		public int getProvinceCode() {
			return provinceCode;
		}
		
		public String getProvinceName() {
			return provinceName;
		}
	}

    public class ListAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<LocationData> mListData;
		
		public ListAdapter(Context context) {
			super();
			this.mContext = context;
			this.mListData = new ArrayList<LocationData>();
		}
		
		/**
		 * Appends without checking for duplicates; the caller must call notifyDataSetChanged
		 * afterwards, as addObject does.
		 */
		public void addData(LocationData value) {
			mListData.add(value);
		}
		
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getCount() == 0) {
				return null;
			} else {
				ViewHolder holder = null;
				// A newly inflated row stores its TextView in a ViewHolder set as the row's tag,
				// and a recycled row reads it back, so the lookup by tag happens once per row
				// view.
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.a_location_list_item, null);
					holder = new ViewHolder();
					holder.setDistrict((TextView) convertView.findViewWithTag("distric_name"));				
					convertView.setTag(holder);										
				} else {
					holder = (ViewHolder) convertView.getTag();				
				}
				
				LocationData obj = mListData.get(position);
				
				holder.district.setText(obj.getProvinceName());
				
				return convertView;
			}
		}
		
	}
    
	public class ViewHolder {
		TextView district;

		public TextView getDistrict() {
			return district;
		}

		public void setDistrict(TextView textView) {
			this.district = textView;
		}
		
	}
    
}
