/*
 * Checks the clean widget under Robolectric. The first test plants an installed app's cache file
 * and three files on external storage, taps the widget, and compares the toast with the freed
 * size. The second test taps with nothing planted and expects a size of 0. The third registers
 * storage figures and checks which icon the widget face draws.
 */
package com.telrodor.simplitecapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import com.nero.tuneitup.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.ProviderUpdates.class})
public class CleanAppWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Writes the given number of zero bytes, creating parent folders as needed. It returns the
    // file so the caller can check it afterwards.
    private static File writeFile(File file, int size) throws IOException {
        FileUtils.writeByteArrayToFile(file, new byte[size]);
        return file;
    }

    /** A tap cleans another app's cache and the junk on external storage and toasts the freed size. */
    @Test
    public void tapDeletesCacheAndJunkAndToastsFreedSize() throws IOException {
        String pkg = "org.example.alpha";
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = 4000;
        // Registers the package with a reported cache size of 4000 bytes, equal to the cache file
        // written below.
        shadowOf(app.getPackageManager()).addPackage(pi, stats);

        // Caches sit beside the app's own data and external cache folders.
        File cache = writeFile(new File(app.getDataDir().getParentFile(), pkg + "/cache/img.bin"), 4000);
        // The .tmp and .log files are expected to be removed as junk; the 500-byte .jpg must stay.
        File junkTmp = writeFile(new File(Environment.getExternalStorageDirectory(), "Download/old.tmp"), 2000);
        File junkLog = writeFile(new File(Environment.getExternalStorageDirectory(), "trace.log"), 1000);
        File kept = writeFile(new File(Environment.getExternalStorageDirectory(), "Download/photo.jpg"), 500);
        // The tap runs with the draw-over-other-apps permission reported as granted.
        ShadowSettings.setCanDrawOverlays(true);

        WidgetHost host = new WidgetHost(CleanAppWidget.class, R.layout.widget_clean, CleanAppWidget.UpdateService.class);
        Intent tap = host.tap();
        assertEquals("ACTION_EXECUTE_CLEAN", tap.getAction());
        assertEquals(200, tap.getSourceBounds().width());

        String toast = WidgetHost.awaitToast(10000);
        // The expected freed size is 7000, that is 4000 of cache plus 2000 and 1000 of junk. The
        // kept 500-byte photo is not counted, and the figure is formatted with
        // Formatter.formatFileSize before the comparison.
        assertEquals(String.format(app.getString(R.string.overhead_result3), Formatter.formatFileSize(app, 7000)), toast);
        assertFalse(cache.exists());
        assertFalse(junkTmp.exists());
        assertFalse(junkLog.exists());
        assertTrue(kept.exists());
    }

    /** With no cache and no junk, the toast reports nothing freed. */
    @Test
    public void tapWithNothingToCleanToastsZero() {
        ShadowSettings.setCanDrawOverlays(true);
        // No package or file is planted, so the freed size formats as 0.
        new WidgetHost(CleanAppWidget.class, R.layout.widget_clean, CleanAppWidget.UpdateService.class).tap();

        String toast = WidgetHost.awaitToast(10000);
        assertEquals(String.format(app.getString(R.string.overhead_result3), Formatter.formatFileSize(app, 0)), toast);
    }

    /** The widget face shows the share of storage in use: 75 % picks the icon of the 63-76 band. */
    @Test
    public void updateDrawsStorageFigure() {
        // The storage has 100 blocks, 25 of them free and 25 available, so 75 of 100 blocks are in
        // use, or 75 %.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 25, 25);
        WidgetHost host = new WidgetHost(CleanAppWidget.class, R.layout.widget_clean, CleanAppWidget.UpdateService.class);

        ImageView control = host.widgetView().findViewById(R.id.imageViewControl);
        Bitmap face = ((BitmapDrawable) control.getDrawable()).getBitmap();
        // The shadow bitmap's description names the drawable it was made from. The trailing space
        // stops a longer name with the same prefix from matching.
        assertTrue(shadowOf(face).getDescription().contains("drawable/unispe_icon_06 "));
    }
}
