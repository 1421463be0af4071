/*
 * Places the album folder under the shared public Pictures directory on external storage, a call
 * available from API level 8.
 */
package com.welvidor.natives.ivp.util;

import android.os.Environment;

import java.io.File;

public class StorageDirFroyoFactory extends StorageDirFactory {
	public File getAlbumStorageDir(String albumName) {
		return new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				albumName);
	}
}
