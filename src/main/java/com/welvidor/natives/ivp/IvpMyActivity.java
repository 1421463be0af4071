/*
 * Hosts two sub-pages, a watch history list and a list of followed hosts now live, stacked in one
 * FrameLayout and switched by two tab text views. onCreate inflates both pages, adds them full
 * size to the content frame, calls each page's onCreate and sets its mNeedRequest flag before any
 * page is shown. It then opens tab 0. showTab hides every page but the chosen one, swaps the tab
 * backgrounds and calls that page's onUpdate. Index i of mSubViews and mTabs always means the same
 * page, so the two arrays must keep the same order.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvidor.natives.ivp.ui.MyHistoryView;
import com.welvidor.natives.ivp.ui.MyLiveView;
import com.welvidor.natives.ivp.ui.MySubView;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的：两个页签，观看记录（MyHistoryView）和关注的主播在直播（MyLiveView）。
 * 每页第一次显示时向服务器取一次，之后下拉刷新。
 */
public class IvpMyActivity extends Activity {
	private static final String TAG = "IvpMyActivity";
	private View rootView;
	private MySubView[] mSubViews = new MySubView[2];
	private TextView[] mTabs = new TextView[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_my, null);
		setContentView(rootView);

		Button btnBack = (Button) rootView.findViewWithTag("btnBack");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FrameLayout content = (FrameLayout) rootView.findViewWithTag("my_content");
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflating with the frame as parent but attachToRoot false gives the views the frame's
		// layout parameters without attaching them; the loop below adds them explicitly.
		MyHistoryView historyView = (MyHistoryView) inflater.inflate(R.layout.a_my_history, content, false);
		MyLiveView liveView = (MyLiveView) inflater.inflate(R.layout.a_my_live, content, false);
		mSubViews[0] = historyView;
		mSubViews[1] = liveView;
		mTabs[0] = (TextView) rootView.findViewWithTag("my_tab_history");
		mTabs[1] = (TextView) rootView.findViewWithTag("my_tab_live");
		for (int i = 0; i < mSubViews.length; i++) {
			content.addView(mSubViews[i], new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mSubViews[i].onCreate(this);
			mSubViews[i].mNeedRequest = true;
			// The anonymous listener cannot capture the changing loop variable, so each tab gets
			// its own final copy of its index.
			final int index = i;
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		showTab(0);
	}

	/**
	 * Both pages stay attached, and switching only toggles VISIBLE and GONE, so a page keeps its
	 * views and state across tab changes. onUpdate runs on every switch, including the first
	 * showTab(0) from onCreate.
	 */
	private void showTab(int index) {
		for (int i = 0; i < mSubViews.length; i++) {
			mSubViews[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
			mTabs[i].setBackgroundResource(i == index ? R.drawable.a_my_tab_selected : R.drawable.a_my_tab_bg);
		}
		mSubViews[index].onUpdate();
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
