package com.welvidor.natives.ivp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.welvidor.natives.ivp.CommonData;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：后台线程读取网络图片或本地礼物图片，放入内存缓存，
 * 在 UI 线程回调 OnImageLoadListener.ImageLoadFinished（加载失败时不回调）。
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";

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
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} catch (Exception e) {
					Log.d(TAG, "loadBitmap " + url + ": " + e);
				}
				finish(url, bitmap, position);
			}
		});
	}

	/**
	 * 从礼物图片目录 CommonData.PNG_DIR 加载 fileName（如 "12.png"）
	 */
	public void loadGift(final String fileName, final int position) {
		final String path = CommonData.PNG_DIR + fileName;
		executor.execute(new Runnable() {
			@Override
			public void run() {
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
				mListener.ImageLoadFinished(bitmap, key, position);
			}
		});
	}
}
