/*
 * Gathers storage figures for one app. The caller sets the component sizes, then computeAppSize,
 * computeCacheSize and computeTotalSize add them up, format the sums with ByteSizeFormatter and
 * place them in text columns 0, 1 and 2. Order matters: computeTotalSize adds appSize and
 * cacheSize as they were last computed, so it must run after the other two or it works with stale
 * or zero values. The object also keeps a path, a fixed-size entries array and an item counter.
 * The parcel stores every size and text in one fixed order.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.os.Parcel;
import android.os.Parcelable;

import com.telrodor.simplitecapp.GUI.ParcelableObject;
import com.telrodor.simplitecapp.util.ByteSizeFormatter;

public class ParcelableCacheObject
extends ParcelableObject {

    /**
     * Factory Android uses to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new CacheObjectCreator();
    private String label = "";
    private String path = "";
    /**
     * Stays null until allocateEntries runs, and until then setEntry does nothing.
     */
    private String[] entries;
    /**
     * The compute methods and writeToParcel unbox these Long fields, so none of them may be null.
     */
    private Long appSize = 0L;
    private Long appDataSize = 0L;
    private Long dataSize = 0L;
    private Long cacheSize = 0L;
    private Long mediaSize = 0L;
    private Long codeSize = 0L;
    private Long externalSize = 0L;
    private Long obbSize = 0L;
    private Long tempSize = 0L;
    private Long totalSize = 0L;
    private String appSizeText = "";
    private String cacheSizeText = "";
    private String totalSizeText = "";
    public Integer itemCount = 0;

    public ParcelableCacheObject() {
    }

    public ParcelableCacheObject(Parcel in) {
        super(in);
        this.readFromParcel(in);
    }

    public ParcelableCacheObject(String title, String description, boolean checked) {
        super(title, description, new CacheObjectOptions(), checked, 0, 0);
    }

    public void setTitle3(String title) {
        this.label = title;
        // The label becomes the row description.
        super.setDescription(this.label);
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
        super.setSubtitle(this.path);
    }

    public void allocateEntries(int size) {
        // Replaces any earlier array, which drops the entries it held.
        this.entries = new String[size];
    }

    public String[] getEntries() {
        return this.entries;
    }

    public void setEntry(String entry, int index) {
        // Writes with an index outside 0 to length-1, or before any allocation, are silently
        // skipped.
        if (this.entries != null && index >= 0 && index < this.entries.length) {
            this.entries[index] = entry;
        }
    }

    public Long getAppSize() {
        return this.appSize;
    }

    public void computeAppSize() {
        // For example, appDataSize 1000 and dataSize 500 give appSize 1500, and that formatted
        // text goes to column 0.
        this.appSize = this.appDataSize + this.dataSize;
        this.appSizeText = new ByteSizeFormatter(this.appSize, 1, 1024).toSizeString();
        super.setTextAt(0, this.appSizeText);
    }

    public void setAppDataSize(Long appDataSize) {
        this.appDataSize = appDataSize;
    }

    public void setDataSize(Long dataSize) {
        this.dataSize = dataSize;
    }

    public Long getCacheSize() {
        return this.cacheSize;
    }

    public void computeCacheSize() {
        // Adds the five component sizes. The app and data sizes are not part of this sum.
        this.cacheSize = this.mediaSize + this.codeSize + this.obbSize + this.tempSize + this.externalSize;
        this.cacheSizeText = new ByteSizeFormatter(this.cacheSize, 1, 1024).toSizeString();
        super.setTextAt(1, this.cacheSizeText);
    }

    public void setMediaSize(Long mediaSize) {
        this.mediaSize = mediaSize;
    }

    public void setCodeSize(Long codeSize) {
        this.codeSize = codeSize;
    }

    public void setExternalSize(Long externalSize) {
        this.externalSize = externalSize;
    }

    public void setObbSize(Long obbSize) {
        this.obbSize = obbSize;
    }

    public void setTempSize(Long tempSize) {
        this.tempSize = tempSize;
    }

    public Long getTotalSize() {
        return this.totalSize;
    }

    public void computeTotalSize() {
        // For example, appSize 1500 and cacheSize 2500 give totalSize 4000, shown in column 2.
        this.totalSize = this.appSize + this.cacheSize;
        this.totalSizeText = new ByteSizeFormatter(this.totalSize, 1, 1024).toSizeString();
        super.setTextAt(2, this.totalSizeText);
    }

    public int getItemCount() {
        return this.itemCount;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public void incrementItemCount() {
        // Unboxes the Integer, adds one and boxes the result again.
        this.itemCount++;
    }

    public void setTitleLine(String text) {
        if (text != null && !text.isEmpty()) {
            // Null or empty text is ignored, so any earlier hint stays. The same applies to the
            // next two setters.
            super.setHintAt(0, text);
        }
    }

    public void setSecondLine(String text) {
        if (text != null && !text.isEmpty()) {
            super.setHintAt(1, text);
        }
    }

    public void setThirdLine(String text) {
        if (text != null && !text.isEmpty()) {
            super.setHintAt(2, text);
        }
    }

    public void setFirstValue(int value) {
        super.setColorAt(0, value);
    }

    public void setSecondValue(int value) {
        super.setColorAt(1, value);
    }

    public void setThirdValue(int value) {
        super.setColorAt(2, value);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base data first; readFromParcel must follow this exact sequence.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.label);
        dest.writeString(this.path);
        // A null array is written as a marker, and createStringArray turns it back into null when
        // reading.
        dest.writeStringArray(this.entries);
        dest.writeLong(this.appSize);
        dest.writeLong(this.appDataSize);
        dest.writeLong(this.dataSize);
        dest.writeLong(this.cacheSize);
        dest.writeLong(this.mediaSize);
        dest.writeLong(this.codeSize);
        dest.writeLong(this.externalSize);
        dest.writeLong(this.obbSize);
        dest.writeLong(this.tempSize);
        dest.writeLong(this.totalSize);
        dest.writeString(this.appSizeText);
        dest.writeString(this.cacheSizeText);
        dest.writeString(this.totalSizeText);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        // title comes straight after the base data, mirroring writeToParcel.
        this.title = src.readString();
        this.label = src.readString();
        this.path = src.readString();
        this.entries = src.createStringArray();
        this.appSize = src.readLong();
        this.appDataSize = src.readLong();
        this.dataSize = src.readLong();
        this.cacheSize = src.readLong();
        this.mediaSize = src.readLong();
        this.codeSize = src.readLong();
        this.externalSize = src.readLong();
        this.obbSize = src.readLong();
        this.tempSize = src.readLong();
        this.totalSize = src.readLong();
        this.appSizeText = src.readString();
        this.cacheSizeText = src.readString();
        this.totalSizeText = src.readString();
    }
}
