/*
 * Shows a web page named by the launching intent in a full-screen WebView, titled from the
 * activeName extra. Links open inside the same view. A waiting dialog covers loading: the chrome
 * client hides it at 100 percent progress and shows it again for later loads, and onDestroy
 * dismisses it.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.Log;

public class IvpBannerActivity extends Activity{
	
	private static final String TAG = "ChrisIvpNatives";
	
	private View rootView = null;
	private Context mContext = null;
	private Button btnBack = null;
	private WebView mWebView = null;
	private String mActName = "";
	private String mActUrl = "";
	private WaitingDialog mWaitingDlg = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_banner, null);
		setContentView(rootView);
		
		mContext = this;
		setLeftAndRightClickEvent();
		
		mActName = getIntent().getStringExtra("activeName");
		mActUrl = getIntent().getStringExtra("url");
		// finish() does not end onCreate, so it returns right after finish() for an empty url.
		if (mActUrl.equals("")) {
			finish();
			return;
		}
		
		TextView title = (TextView)rootView.findViewWithTag("title_middle");
		// An empty name keeps whatever title the layout already holds.
		if (!mActName.equals("")) {
			title.setText(mActName);
		}
		
		// Held in a field so onDestroy can dismiss it, and as a final local for the chrome client
		// callback.
		final WaitingDialog dlg = new WaitingDialog(this);
		mWaitingDlg = dlg;
		if (null != dlg) {
			dlg.show();
			dlg.setDialogWindowStyle();
		}
		
		Log.d(TAG, "mActUrl = " + mActUrl);
		mWebView = (WebView) rootView.findViewWithTag("webView");
		mWebView.loadUrl(mActUrl);
		
		mWebView.setWebViewClient(new WebViewClient(){
			 @Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url){  
	            view.loadUrl(url);  
	            return true;//true，激活超链接赋值在WebView里打开，false，调用系统默认的浏览器打开超链接   
	        }  
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			 public void onProgressChanged(WebView view, int newProgress) {
				 Log.d(TAG, "newProgress = " + newProgress);
				 // Any progress below 100 shows the dialog again, so each link followed inside the
				 // view brings it back; isFinishing keeps it off a closing screen.
				 if (newProgress == 100) {
					 dlg.dismiss();
				 } else {
					 if (!isFinishing())
						 dlg.show();
				 }
	         }
		});
	}
	
	 private void setLeftAndRightClickEvent() {
		btnBack = (Button) rootView.findViewWithTag("btnBack");
	    // Back simply finishes the activity, returning to the previous screen.
	    btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Activity)mContext).finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (null != mWaitingDlg && mWaitingDlg.isShowing()) {
			mWaitingDlg.dismiss();
		}
		super.onDestroy();
	}
}
