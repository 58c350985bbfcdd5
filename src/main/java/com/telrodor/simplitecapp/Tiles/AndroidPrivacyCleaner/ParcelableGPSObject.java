/*
 * Extends the file row with a map location: a latitude/longitude pair from a LatLng, a two-decimal
 * text form of it, an optional thumbnail bitmap, a zoom level and a map marker. setCoordinates
 * should run before setTitle2 when no title is given, because the fallback title is built from
 * coordinateText. Only subtitle2, detail, title2 and coordinates are added to the parcel after the
 * file data. Thumbnail, zoom and marker stay in memory, and each constructor resets them.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.ParcelableFileObject;

public class ParcelableGPSObject
extends ParcelableFileObject {

    /**
     * Factory Android uses to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new GpsObjectCreator();
    private boolean selected2 = false;
    private String subtitle2 = "";
    private String detail = "";
    private String title2 = "";
    private double[] coordinates;
    private String[] coordinateText;
    private Bitmap thumbnail;
    private int zoom;
    private com.google.android.gms.maps.model.d marker;

    public ParcelableGPSObject() {
        // Two empty strings, so setTitle2 can build its fallback text even before any coordinates
        // are set.
        this.coordinateText = new String[]{"", ""};
        this.thumbnail = null;
        this.zoom = 0;
        this.marker = null;
    }

    public ParcelableGPSObject(Parcel in) {
        super(in);
        this.coordinateText = new String[]{"", ""};
        this.thumbnail = null;
        this.zoom = 0;
        this.marker = null;
        this.readFromParcel(in);
    }

    public ParcelableGPSObject(String title, String subtitle, boolean checked) {
        super(title, subtitle, checked);
        this.coordinateText = new String[]{"", ""};
        this.thumbnail = null;
        this.zoom = 0;
        this.marker = null;
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void recycleThumbnail() {
        // A thumbnail must be set first. recycle releases the bitmap's pixel memory, and clearing
        // the field makes getThumbnail return null afterwards.
        this.thumbnail.recycle();
        this.thumbnail = null;
    }

    public void setSelected2(boolean checked) {
        this.selected2 = checked;
    }

    public void setSubtitle2(String subtitle) {
        this.subtitle2 = subtitle;
        // Null or empty input becomes a single space, so column 1 is always overwritten and never
        // keeps an older value.
        if (this.subtitle2 == null || this.subtitle2.isEmpty()) {
            this.subtitle2 = " ";
        }
        if (this.subtitle2 != null && !this.subtitle2.isEmpty()) {
            super.setTextAt(1, this.subtitle2);
        }
    }

    public void setDetail(String detail) {
        this.detail = detail;
        if (this.detail == null || this.detail.isEmpty()) {
            // Same space fallback as setSubtitle2, here for hint 1.
            this.detail = " ";
        }
        if (this.detail != null && !this.detail.isEmpty()) {
            super.setHintAt(1, this.detail);
        }
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
        // Without a title the formatted coordinates are shown instead
        if (this.title2 == null || this.title2.isEmpty()) {
            // For example, latitude 48.137 and longitude 11.5712 give "Lat 48.14/Lon 11.57" in a
            // locale that uses a dot as the decimal separator.
            this.title2 = "Lat " + this.coordinateText[0] + "/Lon " + this.coordinateText[1];
        }
        if (this.title2 != null && !this.title2.isEmpty()) {
            super.setTextAt(0, this.title2);
        }
    }

    public double[] getCoordinates() {
        return this.coordinates;
    }

    public void setCoordinates(LatLng location) {
        this.coordinates = new double[]{location.latitude, location.longitude};
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        this.coordinateText[0] = String.format("%.2f", this.coordinates[0]);
        this.coordinateText[1] = String.format("%.2f", this.coordinates[1]);
    }

    public void setHeadline(String text) {
        if (text != null && !text.isEmpty()) {
            super.setHintAt(0, text);
        }
    }

    public void setSecondaryValue(int value) {
        super.setColorAt(1, value);
    }

    public void setPrimaryValue(int value) {
        super.setColorAt(0, value);
    }

    public void setDetailValue(float value) {
        // Sets the size of the hint in slot 1, where setDetail writes.
        super.setSizeAt(1, value);
    }

    public int getZoom() {
        return this.zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public com.google.android.gms.maps.model.d getMarker() {
        return this.marker;
    }

    public void setMarker(com.google.android.gms.maps.model.d marker) {
        this.marker = marker;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.subtitle2);
        dest.writeString(this.detail);
        dest.writeString(this.title2);
        // writeDoubleArray stores the length with the values, and createDoubleArray allocates a
        // new array of that length when reading.
        dest.writeDoubleArray(this.coordinates);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        // The file data is read first, matching the order in writeToParcel.
        super.readFromParcel(src);
        this.subtitle2 = src.readString();
        this.detail = src.readString();
        this.title2 = src.readString();
        this.coordinates = src.createDoubleArray();
    }
}
