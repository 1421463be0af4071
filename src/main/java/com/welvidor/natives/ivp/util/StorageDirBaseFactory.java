/*
 * Places the album folder at dcim/<album name> under the external storage root, for devices below
 * API level 8.
 */
package com.welvidor.natives.ivp.util;

import android.os.Environment;

import java.io.File;

public class StorageDirBaseFactory extends StorageDirFactory {
	private static final String CAMERA_DIR = "/dcim";

	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR
				+ "/" + albumName);
	}

}
