/*
 * A group of privacy findings tied to one phone number: it keeps the contact name, a running
 * count, a list of item strings and a footer, and shows them through the inherited item display.
 * Slot 0 carries the number and primary text, slot 1 the count and subtitle, while the contact
 * name and footer go to the summary and description. The Parcel constructor and readFromParcel
 * restore the same fields in the order writeToParcel writes them.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import telrodor.com.app.ItemData;

public class PrivacyGroup extends ItemData {

    private String contactName = "";
    private String number = "";
    private int count = 0;
    private List<String> items = new ArrayList<>();
    private String footer = "";

    public PrivacyGroup(){
        super();
    }

    public PrivacyGroup(Parcel in){
        super(in);
        readFromParcel(in);
    }

    public PrivacyGroup(String name, String summary, boolean checked){
        // Both slots are registered up front with null values so the slot setters below have the
        // keys 0 and 1 to write to.
        super(name, summary, new HashMap<Integer, Slot>() {{
            put(0, null);
            put(1, null);
        }}, checked, 0, 0);
    }

    public String getNumber() {
        return number;
    }

    /**
     * Stores the value in number and shows it as the title of slot 0.
     */
    public void setNumber(String name) {
        this.number = name;
        setTitle(0, number);
    }

    public void setPrimaryText(String text) {
        if (text != null && !text.isEmpty())
            setSubtitle(0, text);
    }

    public void setContactName(String summary) {
        // The contact name is kept locally and also shown as the summary.
        this.contactName = summary;
        setSummary(contactName);
    }


    public int getCount() {
        return count;
    }

    public void incrementCount() {
        // Each call adds one and shows the new total, so three calls after construction leave
        // count 3 and slot 1 titled "3".
        ++count;
        setTitle(1, Integer.toString(count));
    }

    public void setSubtitle(String text) {
        // Null or empty text is ignored, keeping the previous slot 1 subtitle.
        if (text != null && !text.isEmpty())
            setSubtitle(1, text);
    }


    public List<String> getItems() {
        return items;
    }

    public void addItem(String item) {
        // Duplicates are kept; the list records every call in order.
        this.items.add(item);
    }

    public void setFooter(String text) {
        // The footer is shown as the item description.
        footer = text;
        setDescription(footer);
    }

    // Slot 0: name
    // Slot 1: count

    public void setSecondaryRange(int start, int end) {
        setColors(1, start, end);
    }

    public void setPrimaryRange(int start, int end) {
        setColors(0, start, end);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The inherited name is written again after the superclass data, and the read side takes
        // it back at the same position.
        dest.writeString(this.name);
        dest.writeString(this.contactName);
        dest.writeString(this.number);
        dest.writeInt(this.count);
        dest.writeList(items);
        dest.writeString(this.footer);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.name = in.readString();
        this.contactName = in.readString();
        this.number = in.readString();
        this.count = in.readInt();
        // Items are added to the existing list, which is empty right after construction from a
        // Parcel.
        in.readList(this.items, null);
        this.footer = in.readString();
    }

    public static final Parcelable.Creator<PrivacyGroup> CREATOR = new Parcelable.Creator<PrivacyGroup>() { // All of this is needed to allow Parcelable to generate this object from Parcel

        @Override
        public PrivacyGroup createFromParcel(Parcel source) {
            return new PrivacyGroup(source);
        }

        @Override
        public PrivacyGroup[] newArray(int size) {
            return new PrivacyGroup[size];
        }
    };
}
