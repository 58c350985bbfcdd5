/*
 * A browser history entry for the privacy cleaner, either a bookmark or a search, holding its
 * title, URLs, file paths, a running count and a timestamp. Slot 0 shows the primary text and
 * heading, and slot 1 shows the count for bookmarks or the formatted date for anything else.
 * Because addCount and setTimestamp check the current type when they write slot 1, setType should
 * be called before them or slot 1 can show the wrong value. The Parcel form stores the type by
 * enum name and all local fields in one fixed order.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import telrodor.com.app.ItemData;

public class SearchHistoryItem extends ItemData {

    public enum HistoryType {
        BOOKMARK, SEARCH,
    }

    private HistoryType type = HistoryType.SEARCH;
    private String title = "";
    private int count = 0;
    private String countText = "";
    private ArrayList<String> urls = new ArrayList<>();
    private ArrayList<String> paths = new ArrayList<>();
    private String label = "";
    private long timestamp = 0;
    private String dateText = "";

    public SearchHistoryItem(){
        super();
    }

    public SearchHistoryItem(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    public SearchHistoryItem(String name, boolean checked){
        // Slots 0 and 1 are created empty here so the slot setters have both keys.
        super(name, new HashMap<Integer, Slot>() {{
            put(0, null);
            put(1, null);
        }}, checked, 0, 0);
    }

    public HistoryType getType() { return type; }

    public void setType(HistoryType type) {
        this.type = type;
        // The description is the enum name, for example "BOOKMARK".
        this.description = this.type.toString();
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public void addUrl(String url) {
        this.urls.add(url);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        setSummary(this.title);
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    public void addPath(String path) {
        this.paths.add(path);
    }

    public int getCount() {
        return count;
    }

    public void addCount(int count) {
        // Counts accumulate: addCount(3) then addCount(2) gives 5 and the text "5", which appears
        // in slot 1 only for bookmarks.
        this.count += count;
        this.countText = Integer.toString(this.count);
        if (type == HistoryType.BOOKMARK)
            setTitle(1, this.countText);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // The long is taken as milliseconds since the epoch and formatted as a medium-length date
        // in the default locale.
        this.dateText = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(this.timestamp);
        // Non-bookmarks show the date in slot 1, so a search item set to type BOOKMARK after this
        // call keeps showing the date until addCount runs.
        if (this.type != HistoryType.BOOKMARK)
            setTitle(1, this.dateText);
    }

    public void setSubtitle(String text) {
        if (text != null && !text.isEmpty())
            setSubtitle(1, text);
    }

    // Slot 0: primary text
    // Slot 1: count (bookmarks) or date

    public String getPrimaryText() {
        // Reads back what setPrimaryText put in slot 0.
        return getTitle(0);
    }

    public void setPrimaryText(String text) {
        if (text != null && !text.isEmpty()) {
            setTitle(0, text);
        }
    }

    public void setHeading(String text) {
        if (text != null && !text.isEmpty()) {
            setSubtitle(0, text);
        }
    }

    public void setPrimaryRange(int start, int end) {
        setColors(0, start, end);
    }

    public void setSecondaryRange(int start, int end) {
        setColors(1, start, end);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        // The type is stored by its enum name so readFromParcel can rebuild it with valueOf.
        dest.writeString(this.type.name());
        dest.writeStringList(this.urls);
        dest.writeString(this.title);
        dest.writeStringList(this.paths);
        dest.writeInt(this.count);
        dest.writeString(this.countText);
        dest.writeString(this.label);
        dest.writeLong(this.timestamp);
        dest.writeString(this.dateText);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.name = in.readString();
        // valueOf throws if the stored name is not a HistoryType constant.
        this.type = HistoryType.valueOf(in.readString());
        // The URL and path lists are filled in place rather than replaced, in the order they were
        // written.
        in.readStringList(this.urls);
        this.title = in.readString();
        in.readStringList(this.paths);
        this.count = in.readInt();
        this.countText = in.readString();
        this.label = in.readString();
        this.timestamp = in.readLong();
        this.dateText = in.readString();
    }

    public static final Parcelable.Creator<SearchHistoryItem> CREATOR = new Parcelable.Creator<SearchHistoryItem>() { // All of this is needed to allow Parcelable to generate this object from Parcel

        @Override
        public SearchHistoryItem createFromParcel(Parcel source) {
            return new SearchHistoryItem(source);
        }

        @Override
        public SearchHistoryItem[] newArray(int size) {
            return new SearchHistoryItem[size];
        }
    };
}
