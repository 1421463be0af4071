/*
 * Shows the app version on an about screen: onCreate inflates the layout, wires the back button to
 * close the activity, and fills one text view with SystemUtils.getPackageVersion. Usage statistics
 * go to MobclickAgent in onResume and onPause, and the two calls must stay paired so each visible
 * session is counted.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于：显示当前版本号。
 */
public class IvpAboutActivity extends Activity {
	private static final String TAG = "IvpAboutActivity";
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_about, null);
		setContentView(rootView);

		// Views are looked up by tag, not id, so the layout must carry the tag "btnBack";
		// otherwise findViewWithTag returns null and setOnClickListener throws.
		Button btnBack = (Button) rootView.findViewWithTag("btnBack");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 只填版本号，“版本”字样在布局里
		TextView tvVersion = (TextView) rootView.findViewWithTag("tv_version");
		tvVersion.setText(SystemUtils.getPackageVersion(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
