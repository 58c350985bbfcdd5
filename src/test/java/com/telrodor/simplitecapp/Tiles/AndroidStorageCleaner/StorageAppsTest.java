/*
 * Checks the storage cleaner's per-app lists. Apps are registered in Robolectric's package manager
 * with or without cache sizes, the app is launched, and an overview row is opened. The cache test
 * cleans through the footer and waits for a file to vanish. The uninstall test catches the system
 * delete request, answers it and counts what remains. settle() steps the main looper one task at a
 * time, for pages whose progress animation keeps it busy.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import static com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StoragePages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.MainActivity;
import com.telrodor.simplitecapp.Tiles.StorageCleanController.ListType;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The app lists of the storage cleaner: per-app cache and uninstall. */
@RunWith(RobolectricTestRunner.class)
public class StorageAppsTest {

    /**
     * With withStats the cache size is registered with the package; without it the package is
     * installed with no sizes at all.
     */
    private static void addApp(String packageName, String label, long cacheBytes, boolean withStats) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cacheBytes;
        if (withStats) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
        } else {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // One task at a time: the progress animation keeps queueing frames, so idle() never ends
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // The short sleep gives background threads time between tasks.
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void cacheListShowsAppCachesAndCleansThem() throws Exception {
        // 3 << 20 is 3,145,728 bytes, which reads as 3.0 in 1024-based megabytes.
        addApp("com.example.notes", "Notes", 3 << 20, true);
        // An app the platform has no sizes for still lets the scan finish
        addApp("com.example.nostats", "Quiet", 0, false);
        MainActivity activity = launch();
        openRow(activity, 2);
        String shown = rows(activity);
        assertTrue(shown, shown.contains("Notes") && shown.contains("3.0"));

        StorageCleanerItem notes = null;
        // The item is found by package name; its first label is the directory that gets cleaned.
        for (Object item : controller(activity).getItems(ListType.CACHELIST)) {
            if (((StorageCleanerItem) item).getPath().equals("com.example.notes")) {
                notes = (StorageCleanerItem) item;
            }
        }
        // A file made there after the scan must be gone after the clean.
        File cached = new File(notes.getLabels()[0], "c.bin");
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        press(activity, R.id.buttonview_action_button);
        waitFor(() -> !cached.exists());
    }

    @Test
    public void uninstallListWarnsOfSecurityAppsAndUninstallsThroughTheSystem() throws Exception {
        addApp("com.example.game", "Game", 1 << 20, true);
        addApp("com.avast.android.mobilesecurity", "Shield", 0, true);
        addApp("com.example.antivirus", "Guard", 0, true);
        MainActivity activity = launch();
        openRow(activity, 7);
        String shown = rows(activity);
        assertTrue(shown, shown.contains("Game") && shown.contains("Shield"));
        // Formatted with 2, which matches the two packages other than the game.
        String warning = activity.getString(R.string.overhead_uninstalllist_warning, "2");
        assertTrue(texts(page(activity)), texts(page(activity)).contains(warning));

        // Row order isn't fixed, so the game's row is found by its text, starting after position
        // 0.
        int game = 1;
        while (!texts(row(activity, game)).contains("Game")) {
            game++;
        }
        tick(activity, game);
        // Only the looper's due work runs from here: the progress animation runs until the system answers
        page(activity).findViewById(R.id.buttonview_action_button).findViewById(R.id.relLayout_btn_root).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The page asked for the storage permission first; the uninstall request follows it
        ShadowActivity.IntentForResult[] found = {null};
        settle(() -> {
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            // Started activities are drained in order, and anything that isn't a delete request,
            // like the permission request, is skipped.
            if (next != null && Intent.ACTION_DELETE.equals(next.intent.getAction())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        ShadowActivity.IntentForResult request = found[0];
        assertEquals("package:com.example.game", request.intent.getDataString());
        // Requested for result with code 1, which the answer below goes back to.
        assertEquals(1, request.requestCode);

        // The package is removed before the result arrives, so the rescan no longer finds it and
        // two of the three apps remain.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.game");
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        settle(() -> !controller(activity).isCleaningList(ListType.UNINSTALLLIST));
        assertEquals(2, controller(activity).getItems(ListType.UNINSTALLLIST).size());
    }
}
