package com.galtalor.Tiles.MobileSync;

/**
 * One row of the mobilesync_settings table: the desktop the phone syncs with and which media go
 * there. The media flags pair with the columns as util.DatabaseHelper stores them: recursive =
 * videos, verbose = music, notifications = pictures, autoStart = SD card; deleteAfter is the
 * "desktop companion found" flag.
 */
public class SyncOptions {

    private int mediaType = 0;
    private boolean enabled = false;
    private String label = "";
    private String location = "";
    private boolean recursive = true;
    private boolean verbose = true;
    private boolean notifications = true;
    private boolean autoStart = true;
    private long timestamp = 0;
    private boolean deleteAfter = false;

    public SyncOptions() {
    }

    public SyncOptions(int mediaType, boolean enabled, String label, String location, boolean recursive, boolean verbose,
                       boolean notifications, boolean autoStart, long timestamp, boolean deleteAfter) {
        this.mediaType = mediaType;
        this.enabled = enabled;
        // Readers call isEmpty() on the label, so a null column reads as "".
        this.label = (label != null) ? label : "";
        this.location = (location != null) ? location : "";
        this.recursive = recursive;
        this.verbose = verbose;
        this.notifications = notifications;
        this.autoStart = autoStart;
        this.timestamp = timestamp;
        this.deleteAfter = deleteAfter;
    }

    /** The row id (settingsId). */
    public int getMediaType() {
        return mediaType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The desktop's name (serverName). */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The desktop's address (serverIp). */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** When the last sync ran (lastUseDate). */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isDeleteAfter() {
        return deleteAfter;
    }

    public void setDeleteAfter(boolean deleteAfter) {
        this.deleteAfter = deleteAfter;
    }
}
