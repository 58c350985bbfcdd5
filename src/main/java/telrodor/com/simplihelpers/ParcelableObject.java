/*
 * Holds a name, description, detail, checked flag, width and height, plus a map from integer
 * positions to Slot entries that each carry text, subtext, color, size and a visible flag. The
 * slot setters only act on positions that are already keys in the map. A null value is a
 * placeholder that the first write replaces with a new Slot, and a missing position stays missing.
 * The slot getters return fixed defaults when the map is null, the key is absent or the value is
 * still null. The parceling methods here read and write nothing and leave that to subclasses.
 */
package telrodor.com.simplihelpers;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ParcelableObject implements Parcelable
{
    /**
     * A non-static inner class, so each Slot is bound to an enclosing ParcelableObject; the base
     * setters create Slots for this object. Each constructor first sets empty strings, color 0,
     * size -1 and visible true, then overwrites the fields it takes, so a null text or subtext
     * argument is stored as null.
     */
    public class Slot
    {
        public String text;
        public String subtext;
        public int color;
        public float size;
        public boolean visible;

        public Slot(String text, String subtext)
        {
            this.text = "";
            this.subtext = "";
            this.color = 0;
            this.size = -1.0f;
            this.visible = true;

            this.text = text;
            this.subtext = subtext;
        }

        public Slot(String text, String subtext, float size)
        {
            this.text = "";
            this.subtext = "";
            this.color = 0;
            this.size = -1.0f;
            this.visible = true;

            this.text = text;
            this.subtext = subtext;
            this.size = size;
        }

        public Slot(String text, String subtext, int color)
        {
            this.text = "";
            this.subtext = "";
            this.color = 0;
            this.size = -1.0f;
            this.visible = true;

            this.text = text;
            this.subtext = subtext;
            this.color = color;
        }
    }

    protected String name = "";
    protected String detail = "";
    protected String description = "";

    protected boolean checked = false;
    protected int width = 0, height = 0;
    /**
     * Stays null unless a slot-taking constructor sets it. While it is null, the slot setters do
     * nothing and the slot getters return their defaults.
     */
    protected HashMap<Integer, Slot> slots = null;

    public static final Parcelable.Creator<ParcelableObject> CREATOR = new Parcelable.Creator<ParcelableObject>(){

        @Override
        public ParcelableObject createFromParcel(Parcel source)
        {
            return new ParcelableObject(source);
        }

        @Override
        public ParcelableObject[] newArray(int size)
        {
            return new ParcelableObject[size];
        }
    };

    public ParcelableObject()
    {
        super();
    }

    /**
     * Reads nothing from the parcel; a subclass reads its own fields after this returns.
     */
    public ParcelableObject(Parcel source)
    {
    }

    /**
     * The caller's map is stored by reference, so later changes made through either the caller or
     * this object show up in both.
     */
    public ParcelableObject(String name, String description, HashMap<Integer, Slot> slots, boolean isChecked, int width, int height)
    {
        this.name = name;
        this.description = description;
        this.checked = isChecked;
        this.width = width;
        this.height = height;
        this.slots = slots;
    }

    /**
     * Same as the constructor above, but description stays "".
     */
    public ParcelableObject(String name, HashMap<Integer, Slot> slots, boolean isChecked, int width, int height)
    {
        this.name = name;
        this.checked = isChecked;
        this.width = width;
        this.height = height;
        this.slots = slots;
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Writes nothing. A subclass that writes fields must read them back in the same order in its
     * readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

    }

    protected void readFromParcel(Parcel source)
    {

    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public String getDetail() {return this.detail; }

    protected void setDetail(String value) {this.detail = value; }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value) { this.description = value; }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean value) { this.checked = value; }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int value) {this.width = value; }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int value) {this.height = value; }

    public List<Integer> getSortedSlotIds()
    {
        // Needs a non-null slot map. HashMap keys come back in no fixed order, so they are sorted
        // in ascending order: keys {2, 0, 1} give [0, 1, 2].
        List<Integer> gvIds = new ArrayList<>(slots.keySet());
        Collections.sort(gvIds);
        return gvIds;
    }

    public String getText(int position)
    {
        // Returns "" when the map is null, when the position is not a key, or when the value is
        // still a null placeholder.
        String text = "";

        if (slots != null)
        {
            if (slots.containsKey(position))
            {
                Slot slot = slots.get(position);
                if (slot != null)
                    text = slot.text;
            }
        }

        return text;
    }

    protected void setText(int position, String text)
    {
        // Passing "" as the subtext wipes any earlier subtext on this slot. Call setSubtext after
        // this if both values are needed.
        setTextAndSubtext(position, text, "");
    }

    protected void setTextAndSubtext(int position, String text, String subtext)
    {
        if (slots != null)
        {
            // A position that is not already a key is ignored, not added.
            if (slots.containsKey(position))
            {
                Slot slot = slots.get(position);
                if (slot == null)
                {
                    slot = new Slot(text, subtext);
                    slots.put(position, slot);
                }
                else
                {
                    slot.text = text;
                    slot.subtext = subtext;
                }
            }
        }
    }

    public String getSubtext(int position)
    {
        String subtext = "";

        if (slots != null)
        {
            if (slots.containsKey(position))
            {
                Slot slot = slots.get(position);
                if (slot != null)
                {
                    subtext = slot.subtext;
                }
            }
        }

        return subtext;
    }

    protected void setSubtext(int position, String subtext)
    {
        if (slots != null)
        {
            if (slots.containsKey(position))
            {
                Slot slot = slots.get(position);
                if (slot == null)
                {
                    // A slot created here gets empty text.
                    slot = new Slot("", subtext);
                    slots.put(position, slot);
                }
                else
                {
                    slot.subtext = subtext;
                }
            }
        }
    }

    public float getSize(int position)
    {
        // -1 means no size, both here and in a newly created Slot.
        float size = -1.0f;

        if (slots != null)
        {
            if (slots.containsKey(position))
            {
                Slot slot = slots.get(position);
                if (slot != null)
                {
                    size = slot.size;
                }
            }
        }

        return size;
    }

    protected void setSize(Context context, int position, float value)
    {
        if (slots != null)
        {
            if (slots.containsKey(position))
            {
                // Divides by the screen density: 48 at density 2.0 stores 24. The context is used
                // only when the position exists.
                value = value / context.getResources().getDisplayMetrics().density;

                Slot slot = slots.get(position);

                if (slot == null)
                {
                    slot = new Slot("", "", value);
                    slots.put(position, slot);
                }
                else
                {
                    slot.size = value;
                }
            }
        }
    }

    public int getColor(int position)
    {
        // Color.BLACK is returned only when there is no slot. A slot created by a text, subtext or
        // size write keeps color 0, which is Color.TRANSPARENT, not black.
        int color = Color.BLACK;

        if (slots != null)
        {
            if (slots.containsKey(position))
            {
                Slot slot = slots.get(position);
                if (slot != null)
                {
                    color = slot.color;
                }
            }
        }

        return color;
    }

    protected void setColor(int position, int color)
    {
        if (slots != null)
        {
            if (slots.containsKey(position))
            {
                Slot slot = slots.get(position);
                if (slot == null)
                {
                    // The first color write to a placeholder creates a slot with empty text and
                    // subtext.
                    slot = new Slot("", "", color);
                    slots.put(position, slot);
                }
                else
                {
                    slot.color = color;
                }
            }
        }
    }

    public boolean isVisible(int position)
    {
        // Returns true when there is no slot, which matches the default of a newly created Slot.
        boolean visible = true;

        if (slots != null)
        {
            if (slots.containsKey(position))
            {
                Slot slot = slots.get(position);
                if (slot != null)
                {
                    visible = slot.visible;
                }
            }
        }

        return visible;
    }

}
