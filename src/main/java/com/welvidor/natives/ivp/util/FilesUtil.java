package com.welvidor.natives.ivp.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 写入本地文件工具类
 * 
 */
public class FilesUtil {
	private static final String Tag = "FilesUtil";
	private static String[] suffixs = { ".png", ".jpg", ".css", ".js", ".html",
			".htm", ".jsp", ".apx", ".txt", ".LICENSE" };

	/**
	 * 将assets中assetDir目录下的文件写入到data/data/包名下的files文件夹 <br>
	 * <li>已存在的文件不会覆盖，文件夹会被跳过
	 * 
	 * @param context
	 * @param assetDir
	 */
	public static void copyAssets(Context context ,String assetDir) {
		// This is the same directory openFileOutput writes to, so isExist checks the copy's real
		// location.
		String fullPath = context.getFilesDir().getAbsolutePath() + "/";
		String[] files = null;
		try {
			files = context.getResources().getAssets().list(assetDir);
		} catch (IOException e1) {
			// If the asset listing fails, nothing is copied.
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// Errors are caught per file, so one failed copy does not stop the rest.
			OutputStream out = null;
			InputStream in = null;
			try {
				String fileName = files[i];
				if (isFolder(fileName)) {
					continue;
				}
				String fullName = fullPath + fileName;
				if (!isExist(fullName)) {
					Log.d(Tag, fileName + "not Exist");
					out = context.openFileOutput(fileName,
							Context.MODE_PRIVATE);
					// An empty assetDir means the assets root.
					if (assetDir.length() != 0) {
						in = context.getAssets().open(
								assetDir + File.separator + fileName);
					} else {
						in = context.getAssets().open(fileName);
					}
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} else {
					Log.d(Tag, fileName + "Exist");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(in);
				closeQuietly(out);
			}
		}
	}

	/** Closes a stream that may be null, printing rather than throwing a failure to close. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 通过文件的后缀名来判断是否是文件夹
	 * 
	 * @param fileName
	 * @return
	 */
	private static boolean isFolder(String fileName) {
		for (int i = 0; i < suffixs.length; i++) {
			// contains, not endsWith: "a.png.bak" counts as a file. A name with none of the
			// suffixes, such as "images", is treated as a folder and skipped.
			if (fileName.contains(suffixs[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean isExist(String fileName) {
		File f = new File(fileName);
		return f.exists();
	}

}
