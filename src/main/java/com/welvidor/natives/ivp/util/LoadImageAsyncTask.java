/*
 * Loads a bitmap for a URL in the background. It tries a static soft-reference map first, then a
 * file on external storage, then the network. A download is stored in the map and written as JPEG
 * to the same directory, so later loads can find it. All three lookups use a key built from the
 * last two URL path segments. The callback runs before the work starts and with the result
 * afterwards, which may be null.
 */
package com.welvidor.natives.ivp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class LoadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

	public LoadImageAsyncTask(LoadImageCallback callback) {
		this.mLoadImageCallback = callback;
		// The map is created lazily by the first constructor, and every instance shares it.
		if (cachedImage==null) {
			cachedImage=new HashMap<String,SoftReference<Bitmap>>();
		}
	}

	private LoadImageCallback mLoadImageCallback;

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first parameter is used.
		String iconpath = params[0];
		String fileName = getFilenameFromUrl(iconpath);
		Bitmap result = getDrawableFromRAM(fileName);
		if (result == null) {
			result = getDrawableFromSDCard(getFilenameFromUrl(iconpath));
			if (result == null) {
				result = dloadDrawableFromNet(iconpath, iconpath);
			}
		}
		return result;
	}
	/**
	 * Soft references let the garbage collector free bitmaps under memory pressure;
	 * getDrawableFromRAM drops entries whose bitmap has been cleared.
	 */
	static HashMap<String,SoftReference<Bitmap>> cachedImage=null;

	private Bitmap dloadDrawableFromNet(String urlstr, String iconpath) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(urlstr);
			URLConnection conn = url.openConnection();
			InputStream in = conn.getInputStream();
			try {
				// decodeStream can yield null for data that is not an image. The cache then holds
				// an empty reference, and compress throws inside the inner try, where the error is
				// only printed.
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			String fileName = getFilenameFromUrl(iconpath);
			// A live cached bitmap is kept rather than replaced.
			if (!cachedImage.containsKey(fileName)||(cachedImage.get(fileName).get()==null)) {
				cachedImage.put(fileName, new SoftReference<Bitmap>(bitmap));
			}
			try {
				String saveName = getFilenameFromUrl(iconpath);
				FileOutputStream fout = new FileOutputStream(new File(
						getDefaultCacheDir(), saveName));
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				} finally {
					fout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Example: ".../img/u12/photo.png" gives "u12", "photo.png", which becomes "u12_photo.png" and
	 * then "u12_photo". Only the text after the last dot is removed.
	 */
	private String getFilenameFromUrl(String imageUrl) {
		String[] strs = imageUrl.split("/");
		String filename;
		if (strs.length > 1) {
			filename = strs[strs.length - 2] + "_" + strs[strs.length - 1];
		} else {
			filename = strs[strs.length - 1];
		}
		if(filename.contains(".")){
			filename=filename.substring(0,filename.lastIndexOf("."));
		}
		return filename;
	}

	private Bitmap getDrawableFromSDCard(String fileName) {

		// Returns null without touching disk when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File picture = new File(getDefaultCacheDir(), fileName);
			if (picture.exists()) {
				return BitmapFactory
						.decodeFile(picture.getPath());
			}
		}
		return null;

	}

	public Bitmap getDrawableFromRAM(String fileName) {
		boolean isInCache = cachedImage.containsKey(fileName);
		if (isInCache) {
			Bitmap bitmap = cachedImage.get(fileName).get();
			if (bitmap != null) {
				return bitmap;
			} else {
				cachedImage.remove(fileName);
			}
		}
		return null;
	}

	private File getDefaultCacheDir() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"imifun");
		// Creates the cache directory on first use.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	@Override
	protected void onPreExecute() {
		// AsyncTask runs this on the main thread before doInBackground.
		mLoadImageCallback.beforeImageLoad();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// The result may be null when all three sources fail.
		mLoadImageCallback.afterImageLoad(result);
		super.onPostExecute(result);
	}

	public interface LoadImageCallback {
		public void beforeImageLoad();

		public void afterImageLoad(Bitmap result);
	}

}
