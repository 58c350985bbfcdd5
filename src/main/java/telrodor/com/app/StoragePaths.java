/*
 * Keeps one shared set of storage roots and turns them into lists of scan paths. init must run
 * first: it stores at most one volume mount point, found through StorageScanner, and the scanner's
 * usable paths as extra directories; before that both lists are null. listScanPaths combines these
 * by ScanScope, either as the directories themselves or, for download scopes, as the public
 * Downloads folder plus download-named children. A tree Uri set through setTreeUri lets
 * findDocumentFile walk a path one name at a time, and copyData copies bytes between file paths or
 * content Uris.
 */
package telrodor.com.app;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import telrodor.com.storage.StorageScanner;
import telrodor.com.storage.VolumeEntry;

/* Singleton that holds the detected volume root paths
 * and further usable storage directories
 */
public class StoragePaths {

    /**
     * INTERNAL scopes never include volume directories, and DOWNLOAD scopes list download folders
     * instead of roots. WITHOUT_ASEC scopes keep only the first volume whose path lacks 'asec'.
     * ALL_API_CHECK and ALL_DOWNLAOD_API_CHECK drop volumes from API level 19 on.
     */
    public enum ScanScope {
        INTERNAL,
        INTERNAL_DOWNLOAD,
        ALL,
        ALL_API_CHECK,
        ALL_DOWNLOAD,
        ALL_DOWNLAOD_API_CHECK,
        ALL_WITHOUT_ASEC,
        ALL_WITHOUT_ASEC_API_CHECK
    }

    /**
     * Created eagerly at class load and shared by all callers through getInstance.
     */
    private final static StoragePaths instance = new StoragePaths();

    private List<File> extraDirs  = null;
    private List<File> volumeDirs = null;
    private Uri treeUri = null;

    private StoragePaths() { }

    public static StoragePaths getInstance() {

        return instance;
    }

    /**
     * Replaces both lists on each call, so calling it again rescans the storage.
     */
    public void init(Context context) {


        this.volumeDirs = this.findPrimaryDirs(context);
        this.extraDirs  = this.loadExtraDirs();
    }

    public boolean hasVolumes() {

        return this.volumeDirs != null && this.volumeDirs.size() > 0;
    }

    // (Fall back) copy a target with OutputStream's.
    public void copyData(Context context,
                         String srcFilePart,
                         String dstFilePart,
                         Uri srcDocUri,
                         Uri dstDocUri) {
        // Each side prefers its file path and falls back to the content Uri. If either side yields
        // no stream, nothing is copied and no error is reported. Open and copy failures are
        // printed and swallowed, and the finally block closes whatever was opened.
        InputStream inputStream   = null;
        OutputStream outputStream = null;

        try {
            // Prefer filepath based access
            if (srcFilePart != null && !srcFilePart.isEmpty()) {
                inputStream  = new FileInputStream(srcFilePart);
            }
            // Fallback - use Uri if given
            else if (context != null && srcDocUri != null) {
                inputStream = context.getContentResolver().openInputStream(srcDocUri);
            }
            if (dstFilePart != null && !dstFilePart.isEmpty()) {
                outputStream = new FileOutputStream(dstFilePart);
            }
            else if (context != null && dstDocUri != null) {
                outputStream = context.getContentResolver().openOutputStream(dstDocUri);
            }
            if(inputStream  != null &&
               outputStream != null) {

                byte[] buf = new byte[1024];
                int len    = 0;
                // read returns -1 at the end of the stream; each chunk of up to 1024 bytes is
                // written with its actual length.
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
                inputStream.close();
                outputStream.close();
            }
        }
        catch(FileNotFoundException fnfEx) {
            fnfEx.printStackTrace();
        }
        catch(IOException ioEx) {
            ioEx.printStackTrace();
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch(IOException ioEx) {
                ioEx.printStackTrace();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch(IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
    }

    /**
     * Returns the lower-cased extension without its dot, so 'Notes.TXT' gives 'txt'. Null, empty
     * or extension-less input gives an empty string.
     */
    public String getFileType(String fileRef) {

        String fileExt = "";

        if(fileRef == null || fileRef.isEmpty() == true) {
            return fileExt;
        }

        String lowerRef      = fileRef.toLowerCase();
        String lowerLogFlag  = ".log.1";

        // Checked on the lowered text before getExtension, so "x.LOG.1" gives "log.1"; getExtension gets the
        // name in its original case.
        if(lowerRef.endsWith(lowerLogFlag)) {

            fileExt = "log.1";
        }
        else {

            String ext = org.apache.commons.io.FilenameUtils.getExtension(fileRef);

            if (ext != null && ext.isEmpty() == false) {

                fileExt = ext.toLowerCase();
            }
        }

        return fileExt;
    }

    /**
     * Returns the stored list itself, which is null before init.
     */
    public List<File> getVolumeDirs() {

        return this.volumeDirs;
    }

    public List<File> getExtraDirs() {

        return this.extraDirs;
    }

    /* Returns a (string) list of absolute paths
    * for the scan scope defined by the parameter 'scope'
    */
    public List<String> listScanPaths(ScanScope scope) {

        List<String> scanPaths           = new ArrayList<>();
        final List<File> extraDirs       = this.extraDirs;
        final List<File> checkedVolDirs  = new ArrayList<File>();

        // Volumes are left out from API level 19 on,
        // this is only checked for the *_API_CHECK scopes
        int sdkVersion = scope == ScanScope.ALL_API_CHECK ||
                         scope == ScanScope.ALL_DOWNLAOD_API_CHECK
                       ? Build.VERSION.SDK_INT : -1;

        // Scopes without an API check get -1, which always passes the < 19 test. On API 21, ALL
        // keeps the volume while ALL_API_CHECK drops it.
        if ( sdkVersion < 19 &&
             this.volumeDirs != null &&
             scope != ScanScope.INTERNAL &&
             scope != ScanScope.INTERNAL_DOWNLOAD) {

            for (final File candidateDir : this.volumeDirs) {

                // WITHOUT_ASEC scopes stop at the first volume whose path lacks 'asec'; all other
                // scopes take every volume.
                if(scope == ScanScope.ALL_WITHOUT_ASEC ||
                   scope == ScanScope.ALL_WITHOUT_ASEC_API_CHECK ) {

                    String absPath = candidateDir.getAbsolutePath();

                    // Skip 'asec' folder paths, take the first other volume
                    if(absPath != null &&
                       absPath.isEmpty() == false &&
                       absPath.contains("asec") == false) {

                        checkedVolDirs.add(candidateDir);
                        break;
                    }
                }
                else {

                    checkedVolDirs.add(candidateDir);
                }
            }
        }

        // #######################################################
        // Prioritize directories depending on the given scope
        if(scope == ScanScope.INTERNAL_DOWNLOAD ||
           scope == ScanScope.ALL_DOWNLOAD      ||
           scope == ScanScope.ALL_DOWNLAOD_API_CHECK) {

            // The Downloads folder is added first so it heads the result. Only its path string is
            // checked, not whether it exists on disk.
            File primDelPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            if (primDelPath != null) {

                String absPath = primDelPath.getAbsolutePath();

                // When an absolute path is valid it's appended as first entry,
                // otherwise primary storage will be skipped..
                if(absPath != null &&
                   absPath.isEmpty() == false &&
                   scanPaths.contains(absPath) == false) {

                    scanPaths.add(absPath);
                }
            }

            // Next come the download-named children of each extra directory, then those of each
            // checked volume, in list order, skipping paths already present.
            if(extraDirs != null && extraDirs.size() > 0) {

                for(File ext : extraDirs) {

                    if(ext != null) {

                        this.collectDownloadPaths(ext, scanPaths);
                    }
                }
            }

            if(checkedVolDirs != null &&
               checkedVolDirs.size() > 0) {

                    for(File vol : checkedVolDirs) {

                        if(vol != null) {

                            this.collectDownloadPaths(vol, scanPaths);
                        }
                    }
            }
        }
        else {
            // Other scopes: list the directories themselves

            if(extraDirs != null && extraDirs.size() > 0) {

                // Other scopes list extra directories before volumes, and each absolute path
                // appears only once.
                for(File ext : extraDirs) {

                    String absPath = ext.getAbsolutePath();

                    if( absPath != null          &&
                        absPath.isEmpty() == false &&
                        scanPaths.contains(absPath) == false) {

                        scanPaths.add(absPath);
                    }
                }
            }

            if(checkedVolDirs != null &&
               checkedVolDirs.size() > 0) {

                for(File vol : checkedVolDirs) {

                    if(vol == null) {
                        continue;
                    }

                    String absPath = vol.getAbsolutePath();

                    if( absPath != null            &&
                        absPath.isEmpty() == false &&
                        scanPaths.contains(absPath) == false) {

                        scanPaths.add(absPath);
                    }
                }
                // #######################################################
            }
        }

        return scanPaths;
    }

    /* Set a valid treeUri
    */
    public void setTreeUri(Uri treeUri) {

        // A null Uri or one with empty text is ignored, and the previous tree Uri is kept.
        if(treeUri != null &&
                treeUri.toString().isEmpty() == false) {

            this.treeUri = treeUri;
        }
    }

    /*  Finds a document file below the tree Uri
    *   by its path.
    *   Uses findChild internally.
    */
    public DocumentFile findDocumentFile(Context context, String docPath) {

        if(docPath == null || docPath.equals("") || this.treeUri == null) {
            return null;
        }

        String uriStr   = this.treeUri.toString();
        String splitUri = uriStr + "/";
        String[] parts  = splitUri.split("/");
        String truePart = parts[parts.length-1];

        DocumentFile docFile  = null;
        docFile = DocumentFile.fromTreeUri(context, Uri.parse(uriStr + "/document/" + truePart));

        // Drops everything up to the third '/': '/mnt/media/vol/Music/a.mp3' leaves
        // 'vol/Music/a.mp3', and the appended '/' gives lastIndexOf a trailing slash to strip. If
        // docPath has fewer than three '/', parts2[3] is missing or empty and this line throws.
        String[] parts2 = (docPath +"/").split("/", 4);
        docPath         = parts2[3].substring(0,parts2[3].lastIndexOf("/"));

        parts = docPath.trim().split("/");

        if(parts == null || parts.length <= 0) {
            return docFile;
        }

        // Each name must match a child exactly, and the first miss returns null, so a non-null
        // result means the whole path was found.
        for(String name : parts) {

            // Loop traverses the whole Uri path
            docFile = this.findChild(docFile, name);

            if(docFile == null) {
                break;
            }
        }

        return docFile;
    }

    // Returns a list with the first 'primary' volume directory
    private List<File> findPrimaryDirs(Context context) {

        // Only the first entry with a non-empty mount point is kept, so the list holds at most one
        // File; no usable entries give an empty list.
        List<File> primPaths = new ArrayList<>();

        StorageScanner storageHealth = new StorageScanner();
        ArrayList<VolumeEntry> volEntries = storageHealth.getVolumeEntries(context);

        if(volEntries == null ||
                volEntries.size() <= 0) {

            return primPaths;
        }

        for(VolumeEntry entry : volEntries) {

            String aPath = entry.pair.first.mountPoint;

            if(aPath != null &&
                    aPath.isEmpty() == false) {

                primPaths.add(new File(aPath));
                break;
            }
        }

        volEntries.clear();

        return primPaths;
    }

    private List<File> loadExtraDirs() {

        StorageScanner sc = new StorageScanner();
        return sc.getUsablePaths();
    }

    /**
     * The match runs on the whole joined path, so 'Download' or 'download' anywhere selects a
     * child, even in scanDir's own path or within a name like 'MyDownloads'. Other casings such as
     * 'DOWNLOAD' do not match. Paths are added to callResults, which is also returned.
     */
    private List<String> collectDownloadPaths(File scanDir, List<String> callResults) {

        if(scanDir == null) {
            return callResults;
        }

        String[] dirList = scanDir.list();

        if(dirList == null || dirList.length <= 0) {
            return callResults;
        }

        for(String dir : dirList) {

            if(dir == null || dir.isEmpty() == true) {
                continue;
            }

            String absPath = scanDir.getAbsolutePath() + "/" + dir;

            if( (absPath.contains("download") || absPath.contains("Download")) &&
                callResults.contains(absPath) == false) {

                callResults.add(absPath);
            }
        }

        return callResults;
    }

    /**
     * Returns the first child whose getName() equals name exactly, case-sensitive. Returns null for a
     * null or empty name, a null listFiles() result, or no match.
     */
    private DocumentFile findChild(DocumentFile docFile, String name) {

        if(docFile == null ||
                name == null || name.isEmpty() == true) {

            return null;
        }

        DocumentFile[] children = docFile.listFiles();

        if(children == null) {
            return null;
        }

        for(DocumentFile child : children) {

            if(child == null) {
                continue;
            }

            String childName = child.getName();

            if(childName == null) {
                continue;
            }

            if(childName.equals(name)) {

                return child;
            }
        }

        return null;
    }
}
