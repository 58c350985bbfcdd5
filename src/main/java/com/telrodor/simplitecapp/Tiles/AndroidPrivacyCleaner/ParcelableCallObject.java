/*
 * Represents one call-log contact row: a display name, a number, a call count, a list of further
 * numbers and a location. Each setter also pushes its value into a ParcelableObject slot: the name
 * goes to column 0, the count to column 1, the number to the description and the location to the
 * subtitle. The call count only goes up one at a time, and column 1 is rewritten on every step.
 * The parcel methods write and read the fields in one matching order.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.os.Parcel;
import android.os.Parcelable;

import com.telrodor.simplitecapp.GUI.ParcelableObject;

import java.util.ArrayList;
import java.util.List;

public class ParcelableCallObject
extends ParcelableObject {

    /**
     * Factory Android uses to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new CallObjectCreator();
    private String displayName = "";
    private String number = "";
    private int callCount = 0;
    private List numbers = new ArrayList();
    private String location = "";

    public ParcelableCallObject() {
        super();
    }

    public ParcelableCallObject(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    public ParcelableCallObject(String title, String subtitle, boolean checked) {
        super(title, subtitle, new CallObjectOptions(), checked, 0, 0);
    }

    public void setName(String name) {
        this.displayName = name;
        // Column 0 shows the name, and column 1 is kept for the call count.
        super.setTextAt(0, this.displayName);
    }

    public void setNumber(String number) {
        this.number = number;
        super.setDescription(this.number);
    }

    public int getCallCount() {
        return this.callCount;
    }

    public void incrementCallCount() {
        // After three calls, callCount is 3 and column 1 reads "3".
        ++this.callCount;
        super.setTextAt(1, Integer.toString(this.callCount));
    }

    public List getNumbers() {
        return this.numbers;
    }

    public void addNumber(String number) {
        this.numbers.add(number);
    }

    public void setLocation(String location) {
        this.location = location;
        super.setSubtitle(this.location);
    }

    public void setFirstLabel(String text) {
        // Null or empty labels are skipped, so any hint already set stays.
        if (text != null && !text.isEmpty()) {
            super.setHintAt(0, text);
        }
    }

    public String getSecondaryText() {
        // Column 1 holds the call-count text once incrementCallCount has run.
        return super.getTextAt(1);
    }

    public void setSecondaryLabel(String text) {
        if (text != null && !text.isEmpty()) {
            super.setHintAt(1, text);
        }
    }

    public void setSecondaryValue(int value) {
        super.setColorAt(1, value);
    }

    public void setFirstValue(int value) {
        super.setColorAt(0, value);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order below must match readFromParcel field for field.
        dest.writeString(this.title);
        dest.writeString(this.number);
        dest.writeString(this.displayName);
        dest.writeInt(this.callCount);
        dest.writeList(this.numbers);
        dest.writeString(this.location);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        this.title = src.readString();
        this.number = src.readString();
        this.displayName = src.readString();
        this.callCount = src.readInt();
        // Appends the stored entries to the existing numbers list.
        src.readList(this.numbers, null);
        this.location = src.readString();
    }
}
