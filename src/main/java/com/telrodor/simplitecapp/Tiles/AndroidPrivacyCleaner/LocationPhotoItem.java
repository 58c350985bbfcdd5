/*
 * A map-ready photo entry for the privacy cleaner: it extends the storage cleaner's file item with
 * the text, address and coordinates the photo is placed at, plus a thumbnail and the map marker
 * drawn for it. The text setters push their values into the inherited display slots, so what is
 * shown follows the order of calls. setLocation must run before an empty address is set, because
 * the address fallback is built from the coordinate labels that setLocation fills. Only the title,
 * subtitle, address and coordinates go through a Parcel; the thumbnail, marker, position and
 * labels stay local.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WasteItem;

public class LocationPhotoItem extends WasteItem {

    private String title = "";
    private String subtitle = "";
    private String address = "";
    /**
     * Latitude at index 0 and longitude at index 1, set only by setLocation, so it stays null
     * until then.
     */
    private double[] coordinates;
    /**
     * Two-decimal text for latitude and longitude, used only to build the fallback address; empty
     * until setLocation runs.
     */
    private String[] coordinateLabels = new String[]{"", ""};
    private Bitmap thumbnail = null;

    private int position = 0;

    private Marker marker = null; // This item's map object

    public LocationPhotoItem(){
        super();
    }

    public LocationPhotoItem(Parcel in){
        super(in);
        readFromParcel(in);
    }

    public LocationPhotoItem(String path, String name, boolean checked){
        super(path, name, checked);
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * The recycled check stops a second recycle call on the same bitmap; the field still holds the
     * recycled bitmap afterwards.
     */
    public void recycleThumbnail() {
        if (thumbnail != null && !thumbnail.isRecycled())
            thumbnail.recycle();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null or empty input is replaced by a single space, so the second check always passes and the
     * text always lands as the subtitle of slot 1.
     */
    public void setTitle(String title) {
        this.title = title;
        if (this.title == null || this.title.isEmpty()) {
            this.title = " ";
        }
        if (this.title != null && !this.title.isEmpty()) {
            setSubtitle(1, this.title);
        }
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Mirrors setTitle: empty input becomes a space and the value is shown as the title of slot 1.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        if (this.subtitle == null || this.subtitle.isEmpty()) {
            this.subtitle = " ";
        }
        if (this.subtitle != null && !this.subtitle.isEmpty()) {
            setTitle(1, this.subtitle);
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        // With no address, the text is built from the labels, for example latitude 48.137 and
        // longitude 11.575 give "Lat 48.14/Lon 11.58"; before setLocation it reads "Lat /Lon ".
        if (this.address == null || this.address.isEmpty()) {
            this.address = "Lat " + coordinateLabels[0] + "/Lon " + coordinateLabels[1];
        }
        if (this.address != null && !this.address.isEmpty()) {
            // The address, given or built, always becomes the title of slot 0.
            setTitle(0, this.address);
        }
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public void setLocation(LatLng location) {
        coordinates = new double[] { location.latitude, location.longitude };
        // Formatting uses the default locale, so the decimal separator can be a comma; a null
        // location throws NullPointerException at the line above.
        coordinateLabels[0] = String.format("%.2f", location.latitude);
        coordinateLabels[1] = String.format("%.2f", location.longitude);
    }

    public void setPrimaryText(String text) {
        if (text != null && !text.isEmpty())
            setSubtitle(0, text);
    }

    public void setSecondaryRange(int start, int end) {
        setColors(1, start, end);
    }

    public void setPrimaryRange(int start, int end) {
        setColors(0, start, end);
    }

    /**
     * Only slot 1 is resized, using the application context.
     */
    public void setScale(float scale) {
        setSize(TelrodorApp.getAppContext(), 1, scale);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int active) {
        this.position = active;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.address);
        // The field order here must match readFromParcel exactly.
        dest.writeDoubleArray(this.coordinates);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.title = in.readString();
        this.subtitle = in.readString();
        this.address = in.readString();
        this.coordinates = in.createDoubleArray();
    }

    public static final Parcelable.Creator<LocationPhotoItem> CREATOR = new Parcelable.Creator<LocationPhotoItem>() { // All of this is needed to allow Parcelable to generate this object from Parcel

        @Override
        public LocationPhotoItem createFromParcel(Parcel source) {
            return new LocationPhotoItem(source);
        }

        @Override
        public LocationPhotoItem[] newArray(int size) {
            return new LocationPhotoItem[size];
        }
    };
}
