/*
 * Represents one file as a list row. The name goes to the description, the size as formatted text
 * to column 0, a date as locale-formatted text to column 1 and the location to the subtitle, while
 * owner and category are plain fields. Its fields are protected so that subclasses such as
 * ParcelableGPSObject can use them. Those subclasses append their own parcel data after the fields
 * written here, so this write/read order is also the start of their parcel layout.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.os.Parcel;
import android.os.Parcelable;

import com.telrodor.simplitecapp.GUI.ParcelableObject;
import com.telrodor.simplitecapp.util.ByteSizeFormatter;

import java.text.DateFormat;
import java.util.Locale;

public class ParcelableFileObject
extends ParcelableObject {

    /**
     * Factory Android uses to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new FileObjectCreator();
    protected String name = "";
    protected long size = 0L;
    protected String sizeText = "";
    protected long date = 0;
    protected String dateText = "";
    protected String location = "";
    protected String owner = "";
    protected String category = "";

    public ParcelableFileObject() {
        super();
    }

    public ParcelableFileObject(Parcel in) {
        super(in);
        this.readFromParcel(in);
    }

    public ParcelableFileObject(String title, String subtitle, boolean checked) {
        super(title, subtitle, new FileObjectOptions(), checked, 0, 0);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
        super.setDescription(this.name);
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
        // The text is rebuilt on every call, so column 0 always matches the current size.
        this.sizeText = new ByteSizeFormatter(this.size, 1, 1024).toSizeString();
        super.setTextAt(0, this.sizeText);
    }

    public String getDateText() {
        return this.dateText;
    }

    public long getDate() {
        return this.date;
    }

    public void setDate(long date) {
        this.date = date;
        // A medium-style date with a short-style time (DateFormat styles 2 and 3) in the device's
        // default locale.
        this.dateText = DateFormat.getDateTimeInstance((int)2, (int)3, (Locale)Locale.getDefault()).format(this.date);
        super.setTextAt(1, this.dateText);
    }

    public void setDateOnly(long date) {
        this.date = date;
        // Medium-style date without a time. Both date setters write column 1, so the later call
        // decides what is shown.
        this.dateText = DateFormat.getDateInstance((int)2, (Locale)Locale.getDefault()).format(this.date);
        super.setTextAt(1, this.dateText);
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
        super.setSubtitle(this.location);
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setFirstLine(String text) {
        if (text != null && !text.isEmpty()) {
            super.setHintAt(0, text);
        }
    }

    public String getSecondText() {
        // Column 1 holds the date text once setDate or setDateOnly has run.
        return super.getTextAt(1);
    }

    public void setSecondLine(String text) {
        if (text != null && !text.isEmpty()) {
            super.setHintAt(1, text);
        }
    }

    public void setFirstValue(int value) {
        super.setColorAt(0, value);
    }

    public void setSecondValue(int value) {
        super.setColorAt(1, value);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses write their own data after this method, so the field order here must stay
        // matched with readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.name);
        dest.writeLong(this.size);
        dest.writeString(this.sizeText);
        dest.writeString(this.dateText);
        dest.writeString(this.location);
        dest.writeString(this.owner);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        // Read in the same order as written, directly after the base data.
        this.title = src.readString();
        this.name = src.readString();
        this.size = src.readLong();
        this.sizeText = src.readString();
        this.dateText = src.readString();
        this.location = src.readString();
        this.owner = src.readString();
    }
}
