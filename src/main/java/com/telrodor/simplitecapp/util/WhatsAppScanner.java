/*
 * Locates files in the folder tree named by mainFolder below the external storage root and sorts
 * them into per-category lists. scanFiles first rebuilds every path from the folder name
 * constants. It then replaces each list with the result of a FileScanner run. computeTotals reads
 * those lists to sum file counts and sizes. If it runs before any scanFiles, it sees the initial
 * empty lists and returns zero totals.
 */
package com.telrodor.simplitecapp.util;

import android.os.Environment;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.NotFileFilter;

import java.io.File;
import java.util.ArrayList;

public class WhatsAppScanner {

    /**
     * Folder names below the external storage root, joined by scanFiles into the path fields.
     */
    private final String mainFolder = "WhatsApp";
    private final String hiddenFolder = ".shared";
    private final String trashFolder = ".trash";
    private final String backupsFolder = "Backups";
    private final String databasesFolder = "Databases";
    private final String profilePicturesFolder = "Profile Pictures";
    private final String mediaFolder = "Media";
    private final String wallpapersFolder = "Wallpaper";
    private final String audioFolder = "WhatsApp Audio";
    private final String imagesFolder = "WhatsApp Images";
    private final String profilePhotosFolder = "WhatsApp Profile Photos";
    private final String videoFolder = "WhatsApp Video";
    private final String voiceNotesFolder = "WhatsApp Voice Notes";
    private final String sentFolder = "Sent";

    /**
     * Path fields stay empty until scanFiles fills them, and they are rebuilt on every call.
     */
    private String pendingPath = "";
    private String backupsPath = "";
    private String databasesPath = "";
    private String profilePicturesPath = "";
    private String mediaPath = "";
    private String wallpapersPath = "";
    private String audioPath = "";
    private String sentAudioPath = "";
    private String imagesPath = "";
    private String sentImagesPath = "";
    private String profilePhotosPath = "";
    private String videoPath = "";
    private String sentVideoPath = "";
    private String voiceNotesPath = "";

    /**
     * scanFiles replaces each list rather than clearing it, so a list obtained from a getter
     * before a rescan keeps the older results.
     */
    private ArrayList<File> backupFiles = new ArrayList<File>();
    private ArrayList<File> databaseFiles = new ArrayList<File>();
    private ArrayList<File> profilePictureFiles = new ArrayList<File>();
    private ArrayList<File> wallpaperFiles = new ArrayList<File>();
    private ArrayList<File> sentAudioFiles = new ArrayList<File>();
    private ArrayList<File> sentImageFiles = new ArrayList<File>();
    private ArrayList<File> profilePhotoFiles = new ArrayList<File>();
    private ArrayList<File> sentVideoFiles = new ArrayList<File>();
    private ArrayList<File> voiceNoteFiles = new ArrayList<File>();

    // constructor
    public WhatsAppScanner() {}

    /*
    **************************************************************
    * PUBLIC GETTERS
    **************************************************************
    */

    public ArrayList<File> getDatabaseFiles() {
        return databaseFiles;
    }

    public ArrayList<File> getProfilePictureFiles() {
        return profilePictureFiles;
    }

    public ArrayList<File> getWallpaperFiles() {
        return wallpaperFiles;
    }

    public ArrayList<File> getSentAudioFiles() {
        return sentAudioFiles;
    }

    public ArrayList<File> getSentImageFiles() {
        return sentImageFiles;
    }

    public ArrayList<File> getProfilePhotoFiles() {
        return profilePhotoFiles;
    }

    public ArrayList<File> getSentVideoFiles() {
        return sentVideoFiles;
    }

    public ArrayList<File> getVoiceNoteFiles() {
        return voiceNoteFiles;
    }

    /*
    **************************************************************
    * PUBLIC METHODS
    **************************************************************
    */

    public boolean scanFiles() {
        boolean result = true;

        // The root comes from Environment.getExternalStorageDirectory, which points to shared
        // external storage, not to app-private space.
        File dir = Environment.getExternalStorageDirectory();
        // pendingPath and mediaPath end in a separator so folder names can be appended directly,
        // as in pendingPath + databasesFolder; the audio, image and video paths do not, so their
        // Sent subfolders add one explicitly.
        pendingPath = dir.getAbsolutePath() + File.separator + mainFolder + File.separator;

        backupsPath = pendingPath + backupsFolder;
        databasesPath = pendingPath + databasesFolder;
        profilePicturesPath = pendingPath + profilePicturesFolder;
        mediaPath = pendingPath + mediaFolder + File.separator;

        wallpapersPath = mediaPath + wallpapersFolder;
        audioPath = mediaPath + audioFolder;
        sentAudioPath = audioPath + File.separator + sentFolder;
        imagesPath = mediaPath + imagesFolder;
        sentImagesPath = imagesPath + File.separator + sentFolder;
        profilePhotosPath = mediaPath + profilePhotosFolder;
        videoPath = mediaPath + videoFolder;
        sentVideoPath = videoPath + File.separator + sentFolder;
        voiceNotesPath = mediaPath + voiceNotesFolder;

        // Each FileScanner gets a root path, a filter and a third argument that is 1 for the three
        // Sent folders and -1 for all others; each list takes whatever collectFiles returns.
        backupFiles = new FileScanner(backupsPath, FileFilterUtils.fileFileFilter(), -1).collectFiles();
        // The database category keeps entries whose names do not start with msgstore.db in any
        // letter case, so MsgStore.db.bak is left out while wa.db is kept; unlike the other
        // filters, this one also accepts directories.
        databaseFiles = new FileScanner(databasesPath, new NotFileFilter(FileFilterUtils.prefixFileFilter("msgstore.db", IOCase.INSENSITIVE)), -1).collectFiles();
        profilePictureFiles = new FileScanner(profilePicturesPath, FileFilterUtils.fileFileFilter(), -1).collectFiles();
        wallpaperFiles = new FileScanner(wallpapersPath, FileFilterUtils.fileFileFilter(), -1).collectFiles();

        sentAudioFiles = new FileScanner(sentAudioPath, FileFilterUtils.fileFileFilter(), 1).collectFiles();
        sentImageFiles = new FileScanner(sentImagesPath, FileFilterUtils.fileFileFilter(), 1).collectFiles();
        profilePhotoFiles = new FileScanner(profilePhotosPath, FileFilterUtils.fileFileFilter(), -1).collectFiles();
        sentVideoFiles = new FileScanner(sentVideoPath, FileFilterUtils.fileFileFilter(), 1).collectFiles();
        voiceNoteFiles = new FileScanner(voiceNotesPath, FileFilterUtils.fileFileFilter(), -1).collectFiles();

        // result is never changed, so scanFiles returns true every time.
        return result;
    }

    public ScanTotals computeTotals() {
        // Example: two database files of 1000 and 500 bytes plus one voice note of 300 bytes give
        // fileCount 3 and totalBytes 1800.
        ScanTotals totals = new ScanTotals();

        // Counts come from the list sizes; the byte sums below walk the same lists in the same
        // order.
        totals.fileCount += databaseFiles.size();
        totals.fileCount += profilePictureFiles.size();
        totals.fileCount += wallpaperFiles.size();
        totals.fileCount += sentAudioFiles.size();
        totals.fileCount += sentImageFiles.size();
        totals.fileCount += profilePhotoFiles.size();
        totals.fileCount += sentVideoFiles.size();
        totals.fileCount += voiceNoteFiles.size();

        for(File file : databaseFiles) {
            // File.length returns 0 for a file deleted since the scan, so such a file still counts
            // in fileCount but adds no bytes.
            totals.totalBytes += file.length();
        }

        for(File file : profilePictureFiles) {
            totals.totalBytes += file.length();
        }

        for(File file : wallpaperFiles) {
            totals.totalBytes += file.length();
        }

        for(File file : sentAudioFiles) {
            totals.totalBytes += file.length();
        }

        for(File file : sentImageFiles) {
            totals.totalBytes += file.length();
        }

        for(File file : profilePhotoFiles) {
            totals.totalBytes += file.length();
        }

        for(File file : sentVideoFiles) {
            totals.totalBytes += file.length();
        }

        for(File file : voiceNoteFiles) {
            totals.totalBytes += file.length();
        }

        return totals;
    }

}
