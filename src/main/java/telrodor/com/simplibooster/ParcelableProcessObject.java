/*
 * Keeps the progress figures of one named process and shows them through three display slots of
 * the base object: slot 0 holds the precise percentage, slot 1 the label and slot 2 the
 * two-decimal percentage. The percent setters check the range, format the value, store both the
 * number and its text, and then push the text into the matching slot. setTitle and setSubtitle
 * also copy their values into the base description and detail. Parceling writes the fields in a
 * fixed order, and the Parcel constructor reads them back in that same order.
 */
package telrodor.com.simplibooster;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.HashMap;

import telrodor.com.simplihelpers.ParcelableObject;

public class ParcelableProcessObject extends ParcelableObject
{
    private int pages = 0, index = -1;
    private String title = "", subtitle = "", percentText = "-", label = "-", precisePercentText = "-";
    /**
     * precisePercent starts at -1, but setPrecisePercent never stores a negative value: input
     * outside its range becomes 0.
     */
    private float percent = 0, weight = 0.0f, precisePercent = -1.0f;
    /**
     * A one-element array lets the flag go through writeBooleanArray and be refilled in place by
     * readBooleanArray, which needs the written length to match this array's length.
     */
    private boolean[] enabled = new boolean[]{true};

    public static final Creator<ParcelableProcessObject> CREATOR = new Creator<ParcelableProcessObject>()
    {
        @Override
        public ParcelableProcessObject createFromParcel(Parcel source)
        {
            return new ParcelableProcessObject(source);
        }

        @Override
        public ParcelableProcessObject[] newArray(int size)
        {
            return new ParcelableProcessObject[size];
        }
    };

    public ParcelableProcessObject()
    {
        super();
    }

    public ParcelableProcessObject(String name, boolean isStartProcess, boolean isTurbo)
    {
        // The three keys hold null placeholders. The base setters only write to keys already in
        // the map and create the Slot on the first write, so these keys fix which positions can
        // hold values.
        super(name, new HashMap<Integer, Slot>(){{
            put(0, null); // precise percent
            put(1, null); // label
            put(2, null); // percent
        }}, isStartProcess, 0, 0);
        // Runs after the field initializer, so it replaces the default true; isStartProcess became
        // the base checked flag.
        this.enabled[0] = isTurbo;
    }

    public ParcelableProcessObject(Parcel source)
    {
        super(source);

        // Called here because this class's field initializers run only after super returns, so
        // anything read inside the base constructor would be overwritten.
        this.readFromParcel(source);
    }

    @Override
    public int describeContents()
    {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        // A Parcel is read by position, so this order must match readFromParcel exactly. The base
        // writes nothing, so the slot map, description, detail and checked flag are not part of
        // the parcel.
        dest.writeString(name);
        dest.writeInt(pages);
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(percentText);
        dest.writeString(label);
        dest.writeString(precisePercentText);
        dest.writeFloat(percent);
        dest.writeFloat(weight);
        dest.writeFloat(precisePercent);
        dest.writeBooleanArray(enabled);
    }

    @Override
    protected void readFromParcel(Parcel source)
    {
        super.readFromParcel(source);

        name = source.readString();
        pages = source.readInt();
        index = source.readInt();
        title = source.readString();
        subtitle = source.readString();
        percentText = source.readString();
        label = source.readString();
        precisePercentText = source.readString();
        percent = source.readFloat();
        weight = source.readFloat();
        precisePercent = source.readFloat();
        source.readBooleanArray(enabled);
    }

    public int getPages()
    {
        return pages;
    }

    public void setPages(int pages)
    {
        this.pages = pages;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int value)
    {
        this.index = value;
    }


    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        super.setDescription(title);
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
        super.setDetail(this.subtitle);
    }

    public float getPercent()
    {
        return percent;
    }

    public void setPercent(float percent)
    {
        // Only values strictly between 0 and 100 are kept. 0, 100, negatives and NaN (any
        // comparison with NaN is false) reset to 0 with the text "-".
        if (!(percent > 0.0f && percent < 100.00f))
        {
            this.percent = 0;
            this.percentText = "-";
        }
        else
        {
            this.percent = percent;
            // For example, 42.5 gives "42.50 %".
            this.percentText = String.format("%.2f %s", this.percent, "%");

            // A positive value below 0.005, such as 0.004, formats as "0.00 %". The text is raised
            // to "0.01 %", while percent keeps the real value.
            if (this.percentText.equals("0.00 %"))
                this.percentText = "0.01 %";
        }

        // setText also clears this slot's subtext, so setPercentIfNotEmpty has to run after this
        // call or its subtext is lost.
        super.setText(2, percentText);
    }

    public void setPercentIfNotEmpty(String value)
    {
        if ((value != null) && (value.isEmpty() == false))
            super.setSubtext(2, value);
    }

    public void setLabel(String value)
    {
        this.label = value;

        super.setText(1, this.label);
    }

    public float getWeight()
    {
        return this.weight;
    }

    public void setWeight(float weight)
    {
        this.weight = weight;
    }

    public void setLabelIfNotEmpty(String value)
    {
        if ((value != null) && (value.isEmpty() == false))
            super.setSubtext(1, value);
    }

    public float getPrecisePercent()
    {
        return this.precisePercent;
    }

    public void setPrecisePercent(float value)
    {
        // Unlike setPercent, 100 is accepted here. 0, negatives, values over 100 and NaN reset to
        // 0 and "-".
        if (!(value > 0.00f && value <= 100.00f))
        {
            this.precisePercent = 0;
            this.precisePercentText = "-";
        }
        else
        {
            // DecimalFormat rounds to at most three decimals and may use a comma in the default
            // locale. The comma becomes a dot so Float.valueOf can parse the text: 12.34567 gives
            // "12.346" and then 12.346.
            this.precisePercent = Float.valueOf(new DecimalFormat("#.###").format(value).replace(",", "."));

            // A tiny input such as 0.0004 rounds to "0", so precisePercent becomes 0 while the
            // text shows "0.001 %".
            if (this.precisePercent > 0)
                this.precisePercentText = String.format("%.3f %s", this.precisePercent, "%");
            else
                this.precisePercentText = "0.001 %";
        }

        // As with slot 2, this clears the slot 0 subtext, so setPreciseTextIfNotEmpty belongs
        // after it.
        super.setText(0, precisePercentText);
    }

    public void setPreciseTextIfNotEmpty(String value)
    {
        if ((value != null) && (value.isEmpty() == false))
            super.setSubtext(0, value);
    }

    public boolean isEnabled()
    {
        // Returns the isTurbo argument of the three-argument constructor. An object made with the
        // no-argument constructor keeps the default true.
        return this.enabled[0];
    }


    /**
     * Positions match the constructor keys: 0 is the precise percent, 1 the label and 2 the
     * percent.
     */
    public void setPreciseColor(int value)
    {
        super.setColor(0, value);
    }

    public void setPercentColor(int value)
    {
        super.setColor(2, value);
    }

    public void setLabelColor(int value)
    {
        super.setColor(1, value);
    }
}
