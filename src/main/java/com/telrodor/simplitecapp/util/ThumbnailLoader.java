package com.telrodor.simplitecapp.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.telrodor.simplitecapp.GUI.TelrodorApp;

/**
 * Small previews of image and video files for list rows. Every method returns null when the file
 * cannot be read or decoded, so callers fall back to their file type icons.
 */
public class ThumbnailLoader {

    // The platform's MINI_KIND thumbnail size.
    private static final int THUMB_WIDTH = 512;
    private static final int THUMB_HEIGHT = 384;

    /**
     * Decodes the image at path, sampled down by powers of two while both sides stay above the
     * thumbnail size.
     */
    public static Bitmap loadThumbnail(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            return ImageUtils.decodeScaledBitmap(null, path, null, null, null,
                    THUMB_WIDTH, THUMB_HEIGHT, false);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same decode as loadThumbnail, for callers that turn the bitmap by its EXIF orientation
     * before showing it.
     */
    public static Bitmap loadImageBitmap(String path) {
        return loadThumbnail(path);
    }

    public static Drawable loadImageThumbnail(String path) {
        return toDrawable(loadThumbnail(path));
    }

    public static Drawable loadVideoThumbnail(String path) {
        Bitmap bitmap = null;
        if (path != null && !path.isEmpty()) {
            try {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return toDrawable(bitmap);
    }

    private static Drawable toDrawable(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return new BitmapDrawable(TelrodorApp.getAppContext().getResources(), bitmap);
    }
}
