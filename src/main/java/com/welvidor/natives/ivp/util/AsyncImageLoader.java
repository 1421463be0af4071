/*
 * Runs every load on a pool of three threads and sends results through finish, which caches the
 * bitmap in a static map of soft references and posts the callback to the main thread. Network
 * images are keyed by url and gift images by file name, so loadBitmapFromCache must be given the
 * same key. The cache and pool are shared by all instances; each instance owns its listener and
 * handler.
 */
package com.welvidor.natives.ivp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.welvidor.natives.ivp.CommonData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：后台线程读取网络图片或本地礼物图片，放入内存缓存（网络图片另存一份到 SD 卡），
 * 在 UI 线程回调 OnImageLoadListener.ImageLoadFinished（加载失败时不回调）。
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";

	/**
	 * Soft references let the VM reclaim bitmaps under memory pressure, so a cached key can still
	 * return null from loadBitmapFromCache.
	 */
	private static final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private OnImageLoadListener mListener;

	public AsyncImageLoader(OnImageLoadListener listener) {
		mListener = listener;
	}

	/**
	 * 内存缓存中的图片，没有时为 null
	 */
	public Bitmap loadBitmapFromCache(String url) {
		// Every access to the HashMap is synchronized on it because pool threads write while the
		// UI thread reads.
		synchronized (imageCache) {
			SoftReference<Bitmap> ref = imageCache.get(url);
			return ref == null ? null : ref.get();
		}
	}

	/**
	 * 从网络加载 url 的图片
	 */
	public void loadBitmap(final String url, final int position) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try {
						conn.setConnectTimeout(15000);
						conn.setReadTimeout(15000);
						InputStream is = conn.getInputStream();
						try {
							byte[] buf = new byte[4096];
							// The whole response is buffered in memory first so the same bytes can
							// be both decoded and written to the SD card.
							for (int n; (n = is.read(buf)) != -1;) {
								bytes.write(buf, 0, n);
							}
						} finally {
							is.close();
						}
					} finally {
						conn.disconnect();
					}
					bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
					saveToSdCard(url, bytes.toByteArray());
				} catch (Exception e) {
					Log.d(TAG, "loadBitmap " + url + ": " + e);
				}
				// Any failure leaves bitmap null, and finish then skips both the cache and the
				// callback.
				finish(url, bitmap, position);
			}
		});
	}

	/**
	 * 存一份到 SD 卡 imifun 目录，名为 "上级目录_文件名"（去扩展名），如 .../img/photo-1.png 存为 img_photo-1；
	 * PhotoSaveDialog 从这里把图片复制到 imiPic
	 */
	private static void saveToSdCard(String url, byte[] data) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		String[] strs = url.split("/");
		// For a url with no slash, the whole string becomes the name.
		String name = strs.length > 1 ? strs[strs.length - 2] + "_" + strs[strs.length - 1] : strs[strs.length - 1];
		if (name.contains(".")) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "imifun");
		dir.mkdirs();
		// 先写本线程的临时文件再改名：同一张图在几个线程里同时加载时，PhotoSaveDialog 读到的总是完整的文件
		File tmp = new File(dir, name + "." + Thread.currentThread().getId());
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			tmp.renameTo(new File(dir, name));
		} catch (IOException e) {
			tmp.delete();
			Log.d(TAG, "saveToSdCard " + url + ": " + e);
		}
	}

	/**
	 * 从礼物图片目录 CommonData.PNG_DIR 加载 fileName（如 "12.png"）
	 */
	public void loadGift(final String fileName, final int position) {
		final String path = CommonData.PNG_DIR + fileName;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// decodeFile returns null for a missing or unreadable file, which finish treats as
				// a failed load.
				finish(fileName, BitmapFactory.decodeFile(path), position);
			}
		});
	}

	private void finish(final String key, final Bitmap bitmap, final int position) {
		if (bitmap == null) {
			return;
		}
		synchronized (imageCache) {
			imageCache.put(key, new SoftReference<Bitmap>(bitmap));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// position is returned unchanged alongside the key; this class never interprets
				// it.
				mListener.ImageLoadFinished(bitmap, key, position);
			}
		});
	}
}
