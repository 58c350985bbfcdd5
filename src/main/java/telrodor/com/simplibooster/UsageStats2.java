/*
 * Parcelable list item for one process that keeps rank, pid, names and CPU, RAM and percentage
 * figures, and mirrors their formatted text into three display slots of the ItemData base: 0 for
 * CPU, 1 for RAM text and 2 for the grade. setCpuLoad and the slot-based setters write to
 * whichever slot setSlot chose instead. Setters check and format their input before writing a
 * slot's title, subtitle, icon or colors, and the parcel methods carry the base data followed by
 * these fields in one fixed order.
 */
package telrodor.com.simplibooster;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import telrodor.com.app.ItemData;

public class UsageStats2 extends ItemData {

    /**
     * Built on a raw Creator; createFromParcel and newArray delegate to create and createArray,
     * which use the Parcel constructor.
     */
    public static final Parcelable.Creator<UsageStats2> CREATOR = new Creator()
    {
        public UsageStats2[] createArray(int size)
        {
            return (new UsageStats2[size]);
        }

        public UsageStats2 create(Parcel in)
        {
            return (new UsageStats2(in));
        }

        @Override
        public UsageStats2 createFromParcel(Parcel in)
        {
            return create(in);
        }

        @Override
        public Object[] newArray(int size)
        {
            return createArray(size);
        }
    };

    private int rank = 0;

    private int pid = -1;

    private String processName = "";

    private String label = "";

    private float cpuPercent = 0.0f;

    private String cpuText = "-";

    private float ram = 0.0f;

    private String ramText = "-";

    /**
     * -1 until setCpuLoad runs; setCpuLoad itself stores 0 for out-of-range input.
     */
    private float cpuLoad = -1.0f;

    private String cpuLoadText = "-";

    private float percentage = 0.0f;

    private String grade = "";

    /**
     * A one-element array so it can travel through writeBooleanArray and readBooleanArray;
     * readBooleanArray needs the incoming array to have the same length.
     */
    private boolean[] enabled = {true};

    /**
     * Default 2 is the grade slot, so setCpuLoad and setPercentage then overwrite each other's
     * title, and the last call wins.
     */
    private int slot = 2;

    /**
     * readFromParcel runs after this class's field initializers, so the parcel values replace the
     * defaults.
     */
    public UsageStats2(Parcel in) {

        super(in);

        readFromParcel(in);
    }

    public UsageStats2(String name, boolean hasIcon, boolean visible) {

        // Registers slots 0, 1 and 2 with null contents through an anonymous HashMap subclass;
        // visible goes into enabled, the flag isEnabled reports.
        super(name, new HashMap<Integer, Slot>() {{
            put(0, null);
            put(1, null);
            put(2, null);
        }}, hasIcon, 0, 0);

        this.enabled[0] = visible;
    }

    public int getRank() {

        return rank;
    }

    public void setRank(int value) {

        rank = value;
    }

    public int getPid() {

        return pid;
    }

    public void setPid(int value) {

        pid = value;
    }

    public String getProcessName() {

        return processName;
    }

    public void setProcessName(String value) {

        processName = value;

        setDescription(processName);
    }

    public String getLabel() {

        return label;
    }

    public void setLabel(String value) {

        label = value;

        setSummary(label);
    }

    public float getCpuPercent() {

        return cpuPercent;
    }

    public void setCpuPercent(float value) {

        // Accepts only 0 < value < 100; anything else, including exactly 0 or 100, stores 0 and
        // shows "-". Values below 0.1 display as 0.1, e.g. 0.04 shows "0.1%" and 12.34 shows
        // "12.3%"; String.format uses the default locale, so the decimal mark can differ.
        if ((0.0f < value) && (100.0f > value)) {

            cpuPercent = value;

            if (0.1f > cpuPercent)
                cpuText = String.format("%.1f%s", 0.1f, "%");
            else
                cpuText = String.format("%.1f%s", cpuPercent, "%");
        }
        else {
            cpuPercent = 0.0f;

            cpuText = "-";
        }

        setTitle(0, cpuText);
    }

    public void setCpuText(String value) {

        if ((null != value) && !value.isEmpty())
            setSubtitle(0, value);
    }

    public void setCpuImage(Bitmap value) {

        if (null != value)
            setIcon(0, value);
    }

    public void setRamText(String value) {

        ramText = value;

        setTitle(1, ramText);
    }

    public float getRam() {

        return ram;
    }

    public void setRam(float value) {

        // Values under 1024 are raised to 1024, e.g. 500 becomes 1024.0; ramText is not changed.
        ram = value;

        if (1024.0f > ram)
            ram = 1024.0f;
    }

    public void setRamLabel(String value) {

        if ((null != value) && !value.isEmpty())
            setSubtitle(1, value);
    }

    public float getCpuLoad() {

        return cpuLoad;
    }

    public void setCpuLoad(float value) {

        // Accepts 0 < value <= 100 and rounds to one decimal, e.g. 7.26 becomes 7.3 and shows
        // "7.3%". From 10 on no decimals are shown, so 57.6 shows "58%"; below 0.1 the text is
        // "0.1%", and other input stores 0 with "-".
        if ((0.0f < value) && (100.0f >= value)) {

            cpuLoad = (float)(Math.round(value * 10.0) / 10.0);

            if (0.1f > cpuLoad)
                cpuLoadText = String.format("%.1f%s", 0.1f, "%");
            else
            if (10.0f > cpuLoad)
                cpuLoadText = String.format("%.1f%s", cpuLoad, "%");
            else
                cpuLoadText = String.format("%.0f%s", cpuLoad, "%");
        }
        else {
            cpuLoad = 0.0f;

            cpuLoadText = "-";
        }

        setTitle(slot, cpuLoadText);
    }

    public void setCpuLoadLabel(String value) {

        if ((null != value) && !value.isEmpty())
            setSubtitle(slot, value);
    }

    public void setRamImage(Bitmap value) {

        if (null != value)
            setIcon(slot, value);
    }

    public String getGrade() {

        return grade;
    }

    public float getPercentage() {

        return percentage;
    }

    public void setPercentage(float value) {

        // Stores value capped at 100 but grades the uncapped value: under 5 is A, under 10 B,
        // under 25 C, under 40 D, else E. For example, 12 gives C, and 150 stores 100 with E; zero
        // or negative input stores 0 with an empty grade.
        if (0.0f < value) {
            if (100.0f < value)
                percentage = 100.0f;
            else
                percentage = value;

            if (5.0 > value)
                grade = "A";
            else
            if (10.0 > value)
                grade = "B";
            else
            if (25.0 > value)
                grade = "C";
            else
            if (40.0 > value)
                grade = "D";
            else
                grade = "E";
        }
        else {
            percentage = 0.0f;

            grade = "";
        }

        setTitle(2, grade);
    }

    public void setGradeLabel(String value) {

        if ((null != value) && !value.isEmpty())
            setSubtitle(2, value);
    }

    public void setGradeImage(Bitmap value) {

        if (null != value)
            setIcon(2, value);
    }

    public boolean isEnabled() {

        return enabled[0];
    }

    public void setSlot(int value) {

        slot = value;
    }

    /**
     * Colors the slot chosen by setSlot; the next three methods use the fixed slots 0, 1 and 2.
     */
    public void setSlotValue(int color1, int color2) {

        setColors(slot, color1, color2);
    }

    public void setCpuValue(int color1, int color2) {

        setColors(0, color1, color2);
    }

    public void setRamValue(int color1, int color2) {

        setColors(1, color1, color2);
    }

    public void setGradeValue(int color1, int color2) {

        setColors(2, color1, color2);
    }

    @Override
    public int describeContents() {

        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The field order here must match readFromParcel exactly. Superclass data comes first,
        // then name, the two ints, six strings, four floats, the boolean array and the slot.
        super.writeToParcel(dest, flags);

        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeInt(pid);
        dest.writeString(processName);
        dest.writeString(label);
        dest.writeString(cpuText);
        dest.writeString(ramText);
        dest.writeString(cpuLoadText);
        dest.writeString(grade);
        dest.writeFloat(cpuPercent);
        dest.writeFloat(ram);
        dest.writeFloat(cpuLoad);
        dest.writeFloat(percentage);

        dest.writeBooleanArray(enabled);
        dest.writeInt(slot);
    }

    @Override
    protected void readFromParcel(Parcel in) {

        super.readFromParcel(in);

        name = in.readString();

        rank = in.readInt();

        pid = in.readInt();

        processName = in.readString();

        label = in.readString();

        cpuText = in.readString();

        ramText = in.readString();

        cpuLoadText = in.readString();

        grade = in.readString();

        cpuPercent = in.readFloat();

        ram = in.readFloat();

        cpuLoad = in.readFloat();

        percentage = in.readFloat();

        // Fills the existing one-element array in place, so a parcel carrying a different length
        // fails here.
        in.readBooleanArray(enabled);

        slot = in.readInt();
    }
}
