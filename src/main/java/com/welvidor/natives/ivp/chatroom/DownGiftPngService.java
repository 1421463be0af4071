/*
 * Keeps the chat gift icons current: it asks the server for the gift list when a network is
 * available, stores the new list, paths and version only when the version differs, and then
 * downloads each missing PNG icon. The network request runs on its own thread and posts its result
 * to giftListHandler on the main thread. Every outcome then goes through CommonData.initGifts and
 * loadGift. A synchronized counter shared in CommonData.finishedNum counts gift entries as they
 * finish, and when it reaches the display list size the service starts DownGiftSwfService and
 * stops itself.
 */
package com.welvidor.natives.ivp.chatroom;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.util.FilesUtil;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownGiftPngService extends Service {
	
	private static final String TAG = "DownGiftSwfService";
	private Toast toast = null;
	public static Context mContext;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "DownGiftPngService -- create");
		mContext = this;
		// The trailing slash lets file names be appended directly; loadGift, the download tasks
		// and JavaScriptHelper.doGiftHtml all build paths from PNG_DIR, so it has to be set here
		// before they run.
		CommonData.PNG_DIR = mContext.getFilesDir().getAbsolutePath()+"/";
		CommonData.SWF_DIR = Environment.getExternalStorageDirectory() + "/imifun/";
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "DownGiftPngService -- start");
		giftReq();
		
		// If the process is killed, the system restarts the service and redelivers the intent,
		// which runs the whole gift check again.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "DownGiftPngService -- destroy");
		super.onDestroy();
	}
	
	private void giftReq() {
		// With no network, no request is made and the display list is built from the stored gift
		// data.
		if (HttpTools.getNetworkStatus(mContext) == 0) { //无网络
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
			CommonData.initGifts(mContext);
			loadGift();
		} else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// what 1 carries the response body in obj; what 0 means an empty response.
					Message msg = new Message();
					String giftVersion = CommonData.getGiftVersion(mContext);
					JSONObject json = ProtocolUtils.getGiftListObject(giftVersion);
					Log.d(TAG, "json = " + json);
					String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_LISTGIFTS), json.toString(),"");
					
					//处理获取结果
					int l = result.length()/4;
		    		  // The body is logged in four parts, and the last part runs to the end so
		    		  // nothing left over from integer division is lost; length 10 gives l = 2 and
		    		  // slices 0-2, 2-4, 4-6 and 6-10.
		    		  Log.d(TAG, "result=" + result.substring(0,l));
		    		  Log.d(TAG, "result=" + result.substring(l ,l*2));
		    		  Log.d(TAG, "result=" + result.substring(l*2 ,l*3));
		    		  Log.d(TAG, "result=" + result.substring(l*3 ,result.length()));
					if (result != null && !result.equals("")) {
						msg.what = 1;
						msg.obj = result;
					} else {
						msg.what = 0;
					}
					// The handler processes the result on the main thread, where the toasts and
					// loadGift run.
					giftListHandler.sendMessage(msg);
				}
			}).start();
		}
	}
	
	/**
	 * This handler is created while the service is constructed on the main thread, so it is bound
	 * to the main looper. Each branch ends in initGifts and loadGift, here or inside
	 * handleGiftList.
	 */
	private Handler giftListHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.d(TAG, "msg.what>>" + msg.what);
			switch (msg.what) {
			case 0:
				//没拿到，网络错误，加载本地的png
				showToast(getString(SystemUtils.getStringResourceId(2131165366)));
				CommonData.initGifts(mContext);
				loadGift();
				break;

			case 1:
				//解析json
				String result = (String) msg.obj;
				handleGiftList(result,msg.arg1);
				break;

			default:
				CommonData.initGifts(mContext);
				loadGift();
				break;
			}
		};
	};
	
	private void handleGiftList(String data, int arg1) {
		// These bodies show the error toast, then fail JSON object parsing and reach the catch
		// block, which loads the stored gifts.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(TAG, "[handleGiftList] error! = " + data);
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		}
		try {
			JSONObject json = new JSONObject(data);
			int code = Integer.parseInt(json.getString("code"));
			Log.d(TAG, "code>>" + code);
			switch (code) {
			case 200:
				String jsonVersion = json.optString("version");
				String localVersion = CommonData.getGiftVersion(mContext);
				Log.d(TAG, "jsonVersion>>" + jsonVersion + " localVersion>>" + localVersion);
				// With an equal version, the stored list and paths are kept and only reloaded
				// below.
				if (jsonVersion.equals(localVersion)) {//版本号相同，不进行数据更新
				} else {
					//版本不同，更新数据并保存到本地
					CommonData.setGiftVersion(mContext, jsonVersion);
					String pngPath = json.optString("pngFilepath");
					Log.d(TAG, "json pngPath>>" + pngPath);
					String swfPath = json.optString("swfFilePath");
					Log.d(TAG, "json swfPath>>" + swfPath);
					CommonData.setPngFilePath(mContext, pngPath);
					CommonData.setSwfFilePath(mContext, swfPath);
					String giftDisplayNum = json.optString("giftDisplayNum");
					Log.d(TAG, "json giftDisplayNum>>" + giftDisplayNum);
					CommonData.setSwfLimitNum(mContext, giftDisplayNum);
					
					// The gift list is parsed from the string field giftList inside data. An empty
					// list is not stored, so the old gifts stay even though the version above has
					// already been updated.
					JSONObject jdata = json.optJSONObject("data");
					JSONArray jsonGiftList = new JSONArray(jdata.optString("giftList"));
					Log.d(TAG, "jsonGiftLis.length:" + jsonGiftList.length());
					if (jsonGiftList != null && jsonGiftList.length() != 0) {
						CommonData.setGifts(mContext, jsonGiftList);
					}
				}
				
				//加载本地
				CommonData.initGifts(mContext);
				loadGift();
				break;
			case 501:
				showToast(getString(SystemUtils.getStringResourceId(2131165367)));
				//加载本地
				CommonData.initGifts(mContext);
				loadGift();
				break;
			case 701:
				showToast(getString(SystemUtils.getStringResourceId(2131165367)));
				//加载本地
				CommonData.initGifts(mContext);
				loadGift();
				break;
			default://加载本地
				CommonData.initGifts(mContext);
				loadGift();
				showToast(json.getString("message"));
				break;
			}
		} catch (JSONException e) {
			Log.d(TAG, "json exception:" + e.toString());
			CommonData.initGifts(mContext);
			loadGift();
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs one download task per gift whose PNG is not on disk yet. Gifts that already have a file
	 * count as finished at once. If giftDisplayList is null, or empty, the counter never moves, so
	 * the SWF service is not started from here.
	 */
	public void loadGift() {
		//加载礼物html显示列表 
		if (CommonData.giftDisplayList == null) {
			return;
		} else {
			DownPng downPng = new DownPng();
			for (int i = 0; i < CommonData.giftDisplayList.size(); i++) {
				// A null entry or gift id 0 cannot be downloaded, so it is counted as finished
				// right away.
				if (CommonData.giftDisplayList.get(i) == null || CommonData.giftDisplayList.get(i).getGiftId() == 0) {
					startSwfDownloadService();
				} else {
					String pngId = CommonData.giftDisplayList.get(i).getGiftId()+"";
					// For gift id 15, the local file is PNG_DIR + "15.png" and the URL is the
					// stored pngFilePath + "15.png".
					String pngFileDir = CommonData.PNG_DIR + pngId + ".png";
					String pngFileUrl = CommonData.pngFilePath + pngId + ".png";
					if (!isFileExist(pngFileDir)) {
						Log.d(TAG, "loadPng_url:" + pngFileUrl);
						downPng.loadSwf(pngFileUrl,pngId);
					} else {
						startSwfDownloadService();
					}
				}
			}
			// shutdown lets the queued downloads finish but accepts no new ones, so the pool's
			// threads end once the queue drains.
			downPng.mExecutorService.shutdown();
		}
	}
	
	/**
	 * Each loadGift call creates its own pool of five threads, so at most five icons download at
	 * once.
	 */
	private class DownPng {
		private final ExecutorService mExecutorService;
		private static final int nThreadPoolSize = 5;

		public DownPng() {
			mExecutorService = Executors.newFixedThreadPool(nThreadPoolSize);
		}

		public void loadSwf(final String fileUrl, final String pngId) {
			mExecutorService.execute(new Runnable() {
				public void run() {
					URL url;
					HttpURLConnection conn = null;
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						url = new URL(fileUrl);
						conn = (HttpURLConnection) url.openConnection();
						String agent = System.getProperty("http.agent");
						conn.setRequestProperty("User-Agent", agent);
						conn.setDoInput(true);
						conn.connect();
						is = conn.getInputStream();
						File dirFile = new File(CommonData.PNG_DIR);
						if (!dirFile.exists()) {
							dirFile.mkdirs();
						}
						Log.d(TAG, "pngDir+fileName>>" + CommonData.PNG_DIR + pngId + ".png");
						File fileSwf = new File(CommonData.PNG_DIR + pngId + ".png");
						// The file is checked again inside the task. Bytes go to a .tmp file that
						// is renamed only after the full read, so an interrupted download never
						// leaves a partial file under the name that isFileExist checks, and that
						// icon is fetched again on the next run.
						if (!fileSwf.exists()) {
							File tmpFile = new File(CommonData.PNG_DIR + pngId + ".png.tmp");
							tmpFile.createNewFile();
							fos = new FileOutputStream(tmpFile);
							byte[] buf = new byte[1024];
							int len = -1;
							while ((len = is.read(buf)) != -1) {
								fos.write(buf, 0, len);
								fos.flush();
							}
							fos.close();
							tmpFile.renameTo(fileSwf);
						}
						startSwfDownloadService();
					} catch (MalformedURLException e) {
						// Failed downloads still count as finished, so the SWF service starts even
						// when some icons are missing. CommonData.isStartGiftService is also
						// cleared.
						startSwfDownloadService();
						CommonData.isStartGiftService = false;
						e.printStackTrace();
					} catch (IOException e) {
						startSwfDownloadService();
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
	
	/**
	 * Called from the main thread and from the pool threads. Synchronizing on the service makes
	 * the increment and the compare one step. With 3 display entries, the third call resets the
	 * counter to 0, so a later run counts from zero, then starts the SWF service and stops this
	 * one.
	 */
	private synchronized void startSwfDownloadService() {//所有png处理完成后，启动swf下载服务
		CommonData.finishedNum++;
		if (CommonData.finishedNum == CommonData.giftDisplayList.size()) {
			CommonData.finishedNum = 0;
			Intent intent = new Intent(mContext, DownGiftSwfService.class);
			mContext.startService(intent);
			stopSelf();
		}
	}
	
	private boolean isFileExist(String fileName) {//文件是否存在
		File file = new File( fileName);  
        return file.exists();  
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing
	 * another toast.
	 */
	private void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(mContext,msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
	
}
