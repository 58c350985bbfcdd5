package com.galtalor.Tiles.MobileSync;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a TransferQueue of transfer entries.
 */
public class TransferItemPathQueue implements Parcelable {
	public TransferQueue queue;
	
	public TransferItemPathQueue() {
		this.queue = null;
	}
	
	public TransferItemPathQueue(int capacity) {
		createQueue(capacity);
	}
	
	public TransferItemPathQueue(Parcel in) {
		FileTransferStructor[] array = (FileTransferStructor[]) in.readParcelableArray(FileTransferStructor.class.getClassLoader());
		for (int i = 0; i < array.length; i++) {
			try {
				this.queue.put(array[i]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeArray(this.queue.toArray());
	}
	
	/**
	 * Creates the queue only once; later calls keep the existing queue and ignore the new
	 * capacity.
	 */
	public void createQueue(int capacity) {
		if (this.queue == null) {
			this.queue = new TransferQueue(capacity);
		}
	}
	
	public int size() {
		// Reports 0 when no queue exists yet, e.g. after the no-argument constructor.
		return (this.queue != null ? this.queue.size() : 0);
	}

	public static final Parcelable.Creator CREATOR = new TransferItemPathQueueCreator();
}
