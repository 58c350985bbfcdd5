/*
 * Lists the directories directly inside a start path with commons-io's DirectoryWalker and returns
 * them; the start directory itself is left out.
 */
package com.telrodor.simplitecapp.util;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileCollector extends DirectoryWalker {

    private File root = null;

    public FileCollector(String path, IOFileFilter filter) {
        // With a depth limit of 1 the walk goes from the start directory (depth 0) to its direct
        // children (depth 1) and no deeper.
        super(DirectoryFileFilter.DIRECTORY, null, 1);
        root = new File(path);
    }

    // Collects the directories below the start directory
    @Override
    protected boolean handleDirectory(File file, int depth, Collection collection) {
        // Depth 0 is the start directory, which is excluded.
        if (depth > 0)
            collection.add(file);
        return true;
    }

    public ArrayList<File> collectFiles() {
        ArrayList<File> rval = new ArrayList<File>();
        try {
            walk(root, rval);
        } catch (IOException e) {
            // An IOException is printed and the directories found so far are still returned.
            e.printStackTrace();
        }
        return rval;
    }
}
