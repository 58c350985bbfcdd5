package com.telrodor.simplitecapp.GUI;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Stores bitmaps under int keys, and takes the splash buttons: OK dismisses, More opens the link.
 */
public interface ThumbnailCache {
	boolean putBitmap(int key, Bitmap bitmap);
	
	Bitmap getBitmap(int key);

	void setIcon(ImageView icon, int iconId);
	
	void onSplashDismissed();
	
	void onSplashLinkClicked();
}
