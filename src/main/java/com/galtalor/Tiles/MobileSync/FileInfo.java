/*
 * Holds one file's name, path, size, kind, state and priority, and carries it across Android
 * Parcels. writeToParcel and the Parcel constructor must handle the six fields in the same order
 * and types, and state travels as its MediaType code. Equality uses only name and path, so two
 * entries for the same file with a different size or priority count as equal.
 */
package com.galtalor.Tiles.MobileSync;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {
    public String name;
    public String path;
    public long size;
    public int kind;
    public MediaType state;
    public long priority;
    /**
     * CREATOR is what Parcel reads use to rebuild instances; newArray only delegates to
     * createArray.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        public FileInfo[] createArray(int size) {
            return new FileInfo[size];
        }
    };

    public FileInfo() {
        this.name = null;
        this.path = null;
        this.size = 0L;
        this.kind = 0;
        this.state = MediaType.None;
        this.priority = 0L;
    }

    public FileInfo(Parcel source) {
        this.name = source.readString();
        this.path = source.readString();
        this.size = source.readLong();
        this.kind = source.readInt();
        // Rebuilds the state from the int code that writeToParcel stores.
        this.state = MediaType.fromCode(source.readInt());
        this.priority = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        dest.writeInt(this.kind);
        dest.writeInt(this.state.code);
        dest.writeLong(this.priority);
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null && this.getClass() == other.getClass()) {
            equal = this.name.equals(((FileInfo)other).name);
            if (equal) {
                equal = this.path.equals(((FileInfo)other).path);
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // XORs the hashes of the two fields that equals compares, so equal objects always share a
        // hash.
        return this.path.hashCode() ^ this.name.hashCode();
    }
}
