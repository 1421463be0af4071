package com.welvidor.natives.ivp.chatroom;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.util.FilesUtil;
import com.welvidor.natives.ivp.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownGiftSwfService extends Service {
	
	private static final String TAG = "DownGiftSwfService";
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "DownGiftSwfService -- create");
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "DownGiftSwfService -- start");
		loadGift();
		
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "DownGiftSwfService -- destroy");
		super.onDestroy();
	}
	
	public void loadGift() {
		//加载礼物html显示列表 
		if (CommonData.giftDisplayList == null) {
			return;
		} else {
			DownSwf dowSwf = new DownSwf();
			for (int i = 0; i < CommonData.giftDisplayList.size(); i++) {
				if (CommonData.giftDisplayList.get(i) == null || CommonData.giftDisplayList.get(i).getGiftId() == 0) {
					stopSwf();
				} else {
					String swfId = CommonData.giftDisplayList.get(i).getGiftId()+"";
					String swfFileDir = CommonData.SWF_DIR + swfId + ".swf";
					String swfFileUrl = CommonData.swfFilePath + swfId + ".swf";
					if (!isFileExist(swfFileDir)) {
						Log.d(TAG, "loadSwf_url:" + swfFileUrl);
						dowSwf.loadSwf(swfFileUrl,swfId);
					} else {
						stopSwf();
					}
				}
			}
			dowSwf.mExecutorService.shutdown();
		}
	}
	
	private class DownSwf {
		private ExecutorService mExecutorService;
		private static final int nThreadPoolSize = 5;

		public DownSwf() {
			mExecutorService = Executors.newFixedThreadPool(nThreadPoolSize);
		}

		public void loadSwf(final String fileUrl, final String swfId) {
			mExecutorService.execute(new Runnable() {
				public void run() {
					URL url;
					HttpURLConnection conn = null;
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//判断是否有SD卡
							url = new URL(fileUrl);
							conn = (HttpURLConnection) url.openConnection();
							String agent = System.getProperty("http.agent");
							conn.setRequestProperty("User-Agent", agent);
							conn.setDoInput(true);
							conn.connect();
							is = conn.getInputStream();
							File dirFile = new File(CommonData.SWF_DIR);
							if (!dirFile.exists()) {
								dirFile.mkdirs();
							}
							Log.d(TAG, "swfDir+fileName>>" + CommonData.SWF_DIR + swfId + "_temp.swf");
							File fileSwf = new File(CommonData.SWF_DIR + swfId + "_temp.swf");
							
							fileSwf.createNewFile();
							fos = new FileOutputStream(fileSwf);
							byte[] buf = new byte[1024];
							int len = -1;
							while ((len = is.read(buf)) != -1) {
								fos.write(buf, 0, len);
								fos.flush();
							}
							fos.close();
							File mFile = new File(CommonData.SWF_DIR + swfId + ".swf");
							fileSwf.renameTo(mFile);
							
							stopSwf();
						} 
					} catch (MalformedURLException e) {
						stopSwf();
						CommonData.isStartGiftService = false;
						e.printStackTrace();
					} catch (IOException e) {
						stopSwf();
						CommonData.isStartGiftService = false;
						e.printStackTrace();
					} finally {
						FilesUtil.closeQuietly(fos);
						FilesUtil.closeQuietly(is);
						if (conn != null) {
							conn.disconnect();
						}
					}

				}
			});
		}
	}
	
	private synchronized void stopSwf() {
		CommonData.finishedNum++;
		if (CommonData.finishedNum == CommonData.giftDisplayList.size()) {
			CommonData.finishedNum = 0;
			stopSelf();
		}
	}
	
	private boolean isFileExist(String fileName) {
		File file = new File( fileName);  
        return file.exists();  
	}
	
}
