/*
 * Serves as the base RelativeLayout for sub-pages, with lifecycle, menu, dialog and key hooks that
 * do nothing by default, so a subclass overrides only the ones it needs. The public mNeedRequest
 * flag lets the owner ask a page to load on its next update.
 */
package com.welvidor.natives.ivp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

public class MySubView extends RelativeLayout {
	/**
	 * Set from outside; a subclass reads it in onUpdate to decide whether to fetch.
	 */
	public boolean mNeedRequest = false;
	public MySubView(Context context) {
		super(context);
	}
	public MySubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void onCreate(Context context) {
		
	}
	public void onRestart() {
		
	}
	
	public void onUpdate() {
		
	}
	
	public void onDestroy() {
		
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * These defaults report the event as handled.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public Dialog onCreateDialog(int id) {
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void onKeyDown() {
	}
	
}
