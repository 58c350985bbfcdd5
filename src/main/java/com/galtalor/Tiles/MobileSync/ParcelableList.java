/*
 * Lets a TransferQueue of FileInfo items travel in an Android Parcel. writeToParcel flattens the
 * queue to an array, and CREATOR hands the Parcel to the Parcel constructor, which reads that
 * array back into a new queue. allocate builds the queue only when none exists, so later calls
 * never replace or resize it.
 */
package com.galtalor.Tiles.MobileSync;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableList implements Parcelable {

    public TransferQueue items;

    public ParcelableList() {

        this.items = null;
    }

    public ParcelableList(int capacity) {

        allocate(capacity);
    }

    public ParcelableList(Parcel source) {

        Object[] fileInfos = source.readArray(FileInfo.class.getClassLoader());

        // The parcel carries no capacity; the sync queues are unbounded (see SyncManager).
        allocate(Integer.MAX_VALUE);

        for(int i = 0; i < fileInfos.length; i++) {

            try {

                // Each element is cast to FileInfo, so an array holding any other type fails here
                // with ClassCastException.
                this.items.put((FileInfo) fileInfos[i]);

            } catch(InterruptedException e) {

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

        // items must already exist, through allocate or the capacity constructor, because the
        // no-argument constructor leaves it null.
        dest.writeArray(this.items.toArray());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public ParcelableList createFromParcel(Parcel source) {

            return new ParcelableList(source);
        }

        @Override
        public ParcelableList[] newArray(int size) {

            return new ParcelableList[size];
        }
    };

    public void allocate(int capacity) {

        if(this.items == null) {

            this.items = new TransferQueue(capacity);
        }
    }

    public int size() {

        // With no queue allocated yet, the size is reported as 0.
        return (this.items != null) ? this.items.size() : 0;
    }
}
