/*
 * A Dialog subclass that fixes its look at construction and offers one optional window-styling
 * call.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

/**
 * 等待对话框：无标题、转圈，返回键可取消。
 * dismiss() 可在工作线程里调用：Dialog 会把关闭转到创建它的主线程上执行。
 */
public class WaitingDialog extends Dialog {

	public WaitingDialog(Context context) {
		super(context);
		// The no-title feature must be requested before setContentView, otherwise the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.a_progress_dialog_layout);
	}

	/**
	 * 透明窗口背景、背景变暗、大小随内容；show() 前后调用都有效。
	 */
	public void setDialogWindowStyle() {
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// dimAmount only takes effect together with FLAG_DIM_BEHIND, added below; 0.5 darkens the
		// screen behind by half.
		lp.dimAmount = 0.5f;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
}
