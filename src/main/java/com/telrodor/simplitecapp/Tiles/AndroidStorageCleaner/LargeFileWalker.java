/*
 * Walks a directory tree with the Commons IO DirectoryWalker, gathering every file the given
 * filter accepts down to the given depth. The size of each collected file is added to a running
 * total. Directories that resolve elsewhere through links are not entered. The total keeps growing
 * across calls to collectFiles until reset is called.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.IOFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LargeFileWalker extends DirectoryWalker {

    private File rootDir = null;
    private long totalSize = 0;
    private List<File> collected = null;

    public LargeFileWalker(File root, IOFileFilter matcher, int depth) {
        // A null directory filter lets DirectoryWalker descend into every directory, so only files
        // are filtered.
        super(null, matcher, depth);

        rootDir = root;
        totalSize = 0;
    }

    @Override
    protected void handleFile(File file, int depth, Collection collection) {
        // Sizes add up across walks until reset.
        totalSize += file.length();
        collection.add(file);
    }

    @Override
    protected File[] filterDirectoryContents(File directory, int depth, File[] files) throws IOException {
        File temp1 = null;
        // A root directory is compared as it stands. Any other directory is rebuilt from its
        // canonical parent plus its own name, so only a link at this directory itself makes the
        // paths differ, for example /a/link pointing to /b/x.
        if (directory.getParent() == null) {
            temp1 = directory;
        } else {
            File temp2 = directory.getParentFile().getCanonicalFile();
            temp1 = new File(temp2, directory.getName());
        }

        // a directory whose canonical path differs from its absolute path is a symbolic link and is not entered
        if (!temp1.getCanonicalFile().equals(temp1.getAbsoluteFile())) {
            // Returning null makes DirectoryWalker skip this directory's contents.
            return null;
        } else {
            return super.filterDirectoryContents(directory, depth, files);
        }
    }

    public List<File> collectFiles() {
        // A new list is made for each call. On an IO error, stack overflow or out-of-memory error,
        // the trace is printed and the files collected so far are returned.
        collected = new ArrayList<File>();
        if (rootDir != null) {
            try {
                walk(rootDir, collected);
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (StackOverflowError ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }

        return collected;
    }

    public void reset() {
        // Only drops the reference: the list that collectFiles returned belongs to its caller.
        collected = null;
        totalSize = 0;
    }
}
