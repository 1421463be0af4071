/*
 * Callback that hands over a loaded Bitmap together with its URL tag and list position.
 */
package com.welvidor.natives.ivp.util;

import android.graphics.Bitmap;

public interface OnImageLoadListener {
	public void ImageLoadFinished(Bitmap bitmap, String ImageUrlTag, int position);
}
