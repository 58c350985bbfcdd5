package com.telrodor.simplitecapp.GUI;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Stores bitmaps under int keys. Trim and clear release entries.
 */
public interface ThumbnailCache {
	boolean putBitmap(int key, Bitmap bitmap);
	
	Bitmap getBitmap(int key);

	void setIcon(ImageView icon, int iconId);
	
	void onTrimMemory();
	
	void clearCache();
}
