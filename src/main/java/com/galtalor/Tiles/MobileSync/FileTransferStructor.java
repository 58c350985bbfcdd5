/*
 * Holds one file transfer's path, name, size, progress, status and timestamp, and passes it
 * through a Parcel. The Parcel constructor must read fields in the same order writeToParcel writes
 * them, so the two change together.
 */
package com.galtalor.Tiles.MobileSync;

import android.os.Parcel;
import android.os.Parcelable;

public class FileTransferStructor implements Parcelable {
	public String path;
	public String name;
	public long size;
	public int progress;
	public TransferStatus status;
	public long timestamp;
	
	public FileTransferStructor() {
		this.path = null;
		this.name = null;
		this.size = 0;
		this.progress = 0;
		this.status = TransferStatus.None;
		this.timestamp = 0;
	}
	
	public FileTransferStructor(Parcel in) {
		this.path = in.readString();
		this.name = in.readString();
		this.size = in.readLong();
		this.progress = in.readInt();
		// The status travels as its int value and is mapped back through TransferStatus.fromValue.
		this.status = TransferStatus.fromValue(in.readInt());
		this.timestamp = in.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.path);
		dest.writeString(this.name);
		dest.writeLong(this.size);
		dest.writeInt(this.progress);
		dest.writeInt(this.status.value);
		dest.writeLong(this.timestamp);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null || getClass() != other.getClass()) {
			return false;
		} else {
			// Equality uses only path and name, so both must be set on this object; the default
			// constructor leaves them null.
			return ( this.path.equals(((FileTransferStructor)other).path) &&
					this.name.equals(((FileTransferStructor)other).name) ); 
		}
	}
	
	@Override
	public int hashCode() {
		// XOR of the two field hashes keeps hashCode consistent with equals, which compares
		// exactly these fields.
		return (this.name.hashCode() ^ this.path.hashCode());
	}
	

	public static final Parcelable.Creator CREATOR = new FileTransferStructorCreator();
}
