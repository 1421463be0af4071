/*
 * A button that records audio while it is held, then plays the recording back on each later tap,
 * with a separate delete button that discards it. The touch listener works in two modes chosen by
 * audioOver. Before a recording is accepted, ACTION_DOWN starts the MediaRecorder and a 60-second
 * auto-stop timer, and ACTION_UP stops it and measures the length in whole seconds. After a
 * recording is accepted, each ACTION_UP toggles playback, and a timer set to the recorded length
 * restores the recorded look. Timer callbacks run off the UI thread, so they post view changes
 * through runOnUiThread.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecordAudioButton extends Button {

	private static final String Tag = "RecordButton";

	/**
	 * True means the next onRecord/onPlay call starts, false means it stops; callers flip the flag
	 * after each call so presses alternate.
	 */
	boolean mStartRecording = true;
	boolean mStartPlaying = true;
	/**
	 * Switches the touch listener from record mode to play mode; it is set only when a recording
	 * of at least 1 second ends, and cleared by resetState.
	 */
	boolean audioOver = false;
	Date start = null;
	/**
	 * Recording length in whole seconds; it is also the playback timer delay and the number shown
	 * on the button.
	 */
	long between = 0;
	TimerTask task = null;
	Timer timer = null;
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private Button mDeleteButton = null;// 删除按钮
	private String mFileName = null;// 文件路径
	private AnimationDrawable aniDraw;
	private View mRecordingView;

	public MediaRecorder getRecorder() {
		return mRecorder;
	}

	public MediaPlayer getPlayer() {
		return mPlayer;
	}

	public Button getDeleteButton() {
		return mDeleteButton;
	}

	/**
	 * 判断是否录制完毕
	 * 
	 * @return
	 */
	public boolean getAudioOver() {
		return audioOver;
	}

	/**
	 * 得到录音时间//单位秒
	 * 
	 * @return
	 */
	public String getSeconds() {
		// E.g. between 12 gives 12" (the seconds followed by a double quote).
		return between + "\"";
	}

	/**
	 * 设置录音时间//单位秒
	 */
	public void setSeconds(int second) {
		this.between = second;
	}

	/**
	 * 将外部函数传入的值传入成员变量
	 * 
	 * @param activity
	 * @param fileName
	 * @param view
	 */
	public RecordAudioButton(Activity activity, String fileName, View view) {
		super(activity);
		this.activity = activity;
		mFileName = fileName;
		mRecordingView = view;
		// Runs after the activity field is assigned, because setViews builds the delete button
		// with it.
		setViews();
	}

	/**
	 * 设置按钮的监听和删除按钮的初始化
	 */
	private void setViews() {
		setBtnRecordingState();
		setOnTouchListener(toucher);
		// Not added to any parent here; getDeleteButton exposes it so it can be placed.
		mDeleteButton = new Button(activity);
		mDeleteButton.setVisibility(View.GONE);
		mDeleteButton.setBackgroundResource(R.drawable.a_zone_audio_record_cancel_btn_state);
		mDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "ivp_editpic_cli_cancel", MobclickAgentEvent.getParam(activity));
				// Timers are cancelled first so a pending auto-stop or playback-end task cannot
				// fire after the reset; the stop calls do nothing when there is no recorder or
				// player.
				resetTimer();
				mDeleteButton.setVisibility(View.GONE);
				onRecord(false);
				onPlay(false);
				resetState();
				setBtnRecordingState();
			}
		});
	}

	/**
	 * 设置录音按钮状态
	 */
	public void setBtnRecordingState() {
		setText("按住录音");
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		setTextColor(Color.parseColor("#45698D"));
		setBackgroundResource(R.drawable.a_zone_audio_record_btn_state);
		Drawable d = getResources().getDrawable(R.drawable.a_zone_audio_recording_icon_small);
		d.setBounds(6, 2, 18, 26);
		setCompoundDrawables(d, null, null, null);
		setCompoundDrawablePadding(0);
		if (mRecordingView != null) {
			mRecordingView.setVisibility(View.GONE);
		}
		if (aniDraw != null && aniDraw.isRunning()) {
			aniDraw.stop();
		}
	}

	/**
	 * 设置已录音完状态
	 */
	public void setBtnRecordedState() {
		// between can exceed 60 when the finger is held past the auto-stop, e.g. releasing after
		// 65 s shows 60 and a toast.
		if (between > 60) {
			between = 60;
			showToast("最多支持60秒录音");
		}
		setText(between + "\"");
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		setTextColor(Color.parseColor("#45698D"));
		setBackgroundResource(R.drawable.a_zone_audio_recorded_btn_state);
		Drawable d = getResources().getDrawable(R.drawable.a_zone_audio_recorded_icon_small);
		d.setBounds(0, 2, 20, 27);
		setCompoundDrawables(null, null, d, null);
		setCompoundDrawablePadding(-20);
		mDeleteButton.setVisibility(View.VISIBLE);
		if (mRecordingView != null) {
			mRecordingView.setVisibility(View.GONE);
		}
		if (aniDraw != null && aniDraw.isRunning()) {
			aniDraw.stop();
		}
	}

	/**
	 * 设置播放状态
	 */
	private void setBtnPlayingState() {
		setText(between + "\"");
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		setTextColor(Color.parseColor("#45698D"));
		setBackgroundResource(R.drawable.a_zone_audio_recorded_btn_state);
		// The animation resource is loaded as the background of a throwaway ImageView to get an
		// AnimationDrawable; it is kept in aniDraw so the other states can stop it.
		ImageView iv = new ImageView(activity);
		iv.setBackgroundResource(R.anim.a_btn_audio_loading);
		aniDraw = (AnimationDrawable) iv.getBackground();
		aniDraw.setBounds(0, 2, 20, 27);
		setCompoundDrawables(null, null, aniDraw, null);
		setCompoundDrawablePadding(-20);
		aniDraw.start();

		mDeleteButton.setVisibility(View.VISIBLE);
		if (mRecordingView != null) {
			mRecordingView.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据录音的时间设置录音结束后按钮的状态
	 */
	private void setBtnRecordState() {
		// Integer seconds mean anything under 1000 ms reads as 0: 900 ms stays in record mode with
		// a toast, while 1500 ms gives 1 and is accepted.
		if (between < 1) {
			between = 0;
			setBtnRecordingState();
			showToast("时间太短，请重新录音!");
		}
		if (between >= 1) {
			setBtnRecordedState();
			audioOver = true;
		}
	}

	/**
	 * 每点击录音就启动定时器，当录音超过60s时，自动结束录音，改变按钮文本
	 */
	private void setTimerRecord() {
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// 到时停止录音
				onRecord(mStartRecording);
				activity.runOnUiThread(new Runnable() { // 这里调用UI进程改变其属性

					@Override
					public void run() {
						between = 60;
						setBtnRecordedState();
						mDeleteButton.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		// 60000 ms, i.e. the 60-second recording cap.
		timer.schedule(task, 1 * 60000);
	}

	/**
	 * 每点击播放就启动定时器，录音播放结束后，自动更改按钮状态
	 */
	private void setTimerPlay() {
		resetTimer();
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// 当停止播放时
				onPlay(mStartPlaying);
				mStartPlaying = !mStartPlaying;
				activity.runOnUiThread(new Runnable() { // 这里调用UI进程改变其属性
					@Override
					public void run() {
						setBtnRecordedState();
						Log.d(Tag, "setTimerPlay()_setBtnRecordedState()");
					}

				});
			}
		};
		// Playback is ended by this timer at the recorded length, e.g. between 5 gives 5000 ms.
		timer.schedule(task, between * 1000);
	}

	/**
	 * 重置定时器
	 */
	private void resetTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			Log.d(Tag, "timer=null");
		}
		if (task != null) {
			// Cancelling the task keeps a pending auto-stop from running. The timer itself is
			// cancelled above.
			task.cancel();
			task = null;
			Log.d(Tag, "task.cancel()");
		}
	}

	/**
	 * 重置状态
	 */
	private void resetState() {
		// Only drops the timer references without cancelling them; the delete handler calls
		// resetTimer first.
		mStartRecording = true;
		mStartPlaying = true;
		audioOver = false;
		start = null;
		between = 0;
		task = null;
		timer = null;
	}

	Activity activity;

	OnTouchListener toucher = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (audioOver == false) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					MobclickAgent.onEvent(activity, "ivp_editpic_longcli_record", MobclickAgentEvent.getParam(activity));
					onRecord(mStartRecording);
					mStartRecording = !mStartRecording;
					setTimerRecord();// 开始录音
					start = new Date();
					setText("正在录音");
					if (mRecordingView != null) {
						mRecordingView.setVisibility(View.VISIBLE);
					}
					break;
				case MotionEvent.ACTION_UP:
					onRecord(mStartRecording);// stop记录音
					mStartRecording = !mStartRecording;
					resetTimer();
					Date end = new Date();
					// Truncates to whole seconds, e.g. 2999 ms gives 2.
					between = (end.getTime() - start.getTime()) / 1000;
					setBtnRecordState();

					break;
				}
			} else {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					MobclickAgent.onEvent(activity, "ivp_zone_cli_pub", MobclickAgentEvent.getParam(activity));
					// Starts or stops depending on mStartPlaying, then the branch below sets the
					// matching look before flipping the flag.
					onPlay(mStartPlaying);
					if (mStartPlaying) {
						setBtnPlayingState();// 播放状态的按钮设置
						mStartPlaying = !mStartPlaying;
						setTimerPlay();
					} else {
						setBtnRecordedState();
						resetTimer();
						mStartPlaying = !mStartPlaying;
					}
					break;
				}
			}
			// Returning false lets the Button's own touch handling still run.
			return false;
		}
	};

	/**
	 * 设置是否录音
	 * 
	 * @param start
	 *            <ul>
	 *            <li>true 开始录音
	 *            <li>false 结束录音
	 */
	private void onRecord(boolean start) {
		if (start) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	/**
	 * 开始录音
	 */
	private void startRecording() {
		// A new recorder is made for each take; source, then format, then file and encoder must be
		// set in this order before prepare.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(Tag, "prepare() failed");
			// On failure mRecorder is left null, so the later stopRecording does nothing.
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mRecorder.start();
	}

	/**
	 * stop记录音
	 */
	private void stopRecording() {
		if (mRecorder != null) {
			try {
				// stop can throw when no valid audio was captured, e.g. a release right after the
				// press; it is caught so release still happens.
				mRecorder.stop();
			} catch (RuntimeException e) {
				Log.e(Tag, "stop() failed");
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * 设置是否播放音频
	 * 
	 * @param start
	 *            <ul>
	 *            <li>true 开始播放
	 *            <li>false 结束播放
	 *            </ul>
	 */
	private void onPlay(boolean start) {
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	/**
	 * 开始播放
	 */
	private void startPlaying() {
		// A new player is made for each playback; on IOException it stays assigned and is released
		// by stopPlaying.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(Tag, "prepare() failed");
		}
	}

	/**
	 * stop播放音频
	 */
	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private Toast toast = null;

	private void showToast(String text) {
		// One Toast is reused, so a new message replaces the shown text instead of queueing
		// another toast.
		if (toast == null) {
			toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}
