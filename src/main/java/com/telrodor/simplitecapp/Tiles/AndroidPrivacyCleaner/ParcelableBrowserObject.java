/*
 * Holds one browser entry as a list row on top of ParcelableObject: a search query, history and
 * bookmark string lists, a running count and a timestamp. Each setter also copies its value into
 * the base class's description or text columns. The type chosen through setType decides what a
 * later call puts in column 1: addCount writes the count only for BOOKMARK, and setTimestamp
 * writes the date only for other types, so setType has to run before either of them. writeToParcel
 * and readFromParcel handle the same fields in the same order, after the base class's data.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.telrodor.simplitecapp.GUI.ParcelableObject;
import com.telrodor.simplitecapp.util.DateFormatter;

import java.util.ArrayList;

public class ParcelableBrowserObject extends ParcelableObject {

    /**
     * Factory that Android's Parcelable mechanism uses to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new BrowserObjectCreator();
    /**
     * Starts as SEARCH, so addCount on a new object updates countText but leaves column 1 alone
     * until the type is changed.
     */
    private BrowserObjectType type = BrowserObjectType.SEARCH;
    private String query = "";
    private int count = 0;
    private String countText = "";
    private ArrayList history = new ArrayList();
    private ArrayList bookmarks = new ArrayList();
    private String note = "";
    private long timestamp = 0L;
    private String dateText = "";

    public ParcelableBrowserObject() {
        super();
    }

    public ParcelableBrowserObject(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    public ParcelableBrowserObject(String title, Drawable icon, boolean checked) {
        super(title, icon, new BrowserObjectDefaults(), checked, 0, 0);
    }

    public BrowserObjectType getType() {
        return this.type;
    }

    public void setType(BrowserObjectType type1) {
        this.type = type1;
        // Keeps the inherited typeName label in step with the enum value.
        this.typeName = this.type.toString();
    }

    public ArrayList getHistory() {
        return this.history;
    }

    public void addHistory(String usr) {
        this.history.add(usr);
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
        // The query also becomes the row description.
        super.setDescription(this.query);
    }

    public ArrayList getBookmarks() {
        return this.bookmarks;
    }

    public void addBookmark(String bm) {
        this.bookmarks.add(bm);
    }

    public int getCount() {
        return this.count;
    }

    public void addCount(int count) {
        // Adds to the count instead of replacing it: addCount(3) and then addCount(2) leave count
        // 5 and countText "5".
        this.count += count;
        this.countText = Integer.toString(this.count);
        // Bookmarks show the count in the second column, other entries show the date
        if (this.type == BrowserObjectType.BOOKMARK) {
            super.setTextAt(1, this.countText);
        }
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // dateText is always recomputed, even for bookmarks, where it is stored but not shown.
        this.dateText = DateFormatter.formatMillis(this.timestamp, "dd/MM/yyyy");
        if (this.type != BrowserObjectType.BOOKMARK) {
            super.setTextAt(1, this.dateText);
        }
    }

    public void setPrimaryText(String text) {
        // Null or empty text is ignored, so any text already in column 0 is kept.
        if (text != null && !text.isEmpty()) {
            super.setTextAt(0, text);
        }
    }

    public void setSecondaryText(String text) {
        if (text != null && !text.isEmpty()) {
            super.setHintAt(0, text);
        }
    }

    public void setTertiaryText(String text) {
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
        // Base class data comes first, and every field after it must be read back in exactly this
        // order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeStringList(this.history);
        dest.writeString(this.query);
        dest.writeStringList(this.bookmarks);
        dest.writeInt(this.count);
        dest.writeString(this.countText);
        dest.writeString(this.note);
        dest.writeLong(this.timestamp);
        dest.writeString(this.dateText);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        // title is read right after the base data because writeToParcel writes it in that
        // position.
        this.title = src.readString();
        // readStringList fills the existing history list instead of replacing it.
        src.readStringList(this.history);
        this.query = src.readString();
        src.readStringList(this.bookmarks);
        this.count = src.readInt();
        this.countText = src.readString();
        this.note = src.readString();
        this.timestamp = src.readLong();
        this.dateText = src.readString();
    }
}
