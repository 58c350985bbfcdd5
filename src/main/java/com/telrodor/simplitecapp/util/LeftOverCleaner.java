package com.telrodor.simplitecapp.util;

import android.os.Environment;

import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.LeftOverInfo;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds, measures and deletes what a removed package leaves on the external storage: its folders
 * under Android/data and Android/obb, and the folders that applist rows name for the package
 * (packageName column) by their path below the storage root (appName column).
 */
public class LeftOverCleaner {

    private File storageRoot = null;
    private DatabaseHelper database = null;

    /**
     * Must run before the other calls; TelrodorApp must already hold its context.
     */
    public void init() {
        storageRoot = Environment.getExternalStorageDirectory();
        database = new DatabaseHelper(TelrodorApp.getAppContext());
    }

    /**
     * Sum of the sizes of the package's existing leftover folders, 0 when there are none.
     */
    public long getLeftOverSize(String packageName) {
        long size = 0;
        for (File dir : findLeftOvers(packageName)) {
            size += FileUtils.sizeOfDirectory(dir);
        }
        return size;
    }

    /**
     * Returns true if at least one leftover folder was found and all of them are gone.
     */
    public boolean deleteLeftOvers(String packageName) throws IOException {
        ArrayList<File> dirs = findLeftOvers(packageName);
        for (File dir : dirs) {
            FileUtils.deleteDirectory(dir);
        }
        return !dirs.isEmpty() && findLeftOvers(packageName).isEmpty();
    }

    private ArrayList<File> findLeftOvers(String packageName) {
        ArrayList<File> dirs = new ArrayList<>();
        if (storageRoot == null || packageName == null || packageName.isEmpty()) {
            return dirs;
        }

        addDir(dirs, "Android/data/" + packageName);
        addDir(dirs, "Android/obb/" + packageName);

        ArrayList<Object> rows = database.queryAllObjects(DatabaseHelper.TableType.APPLIST, 5);
        if (rows != null) {
            for (Object row : rows) {
                LeftOverInfo info = (LeftOverInfo) row;
                if (packageName.equals(info.getFooter())) {
                    addDir(dirs, info.getMessage());
                }
            }
        }
        return dirs;
    }

    /**
     * Adds an existing folder that lies below the storage root; an empty path would name the root
     * itself and is skipped.
     */
    private void addDir(ArrayList<File> dirs, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File dir = new File(storageRoot, path);
        try {
            if (dir.isDirectory()
                    && dir.getCanonicalPath().startsWith(storageRoot.getCanonicalPath() + File.separator)
                    && !dirs.contains(dir)) {
                dirs.add(dir);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
