package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;

public class AppStorageItem extends ItemData {

    private String appName = "";
    private String installDate = "";

    // Used space
    private long size = 0;
    private String sizeText = "";

    private float percent = 0.0f;
    private String percentText = "";

    private float ratio = 0.0f;

    private String grade = "";

    private boolean selected = false;

    // Units
    private String byteUnitLabel = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
    private String kiloUnitLabel = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
    private String megaUnitLabel = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

    /**
     * Android package containing all basic information related to it.
     */
    private PackageInfo packageInfo = null;

    public AppStorageItem(Parcel source) {
        super(source);
        readFromParcel(source);
    }

    public AppStorageItem(String name, String summary, boolean selected) {
        // Starts with three slots keyed 0, 1 and 2. The slot-indexed title, subtitle, colour and
        // icon setters below only address these keys.
        super(name, summary, new HashMap<Integer, Slot>() {
            {
                put(0, null);
                put(1, null);
                put(2, null);
            }
        }, selected, 0, 0);
    }

    /**
     * Build an item from a title, summary and {@link PackageInfo} object.
     *
     * @param name the item name
     * @param summary the item summary
     * @param selected whether the item is selected or not
     * @param packageInfo the package information
     */
    public AppStorageItem(String name, String summary, boolean selected, PackageInfo packageInfo) {
        // packageInfo must be non-null here: formatInstallDate and setDescription both dereference
        // it.
        this(name, summary, selected);
        this.packageInfo = packageInfo;
        formatInstallDate();

        setDescription(this.packageInfo.packageName);
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
        setSummary(this.appName);
    }

    public String getPackageName() {
        // Returns null when no package is attached, for example after the name-only constructor.
        return packageInfo != null ? packageInfo.packageName : null;
    }

    public long getInstallTime() {
        // Returns -1 when no package is attached.
        return packageInfo != null ? packageInfo.firstInstallTime : -1;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
        // Auto label
        sizeText = new SizeFormatter(byteUnitLabel, kiloUnitLabel, megaUnitLabel).formatWithBase(this.size, 1, 1024);

        setTitle(1, sizeText);
    }

    public float getPercent() {
        return this.percent;
    }

    public void setPercent(float percent) {
        // Only values strictly between 0 and 100 are stored. Example: 12.5 shows as "12.500 %",
        // using the default locale's decimal separator. Anything else leaves the stored percent
        // unchanged and shows "-" in the slot 2 title.
        if (percent > 0 && percent < 100) {
            this.percent = percent;
            percentText = String.format("%.3f %s", percent, "%");

            setTitle(2, percentText);
        } else {
            setLabelThree("-");
        }
    }

    public float getRatio() {
        return this.ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public String getGrade() {
        return this.grade;
    }

    /**
     * The field is always stored, but a null or empty value leaves the slot 2 title unchanged.
     */
    public void setGrade(String grade) {
        this.grade = grade;
        setLabelFive(this.grade);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Format the application installation date from {@link PackageInfo#firstInstallTime} and sets
     * the formatted value to the {@link AppStorageItem#installDate} object
     */
    public void formatInstallDate() {
        // firstInstallTime is in milliseconds since the epoch. It is shown as a medium-style date
        // in the device's default locale and becomes the slot 0 title.
        this.installDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(this.packageInfo.firstInstallTime);
        setTitle(0, installDate);
    }

    /**
     * Set the label one.
     *
     * @param title the label one title
     */
    public void setLabelOne(String title) {
        // Null or empty text is ignored, so the previous subtitle stays visible.
        if (title != null && !title.isEmpty()) {
            setSubtitle(0, title);
        }
    }
    /**
     * Set the label two.
     *
     * @param title the label two text
     */
    public void setLabelTwo(String title) {
        if (title != null && !title.isEmpty()) {
            setSubtitle(1, title);
        }
    }

    /**
     * Set the label three.
     *
     * @param title the label three text
     */
    public void setLabelThree(String title) {
        if (title != null && !title.isEmpty()) {
            setTitle(2, title);
        }
    }

    /**
     * Set the label four.
     *
     * @param title the label four text
     */
    public void setLabelFour(String title) {
        if (title != null && !title.isEmpty()) {
            setSubtitle(2, title);
        }
    }

    /**
     * Set the label five.
     *
     * @param title the label five text
     */
    public void setLabelFive(String title) {
        if (title != null && !title.isEmpty()) {
            setTitle(2, title);
        }
    }

    /**
     * Set the icon
     *
     * @param icon the icon image
     */
    public void setIcon(Bitmap icon) {
        // A null bitmap is ignored. This delegates to the two-argument overload, which places the
        // icon in slot 2.
        if (icon != null) {
            setIcon(2, icon);
        }
    }

    /**
     * Set the first slot chart colors.
     *
     * @param startColor the initial gradient color
     * @param endColor the final gradient color
     */
    public void setFirstSlotSize(int startColor, int endColor) {
        setColors(0, startColor, endColor);
    }

    /**
     * Set the second slot chart colors.
     *
     * @param startColor the initial gradient color
     * @param endColor the final gradient color
     */
    public void setSecondSlotSize(int startColor, int endColor) {
        setColors(1, startColor, endColor);
    }

    /**
     * Set the third slot chart colors.
     *
     * @param startColor the initial gradient color
     * @param endColor the final gradient color
     */
    public void setThirdSlotSize(int startColor, int endColor) {
        setColors(2, startColor, endColor);
    }

    /**
     * Set the fourth slot chart colors.
     *
     * @param startColor the initial gradient color
     * @param endColor the final gradient color
     */
    public void setFourthSlotSize(int startColor, int endColor) {
        setColors(2, startColor, endColor);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Everything after the superclass fields must be read back in exactly this order by
        // readFromParcel.
        dest.writeString(this.name);
        dest.writeString(this.appName);
        dest.writeString(this.installDate);
        dest.writeLong(this.size);
        dest.writeString(this.sizeText);
        dest.writeFloat(this.percent);
        dest.writeString(this.percentText);
        dest.writeValue(this.packageInfo);
    }

    // Creator class
    public static final Parcelable.Creator<AppStorageItem> CREATOR = new Parcelable.Creator<AppStorageItem>() {
        @Override
        public AppStorageItem createFromParcel(Parcel source) {
            return new AppStorageItem(source);
        }

        @Override
        public AppStorageItem[] newArray(int size) {
            return new AppStorageItem[size];
        }
    };

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        this.name = source.readString();
        this.appName = source.readString();
        this.installDate = source.readString();
        this.size = source.readLong();
        this.sizeText = source.readString();
        this.percent = source.readFloat();
        this.percentText = source.readString();
        // Uses the PackageInfo class loader so the value written with writeValue can be rebuilt.
        this.packageInfo = (PackageInfo) source.readValue(PackageInfo.class.getClassLoader());
    }
}
