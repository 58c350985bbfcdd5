package com.telrodor.simplitecapp.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCategory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import telrodor.com.app.CleanStats;
import telrodor.com.app.DeviceUtils;
import telrodor.com.app.StoragePaths;
import telrodor.com.storage.StorageVolume;

/**
 * Image utility methods.
 */
public class ImageUtils {
    /**
     * Compression level.
     */
    public enum CompressionLevel {
        NORMAL,
        VERYLOW,
        LOW,
        MEDIUM,
        HIGH,
    }

    /**
     * Get png as bytes from url.
     *
     * @param url The url to load.
     * @return PNG as bytes (or null if failed).
     */
    public static byte[] loadUrlAsPng(String url) {
        Bitmap bmp = null;

        try {
            bmp = Picasso
                    .with(TelrodorApp.getAppContext())
                    .load(url)
                    .get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If loading threw, bmp is still null here and the result is null.
        return toPngBytes(bmp);
    }

    /**
     * Transform bitmap into png as bytes.
     *
     * @param bmp The bitmap to convert.
     * @return PNG as bytes (or null if failed).
     */
    public static byte[] toPngBytes(Bitmap bmp) {
        byte[] bytes = null;

        if (bmp != null && !bmp.isRecycled()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 0 does not shrink the output, because PNG is lossless and Bitmap.compress
            // ignores the quality for it.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
            bytes = bos.toByteArray();
        }

        return bytes;
    }

    /**
     * Make bitmap from a view object.
     * Result bitmap is not cached by this method.
     *
     * @param v The view to take image.
     * @return Bitmap made from view object (or null if the view has no size or memory ran out).
     */
    public static Bitmap captureView(View v) {
        Bitmap screenshot = null;

        // Bitmap.createBitmap throws for a zero width or height, so a view that is not laid out
        // yet yields null.
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            try {
                // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 view needs about 8 MB.
                screenshot = Bitmap.createBitmap(
                        v.getWidth(),
                        v.getHeight(),
                        Bitmap.Config.ARGB_8888);

                if (screenshot != null && !screenshot.isRecycled()) {
                    Canvas c = new Canvas(screenshot);

                    if (!screenshot.isRecycled()) {
                        try {
                            // A failing draw is only logged, so the bitmap is still returned,
                            // possibly blank or partly drawn.
                            v.draw(c);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        return screenshot;
    }

    /**
     * Decode bitmap. Use scaled methods if know where bitmap is going.
     *
     * @param file Decode from file (or null if other params are used).
     * @param filePath Decode from file path (or null if other params are used).
     * @param res Decode from resource path (or null if other params are used).
     * @param data Decode from byte array (or null if other params are used).
     * @param uri Decode from uri (or null if other params are used).
     * @return Bitmap (or null on failure).
     */
    public static Bitmap decodeBitmap(
            File file,
            String filePath,
            Integer res,
            byte[] data,
            Uri uri) {

        return decodeBitmapRetrying(file, filePath, res, data, uri, 1);
    }

    /**
     * Decode scaling down bitmap which can use lower sample size to use less memory.
     *
     * @param file Decode from file (or null if other params are used).
     * @param filePath Decode from file path (or null if other params are used).
     * @param res Decode from resource path (or null if other params are used).
     * @param data Decode from byte array (or null if other params are used).
     * @param uri Decode from uri (or null if other params are used).
     * @param scaledWidth The desired width (if this or the height is not positive, no scaling is done).
     * @param scaledHeight The desired height.
     * @param fitToWidth Keep halving until the width fits, even if the height already fits.
     * @return Bitmap (or null on failure).
     */
    public static Bitmap decodeScaledBitmap(
            File file,
            String filePath,
            Integer res,
            byte[] data,
            Uri uri,
            int scaledWidth,
            int scaledHeight,
            boolean fitToWidth) {

        Bitmap bmp;

        if (scaledWidth > 0 && scaledHeight > 0) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated.
            o.inJustDecodeBounds = true;

            try {
                // The file probe is outside the else-if chain, so if another source is also given,
                // its bounds overwrite the file's.
                if (file != null) {
                    InputStream fis = new FileInputStream(file);
                    try {
                        BitmapFactory.decodeStream(fis, null, o);
                    } finally {
                        closeQuietly(fis);
                    }
                }

                if (filePath != null && !filePath.isEmpty()) {
                    BitmapFactory.decodeFile(filePath, o);
                } else if (res != null) {
                    BitmapFactory.decodeResource(TelrodorApp.getAppContext().getResources(), res, o);
                } else if (data != null && data.length > 0) {
                    BitmapFactory.decodeByteArray(data, 0, data.length, o);
                } else if (uri != null) {
                    ContentResolver resolver = TelrodorApp.getAppContext().getContentResolver();

                    if (resolver != null) {
                        InputStream is = resolver.openInputStream(uri);
                        try {
                            BitmapFactory.decodeStream(is, null, o);
                        } finally {
                            closeQuietly(is);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                //Bounds stay unknown.
            } catch (FileNotFoundException e) {
                //Bounds stay unknown.
            }

            // If probing failed, BitmapFactory leaves the bounds at -1, neither loop runs and the
            // sample size stays 1.
            int sampleSize = 1;

            // Sizes double so they stay powers of two, which is what BitmapFactory uses. Example
            // with a 4000x1000 image and a 1000x1000 target: fitToWidth gives 4 (4000/4 = 1000),
            // the other branch gives 1 because the height already fits.
            if (fitToWidth) {
                // The 64 cap applies to both tests, so a very wide image may stay wider than the
                // target.
                while ((o.outWidth / sampleSize > scaledWidth ||
                        o.outHeight / sampleSize > scaledHeight) && sampleSize < 64) {
                    sampleSize *= 2;
                }
            } else {
                while (o.outWidth / sampleSize > scaledWidth &&
                        o.outHeight / sampleSize > scaledHeight && sampleSize < 64) {
                    sampleSize *= 2;
                }
            }

            // This is only the starting sample size; the retrying decode may double it further if
            // decoding fails.
            bmp = decodeBitmapRetrying(
                    file, filePath, res, data, uri, sampleSize);
        } else {
            bmp = decodeBitmap(
                    file, filePath, res, data, uri);
        }

        return bmp;
    }

    /**
     * Decode bitmap. This method retries with a doubled sample size while decoding fails.
     *
     * @param file Decode from file (or null if other params are used).
     * @param filePath Decode from file path (or null if other params are used).
     * @param res Decode from resource path (or null if other params are used).
     * @param data Decode from byte array (or null if other params are used).
     * @param uri Decode from uri (or null if other params are used).
     * @param sampleSize The initial sample size (returned bitmap might be smaller sample).
     * @return Bitmap (or null if failed).
     */
    public static Bitmap decodeBitmapRetrying(
            File file,
            String filePath,
            Integer res,
            byte[] data,
            Uri uri,
            int sampleSize) {

        Bitmap bmp = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sampleSize;

        // From a start of 1 this tries 1, 2, 4 up to 64, seven attempts, and returns null if all
        // fail. A start above 64 makes no attempt. A decoder returning null counts as a failure
        // too.
        while (bmp == null && o.inSampleSize <= 64) {
            try {
                // As in the bounds probe, a second given source is decoded after the file and
                // replaces its result.
                if (file != null) {
                    InputStream fis = new FileInputStream(file);
                    try {
                        bmp = BitmapFactory.decodeStream(fis, null, o);
                    } finally {
                        closeQuietly(fis);
                    }
                }

                if (filePath != null && !filePath.isEmpty()) {
                    bmp = BitmapFactory.decodeFile(filePath, o);
                } else if (res != null) {
                    bmp = BitmapFactory.decodeResource(TelrodorApp.getAppContext().getResources(), res, o);
                } else if (data != null && data.length > 0) {
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o);
                } else if (uri != null) {
                    ContentResolver resolver = TelrodorApp.getAppContext().getContentResolver();

                    if (resolver != null) {
                        InputStream is = resolver.openInputStream(uri);
                        try {
                            bmp = BitmapFactory.decodeStream(is, null, o);
                        } finally {
                            closeQuietly(is);
                        }
                    }
                }
            } catch (OutOfMemoryError | FileNotFoundException e) {
                //Retried below with a bigger sample size.
            }

            if (bmp == null)
                o.inSampleSize *= 2;
        }

        return bmp;
    }

    /**
     * Lower level method for decoding bitmap once with the given sample size.
     *
     * @param file Decode from file (or null if other params are used).
     * @param filePath Decode from file path (or null if other params are used).
     * @param res Decode from resource path (or null if other params are used).
     * @param data Decode from byte array (or null if other params are used).
     * @param uri Decode from uri (or null if other params are used).
     * @param sampleSize The sample size to use.
     * @return Bitmap (or null if failed).
     */
    public static Bitmap decodeBitmapOnce(
            File file,
            String filePath,
            Integer res,
            byte[] data,
            Uri uri,
            int sampleSize) {

        Bitmap bmp = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sampleSize;

        // Only one attempt is made; out of memory or a missing file both give null.
        try {
            if (file != null) {
                InputStream fis = new FileInputStream(file);
                try {
                    bmp = BitmapFactory.decodeStream(fis, null, o);
                } finally {
                    closeQuietly(fis);
                }
            }

            if (filePath != null && !filePath.isEmpty()) {
                bmp = BitmapFactory.decodeFile(filePath, o);
            } else if (res != null) {
                bmp = BitmapFactory.decodeResource(TelrodorApp.getAppContext().getResources(), res, o);
            } else if (data != null && data.length > 0) {
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            } else if (uri != null) {
                ContentResolver resolver = TelrodorApp.getAppContext().getContentResolver();

                if (resolver != null) {
                    InputStream is = resolver.openInputStream(uri);
                    try {
                        bmp = BitmapFactory.decodeStream(is, null, o);
                    } finally {
                        closeQuietly(is);
                    }
                }
            }
        } catch (OutOfMemoryError | FileNotFoundException e) {
            //Decoding failed, null is returned.
        }

        return bmp;
    }

    /**
     * Method that chooses the sample size so that the decoded bitmap uses less than a tenth of
     * the currently usable memory.
     *
     * @param file Decode from file (or null if decoding from other param).
     * @param filePath Decode from file path (or null if decoding from other param).
     * @param res Decode from resource path (or null if decoding from other param).
     * @param data Decode from byte array (or null if decoding from other param).
     * @param uri Decode from uri (or null if decoding from other param).
     * @return A bitmap decoded with a memory friendly sample size.
     */
    public static Bitmap decodeBitmapAdaptive(
            File file,
            String filePath,
            Integer res,
            byte[] data,
            Uri uri) {

        // All three values are in KiB. Usable memory is the heap limit minus the bytes actually in
        // use, so it counts space the heap can still grow into.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int usedMemory = (int)(Runtime.getRuntime().totalMemory() / 1024);
        final int freeMemory = (int)(Runtime.getRuntime().freeMemory() / 1024);

        //Get current free memory that we can use.
        int freeUsableMemory = maxMemory - (usedMemory - freeMemory);

        //Let's set our max memory usage to be 10% of the usable memory.
        int maxUsageAllowed = freeUsableMemory / 10;

        Bitmap bmp = null;
        int sampleSize = 1;
        // Starting at the allowance makes the loop run at least once.
        int previousSize = maxUsageAllowed;

        // Example: 180224 KiB usable gives an allowance of 18022 KiB; a 12 MP ARGB image (about
        // 46875 KiB) is too big at 1, and at 2 (about 11718 KiB) it fits and is kept.
        while (previousSize >= maxUsageAllowed && sampleSize <= 64) {
            if (bmp != null && !bmp.isRecycled()) {
                // The previous attempt is freed before the next decode so that both never need
                // memory at the same time.
                bmp.recycle();
                System.gc();
            }

            bmp = decodeBitmapOnce(file, filePath, res, data, uri, sampleSize);

            sampleSize *= 2;

            if (bmp != null && !bmp.isRecycled()) {
                // When a decode returns null, previousSize is unchanged, so the loop goes on with
                // a bigger sample size; at 64 the last result is returned even if it is still over
                // the allowance or null.
                previousSize = bmp.getByteCount() / 1024;
            }
        }

        return bmp;
    }

    /**
     * Scale bitmap.
     *
     * @param bmp Bitmap to scale (this bitmap is recycled by this method if possible).
     * @param width New desired width.
     * @param height New desired height.
     * @return Scaled bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int width, int height) {
        Bitmap scaled = null;

        if (bmp != null && width > 0 && height > 0) {
            try {
                scaled = Bitmap.createScaledBitmap(
                        bmp,
                        width,
                        height,
                        true);

            } catch (OutOfMemoryError e) {
                //Scaling failed, null is returned.
            }
        }

        // createScaledBitmap can hand back the same instance when the size already matches, so the
        // input is recycled only if a different bitmap was made. On failure or invalid sizes the
        // input is kept and null is returned.
        if (bmp != null && !bmp.isRecycled() && scaled != null && !scaled.equals(bmp)) {
            bmp.recycle();
        }

        return scaled;
    }

    /**
     * Method that loads image resource with a sample size chosen from the currently usable
     * memory and optionally combines it with a second resource image.
     *
     * @param resourceId The image resource to decode.
     * @param overlayResourceId Resource drawn underneath the image, or a negative value if none is used.
     * @param topMargin Top margin in screen pixels above which the underlying image stays visible.
     * @return The decoded bitmap.
     */
    public static Bitmap loadResourceScaled(
            int resourceId,
            int overlayResourceId,
            int topMargin) {

        Bitmap overlayImg = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        //Start with a coarse sample size and lower it below while memory allows.
        o.inSampleSize = 32;

        Bitmap bmp = null;

        try {
            bmp = BitmapFactory.decodeResource(TelrodorApp.getAppContext().getResources(), resourceId, o);
        } catch (OutOfMemoryError e) {
            //Decoding failed, bmp stays null.
        }

        //Now we check how little our sample size can be if it's bigger than 1.
        if (bmp != null && !bmp.isRecycled()) {
            final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
            final int usedMemory = (int)(Runtime.getRuntime().totalMemory() / 1024);
            final int freeMemory = (int)(Runtime.getRuntime().freeMemory() / 1024);

            //Get current free memory that we can use.
            int freeUsableMemory = maxMemory - (usedMemory - freeMemory);

            // Here the allowance is a fifteenth of usable memory, stricter than the tenth in
            // decodeBitmapAdaptive.
            int maxUsageAllowed = freeUsableMemory / 15;
            int previousSize = bmp.getByteCount() / 1024;

            // Halving the sample size doubles both sides, so the next decode needs about four
            // times the bytes. Example: 100 KiB at 32 with an allowance of 1200 KiB goes to 16
            // (about 400 KiB), then stops since 1600 is not below 1200.
            while (previousSize * 4 < maxUsageAllowed && o.inSampleSize > 1) {
                o.inSampleSize /= 2;

                Bitmap decoded = null;

                try {
                    decoded = BitmapFactory.decodeResource(TelrodorApp.getAppContext().getResources(), resourceId, o);
                } catch (OutOfMemoryError e) {
                    //Keep the previous result.
                }

                if (decoded == null) {
                    //Keep the previous result and its sample size.
                    o.inSampleSize *= 2;
                    break;
                }

                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    System.gc();
                }

                bmp = decoded;

                if (bmp != null && !bmp.isRecycled()) {
                    previousSize = bmp.getByteCount() / 1024;
                }
            }
        }

        if (bmp != null && !bmp.isRecycled() && overlayResourceId >= 0) {
            try {
                // The second image reuses the final options, so it is decoded at the same sample
                // size as the first.
                overlayImg = BitmapFactory.decodeResource(TelrodorApp.getAppContext().getResources(), overlayResourceId, o);
            } catch (OutOfMemoryError e) {
                //Without the second image the bitmap is returned unchanged.
            }

            // overlayBitmap returns the first bitmap unchanged when the second one is null.
            bmp = overlayBitmap(bmp, overlayImg, topMargin);
        }

        return bmp;
    }

    /**
     * Decode image, scale it to the screen width and cut out the vertical center that fits
     * the screen height.
     *
     * @param stream Decode from file (or null if other params are used).
     * @param name Decode from file path (or null if other params are used).
     * @param res Decode from resource (or null if other params are used).
     * @param data Decode from byte array (or null if other params are used).
     * @param uri Decode from uri (or null if other params are used).
     * @return Fitted bitmap.
     */
    public static Bitmap decodeFittedToScreen(
            File stream,
            String name,
            Integer res,
            byte[] data,
            Uri uri) {

        int statusBarHeight = 0;

        // Only below KitKat is the status bar height taken off the available height.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            //Get status bar height so that it fits to available free space under status bar.
            statusBarHeight = DeviceUtils.getStatusBarHeight(TelrodorApp.getAppContext());
        }

        Bitmap bmp = decodeBitmap(
                stream,
                name,
                res,
                data,
                uri);

        //Resize bitmap so that its width matches the screen width.
        Point screenSize = DeviceUtils.getScreenSize(TelrodorApp.getAppContext());

        if (bmp != null && !bmp.isRecycled() && bmp.getWidth() > screenSize.x) {
            int newWidth = screenSize.x;
            int percentOff = bmp.getWidth() - newWidth;
            // percentOff * 100 / width * height / 100 is percentOff * height / width, so the
            // aspect ratio is kept. Example: 2160x3840 on a 1080 wide screen gives 3840 - 1920 =
            // 1920.
            int newHeight = bmp.getHeight() - ((int)(percentOff * 100.0f / bmp.getWidth() * bmp.getHeight() / 100.0f));

            if (newWidth > 0 && newHeight > 0) {
                bmp = scaleBitmap(bmp, newWidth, newHeight);
            }
        } else if (bmp != null && !bmp.isRecycled() && bmp.getWidth() < screenSize.x) {
            int newWidth = screenSize.x;
            int percentOff = newWidth - bmp.getWidth();
            // Example: 540x960 on a 1080 wide screen gives 960 + 960 = 1920.
            int newHeight = ((int)(percentOff * 100.0f / bmp.getWidth() * bmp.getHeight() / 100.0f)) + bmp.getHeight();

            if (newWidth > 0 && newHeight > 0) {
                bmp = scaleBitmap(bmp, newWidth, newHeight);
            }
        }

        if (bmp != null && !bmp.isRecycled()) {
            final int inputWidth = bmp.getWidth();
            final int inputHeight = bmp.getHeight();

            if (inputWidth > 0 && inputHeight > 0) {
                // Only bitmaps taller than the available height are cropped. Example: 1920 rows on
                // 1800 available gives heightDiff 120 and keeps rows 60 to 1860.
                if (inputHeight > screenSize.y - statusBarHeight) {
                    //Cut out the vertical center part that fits the screen height.
                    int heightDiff = inputHeight - (screenSize.y - statusBarHeight);
                    int yStartPosition = heightDiff / 2;

                    try {
                        Bitmap scaledBitmap = Bitmap.createBitmap(
                                inputWidth,
                                screenSize.y - statusBarHeight,
                                Bitmap.Config.ARGB_8888);

                        Canvas c = new Canvas(scaledBitmap);
                        Rect srcRect = new Rect(0, yStartPosition, inputWidth, yStartPosition + (screenSize.y - statusBarHeight));
                        Rect dstRect = new Rect(0, 0, inputWidth, screenSize.y - statusBarHeight);
                        c.drawBitmap(bmp, srcRect, dstRect, new Paint());
                        return scaledBitmap;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // Without memory for the crop the scaled but uncropped bitmap is returned.
                        return bmp;
                    } catch (IllegalArgumentException e1) {
                        // After this the uncropped bitmap is returned below.
                        e1.printStackTrace();
                    }
                }
            }
        }

        return bmp;
    }

    /**
     * Draws 'overlay' as background and 'master' on top of it starting at the given top margin,
     * so the upper part shows 'overlay'.
     *
     * @param master Image drawn from topMargin downwards.
     * @param overlay Image drawn underneath 'master', visible above topMargin.
     * @param topMargin Margin given in screen pixels, scaled to the height of 'master'.
     * @return The combined image, or 'master' if combining was not possible.
     */
    public static Bitmap overlayBitmap(Bitmap master, Bitmap overlay, int topMargin) {
        Bitmap bmp = master;

        if (master != null && !master.isRecycled() && overlay != null) {
            final int width = master.getWidth();
            final int height = master.getHeight();

            if (width > 0 && height > 0 && overlay != null && !overlay.isRecycled()) {
                //Now calculate how many percent margin is respect to actual screen height.
                int actualHeight = height;
                Point deviceDimensions = DeviceUtils.getScreenSize(TelrodorApp.getAppContext());
                // The margin becomes a fraction of the screen height and is then applied to the
                // bitmap height. Example: 200 of 2000 is 0.1, so a 1000 high bitmap gets 100
                // pixels.
                float fraction = (float)(topMargin * 100.0f / deviceDimensions.y / 100.0f);
                int topMarginInPixels = (int)(fraction * actualHeight);

                try {
                    // The result always has the size of 'master'; neither input is recycled here.
                    Bitmap scaledBitmap = Bitmap.createBitmap(
                            width,
                            master.getHeight(),
                            Bitmap.Config.ARGB_8888);

                    Canvas c = new Canvas(scaledBitmap);
                    //Draw the background image first.
                    Rect resourceSrcRect = new Rect(0, 0, width, height);
                    Rect resourceDstRect = new Rect(0, 0, width, height);
                    c.drawBitmap(overlay, resourceSrcRect, resourceDstRect, new Paint());

                    //Then draw the master image over it below the top margin.
                    Rect srcRect = new Rect(0, topMarginInPixels, width, height);
                    // Only the part of 'master' below the margin is copied, so the band above it
                    // keeps the underlying image.
                    Rect dstRect = new Rect(0, topMarginInPixels, width, height);
                    c.drawBitmap(master, srcRect, dstRect, new Paint());

                    bmp = scaledBitmap;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return bmp;
    }

    /**
     * This method handles image's rotation by exif data.
     *
     * @param tempBitmap The image where all rotations are applied.
     * @param exif The exif orientation value.
     * @return The rotated image (the input is recycled if a new bitmap was made).
     */
    public static Bitmap rotateByExifOrientation(
            Bitmap tempBitmap,
            String exif) {

        if (tempBitmap != null && !tempBitmap.isRecycled() &&
                exif != null && !exif.isEmpty()) {

            Bitmap processedBitmap = tempBitmap;//Set as temp for default.

            Matrix flipHorizontalMatrix = new Matrix();

            // Values are EXIF orientation tags as strings; 0 and 1 need no change, and any other
            // value not handled below also returns the bitmap unchanged.
            if (exif.equals("1") ||
                    exif.equals("0")) {

                //Do nothing
            } else if (exif.equals("6")) {

                // The pivot does not move the result, because createBitmap shifts the transformed
                // bounds back to the origin; a 90 degree turn swaps width and height.
                flipHorizontalMatrix.postRotate(90, 100, 100);

                processedBitmap = Bitmap.createBitmap(
                        tempBitmap,
                        0,
                        0,
                        tempBitmap.getWidth(),
                        tempBitmap.getHeight(),
                        flipHorizontalMatrix,
                        true);
            } else if (exif.equals("3")) {

                flipHorizontalMatrix.postRotate(-180, 100, 100);

                processedBitmap = Bitmap.createBitmap(
                        tempBitmap,
                        0,
                        0,
                        tempBitmap.getWidth(),
                        tempBitmap.getHeight(),
                        flipHorizontalMatrix,
                        true);
            } else if (exif.equals("8")) {

                flipHorizontalMatrix.postRotate(-90, 100, 100);

                processedBitmap = Bitmap.createBitmap(
                        tempBitmap,
                        0,
                        0,
                        tempBitmap.getWidth(),
                        tempBitmap.getHeight(),
                        flipHorizontalMatrix,
                        true);
            }

            // The equality check keeps a returned input instance from being recycled.
            if (processedBitmap != null && !processedBitmap.isRecycled() &&
                    !processedBitmap.equals(tempBitmap)) {
                //Rotation made a new bitmap, so the previous one is no longer needed.
                tempBitmap.recycle();
            }

            tempBitmap = processedBitmap;
        }

        return tempBitmap;
    }

    /**
     * Read image dimensions without need to actually read image into memory.
     *
     * @param file Decode from file (or null if not using).
     * @param filePath Decode from file path (or null if not using).
     * @param res Decode from resource (or null if not using).
     * @param data Decode from byte data blob (or null if not use).
     * @return Array with width as [0] and height as [1], not positive if reading failed.
     */
    public static int[] readImageDimensions(
            File file,
            String filePath,
            Integer res,
            byte[] data) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        // Unlike the decode methods, this chain is exclusive: the first given source wins, and no
        // uri source exists.
        try {
            if (file != null) {
                InputStream fis = new FileInputStream(file);
                try {
                    BitmapFactory.decodeStream(fis, null, o);
                } finally {
                    closeQuietly(fis);
                }
            } else if (filePath != null && !filePath.isEmpty()) {
                BitmapFactory.decodeFile(filePath, o);
            } else if (res != null) {
                BitmapFactory.decodeResource(TelrodorApp.getAppContext().getResources(), res, o);
            } else if (data != null && data.length > 0) {
                BitmapFactory.decodeByteArray(data, 0, data.length, o);
            }
        } catch (OutOfMemoryError e) {
            //Dimensions stay unknown.
        } catch (FileNotFoundException e) {
            //Dimensions stay unknown.
        }

        // BitmapFactory reports -1 on a failed read; with no source at all both values stay at
        // their defaults.
        return new int[] {o.outWidth, o.outHeight};
    }

    /**
     * Method that estimates the size of an image after compressing it with the given level.
     * Each halving of the resolution is estimated to keep 40% of the bytes.
     *
     * @param category StorageCategory of image.
     * @param level Compression level set.
     * @return Estimated size in bytes, or 0 if category is null.
     */
    public static long getEstimatedSize(
            StorageCategory category,
            CompressionLevel level) {

        long sizeAfterProcessing;

        if (category != null) {
            sizeAfterProcessing = category.getSize();

            if (sizeAfterProcessing > 0) {
                int sampleSize = computeSampleSize(category, level);

                if (sampleSize > 1) {
                    float compressionAmount = 0.4f;

                    // The first halving is already counted in 0.4, so sample 2 keeps 0.4, 4 keeps
                    // 0.16 and 8 keeps 0.064. Example: 5,000,000 bytes at 4 becomes 800,000.
                    for (int i = 2; i < sampleSize; i *= 2) {
                        compressionAmount *= 0.4f;
                    }

                    sizeAfterProcessing = (long) (sizeAfterProcessing * compressionAmount);
                }
            }
        } else {
            sizeAfterProcessing = 0;
        }

        return sizeAfterProcessing;
    }

    /**
     * Compute the sample size to use when trying to compress image to predicted size.
     *
     * @param category StorageCategory of image.
     * @param level Compression level set.
     * @return Sample size to apply for decoding the bitmap for compression.
     */
    private static int computeSampleSize(
            StorageCategory category,
            CompressionLevel level) {

        int sampleSize = 1;

        // Extensions are compared case sensitively; anything but png, jpg and jpeg gets sample
        // size 1.
        if (category != null &&
                (category.getLabel().equals("png") ||
                        category.getLabel().equals("jpg") ||
                        category.getLabel().equals("jpeg"))) {

            //Limits for the long and the short image side.
            int decodeMaxHeight = 1920;
            int decodeMaxWidth = 1080;

            boolean isTablet = TelrodorApp.getAppContext().getResources().getBoolean(R.bool.isTablet);

            if (!isTablet) {
                Point screenSize = DeviceUtils.getScreenSize(TelrodorApp.getAppContext());

                // Phones below 720x1280 get the smaller limits of 900 by 1600.
                if (screenSize.x < 720 && screenSize.y < 1280) {
                    decodeMaxHeight = 1600;
                    decodeMaxWidth = 900;
                }
            }

            //Now based on decodeMaxHeight/decodeMaxWidth adjust it based on compression level.
            switch (level) {
                case NORMAL:
                    //No changes to maxHeight/Width.
                    break;
                case VERYLOW:
                    decodeMaxHeight /= 8;
                    decodeMaxWidth /= 8;
                    break;
                case LOW:
                    decodeMaxHeight /= 4;
                    decodeMaxWidth /= 4;
                    break;
                case MEDIUM:
                    decodeMaxHeight /= 2;
                    decodeMaxWidth /= 2;
                    break;
                case HIGH:
                    //No changes to maxHeight/Width.
                    break;
            }

            int currentWidth = category.getWidth();
            int currentHeight = category.getHeight();

            //Make currentWidth the short side and currentHeight the long side.
            if (currentWidth > currentHeight) {
                currentWidth = category.getHeight();
                currentHeight = category.getWidth();
            }

            //Now we will apply sample size based on current settings.
            while (currentWidth >= decodeMaxWidth || currentHeight >= decodeMaxHeight && sampleSize < 64) {

                sampleSize *= 2;

                currentWidth /= 2;
                currentHeight /= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Writes a downsampled copy of the image if the compression level requires a sample size
     * bigger than 1.
     *
     * @param category StorageCategory that we want to process.
     * @param level Compression level set.
     * @return True if no compression was needed or the copy was written, false if something went wrong.
     */
    public static boolean compressIfNeeded(
            StorageCategory category,
            CompressionLevel level) {

        boolean result = true;

        int sampleSize = computeSampleSize(category, level);

        // With sample size 1 nothing is written and true is returned.
        if (sampleSize > 1) {
            //Now we only need to decode downsampled image again and we are done.
            try {
                result = recompressDownsampled(category, sampleSize);
            } catch (OutOfMemoryError e) {
                result = false;
            } catch (IOException e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Method to decode downsampled bitmap and then save it as separate file.
     *
     * @param category Category of image.
     * @param sampleSize The downsample size to use.
     * @return True if we could recompress, false if we could not.
     * @throws OutOfMemoryError If method runs out of memory.
     * @throws IOException If it cannot write compressed file.
     */
    public static boolean recompressDownsampled(StorageCategory category, int sampleSize) throws IOException {

        boolean result = false;

        if (category != null &&
                sampleSize > 1) {

            String imagePath = category.getPath();
            Bitmap bmp = null;

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sampleSize;

            // Only the file path is decoded; a bitmap that cannot be decoded gives false.
            if (imagePath != null && !imagePath.isEmpty()) {
                bmp = BitmapFactory.decodeFile(imagePath, o);
            }

            //Now store bitmap as compressed only if bitmap is ok.
            if (bmp != null) {
                result = saveCompressedCopy(category, bmp);

                bmp.recycle();
            }
        }

        return result;
    }

    /**
     * Saves the bitmap next to the original image with a marker added to the file name.
     *
     * @param category The category of image file.
     * @param bmp The bitmap we will save.
     * @return True if an output stream was opened and written, false otherwise.
     * @throws IOException If not able to write.
     */
    public static boolean saveCompressedCopy(
            StorageCategory category,
            Bitmap bmp) throws IOException {

        boolean result;
        boolean compressFailed = false;

        OutputStream outStream = null;

        try {
            StorageVolume vol = new StorageVolume();

            List<File> paths = StoragePaths.getInstance().getVolumeDirs();

            // From Lollipop on, images on the first listed volume are written through the stored
            // document tree uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    paths != null && paths.size() > 0 &&
                    category.getPath().contains(paths.get(0).toString())) {

                //Images on the first listed volume are written through the document tree.
                CleanStats setting = AppSettings.getInstance().getSettings();

                Uri storage = null;

                if (setting != null) {
                    storage = setting.getResultUri();
                }

                vol.setPath(category.getPath());

                vol.loadDocument(TelrodorApp.getAppContext(), storage);

                DocumentFile target = vol.getDocumentFile();

                //The new file is created in the same parent directory.
                DocumentFile newFile = target.getParentFile().createFile(target.getType(), category.getName().replace("." + category.getLabel(), "_powered_by_examplesoft." + category.getLabel()));

                Uri newImage = newFile.getUri();

                ContentResolver resolver = TelrodorApp.getAppContext().getContentResolver();

                outStream = resolver.openOutputStream(newImage);
            } else {
                String imagePath = category.getPath().replace("." + category.getLabel(), "_powered_by_examplesoft." + category.getLabel());
                outStream = new FileOutputStream(imagePath);
            }

            outStream.flush();

            // Through compressIfNeeded only png, jpg and jpeg arrive here, since other extensions
            // get sample size 1. Quality 100 has no effect for PNG.
            if (category.getLabel().equals("png")) {
                compressFailed = !bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } else if (category.getLabel().equals("jpg") || category.getLabel().equals("jpeg")) {
                compressFailed = !bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Every failure, including a missing document or stream, surfaces as a plain
            // IOException.
            throw new IOException();
        } finally {
            if (outStream != null) {
                outStream.close();
            }
        }

        // Reached only without an exception, so a value of true means the stream was opened and
        // written.
        result = outStream != null && !compressFailed;

        if (result) {
            // This runs only when the copy was written without an exception.
            category.setUsedBytes(0);
        }

        return result;
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                //Nothing more can be done.
            }
        }
    }

}
