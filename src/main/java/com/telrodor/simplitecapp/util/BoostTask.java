package com.telrodor.simplitecapp.util;

import android.content.Context;
import android.text.format.Formatter;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleaner;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleanerItem;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WasteItem;

import java.io.File;
import java.util.ArrayList;

import telrodor.com.dispatch.EventDispatcher;

/**
 * Measures the app caches, frees them two ways, deletes the junk files and adds the size they freed,
 * then posts the formatted total as "BoostDone".
 */
public class BoostTask implements Runnable {

    private Context context = null;
    private EventDispatcher listener = null;

    public BoostTask(Context c, EventDispatcher d) {
        this.context = c;
        this.listener = d;
    }

    @Override
    public void run()
    {
        long initialSize = 0;
        long savedSize = 0;
        long grossSize = 0;

        // Initial state
        ArrayList<StorageCleanerItem> initialFiles =
                StorageCleaner.getAppCacheList(context);
        if (initialFiles != null) {
            for (StorageCleanerItem app : initialFiles) {
                initialSize += app.getGrandTotal();
            }
        }

        // Try optimized free space method first
        boolean okay = StorageCleaner.tryFreeStorage(context);

        // Delete the cached files directly
        savedSize = 0;
        if (initialFiles != null) {
            for (StorageCleanerItem app : initialFiles) {
                String[] paths = app.getLabels();
                if (paths != null) {
                    for (String path : paths) {
                        if (path != null && !path.isEmpty()) {
                            // Each non-empty label of a cache item is treated as a folder path,
                            // and deleteFolder's return is summed as bytes freed.
                            savedSize += StorageCleaner.deleteFolder(new File(path));
                        }
                    }
                }
            }
        }

        // Get new state
        if (initialFiles != null)
            initialFiles.clear();
        // Re-measured after both freeing steps, so the before/after drop can stand in for the
        // summed deletions.
        initialFiles = StorageCleaner.getAppCacheList(context);
        grossSize = 0;
        if (initialFiles != null) {
            for (StorageCleanerItem app : initialFiles) {
                grossSize += app.getGrandTotal();
            }
        }

        // If optimized free method was used, use the measured difference rather than the deleted sizes
        if (okay) {
            savedSize = initialSize - grossSize;
        }
        else if (savedSize <= 0) {
            // With nothing counted from direct deletion, the measured drop is used; e.g. 5 MB
            // before and 2 MB after gives 3 MB.
            savedSize = initialSize - grossSize;
        }

        ArrayList<WasteItem> wasteFiles =  StorageCleaner.getJunkFileList(context);
        long junkSize = 0;
        if (wasteFiles != null) {
            for (WasteItem waste : wasteFiles) {
                junkSize += waste.getSize();
            }
        }

        // Junk is deleted before the result is posted; whatever is still listed afterwards was not
        // removed and is not counted.
        if (wasteFiles != null) {
            for (WasteItem h : wasteFiles)
                StorageCleaner.deleteFile(context, h.getPath());
            wasteFiles.clear();
        }
        ArrayList<WasteItem> remainingFiles = StorageCleaner.getJunkFileList(context);
        if (remainingFiles != null) {
            for (WasteItem waste : remainingFiles) {
                junkSize -= waste.getSize();
            }
        }
        savedSize += Math.max(0, junkSize);

        if (savedSize <= 0) {
            savedSize = 0;
        }

        // Bytes become a localized human-readable size, which fills the placeholder of
        // overhead_result3.
        String size = Formatter.formatFileSize(context, savedSize);

        String fmt = context.getResources().getString(R.string.overhead_result3);
        String result = String.format(fmt, size);
        if (listener != null)
            listener.postWithPayload("BoostDone", result);
    }
}
