/*
 * Shows a one-view dialog that, when tapped, copies an already cached image into an "imiPic"
 * folder on external storage. Both file names come from the last URL segments: the cached copy in
 * "imifun" is named "<parent>_<name>" with the extension stripped, and the saved copy keeps the
 * plain name. copyfile reports nothing back, so success is judged by the target existing with the
 * source's length. Either outcome shows a toast and closes the dialog.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoSaveDialog extends AlertDialog{
	
	private static final String TAG = "PhotoSaveDialog";
	private Context mContext;
	private String mUrl;
	private Toast toast;
	
	public PhotoSaveDialog(Context context, String url) {
		super(context);
		mContext = context;
		mUrl = url;
	}
	
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setCanceledOnTouchOutside(true);
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.a_photo_dialog_save_to_phone, null);
		
		// The whole inflated view is the click target, so any tap on the dialog body starts the
		// save.
		view.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_pic_cli_savepic", MobclickAgentEvent.getParam(mContext));
				
				if(!android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){   
					showToast(mContext.getString(SystemUtils.getStringResourceId(R.string.a_imivideo_save_photo_fail)));
				} else {
					String[] strs = mUrl.split("/");
					
					// name of the cached copy: "<parent>_<name>" without extension
					String fromFilename;
					// Example: a URL ending in "album/pic.png" gives the cached name "album_pic"
					// and the saved name "pic.png"; one ending in "album/pic" saves as "pic.jpg".
					if (strs.length > 1) {
						fromFilename = strs[strs.length - 2] + "_" + strs[strs.length - 1]; 
					} else {
						fromFilename = strs[strs.length - 1]; 
					}
					
					if (fromFilename.contains(".")) {
						fromFilename = fromFilename.substring(0, fromFilename.lastIndexOf("."));
					}
					
					String toFilename = strs[strs.length - 1]; 
					if (!toFilename.contains(".")) {
						toFilename += ".jpg";
					}
					
					File toDir = new File(Environment.getExternalStorageDirectory(), "imiPic");
					if (!toDir.exists()) {
						// mkdir creates one level only; copyfile later calls mkdirs on the parent
						// if it is still missing.
						toDir.mkdir();
					}
					
					File FromDir = new File(Environment.getExternalStorageDirectory(), "imifun");
					if (FromDir.exists()) {
						File fromFile = new File(FromDir, fromFilename);
						File toFile = new File(toDir, toFilename);
						if (fromFile.exists()) {
							copyfile(fromFile, toFile, true);
							// copyfile swallows its errors, so equal length is the only proof the
							// copy finished.
							if (toFile.exists() && toFile.length() == fromFile.length()) {
								showToast(mContext.getString(SystemUtils.getStringResourceId(R.string.a_imivideo_save_photo_ok)));
								PhotoSaveDialog.this.dismiss();
								return;
							}
						}
					}
					
					// Reached when the cache folder or cached file is missing or the copy came out
					// incomplete.
					showToast(mContext.getString(SystemUtils.getStringResourceId(R.string.a_imivideo_save_photo_fail)));
					PhotoSaveDialog.this.dismiss();
				}
			}
		});
		
		setContentView(view);
	}
	
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
	/**
	 * Returns silently when the source is missing, not a regular file, or unreadable. An existing
	 * target is deleted first only when rewrite is true. The bytes are copied in 1024-byte chunks,
	 * and I/O errors are printed rather than thrown.
	 */
	public static void copyfile(File fromFile,File toFile,Boolean rewrite ){

		if(!fromFile.exists()){
			return;
		}

		if(!fromFile.isFile()){
			return;
		}
		if(!fromFile.canRead()){
			return;
		}
		if(!toFile.getParentFile().exists()){
			toFile.getParentFile().mkdirs();
		}
		if(toFile.exists() && rewrite){
			toFile.delete();
		}

		try {
			toFile.createNewFile();
			java.io.FileInputStream fosfrom = new java.io.FileInputStream(fromFile);
			try {
			java.io.FileOutputStream fosto = new FileOutputStream(toFile);
			try {

			byte bt[] = new byte[1024];
			int c;
			// read returns -1 at end of stream, which ends the loop.
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			} finally {
				// The nested finally blocks close both streams even when a read or write throws.
				fosto.close();
			}
			} finally {
				fosfrom.close();
			}

		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}           
	}
}
