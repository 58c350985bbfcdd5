package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class represents a storage category.
 */
public class StorageCategory extends WasteItem {

    /**
     * Count the number of files
     */
    protected int fileCount = -1;
    /**
     * Count the number of folders
     */
    protected int folderCount = -1;
    /**
     * Quantity of free device bytes
     */
    protected long freeBytes = 0L;
    /**
     * Quantity of used device bytes
     */
    protected long usedBytes = 0L;
    /**
     * Image width and height in pixels, as read from the file (-1 if it could not be read)
     */
    protected int width = 0;
    protected int height = 0;

    /**
     * Creates an empty category; both counts stay at -1 until set and the byte values at 0.
     */
    public StorageCategory() {
        super();
    }

    /**
     * Constructor. Creates a storage category with name and label.
     *
     * @param name the category name
     * @param summary the category description
     * @param selected whether the category was selected
     */
    public StorageCategory(String name, String summary, boolean selected) {
        super(name, summary, selected);
    }

    /**
     * readFromParcel lets the superclass consume its own fields first, then reads the two counts in
     * the order writeToParcel wrote them.
     */
    public StorageCategory(Parcel source) {
        super();
        readFromParcel(source);
    }

    /**
     * @return the number of files
     */
    public int getFileCount() {
        return this.fileCount;
    }

    /**
     * Sets the file number
     *
     * @param value the number of files
     */
    public void setFileCount(int value) {
        this.fileCount = value;
    }

    /**
     * @return the number of folders
     */
    public int getFolderCount() {
        return folderCount;
    }

    /**
     * Sets folders number
     *
     * @param value the number of folders
     */
    public void setFolderCount(int value) {
        this.folderCount = value;
    }

    /**
     * Sets the value of used memory
     *
     * @param value a value in bytes corresponding to the used storage
     */
    public void setUsedBytes(long value) {
        this.usedBytes = value;

        // Free bytes are derived once, here, from the current size, so size must already be set. A
        // used value of zero or below means the whole size is free. Example: size 1000, used 300
        // gives 700 free; used 1200 is clamped to 0.
        if (this.usedBytes > 0) {
            this.freeBytes = (this.size - this.usedBytes);
            if (this.freeBytes < 0) {
                this.freeBytes = 0;
            }
        } else {
            this.freeBytes = this.size;
        }
    }

    /**
     * @return the image width in pixels
     */
    public int getWidth() {
        return this.width;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    /**
     * @return the image height in pixels
     */
    public int getHeight() {
        return this.height;
    }

    public void setHeight(int value) {
        this.height = value;
    }

    /**
     * @return the value of free memory bytes
     */
    public long getFreeBytes() {
        return this.freeBytes;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Only the two counts follow the superclass fields. readFromParcel must read them in this
        // same order.
        dest.writeInt(this.fileCount);
        dest.writeInt(this.folderCount);
    }

    //Creator
    public static final Parcelable.Creator<StorageCategory> CREATOR = new Parcelable.Creator<StorageCategory>() {
        @Override
        public StorageCategory createFromParcel(Parcel source) {
            return new StorageCategory(source);
        }

        @Override
        public StorageCategory[] newArray(int size) {
            return new StorageCategory[size];
        }
    };

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        this.fileCount = source.readInt();
        this.folderCount = source.readInt();
    }
}
