/*
 * Walks a directory tree with commons-io's DirectoryWalker and returns the files that pass the
 * given filter, leaving out .nomedia markers.
 */
package com.telrodor.simplitecapp.util;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileScanner extends DirectoryWalker {

    private File root = null;

    public FileScanner(String path, IOFileFilter filter, int maxDepth) {
        // Directories are always entered up to maxDepth, and the filter decides only which files
        // reach handleFile; DirectoryWalker treats a negative maxDepth as no limit.
        super(DirectoryFileFilter.DIRECTORY, filter, maxDepth);
        root = new File(path);
    }

    // Collects every file except .nomedia markers
    @Override
    protected void handleFile(File file, int depth, Collection collection) {
        if (file.getName().equals(".nomedia"))
            return;
        collection.add(file);
    }

    public ArrayList<File> collectFiles() {
        ArrayList<File> rval = new ArrayList<File>();
        try {
            walk(root, rval);
        } catch (IOException e) {
            // An IOException is printed and the files found so far are still returned.
            e.printStackTrace();
        }
        return rval;
    }
}
