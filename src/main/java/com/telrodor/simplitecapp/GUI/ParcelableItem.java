package com.telrodor.simplitecapp.GUI;

import android.os.Parcel;
import android.os.Parcelable;

import telrodor.com.app.ItemData;

public class ParcelableItem extends ItemData {
	// simple item data enhanced to be a parcelable

	// the actual name (not necessarily the path)
	private String name2;
	// the real name
	private String label;
	private String path;
	// mimetype of the content (when required)
	private String mimeType;
	// package name
	private String packageName;
	// extra string which does not make sense in the name or path.
	private String extra;
	// selected value
	private boolean selected;
	// enabled value.
	private boolean enabled;
	// custom sort order
	private int sortOrder = 0;

	// reads the item from a parcel
	public ParcelableItem(Parcel in) {
		// The parent constructor reads its fields from the parcel first. This class's fields must
		// follow in the order they were written.
		super(in);
		// so the item data are created by the parent one.
		
		readFromParcel(in);
	}
	
	/**
	 * Leaves every string null, both flags false and sortOrder 0.
	 */
	public ParcelableItem() {
		
	}

	// takes all values to create a parcelable item
	public ParcelableItem(String name, String description, String name2, String label, String path,
			String mimeType, String packageName,
			String extra, boolean selected, boolean enabled) {
		// The parent's remaining fields get null, false, 0 and 0. sortOrder keeps its default of
		// 0.
		super(name, description, null, false, 0, 0);
		
		this.name2 = name2;
		this.label = label;
		this.path = path;
		this.mimeType = mimeType;
		this.packageName = packageName;
		this.extra = extra;
		this.selected = selected;
		this.enabled = enabled;
	}
	
	// getter and setter

	@Override
	public String getName() {
		// name is the field held by ItemData.
		return name;
	}
	
	@Override
	public void setName(String newName) {
		name = newName;
	}
	
	public String getName2() {
		return name2;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setPath(String newValue) {
		path = newValue;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setMimeType(String newType) {
		mimeType = newType;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public void setPackageName(String newName) {
		packageName = newName;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	// extra value that fits neither the name nor the path
	public void setExtra(String string) {
		extra = string;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public void setSelected(boolean newState) {
		selected = newState;
	}
	
	// last selected state
	public boolean isSelected() {
		return selected;
	}
	
	public void setEnabled(boolean newState) {
		enabled = newState;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public void setSortOrder(int order) {
		sortOrder = order;
	}

	// writes the name and this class's fields; readFromParcel reads them back in this order
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(name);
		dest.writeString(name2);
		dest.writeString(label);
		dest.writeString(path);
		dest.writeString(mimeType);
		dest.writeString(packageName);
		dest.writeString(extra);
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(sortOrder);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		name = in.readString();
		name2 = in.readString();
		label = in.readString();
		path = in.readString();
		mimeType = in.readString();
		packageName = in.readString();
		extra = in.readString();
		selected = in.readInt() != 0;
		enabled = in.readInt() != 0;
		sortOrder = in.readInt();
	}

	// create a list of the parcelable item
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final Parcelable.Creator<ParcelableItem> CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel in) {
			return readItem(in);
		}

		public ParcelableItem readItem(Parcel in) {
			return new ParcelableItem(in);
		}

		@Override
		public Object[] newArray(int size) {
			return newItemArray(size);
		}

		public ParcelableItem[] newItemArray(int size) {
			return new ParcelableItem[size];
		}
	};
}
