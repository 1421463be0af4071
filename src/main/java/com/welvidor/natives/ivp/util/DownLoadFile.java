/*
 * Downloads a URL into the imifun folder on external storage, named after the URL's last path
 * segment. It returns the file path, or null when storage is not mounted or the download fails; on
 * failure the partial file is deleted. The body is copied in 1 KB chunks, and finally closes both
 * streams and disconnects.
 */
package com.welvidor.natives.ivp.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownLoadFile {
	public static String downloadfile(String desUrl) {
		String info = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// SD卡已存在并可读写
			File file = new File(Environment.getExternalStorageDirectory(),
					"imifun");
			if (!file.exists()) {
				file.mkdirs();
			}
			File audioFile = new File(file, getFilenameFromUrl(desUrl));
			FileOutputStream fos = null;
			HttpURLConnection openConnection = null;
			InputStream is = null;
			try {
				// The file is created before connecting, which is why each failure path deletes
				// it.
				fos = new FileOutputStream(audioFile);
				URL url = new URL(desUrl);
				openConnection = (HttpURLConnection) url
						.openConnection();
				openConnection.setDoInput(true);
				openConnection.connect();
				is = openConnection.getInputStream();
				byte[] b = new byte[1024];
				int len;
				while ((len = is.read(b, 0, 1024)) != -1) {
					fos.write(b, 0, len);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				audioFile.delete();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				audioFile.delete();
				return null;
			} finally {
				FilesUtil.closeQuietly(fos);
				FilesUtil.closeQuietly(is);
				if (openConnection != null) {
					openConnection.disconnect();
				}
			}
			info = audioFile.getPath();
		}
		return info;
	}

	private static String getFilenameFromUrl(String desUrl) {
		// split drops trailing empty strings, so a/b/c.amr gives c.amr and x/y/ gives y.
		String[] strs = desUrl.split("/");
		String filename = strs[strs.length - 1];
		return filename;
	}
}
