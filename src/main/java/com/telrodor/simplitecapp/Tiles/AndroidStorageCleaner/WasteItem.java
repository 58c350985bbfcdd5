/*
 * Represents one file or folder found by the cleaner, with two display slots in ItemData: slot 0
 * for the size and slot 1 for the type or date. Setters format their value and write the text into
 * a slot. setType puts the localised type name into slot 1. setDate and setDateTime overwrite slot
 * 1 only when the type is outside the six cleanup categories, so the type must be set before the
 * date for that check to apply. The label and path are what the media viewer reads to choose how
 * to show the file and to open it. Parcel support writes the base data, then the fields, and the
 * type last as its ordinal.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;

public class WasteItem extends telrodor.com.app.ItemData {
	/**
	 *  Constructor to recreate this item from a parcel
	 *  This includes calling the base constructor's Parcelable constructor.
	 *  See that constructor for details.
	 *
	 * @param aSource The Parcel containing the data.
	 */
	public WasteItem(Parcel aSource) {
		super(aSource);
		readFromParcel(aSource);
	}

	/**
	 * constructor to be used by derived classes
	 * 
	 * @param aTitle 		Title as string
	 * @param aDescription 	Description as string
	 * @param aShow 		Flag if this should be shown or hidden
	 */
	public WasteItem(final String aTitle, final String aDescription, final boolean aShow) {
		// Prepares the slot keys used by the size (0) and the type or date (1) setters.
		super(aTitle, aDescription, new HashMap<Integer, telrodor.com.app.ItemData.Slot>() {
			{
				put(0, null); put(1, null); put(1, null);
			}
		}, aShow, 0, 0);
	}
	
	/**
	 * Constructor so we can use the android system
	 */
	public WasteItem() {
		super();
	}
	
	private Context context = TelrodorApp.getAppContext();
	protected String fileName = "";
	/**
	 * The raw size that setSize passes to the SizeFormatter.
	 */
	protected long size = 0;
	protected String sizeText = "";
	protected long date = 0;
	protected String dateText = "";
	/**
	 * Starts as UNKNOWN, which has no type label, so in that state a date set later is what shows
	 * in slot 1.
	 */
	protected WasteItem.WasteType type = WasteItem.WasteType.UNKNOWN;
	/**
	 * Not parcelled, so after a restore it keeps its empty default.
	 */
	protected String typeLabel = "";
	protected String path = "";
	/**
	 * The media viewer compares this against its extension lists and against "obb" and "fsb".
	 */
	protected String label = "";
	protected String extra = "";

	/**
	 * Read from the app resources on every construction, so TelrodorApp must already have a
	 * context.
	 */
	private String unitSmall = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
	private String unitMedium = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
	private String unitLarge = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

	public enum WasteType {
		LOG, TEMP, CACHE, INSTALLER, THUMBNAIL, EMPTY_FOLDER, FACEBOOK, UNKNOWN
	};

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String aFileName) {
		this.fileName = aFileName;
		setSummary(fileName);
	}

	public long getSize() {
		return size;
	}

	public void setSize(long aSize) {
		this.size = aSize;
		sizeText = new telrodor.com.app.SizeFormatter(unitSmall, unitMedium, unitLarge).formatWithBase(this.size, 1, 1024);
		setTitle(0, sizeText);
	}

	public void setSizeLabel(String sizeLabel) {
		if (null != sizeLabel && !sizeLabel.isEmpty()) {
			setSubtitle(0, sizeLabel);
		}
	}

	public WasteType getType() {
		return type;
	}

	/**
	 * UNKNOWN gets no label, so the slot 1 title is left as it was. For example, setType(CACHE)
	 * puts the waste_type3 string in slot 1, and a later setDate will not replace it.
	 */
	public void setType(WasteType aType) {
		this.type = aType;
		String typeLabel = "";
		switch (this.type) {
		case LOG: typeLabel = TelrodorApp.getAppContext().getResources().getString(R.string.waste_type1);
			break;
		case TEMP: typeLabel = TelrodorApp.getAppContext().getResources().getString(R.string.waste_type2);
			break;
		case CACHE: typeLabel = TelrodorApp.getAppContext().getResources().getString(R.string.waste_type3);
			break;
		case INSTALLER: typeLabel = TelrodorApp.getAppContext().getResources().getString(R.string.waste_type4);
			break;
		case THUMBNAIL: typeLabel = TelrodorApp.getAppContext().getResources().getString(R.string.waste_type5);
			break;
		case EMPTY_FOLDER: typeLabel = TelrodorApp.getAppContext().getResources().getString(R.string.waste_type6);
			break;
		case FACEBOOK: typeLabel = TelrodorApp.getAppContext().getResources().getString(R.string.waste_type9);
			break;
		default: ;
		}
		this.typeLabel = typeLabel;
		if (!(typeLabel.isEmpty())) {
			setTitle(1, typeLabel);
		}
	}

	public void setTypeLabel(String aTypeLabel) {
		if (null != aTypeLabel && !aTypeLabel.isEmpty()) {
			setSubtitle(1, aTypeLabel);
		}
	}

	public String getDateText() { return dateText; }

	public long getDate() {
		return date;
	}

	/**
	 * DateFormat.format treats the long as milliseconds since the epoch. Only FACEBOOK and UNKNOWN
	 * items get the date in slot 1.
	 */
	public void setDate(long aDate) {
		this.date = aDate;
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		dateText = dateFormat.format(date);
		if ( type != WasteItem.WasteType.LOG &&
				type != WasteItem.WasteType.TEMP &&
				type != WasteItem.WasteType.CACHE &&
				type != WasteItem.WasteType.INSTALLER &&
				type != WasteItem.WasteType.THUMBNAIL &&
				type != WasteItem.WasteType.EMPTY_FOLDER) {
			setTitle(1, dateText);
		}
	}
	/**
	 * Uses the same rule as setDate, but adds a short time after the medium date.
	 */
	public void setDateTime(long aDate) {
		this.date = aDate;
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
		dateText = dateFormat.format(date);
		if ( type != WasteItem.WasteType.LOG &&
				type != WasteItem.WasteType.TEMP &&
				type != WasteItem.WasteType.CACHE &&
				type != WasteItem.WasteType.INSTALLER &&
				type != WasteItem.WasteType.THUMBNAIL &&
				type != WasteItem.WasteType.EMPTY_FOLDER) {
			setTitle(1, dateText);
		}
	}

	public void setDateLabel(String dateLabel) {
		if (null != dateLabel && !dateLabel.isEmpty()) {
			setSubtitle(1, dateLabel);
		}
	}

	public String getPath() { return path;}

	public void setPath(String aPath) {
		this.path = aPath;
		setDescription(path);
	}

	/* sets the path without updating the description */
	public void setPathSilently(String aPath) {
		this.path = aPath;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Only stores the label; no display slot changes.
	 */
	public void setLabel(String aLabel) {
		this.label = aLabel;
	}

	public String getExtra() { return extra; }

	public void setExtra(String aExtra) {
		this.extra = aExtra;
	}

	/**
	 * Colours slot 0, which shows the size text.
	 */
	public void setSizeRange(int rangeId, int color) {
		setColors(0, rangeId, color);
	}

	/**
	 * Colours slot 1, which shows the type or date.
	 */
	public void setDateRange(int rangeId, int color) {
		setColors(1, rangeId, color);
	}

	public void setDateRangeAlt(int rangeId, int color) {
		setColors(1, rangeId, color);
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	/**
	 * write all internal data to the parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type is written last as its ordinal, so reordering WasteType changes which type a
		// parcelled item comes back as.
		super.writeToParcel(dest, flags);
		dest.writeString(name);
		dest.writeString(fileName);
		dest.writeLong(size);
		dest.writeString(sizeText);
		dest.writeString(dateText);
		dest.writeLong(date);
		dest.writeString(path);
		dest.writeString(label);
		dest.writeString(extra);
		dest.writeInt(type.ordinal());
	}

	/**
	 * Read all internal data from the parcel.
	 */
	@Override
	protected void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		name = source.readString();
		fileName = source.readString();
		size = source.readLong();
		sizeText = source.readString();
		dateText = source.readString();
		date = source.readLong();
		path = source.readString();
		label = source.readString();
		extra = source.readString();
		// Maps the stored ordinal back to the enum; this mirrors the last write in writeToParcel.
		type = WasteType.values()[source.readInt()];
	}

	/**
	 * Make this class Parcelable
	 */
	public static final Parcelable.Creator<WasteItem> CREATOR
			= new Parcelable.Creator<WasteItem>() {
		@Override
		public WasteItem[] newArray(int size) {
			return new WasteItem[size];
		}

		@Override
		public WasteItem createFromParcel(Parcel source) {
			return new WasteItem(source);
		}
	};

} /* end class WasteItem */
