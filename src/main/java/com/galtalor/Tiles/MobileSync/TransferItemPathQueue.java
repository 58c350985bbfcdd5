/*
 * Wraps a TransferQueue of FileTransferStructor items so the whole queue can travel in a Parcel.
 * writeToParcel flattens the queue to a Parcelable array, and the Parcel constructor rebuilds the
 * queue by putting each element back. createQueue builds the queue only once.
 */
package com.galtalor.Tiles.MobileSync;

import android.os.Parcel;
import android.os.Parcelable;

public class TransferItemPathQueue implements Parcelable {
	public TransferQueue queue;
	
	public TransferItemPathQueue() {
		this.queue = null;
	}
	
	public TransferItemPathQueue(int capacity) {
		createQueue(capacity);
	}
	
	public TransferItemPathQueue(Parcel in) {
		Parcelable[] array = in.readParcelableArray(FileTransferStructor.class.getClassLoader());
		for (int i = 0; i < array.length; i++) {
			try {
				// Only the first pass creates the queue, with capacity Integer.MAX_VALUE. For an
				// empty array the queue stays null and size() returns 0.
				createQueue(Integer.MAX_VALUE);
				this.queue.put((FileTransferStructor) array[i]);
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
		// A null queue is written as an empty array.
		Object[] items = (this.queue != null ? this.queue.toArray() : new Object[0]);
		Parcelable[] array = new Parcelable[items.length];
		for (int i = 0; i < items.length; i++) {
			array[i] = (Parcelable) items[i];
		}
		dest.writeParcelableArray(array, flags);
	}
	
	public void createQueue(int capacity) {
		if (this.queue == null) {
			this.queue = new TransferQueue(capacity);
		}
	}
	
	public int size() {
		return (this.queue != null ? this.queue.size() : 0);
	}

	public static final Parcelable.Creator CREATOR = new TransferItemPathQueueCreator();
}
