/*
 * Abstract source of the album folder location for a given album name; StartCamera picks a
 * subclass by API level.
 */
package com.welvidor.natives.ivp.util;

import java.io.File;

public abstract class StorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
