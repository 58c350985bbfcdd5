/*
 * Describes an installed app offered for removal: its package info, install date in column 0, size
 * in column 1 and share as a percentage in column 2. It also keeps a checked flag in a one-element
 * boolean array that callers can replace with their own array. The four-argument constructor takes
 * a PackageInfo and fills the install date and subtitle from it. The other constructors leave
 * packageInfo null, and getPackageName then returns null.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.telrodor.simplitecapp.GUI.ParcelableObject;
import com.telrodor.simplitecapp.util.ByteSizeFormatter;
import com.telrodor.simplitecapp.util.DateFormatter;

public class ParcelableUninstallObject extends ParcelableObject {

    /**
     * Factory Android uses to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new UninstallObjectCreator();
    private String title3 = "";
    private String installDate = "";
    private long size = 0L;
    private String sizeText = "";
    private float percent = 0.0f;
    private String percentText = "";
    /**
     * isChecked and setChecked use index 0, so any array passed to setCheckedArray needs at least
     * one element. After that call, the caller's array and this object share the flag.
     */
    private boolean[] checked = new boolean[]{false};
    private PackageInfo packageInfo = null;

    public ParcelableUninstallObject(Parcel in) {
        super(in);
        this.readFromParcel(in);
    }

    public ParcelableUninstallObject(String title, String description, boolean checked) {
        super(title, description, new UninstallObjectOptions(), checked, 0, 0);
    }

    public ParcelableUninstallObject(String title, String description, boolean checked, PackageInfo packageInfo) {
        // Sets up the base row first, then layers the package details on top. packageInfo must be
        // non-null here because it is read straight away.
        this(title, description, checked);
        this.packageInfo = packageInfo;
        // The install time in milliseconds is passed as a string and formatted as day/month/year.
        this.installDate = DateFormatter.formatMillisString(Long.toString(this.packageInfo.firstInstallTime), "dd/MM/yyyy");
        super.setTextAt(0, this.installDate);
        super.setSubtitle(this.packageInfo.packageName);
    }

    public String getTitle2() {
        return this.title3;
    }

    public void setTitle4(String title) {
        this.title3 = title;
        super.setDescription(this.title3);
    }

    public String getPackageName() {
        // Returns null for objects built without a PackageInfo.
        return this.packageInfo != null ? this.packageInfo.packageName : null;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
        this.sizeText = new ByteSizeFormatter(this.size, 1, 1024).toSizeString();
        super.setTextAt(1, this.sizeText);
    }

    public float getPercent() {
        return this.percent;
    }

    public void setPercent(float percent) {
        // Values outside the open range (0, 100) are shown as "-"
        if (percent > 0.0f && percent < 100.0f) {
            this.percent = percent;
            this.percentText = String.format("%.3f %s", Float.valueOf(this.percent), "%");
            super.setTextAt(2, this.percentText);
        } else {
            // setThirdLine writes text, not a hint, into slot 2, which is the same slot
            // percentText uses.
            this.setThirdLine("-");
        }
    }

    public boolean isChecked() {
        return this.checked[0];
    }

    public void setCheckedArray(boolean[] array) {
        this.checked = array;
    }

    public void setChecked(boolean value) {
        this.checked[0] = value;
    }

    public String getFirstText() {
        return super.getTextAt(0);
    }

    public void setFirstLine(String text) {
        if (text != null && !text.isEmpty()) {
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
            // Unlike the other line setters, this one sets text rather than a hint.
            super.setTextAt(2, text);
        }
    }

    public void setFourthLine(String text) {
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
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.title3);
        dest.writeString(this.installDate);
        dest.writeLong(this.size);
        dest.writeString(this.sizeText);
        dest.writeFloat(this.percent);
        dest.writeString(this.percentText);
        // Writes the array's length with its values, and readFromParcel reads them back in the
        // same position.
        dest.writeBooleanArray(this.checked);
        // writeValue records the value's type so that readValue can rebuild it with the given
        // class loader.
        dest.writeValue(this.packageInfo);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        this.title = src.readString();
        this.title3 = src.readString();
        this.installDate = src.readString();
        this.size = src.readLong();
        this.sizeText = src.readString();
        this.percent = src.readFloat();
        this.percentText = src.readString();
        // readBooleanArray fills the existing array, so its length must equal the stored length.
        src.readBooleanArray(this.checked);
        this.packageInfo = (PackageInfo)src.readValue(PackageInfo.class.getClassLoader());
    }
}
